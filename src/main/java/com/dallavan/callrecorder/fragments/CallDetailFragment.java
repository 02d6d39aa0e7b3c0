/*
 * Plays one recorded call in a dialog fragment, with a seek bar and elapsed-time label. It also
 * shows the file's name, size and location, and offers share, Drive upload and delete from the
 * toolbar menu. Playback starts in onCreate and is restarted once the views exist. While the
 * player runs, progressUpdater reposts itself on the shared handler, and each pause, seek or
 * teardown removes it. Uploading connects a Drive client whose onConnected opens a folder chooser,
 * and handleDriveResponse takes a chosen folder, stores it and starts the upload service.
 */
package com.dallavan.callrecorder.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.MyApplication;
import com.dallavan.callrecorder.helpers.AppUtils;
import com.dallavan.callrecorder.helpers.CallDatabase;
import com.dallavan.callrecorder.helpers.DialogHelper;
import com.dallavan.callrecorder.helpers.FileUriHelper;
import com.dallavan.callrecorder.helpers.Logger;
import com.dallavan.callrecorder.service.DriveUploadService;
import com.dallavan.callrecorder.view.CustomToast;
import com.dallavan.core.ads.AdLoader;
import com.bstech.recorder.auto.callrecorder.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.DriveId;

import java.io.File;

/**
 * The fragment is its own click, seek-bar and Drive connection listener, so every callback works
 * on the same fields below.
 */
