/*
 * A started service that registers a call-state listener on create and removes it on destroy. Each
 * state change goes to onCallState, which starts a Recording when a call goes off-hook and
 * finishes it when the phone is idle again; only one Recording is held at a time. shouldRecord
 * decides from the settings whether a call is captured. A finished recording with any length is
 * saved to CallDatabase with its contact name, announced by broadcast, and followed by a cleanup
 * of old records, while an empty one is deleted. onStartCommand can also hold a foreground
 * notification when the setting asks for it.
 */
package com.dallavan.callrecorder.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bstech.recorder.auto.callrecorder.R;
import com.dallavan.callrecorder.fragments.MainFragment;
import com.dallavan.callrecorder.helpers.AppUtils;
import com.dallavan.callrecorder.helpers.CallDatabase;
import com.dallavan.callrecorder.helpers.Logger;
import com.dallavan.callrecorder.model.CallRecord;
import com.solsalia.naudio.Conf;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Follows the phone's call state while it runs, and records each call that the settings
 * allow: a call that rings and then goes off-hook is incoming (type 1), one that goes off-hook
 * from idle is outgoing (type 2).
 */
public class CallRecorderService extends Service {
    public static final int TYPE_INCOMING = 1;
    public static final int TYPE_OUTGOING = 2;
    /**
     * One rate is used for capture, the encoders and the duration arithmetic.
     */
    private static final int SAMPLE_RATE = 16000;
    private static final int NOTIFICATION_ID = 20;
    /**
     * Indexed by format code, like AudioEncoder.EXTENSIONS. The first entry of each array supplies
     * the default bit rate.
     */
    private static final int[] BITRATE_LISTS = {R.array.list_bitrate_mp3, R.array.list_bitrate_m4a, R.array.list_bitrate_ogg};

    private TelephonyManager telephony;
    /**
     * The previous state. Going off-hook straight from ringing marks the call as incoming.
     */
    private int lastState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Kept from ringing until idle, because the off-hook callback for an incoming call isn't
     * relied on for the number.
     */
    private String ringingNumber;
    /**
     * Non-null while a call is being captured. While it is set, another off-hook state doesn't
     * start a second recording.
     */
    private Recording recording;

