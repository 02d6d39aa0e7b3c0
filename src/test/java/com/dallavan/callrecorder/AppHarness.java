/*
 * Resets the app's static state whenever Robolectric hands out a new Application. It then starts
 * MainActivity with the needed permissions granted. Recordings are seeded as a file, a database
 * row and player metadata together. The remaining helpers find fragments, rows and texts in the
 * started activity, forcing a list layout before rows are read. They also use reflection on
 * support-library fields to clear a cache and to fire a pull-to-refresh.
 */
package com.dallavan.callrecorder;

import android.Manifest;
import android.app.Application;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bstech.recorder.auto.callrecorder.R;
import com.dallavan.callrecorder.fragments.CallListFragment;
import com.dallavan.callrecorder.fragments.MainFragment;
import com.dallavan.callrecorder.helpers.AppUtils;
import com.dallavan.callrecorder.helpers.CallDatabase;
import com.dallavan.callrecorder.model.CallRecord;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

/** Starts the app as a phone does, with calls put in the database as the recorder puts them. */
public final class AppHarness {
    /**
     * All of these are granted by start, so the app runs as it would after the user allowed every
     * one.
     */
    public static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * The Application whose statics were last reset; a different one means a new test has begun.
     */
    private static Application current;

    private AppHarness() {
    }

    /** A new Application per test: drop the statics that the last one left. */
    public static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        // The reset runs once per Application, so repeated calls within one test keep the state
        // built so far.
        if (current != app) {
            current = app;
            setStatic(MyApplication.class, "instance", app);
            // Cleared so that the next getInstance opens against this test's Application rather
            // than the last one.
            setStatic(CallDatabase.class, "_instance", null);
            try {
                // FileProvider keeps each authority's roots, which are this test's folders.
                Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
                roots.setAccessible(true);
                ((java.util.Map<?, ?>) roots.get(null)).clear();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            // This is static too, so it is reset to STATE_DEFAULT along with the rest.
            MainActivity.appState = MainActivity.STATE_DEFAULT;
            // Background loads run at once, their results on the main looper.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        }
        return app;
    }

    public static MainActivity start() {
        // setup takes the activity through create, start and resume; idle then drains what those
        // steps posted on the main looper.
        Shadows.shadowOf(app()).grantPermissions(PERMISSIONS);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** A recording of durationMs on disk and its row, as the recorder makes them. */
    public static CallRecord insertCall(String number, String name, int type, long callAt, long durationMs) {
        Application app = app();
        // Named from the call time and the number, inside the record folder.
        File file = new File(AppUtils.getRecordFolder(app), callAt + "_" + number + ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes 2048 zero bytes, which are not real audio; the duration the players see comes
            // from the ShadowMediaPlayer entry below.
            out.write(new byte[2048]);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo((int) durationMs, 0));
        CallRecord record = new CallRecord(number, name, type, callAt, "", false, file.getAbsolutePath(), durationMs, "20261212");
        // The database row id becomes the record's id, so later lookups by id find this row.
        record.setId((int) CallDatabase.getInstance(app).insertCall(record));
        // Only a real number with a name gets a saved name; the Incoming and Outgoing placeholders
        // do not.
        if (name != null && !number.equals("Incoming") && !number.equals("Outgoing")) {
            AppUtils.getNamePrefs(app).edit().putString(number, name).apply();
        }
        return record;
    }

    public static MainFragment main(MainActivity activity) {
        // Casts whatever fills main_layout, so it throws ClassCastException when another fragment,
        // such as the lock screen, is on top.
        return (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    public static CallListFragment page(MainActivity activity, int tab) {
        return main(activity).getPageFragment(tab);
    }

    public static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    /**
     * Laying the list out at a fixed 1080x1920 makes the RecyclerView bind rows for its latest
     * data, so counts and row lookups see that data.
     */
    public static RecyclerView list(Fragment fragment) {
        RecyclerView list = fragment.getView().findViewById(R.id.rv_call);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    public static View row(Fragment fragment, int position) {
        // Throws NullPointerException when the position has no bound holder, such as a row beyond
        // the laid-out height.
        return list(fragment).findViewHolderForAdapterPosition(position).itemView;
    }

    public static String text(View parent, int id) {
        return ((android.widget.TextView) parent.findViewById(id)).getText().toString();
    }

    /** The list's empty message is up, in place of the list. */
    public static void assertEmpty(Fragment page, String message) {
        android.widget.TextView empty = page.getView().findViewById(R.id.text_no_record);
        org.junit.Assert.assertEquals(View.VISIBLE, empty.getVisibility());
        org.junit.Assert.assertEquals(message, empty.getText().toString());
        // The refresh layout holds the list and is hidden while the message shows.
        org.junit.Assert.assertEquals(View.GONE, page.getView().findViewById(R.id.refresh_layout).getVisibility());
    }

    /** What a pull on the list does: the refresh layout calls its listener. */
    public static void pull(android.support.v4.widget.SwipeRefreshLayout layout) {
        try {
            // Calls the listener directly, with no touch gesture and no change to the spinner
            // state.
            Field field = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
            field.setAccessible(true);
            ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) field.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Works only for static fields, since it sets the value on null; any reflection failure fails
     * the test as an AssertionError.
     */
    static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
