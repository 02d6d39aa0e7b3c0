/*
 * Shows a bottom sheet of actions for one stored call recording. onCreate loads the record by id,
 * and setupDialog renders it, hiding actions that do not fit the record or the current screen.
 * onClick handles some actions here with intents, database writes or dialogs, and hands cut,
 * delete, edit, rename and the favourite refresh to the ActionListener given to newInstance.
 * Uploading runs in stages: a tap connects the Google API client, onConnected opens a folder
 * chooser whose result is delivered to the activity, and handleDriveResponse takes that result's
 * data to save the folder and start DriveUploadService.
 */
package com.dallavan.callrecorder.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.MyApplication;
import com.dallavan.callrecorder.helpers.AppUtils;
import com.dallavan.callrecorder.helpers.CallDatabase;
import com.dallavan.callrecorder.helpers.DialogHelper;
import com.dallavan.callrecorder.helpers.FileUriHelper;
import com.dallavan.callrecorder.helpers.Logger;
import com.dallavan.callrecorder.model.CallRecord;
import com.dallavan.callrecorder.service.DriveUploadService;
import com.dallavan.callrecorder.view.CustomToast;
import com.bstech.recorder.auto.callrecorder.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.c;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ActionBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    public static final String TAG = "ActionBottomSheet";

    /**
     * Loaded in onCreate and read by every handler; the favourite action changes this same object
     * before writing it back.
     */
    private CallRecord callRecord;
    /**
     * Created on the first upload tap and reused after that; every Drive connection callback
     * dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Built once in connectDrive and reused when reconnecting; onPause disconnects it but keeps
     * the instance.
     */
    private GoogleApiClient driveClient;
    /**
     * Held only in this field and not in the arguments bundle, so it exists only on instances made
     * by newInstance.
     */
    private ActionListener listener;
    /**
     * Kept as a field so setNote can write the note label after setupDialog has inflated it.
     */
    private TextView noteView;

    /**
     * Stores the call id in the arguments, where onCreate reads it back to load the record.
     */
    public static ActionBottomSheet newInstance(int callId, ActionListener listener) {
        ActionBottomSheet instance = new ActionBottomSheet();
        Bundle args = new Bundle();
        args.putInt("extra_call_id", callId);
        instance.setArguments(args);
        instance.listener = listener;
        return instance;
    }

    @Override
    public void onStart() {
        super.onStart();
        // On Lollipop and later the dialog window wraps its content height; on older versions the
        // window's height attribute is left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                getDialog().getWindow() != null) {
            WindowManager.LayoutParams attributes = getDialog().getWindow().getAttributes();
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(attributes);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        int callId = bundle.getInt("extra_call_id");
        // The record must be loaded here, before setupDialog runs, because setupDialog reads it
        // straight away.
        callRecord = CallDatabase.getInstance(MyApplication.getInstance()).getCallById(callId);
    }

    @Override
    public void onPause() {
        // driveClient stays null until the first upload tap, so only a sheet that tried to connect
        // has a client to disconnect.
        if (driveClient != null) {
            driveClient.disconnect();
        }
        super.onPause();
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        View contentView = requireActivity().getLayoutInflater().inflate(R.layout.fragment_action_bottom_sheet, null);

        TextView mName = contentView.findViewById(R.id.text_people_name);
        ImageView mFav = contentView.findViewById(R.id.ic_fav);
        TextView mFavText = contentView.findViewById(R.id.text_fav);
        TextView mDate = contentView.findViewById(R.id.text_call_at);
        TextView mDuration = contentView.findViewById(R.id.text_duration);
        noteView = contentView.findViewById(R.id.text_note);

        String myNumber = callRecord.getPhoneNumber();
        // Recordings without a known number only carry the call direction
        if (myNumber.equals("Incoming") || myNumber.equals("Outgoing")) {
            contentView.findViewById(R.id.action_add_to_contact).setVisibility(View.GONE);
            contentView.findViewById(R.id.action_history).setVisibility(View.GONE);
            contentView.findViewById(R.id.action_call).setVisibility(View.GONE);
            // Rename is offered only in this branch; for a real number the rename row keeps its
            // layout visibility and gets no click listener.
            contentView.findViewById(R.id.action_rename).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.action_rename).setOnClickListener(this);

            if (TextUtils.isEmpty(callRecord.getContactName())) {
                mName.setText(myNumber);
            } else {
                mName.setText(callRecord.getContactName());
            }
        } else {
            // A known number without a saved contact name shows the number and offers adding it as
            // a contact; with a name, that action is hidden.
            if (TextUtils.isEmpty(callRecord.getContactName())) {
                mName.setText(myNumber);
                contentView.findViewById(R.id.action_add_to_contact).setVisibility(View.VISIBLE);
            } else {
                mName.setText(callRecord.getContactName());
                contentView.findViewById(R.id.action_add_to_contact).setVisibility(View.GONE);
            }
        }

        mDuration.setText(AppUtils.formatDuration(callRecord.getFileDuration()));
        // The format is day/month/four-digit year, then four spaces, then a 24-hour time, using
        // the device's default locale.
        mDate.setText(new SimpleDateFormat("dd/MM/yyyy    HH:mm", Locale.getDefault()).format(new Date(callRecord.getCallAt())));

        // The icon and label show what a tap will do: a favourite offers removal, any other record
        // offers adding.
        if (callRecord.isFavorite()) {
            mFav.setImageResource(R.drawable.ic_favorite);
            mFavText.setText(R.string.action_remove_favorites_list);
        } else {
            mFav.setImageResource(R.drawable.ic_favorite_border);
            mFavText.setText(R.string.action_add_to_favorites_list);
        }

        setNote(callRecord.getNote());

        // When the history screen is already in the main layout, the history action is hidden so a
        // tap cannot push another history screen on top of it.
        Fragment mainFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.main_layout);
        if (mainFragment instanceof CallHistoryFragment) {
            contentView.findViewById(R.id.action_history).setVisibility(View.GONE);
        }

        dialog.setContentView(contentView);

        // Hidden rows still receive listeners; GONE views cannot be tapped, so they never reach
        // onClick.
        contentView.findViewById(R.id.action_add_to_fav).setOnClickListener(this);
        contentView.findViewById(R.id.action_edit).setOnClickListener(this);
        contentView.findViewById(R.id.action_delete).setOnClickListener(this);
        contentView.findViewById(R.id.action_share).setOnClickListener(this);
        contentView.findViewById(R.id.action_history).setOnClickListener(this);
        contentView.findViewById(R.id.action_upload).setOnClickListener(this);
        contentView.findViewById(R.id.action_add_to_contact).setOnClickListener(this);
        contentView.findViewById(R.id.action_call).setOnClickListener(this);
        contentView.findViewById(R.id.action_detail).setOnClickListener(this);
        contentView.findViewById(R.id.action_cut).setOnClickListener(this);
        contentView.findViewById(R.id.action_open_with).setOnClickListener(this);
    }

    /**
     * A null or empty note leaves the layout's default label. Otherwise the label is followed by
     * the note in parentheses, HTML-escaped so that characters such as < in the note show as text
     * instead of being parsed by Html.fromHtml.
     */
    private void setNote(String note) {
        if (!TextUtils.isEmpty(note)) {
            noteView.setText(Html.fromHtml(getString(R.string.action_edit_note) + " <font color='#8E54E9'>(" + TextUtils.htmlEncode(note) + ")</font>"));
        }
    }

    @Override
    public void onClick(View view) {
        // Every branch except upload closes the sheet; upload keeps it open so the Drive
        // connection callbacks still reach this fragment.
        switch (view.getId()) {
            case R.id.action_add_to_contact: {
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, callRecord.getPhoneNumber());
                // Started from the activity with request code 3, so any result goes to the
                // activity and not to this sheet, which is dismissed right after.
                requireActivity().startActivityForResult(intent, 3);
                dismiss();
                break;
            }
            case R.id.action_add_to_fav:
                // The flag is flipped on the in-memory record first. The listener is told only
                // when the database reports at least one updated row, but the toast follows the
                // new flag either way.
                boolean result = !callRecord.isFavorite();
                callRecord.setFavorite(result);
                if (CallDatabase.getInstance(MyApplication.getInstance()).updateCall(callRecord) > 0) {
                    listener.onFavoriteChanged();
                }

                if (callRecord.isFavorite()) {
                    CustomToast.show(getContext(), getString(R.string.msg_added_to_fav_list), Toast.LENGTH_SHORT);
                } else {
                    CustomToast.show(getContext(), getString(R.string.msg_removed_from_fav_list), Toast.LENGTH_SHORT);
                }
                dismiss();
                break;
            case R.id.action_edit:
                listener.onEditRequested(callRecord);
                dismiss();
                break;
            case R.id.action_share:
                shareRecording();
                dismiss();
                break;
            case R.id.action_detail:
                CharSequence formattedDate = new SimpleDateFormat("HH:mm - MMM, dd yyyy", Locale.getDefault()).format(new Date(callRecord.getCallAt()));
                String message = getString(R.string.detail_phone_number) + " " + callRecord.getPhoneNumber();
                // The contact-name line is added only when a name exists; the number, time,
                // duration and file path lines always appear.
                if (!TextUtils.isEmpty(callRecord.getContactName()))
                    message += "\n" + getString(R.string.detail_contact_name) + " " + callRecord.getContactName();
                message += "\n" + getString(R.string.detail_call_at) + " " + formattedDate;
                message += "\n" + getString(R.string.detail_duration) + " " + AppUtils.formatDuration(callRecord.getFileDuration());
                message += "\n" + getString(R.string.detail_file_path) + " " + callRecord.getFilePath();

                DialogHelper.createMessageDialog(getActivity(), getString(R.string.action_detail), message).show();
                dismiss();
                break;
            case R.id.action_history:
                // Selection mode on MainActivity ends before the main layout is replaced by the
                // history for this number and name; the transaction goes on the back stack, so
                // Back returns to the previous screen.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).finishSelection();
                }

                requireActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.main_layout, CallHistoryFragment.newInstance(callRecord.getPhoneNumber(), callRecord.getContactName()))
                        .addToBackStack(null)
                        .commit();

                dismiss();
                break;
            case R.id.action_call:
                // ACTION_CALL places the call at once with no confirmation step, which needs the
                // call-phone permission granted to the app.
                Intent intentCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + callRecord.getPhoneNumber()));
                startActivity(intentCall);
                dismiss();
                break;
            case R.id.action_cut:
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).finishSelection();
                }

                listener.onCutRequested(callRecord);
                dismiss();
                break;
            case R.id.action_upload:
                // Without a network the sheet stays open and no connection is attempted.
                if (!AppUtils.isNetworkAvailable(requireActivity())) {
                    Toast.makeText(getActivity(), R.string.not_connect_internet, Toast.LENGTH_LONG).show();
                    break;
                }

                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage(getString(R.string.msg_loading));
                }
                progressDialog.show();
                // The progress dialog is closed by whichever connection callback fires next.
                connectDrive();
                break;
            case R.id.action_delete:
                listener.onDeleteRequested(callRecord);
                dismiss();
                break;
            case R.id.action_rename:
                listener.onRenameRequested(callRecord);
                dismiss();
                break;
            case R.id.action_open_with:
                Intent intentOpenWith = new Intent(Intent.ACTION_VIEW);

                File file = new File(callRecord.getFilePath());
                // The Uri from FileUriHelper is what the chosen app reads; the read-grant flag
                // gives that app access to it.
                Uri outputFilePath = FileUriHelper.getFileUri(getContext(), file);

                intentOpenWith.setDataAndType(outputFilePath, "audio/*");
                intentOpenWith.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intentOpenWith, getString(R.string.action_open_with)));
                dismiss();
                break;
        }
    }

    private void shareRecording() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("audio/*");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        File file = new File(callRecord.getFilePath());
        Uri outputFilePath = FileUriHelper.getFileUri(getContext(), file);
        // Unlike the open-with action, the recording is passed as EXTRA_STREAM and not as the
        // intent data.
        shareIntent.putExtra(Intent.EXTRA_STREAM, outputFilePath);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to)));
    }

    public void connectDrive() {
        // A missing permission triggers a request, but the connection goes ahead without waiting
        // for the answer.
        if (!AppUtils.checkPermissions(getActivity())) {
            AppUtils.requestPermissions(getActivity());
        }

        Logger.debug("connectDrive");
        // Built once with this fragment as both the connection and the failure listener; later
        // calls only reconnect the same client.
        if (driveClient == null) {
            driveClient = new GoogleApiClient.Builder(requireActivity())
                    .addApi(c.d)
                    .addScope(c.b)
                    .addScope(c.c)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        driveClient.connect();
    }

    private void openFolderChooser() {
        Logger.debug("startDirChooser");
        try {
            // The only MIME type passed is the Drive folder type, and the chain uses the client
            // from connectDrive, so it runs from onConnected or after an isConnected check. The
            // IntentSender is started from the activity, so the result goes to the activity.
            IntentSender intentSender = c.f.a()
                    .a(new String[]{"application/vnd.google-apps.folder"})
                    .a(getApiClient());
            // 198: request code for the Drive folder chooser result
            requireActivity().startIntentSenderForResult(intentSender, 198, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Logger.debug("Unable to send intent: " + e.toString());
        }
    }

    public GoogleApiClient getApiClient() {
        return driveClient;
    }

    public void handleDriveResponse(Intent data) {
        // A folder with a resource id is saved to preferences in two forms, the encoded DriveId
        // and the resource id, and the service is then started with a one-element array holding
        // this recording's path. Without a resource id, the chooser reopens if the client is still
        // connected; otherwise the client reconnects and onConnected reopens the chooser.
        DriveId driveId = data.getParcelableExtra("response_drive_id");
        if (driveId.getResourceId() != null) {
            SharedPreferences pref = AppUtils.getPreferences(getActivity());
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("com.dallavan.keys.DRIVE_FOLDER_ENCODE_ID", driveId.encodeToString());
            editor.putString("com.dallavan.keys.DRIVE_FOLDER_RES_ID", driveId.getResourceId());
            editor.apply();

            Intent intentUploadService = new Intent(getActivity(), DriveUploadService.class);
            String[] filePaths = {callRecord.getFilePath()};
            Logger.debug(callRecord.getFilePath());
            intentUploadService.putExtra("com.dallavan.keys.LIST_FILE_PATH", filePaths);
            requireActivity().startService(intentUploadService);
        } else if (getApiClient().isConnected()) {
            openFolderChooser();
        } else {
            connectDrive();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // A successful connection is the only path that opens the folder chooser after an upload
        // tap.
        if (progressDialog != null) progressDialog.dismiss();
        openFolderChooser();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only hides the progress dialog; no reconnect is attempted here.
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (progressDialog != null) progressDialog.dismiss();
        // Errors with no resolution show the Play services error dialog and stop; resolvable
        // errors launch the resolution activity, whose result goes to the activity.
        if (!connectionResult.hasResolution()) {
            GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), connectionResult.getErrorCode(), 0).show();
            return;
        }

        try {
            // 199: request code for the connection resolution result
            connectionResult.startResolutionForResult(getActivity(), 199);
            Logger.debug("GoogleApiClient connection failed: REQUEST_CODE_RESOLUTION: " + connectionResult.toString());
        } catch (IntentSender.SendIntentException e) {
            Logger.debug("Exception while starting resolution activity: " + e.toString());
        }
    }

    /**
     * Callbacks for the actions that the hosting screen carries out itself. onFavoriteChanged is
     * called after a successful favourite change.
     */
    interface ActionListener {
        void onCutRequested(CallRecord record);

        void onDeleteRequested(CallRecord record);

        void onEditRequested(CallRecord record);

        void onRenameRequested(CallRecord record);

        void onFavoriteChanged();
    }
}
