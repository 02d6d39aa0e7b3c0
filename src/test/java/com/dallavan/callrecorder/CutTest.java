/*
 * Tests for cutting a recording in the ringtone editor. recording encodes three seconds of a 440
 * Hz tone with the recorder's AudioEncoder, and recordedCall attaches that file to a call row. Two
 * tests open the editor from the calls row menu, set the start and end seek bars and press save or
 * back, then check the result: the cut file's length and duration and the new list row. The last
 * test calls the static cut and readDuration directly to check that cuts keep whole mp3 frames and
 * skip a leading ID3 tag.
 */
package com.dallavan.callrecorder;

import static com.dallavan.callrecorder.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.widget.SeekBar;

import com.bstech.recorder.auto.callrecorder.R;
import com.dallavan.callrecorder.fragments.CallListFragment;
import com.dallavan.callrecorder.fragments.MainFragment;
import com.dallavan.callrecorder.helpers.AppUtils;
import com.dallavan.callrecorder.helpers.CallDatabase;
import com.dallavan.callrecorder.model.CallRecord;
import com.dallavan.callrecorder.service.AudioEncoder;
import com.dallavan.ringdroid.RingtoneEditorFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CutTest {

    /** Three seconds of a tone, recorded as the recorder records mp3 (16 kHz, 128 kbps). */
    private static File recording(String name) throws Exception {
        File file = new File(AppUtils.getRecordFolder(app()), name);
        AudioEncoder encoder = AudioEncoder.create(0, file.getPath(), 16000, 128);
        // 48,000 samples at 16,000 samples per second is three seconds.
        short[] pcm = new short[48000];
        for (int i = 0; i < pcm.length; i++) {
            // An amplitude of 8000 stays well inside the short range; 440 cycles per second at a
            // 16 kHz sample rate.
            pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000));
        }
        encoder.encode(pcm, pcm.length);
        encoder.finish();
        return file;
    }

    /** A recorded call's row whose file is that recording. */
    private static File recordedCall(String name) throws Exception {
        File file = recording(name);
        // The 3000 ms duration matches the encoded file. The row's path is then pointed at that
        // file and saved with updateCall.
        CallRecord call = insertCall("0901", "Ann", 1, System.currentTimeMillis(), 3000);
        call.setFilePath(file.getPath());
        CallDatabase.getInstance(app()).updateCall(call);
        return file;
    }

    private static RingtoneEditorFragment openEditor(MainActivity activity) {
        // Opens the row menu on row 0 of the calls tab and picks the cut action; the editor then
        // becomes the top fragment.
        RowMenuTest.menu(activity, page(activity, MainFragment.TAB_CALLS), 0, R.id.action_cut);
        return (RingtoneEditorFragment) top(activity);
    }

    @Test
    public void cutTheMiddleThirdFromTheRowMenu() throws Exception {
        File file = recordedCall("20261212_101010_0901.mp3");
        File cut = new File(file.getParent(), "20261212_101010_0901_cut.mp3");
        // Robolectric's MediaMetadataRetriever reports only metadata registered in advance, so the
        // cut file's duration is set to 1008 ms (28 frames of 36 ms). The new row shows it as
        // 00:01.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(cut.getPath()), MediaMetadataRetriever.METADATA_KEY_DURATION, "1008");
        MainActivity activity = start();

        RingtoneEditorFragment editor = openEditor(activity);
        assertEquals(activity.getString(R.string.cut_length) + " 00:03", text(editor.getView(), R.id.text_duration));
        ((SeekBar) editor.getView().findViewById(R.id.seek_start)).setProgress(333);
        ((SeekBar) editor.getView().findViewById(R.id.seek_end)).setProgress(667);
        // Start 333 and end 667 mark the middle third. idle lets the save finish and the editor
        // close.
        editor.getView().findViewById(R.id.btn_save).performClick();
        idle();

        assertTrue(top(activity) instanceof MainFragment);
        // Each end of a cut snaps to a 36 ms frame boundary, so two ends can be off by up to 72
        // ms, inside the 80 ms tolerance.
        assertEquals(RingtoneEditorFragment.readDuration(file) / 3.0, RingtoneEditorFragment.readDuration(cut), 80);
        byte[] bytes = Files.readAllBytes(cut.toPath());
        // The cut starts straight with a frame's 0xFF sync byte, with no tag in front.
        assertEquals(0xFF, bytes[0] & 0xFF);
        assertTrue(bytes.length < file.length() / 2);
        CallListFragment calls = page(activity, MainFragment.TAB_CALLS);
        // The original row plus the cut's new row; the cut is newest, so it is row 0 and carries
        // the caller's name.
        assertEquals(2, list(calls).getAdapter().getItemCount());
        assertEquals("00:01", text(row(calls, 0), R.id.text_duration));
        assertEquals("Ann", text(row(calls, 0), R.id.text_people_name));
    }

    @Test
    public void backLeavesWithoutCuttingAndAnEmptySpanIsRefused() throws Exception {
        // Named so that a cut would be saved as call_cut.mp3, the name checked below.
        File file = recordedCall("call.mp3");
        MainActivity activity = start();

        RingtoneEditorFragment editor = openEditor(activity);
        ((SeekBar) editor.getView().findViewById(R.id.seek_start)).setProgress(500);
        ((SeekBar) editor.getView().findViewById(R.id.seek_end)).setProgress(500);
        // Start and end both at 500 mark an empty span: saving shows msg_cut_span and leaves the
        // editor open.
        editor.getView().findViewById(R.id.btn_save).performClick();
        assertEquals(activity.getString(R.string.msg_cut_span), ShadowToast.getTextOfLatestToast());
        assertTrue(top(activity) instanceof RingtoneEditorFragment);
        // Back closes the editor without writing a cut file or adding a row.
        activity.onBackPressed();
        idle();
        assertTrue(top(activity) instanceof MainFragment);
        assertFalse(new File(file.getParent(), "call_cut.mp3").exists());
        assertEquals(1, CallDatabase.getInstance(activity).getAllCalls().size());
    }

    @Test
    public void mp3SpansAreWholeFramesAfterAnyTag() throws Exception {
        File file = recording("plain.mp3");
        File tagged = new File(file.getParent(), "tagged.mp3");
        // An ID3v2 header: "ID3", version 3.0, no flags, then a four-byte syncsafe size of 6. The
        // tag is 10 + 6 = 16 bytes, the whole array.
        byte[] tag = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 6, 1, 2, 3, 4, 5, 6};
        byte[] audio = Files.readAllBytes(file.toPath());
        byte[] both = new byte[tag.length + audio.length];
        System.arraycopy(tag, 0, both, 0, tag.length);
        System.arraycopy(audio, 0, both, tag.length, audio.length);
        Files.write(tagged.toPath(), both);
        // readDuration skips the tag, so prefixing it does not change the duration.
        assertEquals(RingtoneEditorFragment.readDuration(file), RingtoneEditorFragment.readDuration(tagged));

        // 576 samples at 16 kHz: 36 ms frames of 576 bytes; [0, 1000) holds the 28 that start before 1 s.
        File first = new File(file.getParent(), "first.mp3");
        RingtoneEditorFragment.cut(tagged, first, 0, 1000);
        // The cut from the tagged file holds only the 28 frames, without the 16 tag bytes.
        assertEquals(28 * 576, first.length());
        // 28 × 36 ms = 1008 ms, the same duration the first test registers for its cut.
        assertEquals(1008, RingtoneEditorFragment.readDuration(first));
        File last = new File(file.getParent(), "last.mp3");
        // An end of 5000 ms runs past the three-second file, so the cut goes to the last frame.
        RingtoneEditorFragment.cut(file, last, 2990, 5000);
        // the first frame that starts at or after 2990 ms starts at 84 x 36 = 3024 ms
        assertEquals(RingtoneEditorFragment.readDuration(file) - 3024, RingtoneEditorFragment.readDuration(last));
    }
}