public class CallDetailFragment extends BaseDialogFragment
        implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private ProgressDialog progressDialog;
    private TextView currentDurationView;
    private TextView durationView;
    private String phoneNumber;
    private FrameLayout adContainer;
    private MediaPlayer mediaPlayer;
    private SeekBar seekBar;
    private ImageView playPauseButton;
    /**
     * Row id in CallDatabase, used both to delete the row and to drop the id from the
     * played-records preference.
     */
    private int callId;
    private String filePath;
    private String peopleName;
    private CallDatabase recordDb;
    /**
     * Built on the first connectDrive and reused after that; onPause disconnects it.
     */
    private GoogleApiClient driveClient;
    /**
     * Runs progressUpdater and is set to null in onDestroy, so nothing may post to it afterwards.
     */
    private Handler handler = new Handler();
    /**
     * Copies the player position into the label and seek bar and reposts itself after 200 ms. Once
     * the player stops, the chain ends on its own, so every resume must post it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (mediaPlayer.isPlaying()) {
                long maxTime = mediaPlayer.getDuration();
                long curTime = mediaPlayer.getCurrentPosition();
                currentDurationView.setText(AppUtils.formatDuration(curTime));
                // The bar's scale comes from AppUtils.calculateProgress; onStopTrackingTouch maps
                // progress back to milliseconds through seekBar.getMax().
                int progress = AppUtils.calculateProgress(curTime, maxTime);
                seekBar.setProgress(progress);
                handler.postDelayed(this, 200);
            }
        }
    };

    /**
     * Keys must match the ones onCreate reads; the Bundle lets the values survive fragment
     * re-creation.
     */
    public static CallDetailFragment newInstance(int callId, String phoneNumber, String peopleName, String filePath) {
        CallDetailFragment fragment = new CallDetailFragment();
        Bundle args = new Bundle();
        args.putInt("extra_call_id", callId);
        args.putString("extra_phone_number", phoneNumber);
        args.putString("extra_people_name", peopleName);
        args.putString("extra_file_path", filePath);
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recordDb = CallDatabase.getInstance(MyApplication.getInstance());
        // Without arguments the fields keep their defaults, 0 and null.
        if (getArguments() != null) {
            callId = getArguments().getInt("extra_call_id");
            phoneNumber = getArguments().getString("extra_phone_number");
            peopleName = getArguments().getString("extra_people_name");
            filePath = getArguments().getString("extra_file_path");
        }

        mediaPlayer = new MediaPlayer();
        // The last 200 ms tick can fire before the end, so on completion the label and bar are
        // forced to their final values and updates stop.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                handler.removeCallbacks(progressUpdater);
                currentDurationView.setText(durationView.getText().toString());
                seekBar.setProgress(seekBar.getMax());
                playPauseButton.setImageResource(R.drawable.ic_pause);
                ((MainActivity) requireActivity()).refreshAd();
            }
        });
        // Playback starts before any view exists, and a failure only shows a toast;
        // restartPlayback prepares the same file again later.
        try {
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            mediaPlayer.start();
            handler.post(progressUpdater);
        } catch (Exception e) {
            e.printStackTrace();
            CustomToast.show(getActivity(), getString(R.string.msg_error_play_record), Toast.LENGTH_SHORT);
        }
    }

    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call_detail, container, false);
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    private void setupViews(View view) {
        // With no contact name, the number is used as the title as well as the subtitle.
        if (peopleName == null) {
            peopleName = phoneNumber;
        }
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(peopleName);
        toolbar.setSubtitle(phoneNumber);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goBack();
            }
        });
        toolbar.inflateMenu(R.menu.menu_play_record);
        // Returns true only for the three handled items, so other items fall through to default
        // handling.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_share:
                        shareRecord();
                        return true;
                    case R.id.action_upload:
                        uploadRecord();
                        return true;
                    case R.id.action_delete:
                        confirmDelete();
                        return true;
                    default:
                        return false;
                }
            }
        });

        // Load contact photo, or show a native ad when there is none
        ImageView iconView = view.findViewById(R.id.ic_people);
        // The photo preferences map a phone number to an image URI string. A missing key, a null
        // bitmap or any load error all fall back to a native ad.
        SharedPreferences prefs = AppUtils.getPhotoPreferences(requireActivity());
        String uriStr = prefs.getString(phoneNumber, null);
        if (uriStr != null) {
            try {
                Bitmap contactPic = MediaStore.Images.Media.getBitmap(requireActivity().getContentResolver(), Uri.parse(uriStr));
                if (contactPic != null) {
                    iconView.setImageBitmap(contactPic);
                } else {
                    loadNativeAd(view);
                }
            } catch (Exception e) {
                e.printStackTrace();
                loadNativeAd(view);
            }
        } else {
            loadNativeAd(view);
        }

        // Initiates file info
        File file = new File(filePath);

        TextView tv = view.findViewById(R.id.text_file_name);
        tv.setText(String.format("%s %s", getString(R.string.detail_file_name), file.getName()));

        tv = view.findViewById(R.id.text_file_size);
        // A missing file has length 0, which shows as "0.0 KB".
        tv.setText(String.format("%s %s", getString(R.string.detail_file_size), formatFileSize(file.length())));

        tv = view.findViewById(R.id.text_file_path);
        tv.setText(String.format("%s %s", getString(R.string.detail_save_location), filePath));

        // Initiates duration timer and player
        durationView = view.findViewById(R.id.text_duration);
        // This reads the duration of the player prepared in onCreate, before restartPlayback
        // prepares it again.
        durationView.setText(AppUtils.formatDuration(mediaPlayer.getDuration()));
        currentDurationView = view.findViewById(R.id.text_current_duration);

        seekBar = view.findViewById(R.id.seek_bar_duration);
        playPauseButton = view.findViewById(R.id.btn_play_pause);
        playPauseButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        // Needs durationView and playPauseButton assigned first, because restartPlayback writes to
        // both.
        restartPlayback();
    }

    /**
     * Checks connectivity before anything else. One progress dialog is reused, and the connection
     * callbacks dismiss it.
     */
    private void uploadRecord() {
        if (!AppUtils.isNetworkAvailable(requireActivity())) {
            Toast.makeText(getActivity(), R.string.not_connect_internet, Toast.LENGTH_LONG).show();
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.msg_loading));
        }
        progressDialog.show();
        connectDrive();
    }

    private void loadNativeAd(View view) {
        adContainer = view.findViewById(R.id.fl_adplaceholder);
        new AdLoader(requireContext()).setAdUnitId(getString(R.string.ad_native_advanced_id))
                .setContainer(adContainer).build()
                .load();
    }


    /**
     * Uses decimal units (1000, not 1024). For example, 2,345,678 bytes gives m = 2.345678, shown
     * as "2.35 MB", while 512,000 bytes gives m = 0.512, so k is used and the text is "512.0 KB".
     */
    public String formatFileSize(long size) {
        String hrSize;

        double k = size / 1000.0;
        double m = ((size / 1000.0) / 1000.0);

        if (m >= 1) {
            hrSize = roundToTwoDecimals(m) + " MB";
        } else {
            hrSize = roundToTwoDecimals(k) + " KB";
        }

        return hrSize;
    }

    private double roundToTwoDecimals(double d) {
        // Math.round returns a long, which is cast to double before dividing so the decimals
        // survive; for example, 3.14159 becomes 314.159, then 314, then 3.14.
        return (double) Math.round(d * 100) / 100;
    }

    /**
     * reset() returns the player to the idle state that setDataSource requires, so this can run on
     * a player already prepared in onCreate.
     */
    private void restartPlayback() {
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            mediaPlayer.start();
            handler.post(progressUpdater);
            durationView.setText(AppUtils.formatDuration(mediaPlayer.getDuration()));
            playPauseButton.setImageResource(R.drawable.ic_play);
        } catch (Exception e) {
            e.printStackTrace();
            CustomToast.show(getActivity(), getString(R.string.msg_error_play_record), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Resuming must post progressUpdater again, because the runnable stopped rescheduling itself
     * while the player was paused.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.btn_play_pause) {
            if (mediaPlayer.isPlaying()) {
                playPauseButton.setImageResource(R.drawable.ic_pause);
                mediaPlayer.pause();
                handler.removeCallbacks(progressUpdater);

            } else {
                playPauseButton.setImageResource(R.drawable.ic_play);
                mediaPlayer.start();
                handler.post(progressUpdater);
            }
        }
    }

    /**
     * Sends a URI from FileUriHelper with read permission granted, so the receiving app can open
     * the file.
     */
    private void shareRecord() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("audio/*");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileUriHelper.getFileUri(requireContext(), new File(filePath)));
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to)));
    }

    /**
     * Deletion runs only from the OK button; the cancel button just closes the dialog.
     */
    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.action_delete)
                .setMessage(R.string.confirm_delete_record)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteRecord();
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null);
        showDialog(builder);
    }

    /**
     * The database row is deleted only after the file is gone, so a failed file delete leaves both
     * in place. Success also needs deleteCallById to report at least one row.
     */
    private void deleteRecord() {
        boolean success = false;

        // Records outside primary external storage are deleted through the granted document tree
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) &&
                !filePath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()) &&
                MyApplication.getUriTree() != null) {
            DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), Uri.parse(MyApplication.getUriTree()));
            // Takes the text after the last slash; findFile searches only the direct children of
            // the granted tree.
            String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
            Logger.log("xxxx", fileName);
            DocumentFile documentFile = pickedDir.findFile(fileName);
            success = documentFile != null && documentFile.delete();
            if (success) {
                success = recordDb.deleteCallById(callId) > 0;
            }
        } else {
            File recordFile = new File(filePath);
            if (recordFile.exists() && recordFile.delete()) {
                success = recordDb.deleteCallById(callId) > 0;
            }
        }

        if (success) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Played ids are stored as one string with ';' on both sides of every id. Replacing
            // ";id;" with ";" removes exactly that id: ";3;17;" with id 17 becomes ";3;". The
            // default ";" keeps that shape when nothing has been played yet.
            String playedRecordIds = prefs.getString("played_record_ids", ";");
            playedRecordIds = playedRecordIds.replace(";" + callId + ";", ";");
            prefs.edit().putString("played_record_ids", playedRecordIds).apply();
            CustomToast.show(getActivity(), getString(R.string.msg_delete_record_success), Toast.LENGTH_SHORT);
            goBack();
        } else {
            Toast.makeText(getActivity(), R.string.msg_delete_record_fail, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPause() {
        // As in ActionBottomSheet: the folder chooser pauses this fragment and leaves the client
        // disconnected, so the next upload's connect() calls onConnected again.
        if (driveClient != null) {
            driveClient.disconnect();
        }
        super.onPause();
    }

    /**
     * Pauses without releasing, so the play button can resume playback after the user returns.
     */
    public void onStop() {
        super.onStop();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playPauseButton.setImageResource(R.drawable.ic_pause);
            handler.removeCallbacks(progressUpdater);
        }
    }

    /**
     * Pending ticks are removed before the handler is dropped and the player released, so no
     * queued tick reads a released player.
     */
    public void onDestroy() {
        adContainer = null;
        handler.removeCallbacks(progressUpdater);
        handler = null;
        mediaPlayer.release();
        mediaPlayer = null;
        super.onDestroy();
    }

    @Override
    public void goBack() {
        // Shows the install promo before the dialog closes.
        DialogHelper.showInstallPromo(getContext());
        super.goBack();
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops updates during the drag so the bar isn't moved under the user's finger.
        handler.removeCallbacks(progressUpdater);
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        handler.removeCallbacks(progressUpdater);
        int totalDuration = mediaPlayer.getDuration();
        // Widened to long so that progress times duration can't overflow int. For example,
        // progress 50 of max 100 on a 180000 ms record gives 90000 ms.
        int currentProgress = (int) ((long) this.seekBar.getProgress() * totalDuration / this.seekBar.getMax());
        currentDurationView.setText(AppUtils.formatDuration(currentProgress));
        mediaPlayer.seekTo(currentProgress);
        // Restarts updates; if the player is paused, the runnable runs once and stops.
        handler.post(progressUpdater);
    }

    /**
     * Left empty, because seeking is applied only when the drag ends.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    /**
     * Returns null until connectDrive has run once.
     */
    public GoogleApiClient getDriveClient() {
        return driveClient;
    }

    /**
     * A DriveId with a resource id means a folder was picked. Its encoded id and resource id are
     * saved, and DriveUploadService gets this one file path as a one-element array. Otherwise the
     * chooser is reopened if the client is connected, or the client reconnects so that onConnected
     * opens it.
     */
    public void handleDriveResponse(Intent intent) {
        DriveId selectedDriveId = intent.getParcelableExtra("response_drive_id");
        if (selectedDriveId.getResourceId() != null) {
            SharedPreferences.Editor editor = AppUtils.getPreferences(getActivity()).edit();
            editor.putString("com.dallavan.keys.DRIVE_FOLDER_ENCODE_ID", selectedDriveId.encodeToString());
            editor.putString("com.dallavan.keys.DRIVE_FOLDER_RES_ID", selectedDriveId.getResourceId());
            editor.apply();
            Intent uploadIntent = new Intent(getActivity(), DriveUploadService.class);
            Logger.debug(filePath);
            uploadIntent.putExtra("com.dallavan.keys.LIST_FILE_PATH", new String[]{filePath});
            requireActivity().startService(uploadIntent);
        } else {
            if (getDriveClient().isConnected()) {
                openFolderChooser();
            } else {
                connectDrive();
            }
        }
    }

    /**
     * Requests missing permissions but keeps connecting without waiting for the answer. The result
     * of connect() arrives in onConnected or onConnectionFailed.
     */
    public void connectDrive() {
        if (!AppUtils.checkPermissions(getActivity())) {
            AppUtils.requestPermissions(getActivity());
        }
        Logger.debug("connectDrive");
        if (driveClient == null) {
            driveClient = new GoogleApiClient.Builder(requireActivity())
                    .addApi(com.google.android.gms.drive.c.d)
                    .addScope(com.google.android.gms.drive.c.b)
                    .addScope(com.google.android.gms.drive.c.c)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        driveClient.connect();
    }

    /**
     * Shows only the Drive folder MIME type and launches from the activity with request code 198,
     * so the activity receives the result.
     */
    private void openFolderChooser() {
        Logger.debug("startDirChooser");
        try {
            IntentSender intentSender = com.google.android.gms.drive.c.f
                    .a()
                    .a(new String[]{"application/vnd.google-apps.folder"})
                    .a(getDriveClient());
            requireActivity().startIntentSenderForResult(intentSender, 198, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Logger.debug("Unable to send intent: " + e.toString());
        }
    }

    /**
     * Connecting is only ever started for an upload, so each successful connection goes straight
     * to the folder chooser.
     */
    public void onConnected(@Nullable Bundle bundle) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        openFolderChooser();
    }


    public void onConnectionSuspended(int i) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * With no resolution, Play services' error dialog is shown. Otherwise the resolution is
     * started with request code 199, and its result goes to the activity.
     */
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (!connectionResult.hasResolution()) {
            GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), connectionResult.getErrorCode(), 0).show();
            return;
        }
        try {
            connectionResult.startResolutionForResult(getActivity(), 199);
            Logger.debug("GoogleApiClient connection failed: REQUEST_CODE_RESOLUTION: " + connectionResult.toString());
        } catch (IntentSender.SendIntentException e) {
            Logger.debug("Exception while starting resolution activity: " + e.toString());
        }
    }
}
