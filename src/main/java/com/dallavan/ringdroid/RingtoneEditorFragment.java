/*
 * Reads the recording's length once, when the view is made, and then maps each seek bar's progress
 * onto that length in milliseconds. Saving turns the two bar positions into a span and picks a
 * free file name beside the source. It then hands off to cut, which scans mp3 frame headers
 * directly and copies other files sample by sample from their first track. A successful cut
 * reports the new path to the listener and closes the screen; a failed one deletes the partial
 * file and stays.
 */
package com.dallavan.ringdroid;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bstech.recorder.auto.callrecorder.R;
import com.dallavan.callrecorder.helpers.AppUtils;
import com.dallavan.callrecorder.helpers.Logger;
import com.dallavan.callrecorder.view.CustomToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * Cuts a span out of a recording into a new file of the same format beside it: mp3 as whole
 * frames, m4a and ogg through MediaExtractor and MediaMuxer.
 */
public class RingtoneEditorFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {
    /**
     * Layer III bitrates in kbps, indexed by the header's 4-bit bitrate field: the first array is
     * for MPEG-1 and the second is shared by MPEG-2 and 2.5. Indexes 0 and 15 are rejected before
     * any lookup.
     */
    private static final int[] MP3_KBPS_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MP3_KBPS_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    /**
     * MPEG-1 sample rates, indexed by the 2-bit rate field; MPEG-2 halves them and MPEG-2.5
     * quarters them.
     */
    private static final int[] MP3_RATES = {44100, 48000, 32000};

    private String filePath;
    /**
     * Held only in this field, not in the arguments. A fragment rebuilt by the system therefore
     * has none, and a cut then just closes the screen.
     */
    private RingtoneEditorListener listener;
    private long duration;
    private SeekBar startBar;
    private SeekBar endBar;
    private TextView startText;
    private TextView endText;

    public static RingtoneEditorFragment newInstance(String filePath, RingtoneEditorListener listener) {
        RingtoneEditorFragment fragment = new RingtoneEditorFragment();
        Bundle args = new Bundle();
        args.putString("extra_file_path", filePath);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ringtone_editor, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The path is read from the arguments, so it survives re-creation of the fragment.
        filePath = getArguments().getString("extra_file_path");
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_cut);
        toolbar.setSubtitle(new File(filePath).getName());
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // If reading fails, duration stays 0. Every position is then 0, the labels show zero, and
        // any save is refused as an empty span.
        try {
            duration = readDuration(new File(filePath));
        } catch (IOException e) {
            Logger.error("Can't read " + filePath + ": " + e);
        }
        TextView lengthText = view.findViewById(R.id.text_duration);
        lengthText.setText(getString(R.string.cut_length) + " " + AppUtils.formatDuration(duration));
        startText = view.findViewById(R.id.text_start);
        endText = view.findViewById(R.id.text_end);
        startBar = view.findViewById(R.id.seek_start);
        endBar = view.findViewById(R.id.seek_end);
        // The end bar starts at its maximum, so the default span is the whole recording.
        endBar.setProgress(endBar.getMax());
        startBar.setOnSeekBarChangeListener(this);
        endBar.setOnSeekBarChangeListener(this);
        // Fills both labels once before any bar moves; the handler ignores its arguments.
        onProgressChanged(startBar, 0, false);
        view.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private long position(SeekBar bar) {
        // Multiplies before dividing so integer division keeps precision: 60,000 ms at progress 25
        // of 100 gives 15,000.
        return duration * bar.getProgress() / bar.getMax();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Both labels are redrawn on every change, whichever bar moved, so one handler serves both
        // bars.
        startText.setText(getString(R.string.cut_start) + " " + AppUtils.formatDuration(position(startBar)));
        endText.setText(getString(R.string.cut_end) + " " + AppUtils.formatDuration(position(endBar)));
    }