    private final PhoneStateListener callListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            onCallState(state, phoneNumber);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephony.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as a sticky restart can deliver, is treated like a start request.
        String action = intent == null ? null : intent.getAction();
        if ("action_stop_foreground".equals(action)) {
            stopForeground(true);
        } else if ((action == null || "action_start_foreground".equals(action))
                && AppUtils.getPreferences(this).getBoolean("show_notification", false)) {
            String channel = "recorder";
            // Notification channels exist from Android O on, and a notification there needs one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                        new NotificationChannel(channel, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            }
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, channel)
                    .setSmallIcon(R.drawable.circle)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.notification_recording))
                    .build());
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Callbacks are stopped first, then any recording in progress is finished and saved.
        telephony.listen(callListener, PhoneStateListener.LISTEN_NONE);
        finishRecording();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Worked trace: RINGING with "0901" stores it, then OFFHOOK after RINGING starts an incoming
     * recording of "0901". IDLE then OFFHOOK is outgoing and uses the callback's number. IDLE
     * finishes the recording and forgets the ringing number.
     */
    void onCallState(int state, String number) {
        if (state == TelephonyManager.CALL_STATE_RINGING) {
            ringingNumber = number;
        } else if (state == TelephonyManager.CALL_STATE_OFFHOOK && recording == null) {
            int type = lastState == TelephonyManager.CALL_STATE_RINGING ? TYPE_INCOMING : TYPE_OUTGOING;
            String known = type == TYPE_INCOMING ? ringingNumber : number;
            // Without a number the labels "Incoming" or "Outgoing" stand in; shouldRecord and the
            // file name both use them.
            startRecording(TextUtils.isEmpty(known) ? (type == TYPE_INCOMING ? "Incoming" : "Outgoing") : known, type);
        } else if (state == TelephonyManager.CALL_STATE_IDLE) {
            finishRecording();
            ringingNumber = null;
        }
        lastState = state;
    }

    /**
     * Recording on, and on for that direction; excluded numbers never, white-listed numbers always,
     * otherwise "record_from": 0 everyone, 1 contacts only, 2 numbers not in contacts.
     */
    public static boolean shouldRecord(Context context, String number, int type) {
        SharedPreferences prefs = AppUtils.getPreferences(context);
        // The master switch and the switch for the call's direction both default to off.
        if (!prefs.getBoolean("enable_record", false)
                || !prefs.getBoolean(type == TYPE_INCOMING ? "enable_record_incoming" : "enable_record_outgoing", false)) {
            return false;
        }
        boolean known = !"Incoming".equals(number) && !"Outgoing".equals(number);
        if (known && isListed(prefs.getString("excluded_numbers", ";"), number)) {
            return false;
        }
        if (known && isListed(prefs.getString("white_list", ";"), number)) {
            return true;
        }
        boolean contact = known && AppUtils.getContactName(context, number) != null;
        switch (prefs.getInt("record_from", 0)) {
            case 1:
                return contact;
            case 2:
                return !contact;
            default:
                return true;
        }
    }

    /** Whether a ";"-framed number list holds the number, in any of its written forms. */
    static boolean isListed(String list, String number) {
        // The framing ";" makes empty pieces, which are skipped. PhoneNumberUtils.compare also
        // matches forms that differ in separators.
        for (String entry : list.split(";")) {
            if (!entry.isEmpty() && PhoneNumberUtils.compare(entry, number)) {
                return true;
            }
        }
        return false;
    }

    private void startRecording(String number, int type) {
        if (!shouldRecord(this, number, type)) {
            return;
        }
        SharedPreferences prefs = AppUtils.getPreferences(this);
        int format = prefs.getInt("format_type", 0);
        // A stored format outside the known codes falls back to mp3.
        if (format < 0 || format >= AudioEncoder.EXTENSIONS.length) {
            format = 0;
        }
        int kbps = prefs.getInt("bitrate_value", 0);
        if (kbps <= 0) {
            // When no bit rate is stored, the first entry of the format's list is used, keeping
            // the number before its first space; "64 kbps" would give 64.
            kbps = Integer.parseInt(getResources().getStringArray(BITRATE_LISTS[format])[0].split(" ")[0]);
        }
        long now = System.currentTimeMillis();
        // The file name is the start time, then the number keeping only letters, digits and "+",
        // then the extension: "yyyyMMdd_HHmmss_+8490123.mp3".
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(now))
                + "_" + number.replaceAll("[^0-9A-Za-z+]", "") + AudioEncoder.EXTENSIONS[format];
        File file = new File(AppUtils.getRecordFolder(this), name);
        try {
            // If the encoder or the capture can't be set up, the error is logged and recording
            // stays null, so the call isn't recorded.
            recording = new Recording(this, number, type, now, file, AudioEncoder.create(format, file.getPath(), SAMPLE_RATE, kbps));
        } catch (IOException | RuntimeException e) {
            Logger.error("Can't start recording: " + e);
        }
    }

    private void finishRecording() {
        if (recording == null) {
            return;
        }
        // The field is cleared before stopping, so the service never holds a stopped recording.
        Recording done = recording;
        recording = null;
        long duration = done.stop();
        // A zero length covers both a failed capture and an empty one: the file is deleted and no
        // row is added.
        if (duration <= 0) {
            //noinspection ResultOfMethodCallIgnored
            done.file.delete();
            return;
        }
        // The contact name is looked up when the call ends and cached in the name store under the
        // number.
        String contactName = AppUtils.getContactName(this, done.number);
        if (contactName != null) {
            AppUtils.getNamePrefs(this).edit().putString(done.number, contactName).apply();
        }
        CallDatabase database = CallDatabase.getInstance(this);
        // Saved with an empty note, not marked as favourite, and with the start day as "yyyyMMdd".
        database.insertCall(new CallRecord(done.number, contactName, done.type, done.startedAt, "", false,
                done.file.getPath(), duration, new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(done.startedAt))));
        sendBroadcast(new Intent(MainFragment.ACTION_FINISH_RECORD));
        // Old records are cleaned only after the new row is stored.
        database.cleanOldRecords(this);
    }

    /** One call's capture: an AudioRecord read on its own thread into the encoder. */
    static class Recording implements Runnable {
        final String number;
        final int type;
        final long startedAt;
        final File file;
        private final AudioEncoder encoder;
        private final AudioRecord audioRecord;
        private final Thread thread;
        private volatile boolean running = true;
        /**
         * Written only by the capture thread. stop reads it after join, which makes the last value
         * visible.
         */
        private long samples;

        Recording(Context context, String number, int type, long startedAt, File file, AudioEncoder encoder) {
            this.number = number;
            this.type = type;
            this.startedAt = startedAt;
            this.file = file;
            this.encoder = encoder;
            // The buffer is at least the platform minimum and at least 16 000 / 5 = 3200 bytes,
            // which is 100 ms of 16-bit mono.
            int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size);
            Conf.setXRecorder(context, audioRecord, 1, SAMPLE_RATE);
            audioRecord.startRecording();
            thread = new Thread(this, "CallRecorder");
            thread.start();
        }

        @Override
        public void run() {
            // 1600 samples, so each read covers 100 ms.
            short[] buffer = new short[SAMPLE_RATE / 10];
            try {
                while (running) {
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    // Reads of zero or less (errors) are skipped, and the loop goes on.
                    if (read > 0) {
                        encoder.encode(buffer, read);
                        samples += read;
                    }
                }
                // finish runs on this thread once the loop ends, so the file is complete before
                // stop's join returns.
                encoder.finish();
            } catch (IOException | RuntimeException e) {
                Logger.error("Recording failed: " + e);
                // Zeroing the count makes stop report 0, so finishRecording deletes the file.
                samples = 0;
            }
        }

        /** Ends the capture and gives the recording's length in milliseconds (0 when it failed). */
        long stop() {
            // running is volatile, so the capture thread sees the change. join waits for the loop
            // and finish before the AudioRecord it reads is stopped and released. Worked example:
            // 48 000 samples give 48 000 × 1000 / 16 000 = 3000 ms.
            running = false;
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            audioRecord.stop();
            audioRecord.release();
            return samples * 1000 / SAMPLE_RATE;
        }
    }
}
