/*
 * Robolectric tests for the call rules: the database's type, favourite, number and text filters,
 * cleanup driven by the "auto_delete_record" preference, the adapter's pruning of played ids,
 * duration and progress formatting, and the contact filter. Rows come from the harness's
 * insertCall and are read back through the CallDatabase singleton. Several assertions compare
 * whole lists, so they depend on the order in which the database returns rows (newest first).
 */
package com.dallavan.callrecorder;

import static com.dallavan.callrecorder.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dallavan.callrecorder.adapter.CallRecordAdapter;
import com.dallavan.callrecorder.adapter.ContactAdapter;
import com.dallavan.callrecorder.helpers.AppUtils;
import com.dallavan.callrecorder.helpers.CallDatabase;
import com.dallavan.callrecorder.model.CallRecord;
import com.dallavan.callrecorder.model.ContactEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {
    /**
     * 24 * 60 * 60 = 86,400 is still an int; multiplying by 1000L makes the product 86,400,000 a
     * long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * Taken once per test, so every inserted time is measured from the same instant.
     */
    private final long now = System.currentTimeMillis();

    @Test
    public void databaseFiltersAndSearch() {
        // The third argument is the call type: rows inserted with 1 come back from
        // getIncomingCalls and rows with 2 from getOutgoingCalls.
        insertCall("0901234", "Đặng Hà", 1, now, 1000);
        CallRecord gone = insertCall("0905555", "Eve", 2, now - 1000, 1000);
        insertCall("0907777", "Bob", 2, now - 2000, 1000);
        CallDatabase db = CallDatabase.getInstance(app());
        // Outgoing calls come back newest first: Eve (now - 1000) is at index 0, so index 1 is Bob
        // (now - 2000).
        CallRecord bob = db.getOutgoingCalls().get(1);
        bob.setFavorite(true);
        db.updateCall(bob);

        // With Eve's recording file gone, getAllCalls returns only two rows, so queries leave out
        // rows whose file is missing.
        assertTrue(new File(gone.getFilePath()).delete());
        assertEquals(2, db.getAllCalls().size());
        assertEquals("0901234", db.getIncomingCalls().get(0).getPhoneNumber());
        assertEquals(Arrays.asList("0907777"), numbers(db.getOutgoingCalls()));
        assertEquals(Arrays.asList("0907777"), numbers(db.getFavoriteCalls()));
        assertEquals(Arrays.asList("0901234"), numbers(db.getCallsByPhoneNumber("0901234")));

        // Empty and whitespace-only queries match nothing rather than everything.
        assertEquals(0, db.searchCalls("").size());
        assertEquals(0, db.searchCalls(" ").size());
        assertEquals(Arrays.asList("0901234"), numbers(db.searchCalls("ặng")));
        // "dang ha" finds "Đặng Hà", so search ignores case and diacritics, including the letter
        // Đ.
        assertEquals(Arrays.asList("0901234"), numbers(db.searchCalls("dang ha")));
        // A digit fragment matches inside the phone number.
        assertEquals(Arrays.asList("0907777"), numbers(db.searchCalls("777")));
    }

    /**
     * Keeps the list order, so the assertions check ordering as well as membership.
     */
    private static List<String> numbers(List<CallRecord> calls) {
        List<String> numbers = new ArrayList<>();
        for (CallRecord call : calls) {
            numbers.add(call.getPhoneNumber());
        }
        return numbers;
    }

    @Test
    public void cleanOldRecordsDeletesPastTheAgeButKeepsFavourites() {
        Application app = app();
        CallRecord old = insertCall("0901", "Old", 1, now - 8 * DAY, 1000);
        insertCall("0902", "Recent", 1, now - 6 * DAY, 1000);
        insertCall("0903", "Kept", 1, now - 30 * DAY, 1000);
        CallDatabase db = CallDatabase.getInstance(app);
        CallRecord kept = db.getCallsByPhoneNumber("0903").get(0);
        kept.setFavorite(true);
        db.updateCall(kept);

        // With no "auto_delete_record" value stored, cleanup removes nothing, not even the
        // 30-day-old row.
        db.cleanOldRecords(app);
        assertEquals(3, db.getAllCalls().size());
        // A value of 3 removes the 8-day-old row and its file but keeps the 6-day-old row and the
        // 30-day-old favourite.
        AppUtils.getPreferences(app).edit().putInt("auto_delete_record", 3).apply();
        db.cleanOldRecords(app);
        assertEquals(Arrays.asList("0902", "0903"), numbers(db.getAllCalls()));
        assertFalse(new File(old.getFilePath()).exists());
        // A value of 1 also removes the 6-day-old row; the favourite survives again.
        AppUtils.getPreferences(app).edit().putInt("auto_delete_record", 1).apply();
        db.cleanOldRecords(app);
        assertEquals(Arrays.asList("0903"), numbers(db.getAllCalls()));
    }

    @Test
    public void playedIdsKeepOnlyNewRecords() {
        Application app = app();
        CallRecord played = new CallRecord();
        played.setId(3);
        CallRecord fresh = new CallRecord();
        fresh.setId(7);
        fresh.isNew = true;
        // Ids are stored as one string with ";" before and after each id. After the update, 3 (in
        // the list, not new) is dropped, 7 (marked isNew) stays, and 13 (not in the adapter)
        // stays.
        AppUtils.getPreferences(app).edit().putString("played_record_ids", ";3;7;13;").apply();
        new CallRecordAdapter(app, new ArrayList<>(Arrays.asList(played, fresh))).updatePlayedIds();
        assertEquals(";7;13;", AppUtils.getPreferences(app).getString("played_record_ids", null));
    }

    @Test
    public void durationAndProgress() {
        // Milliseconds are truncated to whole seconds, so 999 shows as 00:00. Below an hour the
        // format is mm:ss; 3,700,000 ms = 3700 s = 1 h 1 min 40 s gives 1:01:40.
        assertEquals("00:00", AppUtils.formatDuration(999));
        assertEquals("01:05", AppUtils.formatDuration(65_000));
        assertEquals("59:59", AppUtils.formatDuration(3_599_000));
        assertEquals("1:01:40", AppUtils.formatDuration(3_700_000));
        assertEquals(50, AppUtils.calculateProgress(30_000, 60_000));
        // A zero total gives 0 instead of dividing by zero.
        assertEquals(0, AppUtils.calculateProgress(10, 0));
    }

    @Test
    public void contactFilterMatchesNamesWithoutCaseAndNumberParts() {
        List<ContactEntry> contacts = new ArrayList<>(Arrays.asList(new ContactEntry("0901", "Ann"), new ContactEntry("0777", null)));
        ContactAdapter adapter = new ContactAdapter(app(), contacts);
        adapter.filter("aN");
        assertEquals(1, adapter.getItemCount());
        // A blank query keeps the one-row result instead of listing everything again.
        adapter.filter(" ");
        assertEquals(1, adapter.getItemCount());
        adapter.filter("77");
        // The adapter filters the caller's own list in place, so index 0 is the only match, and
        // its null name reads back as the number.
        assertEquals("0777", contacts.get(0).name);
        adapter.filter("");
        assertEquals(2, adapter.getItemCount());
    }
}
