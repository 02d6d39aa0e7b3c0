/*
 * Shows and edits the call-recorder settings, reading and writing one SharedPreferences object
 * obtained once in onViewCreated. onViewCreated binds the views and click listeners, then a series
 * of restore and update methods copy each stored value into a switch or summary text. onClick
 * sends each tapped row either to an in-place toggle or to a single-choice dialog, whose callback
 * saves the choice and refreshes the matching summary. The master "enable_record" flag is kept in
 * step with the incoming and outgoing flags, and the master row starts or stops
 * CallRecorderService. The storage folder comes back through onActivityResult or a
 * directory-chooser callback, and passcode results arrive through the PasswordCallback methods.
 */
package com.dallavan.callrecorder.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.MyApplication;
import com.dallavan.callrecorder.helpers.AppUtils;
import com.dallavan.callrecorder.helpers.DialogHelper;
import com.dallavan.callrecorder.helpers.Logger;
import com.dallavan.callrecorder.helpers.UriUtils;
import com.dallavan.callrecorder.service.CallRecorderService;
import com.dallavan.callrecorder.view.CustomToast;
import com.bstech.recorder.auto.callrecorder.R;

import java.io.File;
import java.util.Locale;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;

/**
 * Acts as the click listener for every settings row, and is passed to PassCodeFragment as its
 * callback so the lock row can be updated when the passcode screen reports back.
 */
public class SettingsFragment extends BaseDialogFragment implements View.OnClickListener, PassCodeFragment.PasswordCallback {
    /**
     * Kept as a field so the chooser's listener can dismiss the same fragment instance it was
     * shown from.
     */
    private DirectoryChooserFragment directoryChooser;
    private SwitchCompat enableRecordSwitch;
    private SwitchCompat incomingCallSwitch;
    private SwitchCompat outgoingCallSwitch;
    private TextView recordFromSummary;
    private TextView languageSummary;
    private SwitchCompat appLockSwitch;
    private SwitchCompat showNotificationSwitch;
    private View changePasswordView;
    /**
     * Filled by updateRecordFromSummary. showRecordFromDialog's callback indexes into it, so that
     * method must run first, which onViewCreated does.
     */
    private String[] recordFromEntries;
    private TextView autoDeleteSummary;
    /**
     * Filled by updateAutoDeleteSummary and indexed later by showAutoDeleteDialog's callback, so
     * it relies on onViewCreated having run.
     */
    private String[] autoDeleteEntries;
    private TextView storePathSummary;
    private TextView formatSummary;
    private TextView bitrateSummary;
    private TextView passwordTitle;
    /**
     * Assigned in onViewCreated. Every handler reads and writes through it, so none of them may
     * run before the view is created.
     */
    private SharedPreferences preferences;

    /**
     * Request code that onActivityResult matches to recognise the result of the document-tree
     * picker.
     */
    public static final int REQUEST_PICK_DIRECTORY = 1;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * Left empty, so a goBack call on this screen does nothing.
     */
    @Override
    public void goBack() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Preferences must be loaded and the views bound before the restore and update calls
        // below, because all of them read both.
        preferences = AppUtils.getPreferences(getActivity());
        bindViews(view);

