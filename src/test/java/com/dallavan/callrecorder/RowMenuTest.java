/*
 * Exercises the action sheet on each row of the call lists. Each action is reached by tapping a
 * row's more button and then the action in the bottom sheet, and the tests check the database, the
 * list rows and the intents or screens that result. menu() and answer() wait on the main looper
 * after each tap, so the sheet, the dialogs and the list updates exist before the next lookup. The
 * tests pick rows by position from the insert times, relying on the newest call being listed
 * first.
 */
package com.dallavan.callrecorder;

import static com.dallavan.callrecorder.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bstech.recorder.auto.callrecorder.R;
import com.dallavan.callrecorder.fragments.ActionBottomSheet;
import com.dallavan.callrecorder.fragments.CallHistoryFragment;
import com.dallavan.callrecorder.fragments.CallListFragment;
import com.dallavan.callrecorder.fragments.MainFragment;
import com.dallavan.callrecorder.helpers.CallDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RowMenuTest {
    /**
     * One timestamp serves every insert in a test, and the offsets of 1000 and 2000 ms fix the row
     * order.
     */
    private final long now = System.currentTimeMillis();

    /** Opens the row's "more" sheet and taps one of its actions. */
    static void menu(MainActivity activity, CallListFragment page, int position, int action) {
        // The sheet is a DialogFragment shown under a tag, so it is found through the fragment
        // manager once idle() has committed it. The action is a view inside its dialog.
        row(page, position).findViewById(R.id.btn_more).performClick();
        idle();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ActionBottomSheet.TAG);
        sheet.getDialog().findViewById(action).performClick();
        idle();
    }

    static void answer(String text) {
        // Fills the text dialog opened by edit or rename and confirms it. The latest dialog is the
        // one the preceding menu() call opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void favouriteNoteAndRenameShowInTheListsAndStay() {
        // The Incoming call is newer, so it is row 0 and Bob's call is row 1.
        insertCall("Incoming", null, 1, now, 5_000);
        insertCall("0902", "Bob", 2, now - 1000, 5_000);
        MainActivity activity = start();
        CallListFragment calls = page(activity, MainFragment.TAB_CALLS);

        menu(activity, calls, 1, R.id.action_add_to_fav);
        assertEquals(1, list(page(activity, MainFragment.TAB_FAVORITES)).getAdapter().getItemCount());
        assertTrue(CallDatabase.getInstance(activity).getFavoriteCalls().get(0).getPhoneNumber().equals("0902"));
        // Favourite toggles: a second tap on the same row takes the call off the favourites, and
        // that tab falls back to its empty message.
        menu(activity, calls, 1, R.id.action_add_to_fav);
        assertEquals(0, CallDatabase.getInstance(activity).getFavoriteCalls().size());
        assertEmpty(page(activity, MainFragment.TAB_FAVORITES), activity.getString(R.string.msg_no_fav_call_record));

        menu(activity, calls, 1, R.id.action_edit);
        answer("call back Monday");
        assertEquals("call back Monday", text(row(calls, 1), R.id.text_note));
        // refresh() reloads the list, so a note that still shows afterwards was saved, not only
        // drawn.
        calls.refresh();
        idle();
        assertEquals("call back Monday", text(row(calls, 1), R.id.text_note));

        menu(activity, calls, 0, R.id.action_rename);
        answer("Plumber");
        assertEquals("Plumber", text(row(calls, 0), R.id.text_people_name));
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(MainFragment.TAB_SEARCH);
        idle();
        ((SearchView) activity.findViewById(R.id.search_view)).setQuery("plumb", false);
        idle();
        assertEquals("Plumber", text(row(page(activity, MainFragment.TAB_SEARCH), 0), R.id.text_people_name));
    }

    @Test
    public void sheetActionsStartTheirScreens() {
        insertCall("0901", "Ann", 1, now, 5_000);
        MainActivity activity = start();
        CallListFragment calls = page(activity, MainFragment.TAB_CALLS);

        menu(activity, calls, 0, R.id.action_detail);
        // The details action opens a dialog whose message lists the call's fields. It is dismissed
        // before the next action.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains(activity.getString(R.string.detail_phone_number) + " 0901"));
        ShadowDialog.getLatestDialog().dismiss();

        menu(activity, calls, 0, R.id.action_share);
        // Share and open-with go through a chooser, so the real intent is in EXTRA_INTENT. Call
        // and add-to-contact start their intents directly.
        Intent share = Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        menu(activity, calls, 0, R.id.action_open_with);
        Intent open = Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("audio/*", open.getType());
        menu(activity, calls, 0, R.id.action_call);
        Intent call = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0901", call.getDataString());
        menu(activity, calls, 0, R.id.action_add_to_contact);
        assertEquals(Intent.ACTION_INSERT, Shadows.shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void historyShowsOnlyThatNumbersCallsAndDeleteRemovesTheRow() {
        insertCall("0901", "Ann", 1, now, 5_000);
        insertCall("0902", "Bob", 2, now - 1000, 5_000);
        insertCall("0901", "Ann", 2, now - 2000, 5_000);
        MainActivity activity = start();
        CallListFragment calls = page(activity, MainFragment.TAB_CALLS);

        // Row 0 is the newest call, to 0901. The history screen is titled with that number, not
        // the name, and lists only the two calls to 0901.
        menu(activity, calls, 0, R.id.action_history);
        CallHistoryFragment history = (CallHistoryFragment) top(activity);
        assertEquals("0901", ((Toolbar) history.getView().findViewById(R.id.toolbar)).getTitle().toString());
        CallListFragment historyList = (CallListFragment) history.getChildFragmentManager().findFragmentById(R.id.content_layout);
        assertEquals(2, list(historyList).getAdapter().getItemCount());
        ((Toolbar) history.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_call, 0);
        assertEquals("tel:0901", Shadows.shadowOf(activity).getNextStartedActivity().getDataString());
        activity.onBackPressed();
        idle();

        // The database order matches the list, so index 1 is Bob's call, the one deleted from row
        // 1.
        String path = CallDatabase.getInstance(activity).getAllCalls().get(1).getFilePath();
        menu(activity, calls, 1, R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(path).exists());
        // Three calls minus the deleted one leave 2, both in the list and in the database.
        assertEquals(2, list(calls).getAdapter().getItemCount());
        assertEquals(2, CallDatabase.getInstance(activity).getAllCalls().size());
    }
}
