/*
 * Tests for the excluded-numbers and white-list screens opened from settings. The Contacts
 * provider answers every query with three fixed phone rows. typed adds a number through the add
 * button's first choice and a text dialog, and returns the toast that follows. Both lists are
 * stored in preferences as strings with ";" before and after each number. Adding a number to one
 * list removes it from the other, and the white-list screen works like the excluded-numbers screen
 * over its own list.
 */
package com.dallavan.callrecorder;

import static com.dallavan.callrecorder.AppHarness.*;
import static com.dallavan.callrecorder.SettingsTest.choose;
import static com.dallavan.callrecorder.SettingsTest.click;
import static com.dallavan.callrecorder.SettingsTest.ok;
import static com.dallavan.callrecorder.SettingsTest.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.bstech.recorder.auto.callrecorder.R;
import com.dallavan.callrecorder.fragments.ContactListFragment;
import com.dallavan.callrecorder.fragments.ExcludedNumbersFragment;
import com.dallavan.callrecorder.fragments.WhiteListFragment;
import com.dallavan.callrecorder.helpers.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NumberListsTest {

    /** The phone's contacts, as the contacts provider answers. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the uri, projection, selection and order and always returns the same three
            // rows; only Zoe has a photo URI.
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_URI});
            cursor.addRow(new Object[]{"Zoe", "0909 111 222", "content://photos/zoe"});
            cursor.addRow(new Object[]{"Adam", "0908-333", null});
            cursor.addRow(new Object[]{"Mia", "0907", null});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * A RecyclerView creates view holders only after measure and layout, so without this
     * findViewHolderForAdapterPosition finds nothing.
     */
    private static RecyclerView rows(Fragment fragment) {
        RecyclerView list = fragment.getView().findViewById(R.id.recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static String typed(Fragment list, String number) {
        // The add button opens a choice dialog: choice 0 is typing a number, and choice 1 is
        // picking from contacts.
        list.getView().findViewById(R.id.btn_action).performClick();
        idle();
        choose(0);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).setText(number);
        ok();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void excludedNumbersByTypingAndFromContactsSearchSelectAndDelete() {
        // Registered under the contacts authority so that the app's contacts queries reach this
        // provider.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        MainActivity activity = start();
        SharedPreferences prefs = AppUtils.getPreferences(activity);
        prefs.edit().putString("excluded_numbers", ";0907;").putString("white_list", ";0123;0908333;").apply();
        click(settings(activity), R.id.excluded_numbers);
        ExcludedNumbersFragment excluded = (ExcludedNumbersFragment) top(activity);

        // A blank entry, an entry with a letter, and a number already on the list are each refused
        // with their own toast.
        assertEquals(activity.getString(R.string.msg_number_empty), typed(excluded, " "));
        assertEquals(activity.getString(R.string.msg_incorrect_phone_number_format), typed(excluded, "09a1"));
        assertEquals(activity.getString(R.string.msg_exist_number), typed(excluded, "0907"));
        // 0123 was on the white list; adding it here removes it there, as the white-list check
        // below confirms.
        typed(excluded, "0123");
        typed(excluded, "+84 90 123 4567");
        // Spaces are removed and the leading "+" kept: "+84 90 123 4567" is stored as
        // +84901234567.
        assertEquals(";0907;0123;+84901234567;", prefs.getString("excluded_numbers", null));
        assertEquals(";0908333;", prefs.getString("white_list", null));

        excluded.getView().findViewById(R.id.btn_action).performClick();
        idle();
        choose(1);
        ContactListFragment picker = (ContactListFragment) top(activity);
        // Two of the provider's three rows are offered; the search "zo" then narrows them to Zoe.
        assertEquals(2, rows(picker).getAdapter().getItemCount());
        ((EditText) picker.getView().findViewById(R.id.edit_search)).setText("zo");
        assertEquals(1, rows(picker).getAdapter().getItemCount());
        rows(picker).findViewHolderForAdapterPosition(0).itemView.performClick();
        ((Toolbar) picker.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_select, 0);
        idle();
        assertEquals(";0907;0123;+84901234567;0909111222;", prefs.getString("excluded_numbers", null));
        assertEquals("content://photos/zoe", AppUtils.getPhotoPreferences(activity).getString("0909111222", null));

        // After the picker closes, the excluded screen is on top again, and the new number is
        // appended as row 3, shown by the contact's name.
        excluded = (ExcludedNumbersFragment) top(activity);
        RecyclerView list = rows(excluded);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Zoe", text(list.findViewHolderForAdapterPosition(3).itemView, R.id.text_people_name));
        ((EditText) excluded.getView().findViewById(R.id.edit_search)).setText("zoe");
        assertEquals(1, rows(excluded).getAdapter().getItemCount());
        ((EditText) excluded.getView().findViewById(R.id.edit_search)).setText("");

        Toolbar toolbar = excluded.getView().findViewById(R.id.toolbar);
        // Clicking a row starts selection and the toolbar title shows the count; select-all makes
        // it 4.
        rows(excluded).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("1", toolbar.getTitle().toString());
        toolbar.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        assertEquals("4", toolbar.getTitle().toString());
        toolbar.getMenu().performIdentifierAction(R.id.action_delete, 0);
        ok();
        // Deleting every number leaves only the ";" separator.
        assertEquals(";", prefs.getString("excluded_numbers", null));
        assertEquals(0, rows(excluded).getAdapter().getItemCount());
    }

    @Test
    public void whiteListIsTheSameScreenOverItsOwnList() {
        MainActivity activity = start();
        SharedPreferences prefs = AppUtils.getPreferences(activity);
        // Both numbers start on the excluded list.
        prefs.edit().putString("excluded_numbers", ";0901;0902;").apply();
        click(settings(activity), R.id.white_list);
        WhiteListFragment white = (WhiteListFragment) top(activity);
        assertEquals(activity.getString(R.string.white_list), ((Toolbar) white.getView().findViewById(R.id.toolbar)).getTitle().toString());
        typed(white, "0902");
        // Adding 0902 to the white list removes it from the excluded list, leaving ";0901;".
        assertEquals(";0902;", prefs.getString("white_list", null));
        assertEquals(";0901;", prefs.getString("excluded_numbers", null));
        assertTrue(rows(white).getAdapter().getItemCount() == 1);
    }
}
