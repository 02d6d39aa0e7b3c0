/*
 * Lets the user pick contacts to add to one of two number lists kept in shared preferences: the
 * white list or the excluded numbers. Contacts load on a background task and fill a list used by
 * the adapter. Typing in the search box filters the adapter. Each tap on a contact recounts the
 * selection and updates the title, the confirm menu item and whether search is enabled. Confirming
 * adds the chosen numbers to the edited list, removes them from the other list, stores each
 * contact's name and photo keyed by number, then pops the back stack.
 */
package com.dallavan.callrecorder.fragments;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dallavan.callrecorder.adapter.ContactAdapter;
import com.dallavan.callrecorder.model.ContactEntry;
import com.dallavan.callrecorder.helpers.AppUtils;
import com.dallavan.callrecorder.view.CustomToast;
import com.bstech.recorder.auto.callrecorder.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Fragment hiển thị danh sách liên lạc cho danh sách trắng hoặc bị loại trừ
public class ContactListFragment extends BaseDialogFragment implements Toolbar.OnMenuItemClickListener {

    /**
     * Argument key for the list type, whose value is also used directly as the preferences key of
     * the list being edited.
     */
    private static final String KEY_PREF_LIST = "key_pref_list"; // Key để lưu loại danh sách

    private Toolbar toolbar;
    private MenuItem selectMenuItem; // Mục menu để xác nhận lựa chọn
    private EditText searchInput; // Thanh tìm kiếm
    private ProgressBar progressBar; // Thanh tiến trình
    private RecyclerView recyclerView; // Danh sách liên lạc
    private ContactAdapter adapter; // Adapter cho RecyclerView
    private List<ContactEntry> contacts; // Danh sách liên lạc
    private String listType;

    /**
     * Passes the list type through the arguments bundle so that it survives fragment recreation;
     * onViewCreated reads it back.
     */
    public static ContactListFragment newInstance(String listType) {
        Bundle args = new Bundle();
        args.putString(KEY_PREF_LIST, listType);
        ContactListFragment fragment = new ContactListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listType = getArguments().getString(KEY_PREF_LIST);
        // A missing argument falls back to the white list, so the later branches then treat
        // "excluded_numbers" as the other list.
        if (listType == null) {
            listType = "white_list"; // Giá trị mặc định là danh sách trắng
        }

        // Thiết lập toolbar
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_select_contact);
        toolbar.inflateMenu(R.menu.menu_select_contact);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        selectMenuItem = toolbar.getMenu().findItem(R.id.action_select);
        // Hidden until at least one contact is selected; updateSelectionState and goBack toggle
        // it.
        selectMenuItem.setVisible(false);

        // Thiết lập thanh tìm kiếm
        searchInput = view.findViewById(R.id.edit_search);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Returns to the top before each edit so the filtered results are shown from their
                // first entry.
                recyclerView.scrollToPosition(0);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every keystroke with the whole current text, not just the changed
                // part.
                adapter.filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Thiết lập thanh tiến trình
        progressBar = view.findViewById(R.id.progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(getContext(), R.color.colorAccent),
                PorterDuff.Mode.MULTIPLY);

        // Ẩn nút hành động (không sử dụng ở đây)
        view.findViewById(R.id.btn_action).setVisibility(View.GONE);

        // Thiết lập RecyclerView
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Starts empty while loading; onPostExecute fills it, and onMenuItemClick indexes into it
        // with the adapter's selected positions.
        contacts = new ArrayList<>();
        adapter = new ContactAdapter(getActivity(), contacts);
        adapter.setClickListener(new ContactAdapter.OnContactClickListener() {
            @Override
            public void onContactClick(int pos) {
                updateSelectionState(); // Cập nhật trạng thái chọn
            }
        });
        recyclerView.setAdapter(adapter);

        // Tải danh sách liên lạc
        new ContactLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onStop() {
        searchInput.clearFocus();
        super.onStop();
    }