    /**
     * Required by the listener interface; nothing happens when a drag starts or ends.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void save() {
        long start = position(startBar);
        long end = position(endBar);
        // An end at or before the start is refused with a toast. This includes both positions
        // being 0 when the length is unknown.
        if (end <= start) {
            CustomToast.show(getContext(), R.string.msg_cut_span, Toast.LENGTH_SHORT);
            return;
        }
        File source = new File(filePath);
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        // Inserts _cut before the extension: call.mp3 becomes call_cut.mp3, then call_cut2.mp3,
        // call_cut3.mp3 and so on while those names are taken.
        File out = new File(source.getParentFile(), name.substring(0, dot) + "_cut" + name.substring(dot));
        for (int i = 2; out.exists(); i++) {
            out = new File(source.getParentFile(), name.substring(0, dot) + "_cut" + i + name.substring(dot));
        }
        try {
            cut(source, out, start, end);
        } catch (IOException | RuntimeException e) {
            Logger.error("Cut failed: " + e);
            //noinspection ResultOfMethodCallIgnored
            out.delete();
            CustomToast.show(getContext(), R.string.msg_cut_fail, Toast.LENGTH_SHORT);
            return;
        }
        if (listener != null) {
            listener.onCutSuccess(out.getPath());
        }
        // The editor closes only after a successful cut; on failure the screen stays open for
        // another try.
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    /** The recording's length in milliseconds. */
    public static long readDuration(File file) throws IOException {
        if (file.getName().endsWith(".mp3")) {
            // With no output and an end of Long.MAX_VALUE, nothing is written and every frame is
            // counted, so the return value is the whole length.
            return cutMp3(file, null, 0, Long.MAX_VALUE);
        }
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(file.getPath());
            // KEY_DURATION of track 0 is in microseconds; dividing by 1000 gives milliseconds.
            return extractor.getTrackFormat(0).getLong(MediaFormat.KEY_DURATION) / 1000;
        } finally {
            extractor.release();
        }
    }

    /** Writes the span [startMs, endMs) of in to out, in the same format. */
    public static void cut(File in, File out, long startMs, long endMs) throws IOException {
        if (in.getName().endsWith(".mp3")) {
            cutMp3(in, out, startMs, endMs);
            return;
        }
        // The container follows the source extension: .ogg stays Ogg, and anything else is written
        // as MPEG-4.
        int container = in.getName().endsWith(".ogg") ? MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG
                : MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = new MediaMuxer(out.getPath(), container);
        try {
            extractor.setDataSource(in.getPath());
            // Only track 0 is read and copied.
            extractor.selectTrack(0);
            int track = muxer.addTrack(extractor.getTrackFormat(0));
            // MediaMuxer accepts tracks only before start, so addTrack must come first.
            muxer.start();
            // Seeking to the previous sync sample makes the copy begin on a sample that decodes on
            // its own. That sample can be a little before startMs.
            extractor.seekTo(startMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            ByteBuffer buffer = ByteBuffer.allocate(256 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Holds the time of the first copied sample, so output timestamps start at 0: a first
            // sample at 2,000,000 us is written at 0.
            long firstUs = -1;
            // The loop ends at end of data, when readSampleData returns a negative size. It also
            // ends at the first sample at or past endMs, which is not written.
            while ((info.size = extractor.readSampleData(buffer, 0)) >= 0 && extractor.getSampleTime() < endMs * 1000) {
                if (firstUs < 0) {
                    firstUs = extractor.getSampleTime();
                }
                info.offset = 0;
                info.presentationTimeUs = extractor.getSampleTime() - firstUs;
                // Only the key-frame flag is passed on to the muxer.
                info.flags = extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME;
                muxer.writeSampleData(track, buffer, info);
                extractor.advance();
            }
            // stop finalises the file and is reached only on success; release runs either way.
            muxer.stop();
        } finally {
            muxer.release();
            extractor.release();
        }
    }

    /**
     * Copies the whole mp3 frames that start within [startMs, endMs) to out (when it isn't null)
     * and gives the length of all the frames read, in milliseconds.
     */
    static long cutMp3(File in, File out, long startMs, long endMs) throws IOException {
        // The output stream is opened only when there is a file to write; try-with-resources skips
        // closing a null resource.
        try (RandomAccessFile file = new RandomAccessFile(in, "r");
             FileOutputStream output = out == null ? null : new FileOutputStream(out)) {
            byte[] header = new byte[10];
            long offset = 0;
            // An ID3v2 tag is skipped. Its size is four 7-bit bytes after a 10-byte header, so
            // size bytes 0,0,2,1 give 2<<7|1 = 257 and scanning starts at 267. With no tag, or a
            // file under 10 bytes, scanning starts at 0.
            if (file.read(header) == 10 && header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
                offset = 10 + ((header[6] & 0x7F) << 21 | (header[7] & 0x7F) << 14 | (header[8] & 0x7F) << 7 | (header[9] & 0x7F));
            }
            double timeMs = 0;
            byte[] frame = new byte[4];
            // Each pass reads a 4-byte header. Anything that is not a valid frame start advances
            // one byte, so stray bytes are stepped over until the next frame sync.
            while (offset + 4 <= file.length()) {
                file.seek(offset);
                file.readFully(frame);
                int version = (frame[1] >> 3) & 3;
                int kbpsIndex = (frame[2] >> 4) & 15;
                int rateIndex = (frame[2] >> 2) & 3;
                // Rejects a missing 11-bit sync, the reserved version 1, any layer other than III,
                // the free and bad bitrate indexes, and the reserved rate index.
                if ((frame[0] & 0xFF) != 0xFF || (frame[1] & 0xE0) != 0xE0 || version == 1
                        || ((frame[1] >> 1) & 3) != 1 || kbpsIndex == 0 || kbpsIndex == 15 || rateIndex == 3) {
                    offset++;
                    continue;
                }
                boolean mpeg1 = version == 3;
                // Version 3 is MPEG-1, 2 is MPEG-2 and 0 is MPEG-2.5, hence shifts of 0, 1 and 2.
                int rate = MP3_RATES[rateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
                int kbps = (mpeg1 ? MP3_KBPS_V1 : MP3_KBPS_V2)[kbpsIndex];
                // Frame size in bytes plus the padding bit. For example, MPEG-1 at 128 kbps and
                // 44,100 Hz gives 144000*128/44100 = 417, or 418 when padded.
                int length = (mpeg1 ? 144000 : 72000) * kbps / rate + ((frame[2] >> 1) & 1);
                // A frame is copied only when its start time is in the span and the whole frame
                // lies in the file. A frame cut off at the end is not copied, though its time is
                // still counted.
                if (output != null && timeMs >= startMs && timeMs < endMs && offset + length <= file.length()) {
                    byte[] bytes = new byte[length];
                    file.seek(offset);
                    file.readFully(bytes);
                    output.write(bytes);
                }
                // A Layer III frame holds 1152 samples in MPEG-1 and 576 otherwise, which is 26.12
                // ms at 44,100 Hz. Summing in double avoids rounding each frame, and the total is
                // rounded once on return.
                timeMs += (mpeg1 ? 1152 : 576) * 1000.0 / rate;
                offset += length;
            }
            return Math.round(timeMs);
        }
    }

    public interface RingtoneEditorListener {
        void onCutSuccess(String path);
    }
}
