/*
 * Checks the recording service end to end. A fake microphone feeds one second of tone, the shadow
 * telephony manager walks the phone through ringing, off-hook and idle, and the test reads back
 * the stored calls, files and list rows. The first test starts the service from the intent
 * MainActivity sent, so the preferences set before each call() decide what is recorded, in which
 * format, and which old records are removed. The other tests cover the foreground start and stop
 * actions and the static shouldRecord rules on their own.
 */
package com.dallavan.callrecorder;

import static com.dallavan.callrecorder.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.dallavan.callrecorder.fragments.MainFragment;
import com.dallavan.callrecorder.helpers.AppUtils;
import com.dallavan.callrecorder.helpers.CallDatabase;
import com.dallavan.callrecorder.model.CallRecord;
import com.dallavan.callrecorder.service.CallRecorderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    /** The call's audio: one second of a 440 Hz tone at 16 kHz, then silence until the call ends. */
    static class Tone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Samples still to deliver: 16000 at 16 kHz is one second. It is volatile because the
         * recorder's reading thread lowers it while call() polls it from the test thread.
         */
        volatile int left = 16000;

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            // Each read gives at most what is left. The index 16000 - left + i counts samples from
            // the start of the tone, so after a read of 1024 samples the next read continues the
            // sine at sample 1024 without a jump. The amplitude of 8000 stays well inside the
            // short range.
            int count = Math.min(size, left);
            for (int i = 0; i < count; i++) {
                data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (16000 - left + i) / 16000));
            }
            left -= count;
            // Once the second is used up, every read returns 0 samples, which adds nothing to the
            // recording. The yield keeps the reading loop from holding the CPU while it waits for
            // the call to end.
            if (count == 0) {
                Thread.yield();
            }
            return count;
        }
    }

    private ShadowTelephonyManager phone;

    /** A call as the phone reports it: ringing (incoming) or not, off-hook while the tone plays, then idle. */
    private void call(String ringing, String number) throws InterruptedException {
        // Each call gets a fresh Tone, set before the state changes, so every recording starts
        // with its own full second.
        Tone tone = new Tone();
        ShadowAudioRecord.setSource(tone);
        if (ringing != null) {
            // Ringing first marks the call as incoming and carries its number. With null the call
            // goes straight off-hook, which the tests below expect to be stored as outgoing.
            phone.setCallState(TelephonyManager.CALL_STATE_RINGING, ringing);
        }
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, number);
        // Waits at most 500 × 10 ms = 5 s for the recorder to take the whole tone before hanging
        // up. If nothing reads, the call still ends after that time.
        for (int i = 0; i < 500 && tone.left > 0; i++) {
            Thread.sleep(10);
        }
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        // Lets the main-thread work that follows the hang-up run before the test looks at the
        // database.
        idle();
    }

    @Test
    public void recordsIncomingAndOutgoingCallsInEachFormatButNotExcludedNumbers() throws Exception {
        MainActivity activity = start();
        Application app = activity.getApplication();
        SharedPreferences prefs = AppUtils.getPreferences(app);
        // Number lists are stored as semicolon-delimited strings. The old call is dated ten days
        // back, and the test expects the auto-delete setting of 3 to treat it as expired.
        prefs.edit().putString("excluded_numbers", ";0909;").putInt("auto_delete_record", 3).apply();
        CallRecord old = insertCall("0808", "Old", 1, System.currentTimeMillis() - 10 * 24 * 3600 * 1000L, 1000);
        // MainActivity has already started the service. Building it from that same intent runs the
        // start command the app sent.
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        CallRecorderService service = Robolectric.buildService(CallRecorderService.class, started).create().startCommand(0, 1).get();
        assertTrue(Shadows.shadowOf(service).getLastForegroundNotification() != null);
        phone = Shadows.shadowOf(app.getSystemService(TelephonyManager.class));

        call("0901234567", "");
        List<CallRecord> calls = CallDatabase.getInstance(app).getAllCalls();
        assertEquals(1, calls.size());
        CallRecord incoming = calls.get(0);
        assertEquals("0901234567", incoming.getPhoneNumber());
        assertEquals(1, incoming.getType());
        // One second of tone at 16000 samples a second gives 1000 ms, and the silent reads after
        // it add no samples.
        assertEquals(1000, incoming.getFileDuration());
        assertTrue(incoming.getFilePath().endsWith(".mp3"));
        byte[] mp3 = Files.readAllBytes(new File(incoming.getFilePath()).toPath());
        // 16 kHz mono at 128 kbps: MPEG-2 layer III frames of 576 samples, 1 s of them.
        assertEquals(0xFF, mp3[0] & 0xFF);
        // The mask keeps the last three sync bits, the upper version bit and the two layer bits,
        // and drops the lower version bit and the protection bit. So 0xF2 accepts a layer III
        // frame of MPEG-1 or MPEG-2, with or without CRC.
        assertEquals(0xF2, mp3[1] & 0xF6);
        // 128 kbps for 1 s is 16000 bytes. The range allows for the frames not filling the second
        // evenly.
        assertTrue(mp3.length > 14000 && mp3.length < 20000);
        // The first recorded call triggers the clean-up, so the ten-day-old file is gone and the
        // list holds only the new call.
        assertFalse(new File(old.getFilePath()).exists());
        assertEquals(1, list(page(activity, MainFragment.TAB_CALLS)).getAdapter().getItemCount());

        // 0909 is on the excluded list, so that incoming call leaves no record. The next call has
        // no ringing state and an empty number.
        call("0909", "");
        call(null, "");
        assertEquals(2, CallDatabase.getInstance(app).getAllCalls().size());
        // get(0) is the call just made, so the list comes back newest first. An outgoing call with
        // no number is stored under the text Outgoing with type 2.
        CallRecord outgoing = CallDatabase.getInstance(app).getAllCalls().get(0);
        assertEquals("Outgoing", outgoing.getPhoneNumber());
        assertEquals(2, outgoing.getType());

        // format_type 1 and 2 give m4a and ogg files, while the mp3 calls above ran with the key
        // unset. A non-empty file shows the encoder wrote data.
        for (int format = 1; format <= 2; format++) {
            prefs.edit().putInt("format_type", format).apply();
            call(null, "");
            CallRecord last = CallDatabase.getInstance(app).getAllCalls().get(0);
            assertTrue(last.getFilePath().endsWith(format == 1 ? ".m4a" : ".ogg"));
            assertTrue(new File(last.getFilePath()).length() > 0);
        }
        // Two earlier records plus one per format give 4 rows.
        assertEquals(4, list(page(activity, MainFragment.TAB_CALLS)).getAdapter().getItemCount());
    }

    @Test
    public void startAndStopActionsPutTheServiceInAndOutOfTheForeground() {
        Application app = app();
        Intent start = new Intent(app, CallRecorderService.class).setAction("action_start_foreground");
        CallRecorderService service = Robolectric.buildService(CallRecorderService.class, start).create().startCommand(0, 1).get();
        assertTrue(Shadows.shadowOf(service).getLastForegroundNotification() != null);
        // The same service gets a second start command, with the stop action and start id 2.
        service.onStartCommand(new Intent(start).setAction("action_stop_foreground"), 0, 2);
        assertTrue(Shadows.shadowOf(service).isForegroundStopped());
        // Recording off leaves the service following calls, for a direction turned on again.
        assertFalse(Shadows.shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void recordingRules() {
        Application app = app();
        SharedPreferences prefs = AppUtils.getPreferences(app);
        // shouldRecord takes the number and the call type, 1 for incoming and 2 for outgoing, as
        // the assertions below bear out.
        prefs.edit().putString("excluded_numbers", ";0909;").putString("white_list", ";+84901234567;").apply();
        assertTrue(CallRecorderService.shouldRecord(app, "0905", 1));
        assertFalse(CallRecorderService.shouldRecord(app, "0909", 1));

        // With record_from 1 only white-listed numbers pass. The listed +84901234567 matches
        // 0901234567, so a leading 0 and the +84 prefix compare as equal, while 0905 and the text
        // Incoming fail.
        prefs.edit().putInt("record_from", 1).apply();
        assertFalse(CallRecorderService.shouldRecord(app, "0905", 1));
        assertFalse(CallRecorderService.shouldRecord(app, "Incoming", 1));
        assertTrue(CallRecorderService.shouldRecord(app, "0901234567", 1));
        // With record_from 2, 0905 passes while no contacts provider is registered. It fails once
        // the test provider is installed and the permissions are granted.
        prefs.edit().putInt("record_from", 2).apply();
        assertTrue(CallRecorderService.shouldRecord(app, "0905", 2));
        Robolectric.setupContentProvider(NumberListsTest.Contacts.class, "com.android.contacts");
        Shadows.shadowOf(app).grantPermissions(AppHarness.PERMISSIONS);
        assertFalse(CallRecorderService.shouldRecord(app, "0905", 2));

        // The outgoing switch turns off type 2 only, and the master switch then turns off both
        // types.
        prefs.edit().putBoolean("enable_record_outgoing", false).apply();
        assertFalse(CallRecorderService.shouldRecord(app, "0901234567", 2));
        assertTrue(CallRecorderService.shouldRecord(app, "0901234567", 1));
        prefs.edit().putBoolean("enable_record", false).apply();
        assertFalse(CallRecorderService.shouldRecord(app, "0901234567", 1));
    }
}
