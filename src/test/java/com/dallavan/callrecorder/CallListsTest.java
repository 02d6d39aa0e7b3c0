/*
 * Checks the call lists against records seeded in the database before or after start: drawer
 * filters by call type, the favourites tab, pull to refresh with its new-call badge, and the
 * search tab. Each check idles the main looper first, because background loads post their results
 * there. It then reads the lists through a forced layout. The last test swaps in real threads for
 * the loads so that two searches overlap, then checks each match is still shown once.
 */
package com.dallavan.callrecorder;

import static com.dallavan.callrecorder.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.bstech.recorder.auto.callrecorder.R;
import com.dallavan.callrecorder.fragments.CallListFragment;
import com.dallavan.callrecorder.fragments.MainFragment;
import com.dallavan.callrecorder.helpers.CallDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallListsTest {
    /**
     * Taken once per test instance, so calls are placed relative to when the test runs.
     */
    private final long now = System.currentTimeMillis();

    private static int count(CallListFragment page) {
        return list(page).getAdapter().getItemCount();
    }

    private static String title(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    @Test
    public void drawerFiltersAndFavouritesTabShowTheirCalls() {
        // Ann is a minute newer than Bob and so is row 0; type 1 is listed under incoming and type
        // 2 under outgoing.
        insertCall("0901", "Ann", 1, now - 60_000, 5_000);
        insertCall("0902", "Bob", 2, now - 120_000, 6_000);
        MainActivity activity = start();
        CallListFragment calls = page(activity, MainFragment.TAB_CALLS);
        assertEquals(2, count(calls));
        assertEquals("Ann", text(row(calls, 0), R.id.text_people_name));

        activity.findViewById(R.id.nav_incoming_calls).performClick();
        idle();
        assertEquals(activity.getString(R.string.incoming_calls), title(activity));
        assertEquals(1, count(calls));
        assertEquals("Ann", text(row(calls, 0), R.id.text_people_name));

        activity.findViewById(R.id.nav_outgoing_calls).performClick();
        idle();
        assertEquals(activity.getString(R.string.outgoing_calls), title(activity));
        assertEquals("Bob", text(row(calls, 0), R.id.text_people_name));

        activity.findViewById(R.id.nav_all_calls).performClick();
        idle();
        assertEquals(2, count(calls));

        // Favourites: empty with its own message, then the starred row.
        assertEmpty(page(activity, MainFragment.TAB_FAVORITES), activity.getString(R.string.msg_no_fav_call_record));
        // Row 1 is Bob, the older call; starring it fills the favourites tab.
        row(calls, 1).findViewById(R.id.ic_fav).performClick();
        idle();
        CallListFragment favourites = page(activity, MainFragment.TAB_FAVORITES);
        assertEquals(1, count(favourites));
        assertEquals("Bob", text(row(favourites, 0), R.id.text_people_name));
    }

    @Test
    public void incomingFilterShowsItsOwnEmptyMessage() {
        // Only an outgoing call exists, so the incoming filter shows its own empty message.
        insertCall("0902", "Bob", 2, now, 6_000);
        MainActivity activity = start();
        activity.findViewById(R.id.nav_incoming_calls).performClick();
        idle();
        assertEmpty(page(activity, MainFragment.TAB_CALLS), activity.getString(R.string.msg_no_incoming_call_record));
    }

    @Test
    public void pullToRefreshShowsANewCallWithItsBadgeUntilPlayed() {
        MainActivity activity = start();
        CallListFragment calls = page(activity, MainFragment.TAB_CALLS);
        assertEquals(0, count(calls));
        insertCall("0901", "Ann", 1, now, 5_000);
        // Both calls are inserted after start, so only the pull loads them; the call from an hour
        // ago shows no badge.
        insertCall("0903", "Old", 1, now - 3_600_000, 5_000);
        SwipeRefreshLayout refresh = calls.getView().findViewById(R.id.refresh_layout);
        pull(refresh);
        idle();
        assertEquals(2, count(calls));
        assertEquals(View.VISIBLE, row(calls, 0).findViewById(R.id.text_new).getVisibility());
        assertEquals(View.GONE, row(calls, 1).findViewById(R.id.text_new).getVisibility());

        // Opening the row and coming back clears its badge; the page is looked up again after
        // going back.
        row(calls, 0).performClick();
        idle();
        activity.onBackPressed();
        idle();
        assertEquals(View.GONE, row(page(activity, MainFragment.TAB_CALLS), 0).findViewById(R.id.text_new).getVisibility());
    }

    @Test
    public void searchTabFindsByNamePartNumberPartAndUnaccentedName() {
        // This record is found by part of the name, by its unaccented form and by part of the
        // number.
        insertCall("0901234", "Đặng Hà", 1, now, 5_000);
        insertCall("0907777", "Bob", 2, now - 1000, 5_000);
        MainActivity activity = start();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(MainFragment.TAB_SEARCH);
        idle();
        SearchView search = activity.findViewById(R.id.search_view);
        assertEquals(View.VISIBLE, search.getVisibility());
        CallListFragment results = page(activity, MainFragment.TAB_SEARCH);

        // An empty query shows the not-found message rather than every call.
        search.setQuery("", false);
        idle();
        assertEmpty(results, activity.getString(R.string.msg_not_found_call_record));
        search.setQuery("Hà", false);
        idle();
        assertEquals(1, count(results));
        // "dang" matches "Đặng", so matching ignores diacritics, including on Đ.
        search.setQuery("dang", false);
        idle();
        assertEquals(1, count(results));
        assertEquals("Đặng Hà", text(row(results, 0), R.id.text_people_name));
        search.setQuery("7777", false);
        idle();
        assertEquals(1, count(results));
        assertEquals("Bob", text(row(results, 0), R.id.text_people_name));
        // This query matches no number or name, so the list is empty.
        search.setQuery("0990", false);
        idle();
        assertEquals(0, count(results));
    }

    @Test
    public void typingOnWhileTheLastSearchStillLoadsShowsEachMatchOnce() throws InterruptedException {
        insertCall("0901", "Ann", 1, now, 5_000);
        insertCall("0902", "Anna", 2, now - 1000, 5_000);
        MainActivity activity = start();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(MainFragment.TAB_SEARCH);
        idle();
        SearchView search = activity.findViewById(R.id.search_view);
        List<Thread> loads = new ArrayList<>();
        // Each load gets its own thread so the two queries can overlap; the list of threads lets
        // the test wait for all of them.
        ShadowPausedAsyncTask.overrideExecutor(load -> {
            Thread thread = new Thread(load);
            loads.add(thread);
            thread.start();
        });
        // The database is busy, as while a recording is saved, so "A" still loads when "An" comes.
        SQLiteDatabase db = CallDatabase.getInstance(activity).getWritableDatabase();
        db.beginTransaction();
        // Both queries are typed while the transaction is open, so the load for "A" is still
        // pending when the one for "An" starts.
        search.setQuery("A", false);
        search.setQuery("An", false);
        db.endTransaction();
        // Joining every load thread before idling lets both results reach the main looper.
        for (Thread load : loads) {
            load.join();
        }
        idle();
        // Ann and Anna match both queries; two rows rather than four means each match is shown
        // once, however the loads finish.
        assertEquals(2, count(page(activity, MainFragment.TAB_SEARCH)));
    }
}