    /**
     * Rebuilds the UI from the adapter's selection count: with 3 selected, the title becomes "3",
     * search is disabled and the confirm item shows, while 0 restores the default title and
     * re-enables search.
     */
    private void updateSelectionState() {
        int selectedCount = adapter.getSelectedCount();
        if (selectedCount == 0) {
            searchInput.setEnabled(true);
            toolbar.setTitle(R.string.title_select_contact);
            selectMenuItem.setVisible(false);
        } else if (selectedCount > 0) {
            searchInput.setEnabled(false);
            toolbar.setTitle(String.valueOf(selectedCount));
            selectMenuItem.setVisible(true);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_select) {
            if (adapter.getSelectedCount() > 0) {
                SharedPreferences prefs = AppUtils.getPreferences(getActivity());
                // Lưu thông tin của các liên lạc được chọn, theo số điện thoại
                SharedPreferences.Editor namePrefs = AppUtils.getNamePrefs(requireContext()).edit();
                SharedPreferences.Editor photoPrefs = AppUtils.getPhotoPreferences(requireContext()).edit();
                // Each list is one string of numbers wrapped in semicolons, defaulting to ";" when
                // absent; for example, ";111;" plus a selected 222 becomes ";111;222;".
                String listValues = prefs.getString(listType, ";");
                String otherListValues;
                // The list not being edited is the excluded numbers when editing the white list,
                // and the white list otherwise.
                if (listType.equals("white_list")) {
                    otherListValues = prefs.getString("excluded_numbers", ";");
                } else {
                    otherListValues = prefs.getString("white_list", ";");
                }
                for (Integer pos : adapter.getSelectedPositions()) {
                    ContactEntry entry = contacts.get(pos);
                    // Removing ";222;" from ";111;222;333;" leaves ";111;333;"; the surrounding
                    // semicolons keep 22 from matching inside 222.
                    otherListValues = otherListValues.replace(";" + entry.phoneNumber + ";", ";");
                    namePrefs.putString(entry.phoneNumber, entry.name);
                    photoPrefs.putString(entry.phoneNumber, entry.photoUri);
                    listValues = listValues + entry.phoneNumber + ";";
                }
                // Each editor is applied once, after the loop has queued every selected contact's
                // name and photo.
                namePrefs.apply();
                photoPrefs.apply();
                // Cập nhật danh sách
                if (listType.equals("white_list")) {
                    // The other list is written first and the edited list after it, each through
                    // its own editor.
                    prefs.edit().putString("excluded_numbers", otherListValues).apply();
                } else {
                    prefs.edit().putString("white_list", otherListValues).apply();
                }
                prefs.edit().putString(listType, listValues).apply();
                requireActivity().getSupportFragmentManager().popBackStack();
            } else {
                CustomToast.show(getActivity(), getString(R.string.msg_no_select_contact), Toast.LENGTH_SHORT);
            }
        }
        // Returns false for every item, including after handling the select action.
        return false;
    }

    /**
     * Back works in two steps: with a selection it only clears it and restores the toolbar and
     * search, and with no selection it leaves the screen.
     */
    @Override
    public void goBack() {
        if (adapter.getSelectedCount() > 0) {
            // Xóa các mục đã chọn
            adapter.clearSelection();
            toolbar.setTitle(R.string.title_select_contact);
            selectMenuItem.setVisible(false);
            searchInput.setEnabled(true);
        } else {
            searchInput.setEnabled(false);
            super.goBack();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class ContactLoadTask extends AsyncTask<Void, Void, List<ContactEntry>> {

        /**
         * Loads the contacts for this list type off the main thread and sorts them by
         * ContactEntry's natural ordering.
         */
        @Override
        protected List<ContactEntry> doInBackground(Void... voids) {
            // Tải danh sách liên lạc trên luồng nền
            List<ContactEntry> contactList = AppUtils.loadContacts(requireContext(), listType);
            Collections.sort(contactList);
            return contactList;
        }

        @Override
        protected void onPostExecute(List<ContactEntry> contactList) {
            super.onPostExecute(contactList);
            // The adapter's lists change here, on the main thread that also filters and shows them.
            contacts.addAll(contactList);
            // The adapter gets the loaded list as well as the shared one; the progress bar hides
            // only once the data is in place.
            adapter.setAllContacts(contactList);
            progressBar.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }
}