        restoreRecordSwitches();
        updateRecordFromSummary();
        updateAppLockState();
        restoreNotificationSwitch();
        updateLanguageSummary();
        updateAutoDeleteSummary();
        updateStorePath();
        updateFormatSummaries();
    }

    /**
     * Shows the stored format name and its bitrate label. A stored index at or past the end of its
     * array falls back to 0; for example, format_type 5 with three file types shows entry 0. The
     * bitrate labels come from the array that belongs to the current format.
     */
    private void updateFormatSummaries() {
        String[] fileTypes = getResources().getStringArray(R.array.list_file_type);
        int formatType = preferences.getInt("format_type", 0);
        if (formatType >= fileTypes.length) {
            formatType = 0;
        }
        formatSummary.setText(fileTypes[formatType]);

        String[] bitrates = getResources().getStringArray(getBitrateArrayRes());
        int bitrate = preferences.getInt("bitrate", 0);
        if (bitrate >= bitrates.length) {
            bitrate = 0;
        }
        bitrateSummary.setText(bitrates[bitrate]);
    }

    /**
     * Maps the stored format index to its bitrate list: 0 is mp3, 1 is m4a and 2 is ogg. Any other
     * value falls back to the mp3 list, which matches the index-0 fallback used for the format
     * summary.
     */
    private int getBitrateArrayRes() {
        switch (preferences.getInt("format_type", 0)) {
            case 0:
                return R.array.list_bitrate_mp3;
            case 1:
                return R.array.list_bitrate_m4a;
            case 2:
                return R.array.list_bitrate_ogg;
        }
        return R.array.list_bitrate_mp3;
    }

    /**
     * When recording is off, this sets only the master switch and leaves the direction switches as
     * the layout has them. When recording is on but neither direction is saved, both directions
     * are switched on and saved. Enabled recording therefore always covers at least one direction.
     */
    private void restoreRecordSwitches() {
        boolean isEnableRecord = preferences.getBoolean("enable_record", false);
        enableRecordSwitch.setChecked(isEnableRecord);

        if (!isEnableRecord) {
            return;
        }

        boolean isIncoming = preferences.getBoolean("enable_record_incoming", false);
        boolean isOutgoing = preferences.getBoolean("enable_record_outgoing", false);

        if (isIncoming || isOutgoing) {
            incomingCallSwitch.setChecked(isIncoming);
            outgoingCallSwitch.setChecked(isOutgoing);
            return;
        }

        incomingCallSwitch.setChecked(true);
        outgoingCallSwitch.setChecked(true);
        preferences.edit().putBoolean("enable_record_incoming", true).apply();
        preferences.edit().putBoolean("enable_record_outgoing", true).apply();
    }

    /**
     * Asks before recording is turned off. Cancel changes nothing, and setCancelable(false) means
     * only the two buttons can close the dialog.
     */
    private void confirmDisableRecording() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.dialog_title_confirm)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On OK, all three flags are cleared and the stop-foreground action is
                        // sent to CallRecorderService. The three switches are then unchecked to
                        // match the saved state.
                        preferences.edit().putBoolean("enable_record", false).apply();
                        preferences.edit().putBoolean("enable_record_incoming", false).apply();
                        preferences.edit().putBoolean("enable_record_outgoing", false).apply();
                        Intent intent = new Intent(getContext(), CallRecorderService.class);
                        intent.setAction("action_stop_foreground");
                        requireActivity().startService(intent);
                        enableRecordSwitch.setChecked(false);
                        incomingCallSwitch.setChecked(false);
                        outgoingCallSwitch.setChecked(false);
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false);
        builder.setMessage(R.string.msg_disable_call_recorder);

        showDialog(builder);
    }

    private void updateStorePath() {
        // The summary shows whatever AppUtils.getRecordFolder returns for this context, read fresh
        // each time.
        storePathSummary.setText(AppUtils.getRecordFolder(getActivity()));
    }

    /**
     * Uses the stored int directly as an index into list_auto_delete, where 0 is the first entry.
     */
    private void updateAutoDeleteSummary() {
        int autoDeleteValue = preferences.getInt("auto_delete_record", 0);
        autoDeleteEntries = getResources().getStringArray(R.array.list_auto_delete);
        autoDeleteSummary.setText(autoDeleteEntries[autoDeleteValue]);

    }

    private void restoreNotificationSwitch() {
        boolean isShowNotification = preferences.getBoolean("show_notification", false);
        showNotificationSwitch.setChecked(isShowNotification);
    }

    /**
     * The suppression covers the labels built by string concatenation further down.
     */
    @SuppressLint("SetTextI18n")
    private void bindViews(View view) {
        enableRecordSwitch = view.findViewById(R.id.switch_enable_record);
        incomingCallSwitch = view.findViewById(R.id.switch_incoming_call);
        outgoingCallSwitch = view.findViewById(R.id.switch_outgoing_call);
        recordFromSummary = view.findViewById(R.id.record_from_summary);
        languageSummary = view.findViewById(R.id.language_summary);
        passwordTitle = view.findViewById(R.id.title_change_pass);
        appLockSwitch = view.findViewById(R.id.switch_app_lock);
        showNotificationSwitch = view.findViewById(R.id.switch_show_notification);
        changePasswordView = view.findViewById(R.id.change_password);
        autoDeleteSummary = view.findViewById(R.id.summary_auto_delete);
        storePathSummary = view.findViewById(R.id.summary_path_store);
        formatSummary = view.findViewById(R.id.summary_format);
        bitrateSummary = view.findViewById(R.id.summary_bitrate);

        // Every row, including the rows that hold switches, goes to onClick. Each switch is
        // flipped in code there rather than through a change listener of its own.
        view.findViewById(R.id.record_from).setOnClickListener(this);
        view.findViewById(R.id.excluded_numbers).setOnClickListener(this);
        view.findViewById(R.id.app_lock).setOnClickListener(this);
        changePasswordView.setOnClickListener(this);
        view.findViewById(R.id.show_notification).setOnClickListener(this);
        view.findViewById(R.id.language).setOnClickListener(this);
        view.findViewById(R.id.about).setOnClickListener(this);
        view.findViewById(R.id.auto_delete_record).setOnClickListener(this);
        view.findViewById(R.id.store_location).setOnClickListener(this);
        view.findViewById(R.id.no_ads).setOnClickListener(this);
        view.findViewById(R.id.video_recorder).setOnClickListener(this);
        view.findViewById(R.id.enable_record).setOnClickListener(this);
        view.findViewById(R.id.white_list).setOnClickListener(this);
        view.findViewById(R.id.incoming_calls).setOnClickListener(this);
        view.findViewById(R.id.outgoing_calls).setOnClickListener(this);
        view.findViewById(R.id.white_list).setOnClickListener(this);
        view.findViewById(R.id.change_format).setOnClickListener(this);
        view.findViewById(R.id.change_bitrate).setOnClickListener(this);

        // Above API 27, the filter section, the white-list row and its divider are hidden. Below
        // API 23, the white-list and excluded-number labels get an extra note that they only work
        // for incoming calls. API 23 to 27 keep the layout text as it is; an API 22 device, for
        // example, shows the note.
        if (Build.VERSION.SDK_INT > 27) {
            view.findViewById(R.id.ll_filters).setVisibility(View.GONE);
            view.findViewById(R.id.white_list).setVisibility(View.GONE);
            view.findViewById(R.id.white_list_divider).setVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT < 23) {
            TextView txt = view.findViewById(R.id.white_list);
            txt.setText(getString(R.string.white_list) + "\n(" + getString(R.string.only_work_incoming_call) + ")");
            TextView textView = view.findViewById(R.id.text_summary_excluded_number);
            textView.setText(getString(R.string.setting_summary_excluded_numbers) + " (" + getString(R.string.only_work_incoming_call) + ")");
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateRecordFromSummary() {
        int prefValue = preferences.getInt("record_from", 0);

        recordFromEntries = getResources().getStringArray(R.array.list_record_from);
        recordFromSummary.setText(getString(R.string.setting_summary_record_calls_from) + " " + recordFromEntries[prefValue]);
    }

    private void updateLanguageSummary() {
        // The stored language code is shown by its display name in the current default locale.
        // When no code is saved, the device's default language is used. Any exception is printed
        // and the summary is left as it was.
        try {
            String lang = preferences.getString("language", null);
            if (lang == null) {
                lang = Locale.getDefault().getLanguage();
            }

            Locale locale = new Locale(lang);
            languageSummary.setText(locale.getDisplayLanguage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateAppLockState() {
        // The change-password row is enabled and its title given the normal colour only while the
        // lock is on. onPasswordSet and onPasswordDisabled later set the same state directly.
        boolean isEnablePassCode = preferences.getBoolean("enable_app_lock", false);
        appLockSwitch.setChecked(isEnablePassCode);
        changePasswordView.setEnabled(isEnablePassCode);

        if (isEnablePassCode) {
            passwordTitle.setTextColor(getResources().getColor(R.color.colorSettingTitle));
        } else {
            passwordTitle.setTextColor(getResources().getColor(R.color.colorSettingDisable));
        }
    }

    @Override
    public void onClick(View v) {
        // Routes by the id of the tapped row. Ids that have no case fall through and do nothing.
        switch (v.getId()) {
            case R.id.record_from:
                showRecordFromDialog();
                break;

            case R.id.excluded_numbers:
                openFragment(ExcludedNumbersFragment.newInstance(), true);
                break;

            case R.id.no_ads:
                // Opens a store listing for another package through AppUtils.
                AppUtils.openStorePage(requireActivity(), "com.lockscreen.recorder.callrecorder.pro");
                break;

            case R.id.video_recorder:
                AppUtils.openStorePage(requireActivity(), "com.camera.recorder.hdvideorecord");
                break;

            case R.id.show_notification:
                // The new value is the inverse of the switch's current state and is saved straight
                // away, so the switch and the preference move together.
                boolean isChecked = !showNotificationSwitch.isChecked();
                showNotificationSwitch.setChecked(isChecked);
                preferences.edit().putBoolean("show_notification", isChecked).apply();
                break;


            case R.id.white_list:
                openFragment(WhiteListFragment.newInstance(), true);
                break;

            case R.id.language:
                showLanguageDialog();
                break;

            case R.id.about:
                showAboutDialog();
                break;

            case R.id.app_lock:
                // The choice is made from the saved flag, not the switch. An enabled lock opens
                // the disable flow, otherwise the set-password flow opens, and the result comes
                // back through onPasswordSet or onPasswordDisabled.
                boolean isEnablePasscode = preferences.getBoolean("enable_app_lock", false);
                PassCodeFragment frag;
                if (isEnablePasscode) {
                    frag = PassCodeFragment.newInstance(PassCodeFragment.ACTION_DISABLE_PASS, this);
                } else {
                    frag = PassCodeFragment.newInstance(PassCodeFragment.ACTION_SET_PASSWORD, this);
                }
                openFragment(frag, true);
                break;

            case R.id.change_password:
                // Changing the password reuses the set-password action. This row is only enabled
                // while the lock is on.
                openFragment(PassCodeFragment.newInstance(PassCodeFragment.ACTION_SET_PASSWORD, this), true);
                break;

            case R.id.auto_delete_record:
                showAutoDeleteDialog();
                break;

            case R.id.store_location:
                pickStoreLocation();
                break;

            case R.id.enable_record:
                // A checked switch means the user is turning recording off, which goes through
                // confirmDisableRecording. Otherwise recording is enabled at once: the saved
                // directions are restored, or both are switched on when neither was saved,
                // following the same rule as restoreRecordSwitches.
                if (enableRecordSwitch.isChecked()) {
                    confirmDisableRecording();
                } else {
                    enableRecordSwitch.setChecked(true);
                    boolean isIncoming = preferences.getBoolean("enable_record_incoming", false);
                    boolean isOutgoing = preferences.getBoolean("enable_record_outgoing", false);
                    if (isIncoming || isOutgoing) {
                        incomingCallSwitch.setChecked(isIncoming);
                        outgoingCallSwitch.setChecked(isOutgoing);
                    } else {
                        incomingCallSwitch.setChecked(true);
                        outgoingCallSwitch.setChecked(true);
                        preferences.edit().putBoolean("enable_record_incoming", true).apply();
                        preferences.edit().putBoolean("enable_record_outgoing", true).apply();
                    }

                    // Sends the start-foreground action to CallRecorderService, then saves the
                    // master flag during the same click.
                    Intent intent = new Intent(getContext(), CallRecorderService.class);
                    intent.setAction("action_start_foreground");
                    getContext().startService(intent);
                    preferences.edit().putBoolean("enable_record", true).apply();
                }
                break;

            case R.id.incoming_calls:
                // Flips incoming recording from its saved value. Turning it on also turns the
                // master flag on. Turning it off clears the master flag only if outgoing is also
                // off: with incoming true and outgoing false, a tap leaves both direction flags
                // and enable_record false. These branches change only the switches and flags and
                // send no intent to the service.
                boolean isIncoming = !preferences.getBoolean("enable_record_incoming", false);

                incomingCallSwitch.setChecked(isIncoming);
                preferences.edit().putBoolean("enable_record_incoming", isIncoming).apply();

                if (isIncoming) {
                    boolean enabledRecord = preferences.getBoolean("enable_record", false);
                    if (!enabledRecord) {
                        enableRecordSwitch.setChecked(true);
                        preferences.edit().putBoolean("enable_record", true).apply();
                    }
                } else {
                    boolean isOutgoing = preferences.getBoolean("enable_record_outgoing", false);
                    if (!isOutgoing) {
                        enableRecordSwitch.setChecked(false);
                        preferences.edit().putBoolean("enable_record", false).apply();
                    }
                }

                break;

            case R.id.outgoing_calls:
                // Same rule as the incoming case with the two directions swapped: outgoing on
                // forces the master flag on, and outgoing off clears it only when incoming is also
                // off.
                boolean isOutgoing = !preferences.getBoolean("enable_record_outgoing", false);

                outgoingCallSwitch.setChecked(isOutgoing);
                preferences.edit().putBoolean("enable_record_outgoing", isOutgoing).apply();

                if (isOutgoing) {
                    boolean enabledRecord = preferences.getBoolean("enable_record", false);
                    if (!enabledRecord) {
                        enableRecordSwitch.setChecked(true);
                        preferences.edit().putBoolean("enable_record", true).apply();
                    }
                } else {
                    boolean isIncomingEnabled = preferences.getBoolean("enable_record_incoming", false);
                    if (!isIncomingEnabled) {
                        enableRecordSwitch.setChecked(false);
                        preferences.edit().putBoolean("enable_record", false).apply();
                    }
                }

                break;

            case R.id.change_format:
                showFormatDialog();
                break;

            case R.id.change_bitrate:
                // The bitrate choices depend on the current format, so the matching array is
                // resolved at the moment of the tap.
                showBitrateDialog(getBitrateArrayRes());
                break;
        }
    }

    /**
     * Preselects the stored format, clamped to 0 when out of range in the same way as
     * updateFormatSummaries.
     */
    private void showFormatDialog() {
        String[] fileTypes = getResources().getStringArray(R.array.list_file_type);

        int formatType = preferences.getInt("format_type", 0);
        if (formatType >= fileTypes.length) {
            formatType = 0;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.menu_format);
        builder.setSingleChoiceItems(R.array.list_file_type, formatType, new DialogInterface.OnClickListener() {
            @SuppressLint("StringFormatInvalid")
            public void onClick(DialogInterface dialog, int which) {
                // Changing format resets the bitrate index and bitrate_value to 0, since the old
                // index belonged to the previous format's list. apply() updates the in-memory
                // preferences at once, so getBitrateArrayRes below already sees the new format,
                // and the summary shows the first entry of the new list.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("format_type", which);
                editor.putInt("bitrate", 0);
                editor.putInt("bitrate_value", 0).apply();

                formatSummary.setText(fileTypes[which]);

                String[] bitrates = getResources().getStringArray(getBitrateArrayRes());
                bitrateSummary.setText(bitrates[0]);
                CustomToast.show(getActivity(), getString(R.string.msg_set_file_type_success) + " " + fileTypes[which], Toast.LENGTH_SHORT);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);

        showDialog(builder);
    }

    /**
     * The caller passes the array resource so the dialog items and the callback index the same
     * array.
     */
    private void showBitrateDialog(int bitrateRes) {
        String[] bitrates = getResources().getStringArray(bitrateRes);

        // The stored index is clamped to 0 when it does not fit this format's list, so the dialog
        // still has a valid preselected item.
        int bitrate = preferences.getInt("bitrate", 0);
        if (bitrate >= bitrates.length) {
            bitrate = 0;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.menu_bitrate);
        builder.setSingleChoiceItems(bitrateRes, bitrate, new DialogInterface.OnClickListener() {
            @SuppressLint("StringFormatInvalid")
            public void onClick(DialogInterface dialog, int which) {
                // The numeric rate is the first space-separated token of the chosen label, so a
                // label such as "128 kbps" gives 128. It is saved as bitrate_value next to the
                // index. A label whose first token is not an integer makes parseInt throw
                // NumberFormatException.
                String[] s = bitrates[which].split(" ");
                int num = Integer.parseInt(s[0]);
                preferences.edit().putInt("bitrate", which).apply();
                preferences.edit().putInt("bitrate_value", num).apply();
                bitrateSummary.setText(bitrates[which]);
                CustomToast.show(getActivity(), getString(R.string.msg_set_bitrate_success) + " " + bitrates[which], Toast.LENGTH_SHORT);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);

        showDialog(builder);
    }


    /**
     * On API 21 and above, the system document-tree picker opens and its result is handled in
     * onActivityResult. Older versions use DirectoryChooserFragment, which suggests a folder named
     * "CallRecorder" that the user may rename.
     */
    private void pickStoreLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, REQUEST_PICK_DIRECTORY);
        } else {
            DirectoryChooserConfig config = DirectoryChooserConfig.builder().newDirectoryName("CallRecorder").allowNewDirectoryNameModification(true).build();
            directoryChooser = DirectoryChooserFragment.newInstance(config);
            directoryChooser.setDirectoryChooserListener(new DirectoryChooserFragment.OnFragmentInteractionListener() {
                @Override
                public void onSelectDirectory(@NonNull String directory) {
                    // Saves the raw path, updates the summary and closes the chooser. It then
                    // creates a .nomedia marker in the folder if there is none, so media scanners
                    // skip it. A failure to create the marker is logged, and the chosen path stays
                    // saved.
                    AppUtils.getPreferences(getActivity()).edit().putString("store_path", directory).apply();
                    storePathSummary.setText(directory);

                    directoryChooser.dismiss();

                    File nomedia = new File(directory, ".nomedia");
                    if (!nomedia.exists()) {
                        try {
                            //noinspection ResultOfMethodCallIgnored
                            nomedia.createNewFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.debug("Exception: " + e.toString());
                        }
                    }
                }

                @Override
                public void onCancelChooser() {
                    directoryChooser.dismiss();
                }
            });
            // Shown through the platform FragmentManager of the activity, not the support one used
            // by openFragment.
            directoryChooser.show(requireActivity().getFragmentManager(), null);
        }
    }

    private void showAutoDeleteDialog() {
        // Preselects the stored index. The callback saves the new index and shows a cancel message
        // for 0. Any other index shows a message naming the chosen period plus the
        // except-favourites text, taken from the autoDeleteEntries cache filled in onViewCreated.
        int autoDeleteValue = preferences.getInt("auto_delete_record", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setSingleChoiceItems(R.array.list_auto_delete, autoDeleteValue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                autoDeleteSummary.setText(autoDeleteEntries[which]);
                preferences.edit().putInt("auto_delete_record", which).apply();
                if (which == 0) {
                    CustomToast.show(getActivity(), getString(R.string.msg_cancel_auto_delete), Toast.LENGTH_SHORT);
                } else {
                    CustomToast.show(getActivity(), getString(R.string.msg_auto_delete) + " " + autoDeleteEntries[which] + " " + getString(R.string.except_fav_file), Toast.LENGTH_SHORT);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        showDialog(builder);
    }

    /**
     * Adds the fragment over main_layout rather than replacing it, and pushes the transaction onto
     * the back stack so Back removes it again. The same slide animations are used for entering and
     * for popping.
     */
    public void openFragment(BaseDialogFragment dialogFragment, boolean animated) {
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        if (animated) {
            transaction.setCustomAnimations(R.anim.slide_right_enter, R.anim.slide_right_exit, R.anim.slide_right_enter, R.anim.slide_right_exit);
        }
        transaction.add(R.id.main_layout, dialogFragment).addToBackStack(null).commit();
    }

    /**
     * Builds display names from the codes in entries_list_language. checkedItem is the index of
     * the code that matches the current language, ignoring case, or 0 when none matches; for
     * example, a current language of "en" with codes {"de","en"} preselects index 1. A new choice
     * is only saved, the user is told to restart, and the summary is not refreshed here.
     */
    private void showLanguageDialog() {
        try {
            String lang = preferences.getString("language", null);
            if (lang == null) {
                lang = Locale.getDefault().getLanguage();
            }

            String[] codes = getResources().getStringArray(R.array.entries_list_language);
            String[] languages = new String[codes.length];
            int checkedItem = 0;

            for (int i = 0; i < codes.length; i++) {
                languages[i] = new Locale(codes[i]).getDisplayLanguage();
                if (lang.equalsIgnoreCase(codes[i])) {
                    checkedItem = i;
                }
            }

            showDialog(new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                    .setSingleChoiceItems(languages, checkedItem, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            preferences.edit().putString("language", codes[which]).apply();
                            CustomToast.show(getActivity(), R.string.restart_to_apply_change, Toast.LENGTH_SHORT);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.dialog_btn_cancel, null));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showRecordFromDialog() {
        // Preselects the stored index. The callback saves the chosen index and rebuilds the
        // summary with the same prefix and entries as updateRecordFromSummary.
        int recordFromValue = preferences.getInt("record_from", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setSingleChoiceItems(R.array.list_record_from, recordFromValue, new DialogInterface.OnClickListener() {
            @SuppressLint("SetTextI18n")
            public void onClick(DialogInterface dialog, int which) {
                recordFromSummary.setText(getString(R.string.setting_summary_record_calls_from) + " " + recordFromEntries[which]);
                preferences.edit().putInt("record_from", which).apply();
                dialog.dismiss();
            }
        });
        showDialog(builder);
    }

    private void showAboutDialog() {
        try {
            // The about text is the label followed by this package's versionName. If the package
            // lookup fails, the error is logged and a toast is shown instead.
            String info = getString(R.string.msg_about) + ": " + requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0).versionName;
            // alertDialog is a field inherited from BaseDialogFragment; it is assigned here and
            // not kept anywhere else in this class.
            alertDialog = DialogHelper.createMessageDialog(getActivity(), getString(R.string.nav_info), info);
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("NameNotFoundException", e.toString());
            CustomToast.show(getActivity(), R.string.msg_error_about, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are ignored. Only an OK result on API 21 and above is
        // processed.
        if (requestCode != REQUEST_PICK_DIRECTORY) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && resultCode == Activity.RESULT_OK) {
            // STATE_UNLOCKED is left untouched; any other state is set to STATE_DEFAULT once a
            // directory has been picked.
            if (MainActivity.appState != MainActivity.STATE_UNLOCKED) {
                MainActivity.appState = MainActivity.STATE_DEFAULT;
            }
            // When the tree resolves to "/", the path is replaced by Download under external
            // storage, with a slash added only if the base lacks one; for example,
            // "/storage/emulated/0" becomes "/storage/emulated/0/Download".
            Uri uri = data.getData();
            String fullPath = UriUtils.getFullPathFromTreeUri(uri);
            if (uri != null && fullPath != null && fullPath.equals("/")) {
                String storePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                if (storePath.substring(storePath.length() - 1).equals("/")) {
                    fullPath = storePath + "Download";
                } else {
                    fullPath = storePath + "/Download";
                }
            }
            storePathSummary.setText(fullPath);
            // uri_tree is written to the default SharedPreferences, while store_path goes through
            // the preferences object from AppUtils.getPreferences, which need not be the same
            // store.
            SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            sharePref.edit().putString("uri_tree", uri.toString()).apply();
            preferences.edit().putString("store_path", fullPath).apply();

            // The .nomedia marker is created through a DocumentFile on the tree returned by
            // MyApplication.getUriTree when one exists, and otherwise as a plain File at the
            // resolved path. Failures are logged and do not stop the rest of the method.
            File nomedia = new File(fullPath, ".nomedia");
            if (!nomedia.exists()) {
                try {
                    String uriTree = MyApplication.getUriTree();
                    if (uriTree != null) {
                        DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), Uri.parse(uriTree));
                        pickedDir.createFile("*", ".nomedia");
                    } else {
                        //noinspection ResultOfMethodCallIgnored
                        nomedia.createNewFile();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.debug("Exception: " + e.toString());
                }
            }

            // Keeps the read and write grant on the tree so the folder stays reachable after the
            // app restarts.
            requireContext().getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    @Override
    public void onPasswordSet() {
        appLockSwitch.setChecked(true);
        changePasswordView.setEnabled(true);
        passwordTitle.setTextColor(getResources().getColor(R.color.colorSettingTitle));
    }

    @Override
    public void onPasswordDisabled() {
        appLockSwitch.setChecked(false);
        changePasswordView.setEnabled(false);
        passwordTitle.setTextColor(getResources().getColor(R.color.colorSettingDisable));
    }
}
