/*
 * Shows the recorded calls for one filter (all, incoming, outgoing, favourites, one number's
 * history or a search), loads them off the main thread, and keeps sibling pages in step after
 * edits. refresh clears the shown list and starts LoadCallsTask, which fills its own list through
 * loadCalls and then, on the main thread, appends it to calls and switches between the list and
 * the empty text. Row actions from the adapter and the action sheet (rename, note, delete,
 * favourite, cut) act on the row at selectedPosition, which onMoreClick sets before the sheet
 * opens. Changes go to CallDatabase, and deletions also drop the id from the "played_record_ids"
 * preference string.
 */
package com.dallavan.callrecorder.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.provider.DocumentFile;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.MyApplication;
import com.dallavan.callrecorder.adapter.CallRecordAdapter;
import com.dallavan.callrecorder.model.CallRecord;
import com.dallavan.callrecorder.helpers.AppUtils;
import com.dallavan.callrecorder.helpers.CallDatabase;
import com.dallavan.callrecorder.helpers.Logger;
import com.dallavan.callrecorder.view.CustomToast;
import com.dallavan.ringdroid.RingtoneEditorFragment;
import com.bstech.recorder.auto.callrecorder.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings({"CodeBlock2Expr", "ResultOfMethodCallIgnored"})
public class CallListFragment extends BaseDialogFragment implements CallRecordAdapter.OnCallActionListener, ActionBottomSheet.ActionListener,
        RingtoneEditorFragment.RingtoneEditorListener {

    // Filter keys passed to newInstance or setCallFilter and matched by the switches in loadCalls,
    // refreshMainFragment and refreshOtherFragments.
    public static final String FILTER_ALL_CALLS = "filter_all_calls";
    public static final String FILTER_INCOMING_CALL = "filter_incoming_call";
    public static final String FILTER_OUTGOING_CALL = "filter_outgoing_call";
    public static final String FILTER_CALLS_HISTORY = "filter_calls_history";
    public static final String FILTER_FAVORITE_CALL = "filter_favorite_call";
    public static final String FILTER_SEARCH_CALL = "filter_search_call";

    // The same list instance is handed to the adapter in onViewCreated, so every change is made in
    // place (clear, addAll, set, remove) and the list is never replaced.
    private List<CallRecord> calls;
    private CallRecordAdapter adapter;
    private CallDatabase callDatabase;
    private SwipeRefreshLayout refreshLayout;
    private TextView emptyView;
    // Read from the arguments in onCreate or set by setCallFilter; it stays null if the fragment
    // was created without arguments.
    private String callFilter;
    // Written by loadCalls on the worker thread, then read on the main thread by updateEmptyView
    // and by the delete and favourite paths when the list becomes empty.
    private String emptyMessage;
    // Holds the number for the history filter and the query text for the search filter.
    private String phoneNumber;
    private LoadCallsTask loadTask;
    // Cleared by each new task's constructor and set only in onCancelled of the current task;
    // onLoaded shows nothing while it is set.
    private boolean taskCancelled;
    private EditText editText;
    // Index into calls of the row whose action sheet was opened last; rename, note, delete and
    // onFavoriteChanged all act on this index, not on the record they are passed.
    private int selectedPosition = 0;
    // Static, so it holds the people name of the last row whose sheet was opened, whichever
    // instance opened it.
    public static String selectedCallTitle;
    private BottomSheetDialogFragment bottomSheet;
    // Record being cut; onCutSuccess copies its number, name and type into the new record.
    private CallRecord selectedCall;

    // The filter is stored under "extra_call_filter" and read back in onCreate.
    public static CallListFragment newInstance(String callFilter) {
        CallListFragment fragment = new CallListFragment();
        Bundle args = new Bundle();
        args.putString("extra_call_filter", callFilter);
        fragment.setArguments(args);
        return fragment;
    }

    // Also stores the number under "extra_phone_number" for the history and search filters.
    public static CallListFragment newInstance(String callFilter, String phoneNumber) {
        CallListFragment fragment = new CallListFragment();
        Bundle args = new Bundle();
        args.putString("extra_call_filter", callFilter);
        args.putString("extra_phone_number", phoneNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callDatabase = CallDatabase.getInstance(MyApplication.getInstance());
        // Without arguments both the filter and the number stay null.
        if (getArguments() != null) {
            callFilter = getArguments().getString("extra_call_filter");
            phoneNumber = getArguments().getString("extra_phone_number");
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calls_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // refresh uses calls, adapter, refreshLayout and emptyView, all created in this method, so
        // refresh, setCallFilter and setPhoneNumber must not run before the view exists.
        calls = new ArrayList<>();
        adapter = new CallRecordAdapter(getActivity(), calls);
        adapter.setActionListener(this);
        RecyclerView recyclerView = view.findViewById(R.id.rv_call);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        emptyView = view.findViewById(R.id.text_no_record);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped while rows are selected, because refresh clears the adapter's selection and
        // would drop a selection in progress on returning to the screen.
        if (adapter.getSelectedCount() == 0) {
            refresh();
        }
    }

    // Replaces the filter and reloads at once.
    public void setCallFilter(String callFilter) {
        this.callFilter = callFilter;
        refresh();
    }

    // Replaces the number or query and reloads at once.
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        refresh();
    }

    // Runs on the background thread from LoadCallsTask. It only appends, to the task's own list,
    // which the task hands to the shown list on the main thread. It also picks the text shown when
    // the result is empty. An unknown or ALL filter falls to the default branch and loads every
    // call. A null filter would throw in the switch.
    public void loadCalls(List<CallRecord> calls) {
        switch (callFilter) {
            case FILTER_INCOMING_CALL:
                calls.addAll(callDatabase.getIncomingCalls());
                emptyMessage = getString(R.string.msg_no_incoming_call_record);
                break;
            case FILTER_OUTGOING_CALL:
                calls.addAll(callDatabase.getOutgoingCalls());
                emptyMessage = getString(R.string.msg_no_outgoing_call_record);
                break;
            case FILTER_FAVORITE_CALL:
                calls.addAll(callDatabase.getFavoriteCalls());
                emptyMessage = getString(R.string.msg_no_fav_call_record);
                break;
            case FILTER_CALLS_HISTORY:
                calls.addAll(callDatabase.getCallsByPhoneNumber(phoneNumber));
                emptyMessage = getString(R.string.msg_no_call_record);
                break;
            case FILTER_SEARCH_CALL:
                calls.addAll(callDatabase.searchCalls(phoneNumber));
                emptyMessage = getString(R.string.msg_not_found_call_record);
                break;
            default:
                calls.addAll(callDatabase.getAllCalls());
                emptyMessage = getString(R.string.msg_no_call_record);
        }
    }

    // Restarts loading from scratch. A running load is cancelled first, and a cancelled task's rows
    // are never shown. The list and selection are cleared before the new task starts, so the
    // adapter never shows a mix of old and new rows.
    public void refresh() {
        if (loadTask != null) {
            if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadTask.cancel(true);
            }
            loadTask = null;
        }
        refreshLayout.setVisibility(View.VISIBLE);
        refreshLayout.setRefreshing(true);
        emptyView.setVisibility(View.GONE);
        calls.clear();
        adapter.clearSelection();
        adapter.updatePlayedIds();
        loadTask = new LoadCallsTask(this);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Static and holding the fragment only weakly, so a load that outlives the fragment does not
    // keep it; once the fragment is gone, doInBackground skips loading and onLoaded does nothing.
    private static class LoadCallsTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<CallListFragment> fragmentRef;
        /**
         * Filled on the worker thread and read only after doInBackground has ended, so calls is
         * touched only on the main thread.
         */
        private List<CallRecord> loaded = new ArrayList<>();

        LoadCallsTask(CallListFragment fm) {
            fragmentRef = new WeakReference<>(fm);
            // Clears the flag so a flag left by an earlier cancelled task does not hide this
            // task's rows.
            fragmentRef.get().taskCancelled = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (fragmentRef.get() != null) {
                fragmentRef.get().loadCalls(loaded);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // The loadTask check keeps a late callback from an old task from marking a newer task
            // as cancelled, since refresh has already replaced loadTask by then.
            if (fragmentRef.get() != null && fragmentRef.get().loadTask == this) {
                fragmentRef.get().taskCancelled = true;
            }
            Logger.log("xxxx", "onCancelled");
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // AsyncTask calls this on the main thread and only for a task that was not cancelled.
            onLoaded(aVoid);
        }

        protected void onLoaded(Void aVoid) {
            // Appends rather than replaces, relying on refresh having cleared calls before the
            // task started.
            if (fragmentRef.get() != null && !fragmentRef.get().taskCancelled) {
                fragmentRef.get().calls.addAll(loaded);
                fragmentRef.get().updateEmptyView();
            }
        }
    }

    // Shows the empty text in place of the list when nothing was loaded, using the message
    // loadCalls picked for the filter; the spinner stops in both cases.
    private void updateEmptyView() {
        if (calls.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(emptyMessage);
            refreshLayout.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
            adapter.updatePlayedIds();
        }
        refreshLayout.setRefreshing(false);
    }

    // Favourites reload themselves here; the other filters reload the favourites page of the main
    // fragment. Any other filter does nothing.
    public void refreshMainFragment() {
        if (getActivity() instanceof MainActivity && !TextUtils.isEmpty(callFilter)) {
            switch (callFilter) {
                case FILTER_ALL_CALLS:
                case FILTER_OUTGOING_CALL:
                case FILTER_INCOMING_CALL:
                    Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.main_layout);
                    if (fragment instanceof MainFragment) {
                        CallListFragment favoritesFragment = ((MainFragment) fragment).getPageFragment(MainFragment.TAB_FAVORITES);
                        if (favoritesFragment != null) {
                            favoritesFragment.refresh();
                        }
                    }
                    break;
                case FILTER_FAVORITE_CALL:
                    refresh();
                    break;
            }
        }
    }

    // Reloads the sibling page that shows the same data as this list after an edit. Favourite
    // changes reload the calls page; the other filters reload the favourites page. A page that is
    // not created yet is skipped.
    public void refreshOtherFragments() {
        if (getActivity() instanceof MainActivity && !TextUtils.isEmpty(callFilter)) {
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.main_layout);
            if (fragment instanceof MainFragment) {
                CallListFragment favoritesFragment;
                MainFragment mainFragment = (MainFragment) fragment;
                switch (callFilter) {
                    case FILTER_ALL_CALLS:
                    case FILTER_INCOMING_CALL:
                    case FILTER_OUTGOING_CALL:
                    case FILTER_SEARCH_CALL:
                        favoritesFragment = mainFragment.getPageFragment(MainFragment.TAB_FAVORITES);
                        if (favoritesFragment != null) {
                            favoritesFragment.refresh();
                        }
                        break;
                    case FILTER_FAVORITE_CALL:
                        CallListFragment callsFragment = mainFragment.getPageFragment(MainFragment.TAB_CALLS);
                        if (callsFragment != null) {
                            callsFragment.refresh();
                        }
                        break;
                }
            }
        }
    }

    // The record is taken from calls at selectedPosition when the dialog opens, so OK writes to
    // that record even if the list has changed since.
    @SuppressWarnings("ConstantConditions")
    private void showRenameDialog() {
        final CallRecord record = calls.get(selectedPosition);
        @SuppressLint("InflateParams") View dialogView = View.inflate(getContext(), R.layout.dialog_edit, null);
        final EditText input = dialogView.findViewById(R.id.edit_text);
        // A current name is pre-filled and fully selected, so typing replaces it; with no name the
        // field starts empty.
        if (!TextUtils.isEmpty(record.getPeopleName())) {
            input.setText(record.getPeopleName());
            input.selectAll();
        }
        alertDialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_rename)
                .setView(dialogView)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newTitle = input.getText().toString().trim();
                        record.setPeopleName(newTitle);
                        // A positive count from updateCall is taken as success; only then is the
                        // row redrawn.
                        if (callDatabase.updateCall(record) > 0) {
                            calls.set(selectedPosition, record);
                            adapter.notifyItemChanged(selectedPosition);
                            Toast.makeText(getActivity(), R.string.rename_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), R.string.msg_error_rename_call, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();
        // The window can be null before show; with a window, the soft input mode opens the
        // keyboard together with the dialog.
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        alertDialog.show();
    }

    private void showEditNoteDialog() {
        final CallRecord record = calls.get(selectedPosition);
        @SuppressLint("InflateParams") View dialogView = View.inflate(getContext(), R.layout.dialog_edit, null);
        final EditText input = dialogView.findViewById(R.id.edit_text);
        if (!TextUtils.isEmpty(record.getNote())) {
            input.setText(record.getNote());
            // The cursor is placed after the existing note, so typing adds to it rather than
            // replacing it.
            input.setSelection(record.getNote().length());
        }
        alertDialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_edit_note)
                .setView(dialogView)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newNote = input.getText().toString().trim();
                        record.setNote(newNote);
                        if (callDatabase.updateCall(record) > 0) {
                            // On success the sibling pages reload before this row is redrawn.
                            refreshOtherFragments();
                            calls.set(selectedPosition, record);
                            adapter.notifyItemChanged(selectedPosition);
                        } else {
                            Toast.makeText(getActivity(), R.string.msg_error_update_record, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        alertDialog.show();
    }

    // The dialog only confirms; deleteRecord runs on OK, and Cancel closes it with no change.
    private void showDeleteDialog() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_delete)
                .setMessage(R.string.confirm_delete_record)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteRecord();
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null);
        showDialog(dialog);
    }

    // Removes the file and the database row first; the list, the played ids and the empty view
    // change only when both succeed, otherwise a failure toast is shown.
    private void deleteRecord() {
        if (deleteRecordFile()) {
            CallRecord record = calls.get(selectedPosition);
            refreshOtherFragments();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The played ids form one string of ids with a semicolon on each side, for example
            // ";7;5;"; replacing ";5;" with ";" leaves ";7;", and the default ";" stands for no
            // ids.
            String list = prefs.getString("played_record_ids", ";");
            list = list.replace(";" + record.getId() + ";", ";");
            prefs.edit().putString("played_record_ids", list).apply();
            calls.remove(selectedPosition);
            if (calls.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(emptyMessage);
                refreshLayout.setVisibility(View.GONE);
            } else {
                adapter.updatePlayedIds();
            }
            CustomToast.show(getActivity(), R.string.msg_delete_record_success, Toast.LENGTH_SHORT);
        } else {
            CustomToast.show(getActivity(), R.string.msg_delete_record_fail, Toast.LENGTH_SHORT);
        }
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private boolean deleteRecordFile() {
        CallRecord record = calls.get(selectedPosition);
        String filePath = record.getFilePath();
        boolean deleted = false;
        // On Lollipop and later, a file outside the primary external storage is deleted through
        // the stored document tree when one is set; otherwise, including when no tree is set, a
        // plain File is used.
        if ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && !filePath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()) && MyApplication.getUriTree() != null) {
            DocumentFile documentFile = DocumentFile.fromTreeUri(getActivity(), Uri.parse(MyApplication.getUriTree()));
            // Looks up only the name after the last "/" and only in the root of the tree, so a
            // path ending in "/Rec/call_1.mp3" searches the tree for "call_1.mp3".
            DocumentFile file = documentFile.findFile(filePath.substring(filePath.lastIndexOf("/") + 1));
            // The database row is deleted only after the file delete succeeds, because && stops at
            // the first false.
            if (file != null && file.delete() && (callDatabase.deleteCall(record) > 0)) {
                deleted = true;
            }
        } else {
            File recordFile = new File(filePath);
            // A missing file gives false without touching the database row.
            if (recordFile.exists() && recordFile.delete() && (callDatabase.deleteCall(record) > 0)) {
                deleted = true;
            }
        }
        return deleted;
    }

    // The record argument is not used; the dialog works on the row at selectedPosition set by
    // onMoreClick.
    @Override
    public void onRenameRequested(CallRecord record) {
        showRenameDialog();
    }

    @Override
    public void onEditRequested(CallRecord record) {
        showEditNoteDialog();
    }

    @Override
    public void onDeleteRequested(CallRecord record) {
        showDeleteDialog();
    }

    @Override
    public void onCutRequested(CallRecord record) {
        // Kept for onCutSuccess; the editor replaces the main layout and is put on the back stack,
        // so Back returns to this list.
        this.selectedCall = record;
        RingtoneEditorFragment editorFragment = RingtoneEditorFragment.newInstance(record.getFilePath(), this);
        requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_layout, editorFragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onItemClick(int position) {
        // The flag is cleared right after refreshAd, so the ad refresh runs once each time the
        // flag has been set.
        if (MainActivity.mainShown) {
            ((MainActivity) requireActivity()).refreshAd();
            MainActivity.mainShown = false;
        }
        // A missing file only shows a toast: the row is neither marked as played nor opened.
        File file = new File(calls.get(position).getFilePath());
        if (file.exists()) {
            CallRecord record = calls.get(position);
            if (record.isNew) {
                // Has been played, store the status id if not yet
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String list = prefs.getString("played_record_ids", ";");
                if (!list.contains(";" + record.getId() + ";")) {
                    // Prepends because the stored string already starts with ";": ";" + "5" +
                    // ";7;" gives ";5;7;"; the contains check stops an id from being added twice.
                    list = ";" + record.getId() + list;
                    prefs.edit().putString("played_record_ids", list).apply();
                }
            }
            CallDetailFragment detailFragment = CallDetailFragment.newInstance(record.getId(), record.getPhoneNumber(), record.getName(), record.getFilePath());
            // commitAllowingStateLoss lets the click open the detail even after the activity has
            // saved its state, at the cost of that transaction not being restored.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_layout, detailFragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        } else {
            CustomToast.show(getActivity(), getString(R.string.msg_record_file_not_exist), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onItemLongClick(int position) {
        // The adapter has already updated the selection, so its count is passed on to the toolbar.
        startSelection(adapter.getSelectedCount());
    }

    // The count is the number of selected rows shown in the toolbar. It does nothing outside
    // MainActivity.
    public void startSelection(int selectedCount) {
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            activity.startSelection();
            activity.setSelectionCount(selectedCount);
        }
    }

    @Override
    public void onMoreClick(int position) {
        selectedCallTitle = calls.get(position).getPeopleName();
        selectedPosition = position;
        // The sheet gets this fragment as its listener; its rename, note, delete and favourite
        // actions return here and use the selectedPosition set just above.
        bottomSheet = ActionBottomSheet.newInstance(calls.get(position).getId(), this);
        bottomSheet.show(getActivity().getSupportFragmentManager(), ActionBottomSheet.TAG);
    }

    @Override
    public void onStop() {
        // With app lock enabled, an open sheet is dismissed when the fragment stops; state loss is
        // allowed because this can run after the state is saved.
        if (AppUtils.getPreferences(getContext()).getBoolean("enable_app_lock", false) && bottomSheet != null && bottomSheet.isAdded()) {
            bottomSheet.dismissAllowingStateLoss();
            bottomSheet = null;
        }
        super.onStop();
    }

    @Override
    public void onItemDelete(int pos) {
        startSelection(adapter.getSelectedCount());
    }

    @Override
    public void onFavoriteClick(int position) {
        // Flips the flag and saves it; the result of updateCall is not checked.
        CallRecord record = calls.get(position);
        record.setFavorite(!record.isFavorite());
        callDatabase.updateCall(record);
        // In the favourites list the row is removed whichever way the flag went; in every other
        // list it is only redrawn.
        if (callFilter.equals(CallListFragment.FILTER_FAVORITE_CALL)) {
            calls.remove(position);
            adapter.notifyItemRemoved(position);
            if (calls.isEmpty()) {
                refreshLayout.setVisibility(View.GONE);
                emptyView.setText(emptyMessage);
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            adapter.notifyItemChanged(position);
        }
        refreshOtherFragments();
    }

    @Override
    public void onFavoriteChanged() {
        // The sheet's favourite action goes through the same path, on the row whose sheet was
        // opened.
        onFavoriteClick(selectedPosition);

    }

    public void setRefreshEnabled(boolean enabled) {
        refreshLayout.setEnabled(enabled);
    }

    public void clearSelection() {
        // With nothing selected there is nothing to clear, so the full redraw is skipped;
        // otherwise every row is redrawn to drop its selection mark.
        if (adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }

    // For each selected record the database row is deleted and the file is removed with
    // java.io.File if it exists, without checking either result; the played ids are saved once
    // after the loop.
    public void deleteSelected() {
        List<CallRecord> selectedCalls = adapter.getSelectedRecords();
        if (!selectedCalls.isEmpty()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String list = prefs.getString("played_record_ids", ";");
            for (CallRecord record : selectedCalls) {
                callDatabase.deleteCall(record);
                File file = new File(record.getFilePath());
                if (file.exists()) {
                    file.delete();
                }
                // remove(Object) drops the first element of calls equal to the record.
                calls.remove(record);
                list = list.replace(";" + record.getId() + ";", ";");
            }
            prefs.edit().putString("played_record_ids", list).apply();
            adapter.updatePlayedIds();
            if (calls.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(emptyMessage);
                refreshLayout.setVisibility(View.GONE);
            }
            refreshOtherFragments();
            CustomToast.show(getActivity(), getString(R.string.msg_delete_record_success), Toast.LENGTH_SHORT);
        }
    }

    public boolean toggleSelectAll() {
        // Selects every row unless all are already selected, then clears them all; with 5 rows and
        // 2 selected it selects all 5, and with 5 of 5 it clears all. The result tells whether all
        // rows are now selected.
        boolean selectAll = adapter.getSelectedCount() != calls.size();
        for (CallRecord record : calls) {
            record.selected = selectAll;
        }
        adapter.notifyDataSetChanged();
        // Open the selection to show the toolbar and count the number of items
        if (selectAll) {
            // The adapter gets the calls list itself as its selection.
            adapter.setSelectedRecords(calls);
            startSelection(adapter.getSelectedCount());
            return true;
        }
        adapter.setSelectedRecords(new ArrayList<CallRecord>());
        return false;
    }

    // METADATA_KEY_DURATION gives the length of the cut file in milliseconds as a string, which is
    // parsed to an int.
    @Override
    public void onCutSuccess(String outPath) {
        Logger.debug("onCutSuccess");
        Uri uri = Uri.parse(outPath);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(getActivity(), uri);
        int duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        try {
            // release is declared to throw IOException here, so the exception is caught and
            // printed.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Formats today's date as eight digits, year then month then day, for the new record.
        SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        CallRecord record = new CallRecord(selectedCall.getPhoneNumber(), selectedCall.getPeopleName(), selectedCall.getType(),
                System.currentTimeMillis(), "",
                false, outPath, duration, fileNameFormat.format(new Date()));
        // This list shows the new record only on its next refresh; refreshOtherFragments reloads
        // the sibling page right away.
        callDatabase.insertCall(record);
        refreshOtherFragments();
    }
}
