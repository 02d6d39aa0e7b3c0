/*
 * Shows and edits a list of phone numbers kept in preferences as one semicolon-separated string
 * under listKey. onViewCreated parses that string into ContactEntry objects, takes each display
 * name from a separate name store, sorts them and hands them to a ContactAdapter, which holds the
 * selection and the search filter. The selected count decides the toolbar mode: with none selected
 * the add button and the title show, and with any selected the menu group and the count show.
 * Adding or deleting rewrites the stored string and changes the adapter in the same step, so the
 * two stay matched; the protected fields let a subclass point the same screen at another list.
 */
package com.dallavan.callrecorder.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

/**
 * Acts as its own toolbar menu listener, so delete and select-all are handled in onMenuItemClick.
 */
public class ExcludedNumbersFragment extends BaseDialogFragment implements Toolbar.OnMenuItemClickListener {
    private static final int STATE_NORMAL = 0;
    private static final int STATE_SELECTING = 1;
    /** The list this screen edits, the list a number added here leaves, and the screen's title. */
    protected String listKey = "excluded_numbers";
    protected String otherListKey = "white_list";
    protected int titleRes = R.string.setting_excluded_numbers;
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    private Menu menu;
    private FloatingActionButton fab;

    private SharedPreferences prefs;
    private EditText searchEdit;
    private ArrayList<ContactEntry> contacts;
    private ContactAdapter adapter;

    public ExcludedNumbersFragment() {
    }

    public static ExcludedNumbersFragment newInstance() {
        return new ExcludedNumbersFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is not attached here (attachToRoot is false), because the fragment manager
        // attaches it.
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(R.id.toolbar);
        // Title and menu come from titleRes and a fixed menu resource, so a subclass that changes
        // titleRes gets its own title here and in every later reset to default mode.
        toolbar.setTitle(titleRes);
        toolbar.inflateMenu(R.menu.menu_excluded_numbers);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        menu = toolbar.getMenu();

        searchEdit = view.findViewById(R.id.edit_search);
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter is given the whole current text on every change, so clearing the box
                // (setText("")) re-runs the filter with an empty query.
                adapter.filter(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // reset recyclerView to top
                recyclerView.scrollToPosition(0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        fab = view.findViewById(R.id.btn_action);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search stays disabled while the add chooser is open; the chooser's item click or
                // cancel turns it back on.
                searchEdit.setEnabled(false);
                showAddOptions();
            }
        });
        // Needs menu and fab, so it must run after both are assigned above.
        showDefaultActions();

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        contacts = new ArrayList<>();
        ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorAccent),
                PorterDuff.Mode.MULTIPLY);

        prefs = AppUtils.getPreferences(getActivity());
        SharedPreferences contactPrefs = AppUtils.getNamePrefs(requireActivity());

        // Stored form is like ";111;222;": split gives "", "111", "222" (trailing empties
        // dropped), and the empty leading piece is skipped below.
        String numbers = prefs.getString(listKey, "");
        if (!TextUtils.isEmpty(numbers)) {
            String[] numberArr = numbers.split(";");
            for (String number : numberArr) {
                if (!TextUtils.isEmpty(number)) {
                    // Name is null when no name is stored for that number.
                    String name = contactPrefs.getString(number, null);
                    contacts.add(new ContactEntry(number, name));
                }
            }
            // Order comes from ContactEntry's own compareTo.
            Collections.sort(contacts);
        }
        // Loading is synchronous, so the spinner is hidden as soon as parsing ends.
        progressBar.setVisibility(View.GONE);

        adapter = new ContactAdapter(getActivity(), contacts);
        adapter.setClickListener(new ContactAdapter.OnContactClickListener() {
            @Override
            public void onContactClick(int position) {
                // Each contact click re-reads the selected count and switches the toolbar between
                // modes.
                updateSelectionTitle();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onStop() {
        searchEdit.clearFocus();
        super.onStop();
    }

    /**
     * Default mode: selection menu group hidden, add button shown; showSelectionActions is its
     * exact opposite.
     */
    private void showDefaultActions() {
        menu.setGroupVisible(R.id.menu_excluded_numbers, false);
        fab.show();
    }

    private void showSelectionActions() {
        menu.setGroupVisible(R.id.menu_excluded_numbers, true);
        fab.hide();
    }

    /**
     * Example: three selected gives title "3", search disabled and the selection menu; dropping
     * back to zero restores the title, search and add button.
     */
    private void updateSelectionTitle() {
        int size = adapter.getSelectedCount();
        if (size == 0) {
            searchEdit.setEnabled(true);
            toolbar.setTitle(titleRes);
            showDefaultActions();
        } else if (size > 0) {
            searchEdit.setEnabled(false);
            toolbar.setTitle(String.valueOf(size));
            showSelectionActions();
        }
    }

    private void showAddOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        // Index 0 of the options array opens manual entry and index 1 opens the contact picker, so
        // the array order must match these branches.
        builder.setItems(R.array.list_choose_contact_from, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                searchEdit.setEnabled(true);
                searchEdit.clearFocus();
                // Clearing the text also resets the adapter filter through onTextChanged, so the
                // new number is not hidden by an old query.
                searchEdit.setText("");

                if (which == 0) {
                    showManualAddDialog();
                } else if (which == 1) {
                    // The picker replaces this screen and is put on the back stack, so Back
                    // returns here and onViewCreated reloads the list from preferences.
                    requireActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.main_layout, ContactListFragment.newInstance(listKey))
                            .addToBackStack(null)
                            .commit();
                }
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                searchEdit.setEnabled(true);
            }
        });
        showDialog(builder);
    }

    private void showManualAddDialog() {
        View contentView = View.inflate(getContext(), R.layout.dialog_add_number, null);
        final EditText editText = contentView.findViewById(R.id.edit_text);

        // Kept in the inherited alertDialog field.
        alertDialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_add_new_number)
                .setView(contentView)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String input = editText.getText().toString().trim();
                        if (TextUtils.isEmpty(input)) {
                            CustomToast.show(getActivity(), getString(R.string.msg_number_empty), Toast.LENGTH_SHORT);

                        } else {
                            // Inner spaces are removed after trimming: " +44 20 12 " becomes
                            // "+442012".
                            input = input.replaceAll(" ", "");

                            if (input.startsWith("+")) {
                                // With a leading '+', the digit check ignores '+' characters and
                                // the number is then reformatted with the device's country code.
                                if (!TextUtils.isDigitsOnly(input.replace("+", ""))) {
                                    CustomToast.show(getActivity(), getString(R.string.msg_incorrect_phone_number_format), Toast.LENGTH_SHORT);
                                    return;
                                } else {
                                    input = AppUtils.formatNumber(input, AppUtils.getCountryCode(requireActivity()));
                                }

                            } else if (!TextUtils.isDigitsOnly(input)) {
                                CustomToast.show(getActivity(), getString(R.string.msg_incorrect_phone_number_format), Toast.LENGTH_SHORT);
                                return;
                            }

                            // Default ";" makes the first add produce ";123;", so every stored
                            // number sits between semicolons, the shape the removal patterns look
                            // for.
                            String listNumbers = prefs.getString(listKey, ";");
                            String otherListNumbers = prefs.getString(otherListKey, ";");
                            if (!TextUtils.isEmpty(otherListNumbers)) {
                                // A number can be in only one of the two lists: adding it here
                                // drops ";number;" from the other list, keeping the single ";"
                                // between its neighbours.
                                otherListNumbers = otherListNumbers.replace(";" + input + ";", ";");
                            }

                            // The duplicate check runs against the adapter's full list.
                            for (ContactEntry entry : adapter.getAllContacts()) {
                                // For digit strings this is the same as an exact match.
                                if (entry.phoneNumber.equalsIgnoreCase(input)) {
                                    CustomToast.show(getActivity(), getString(R.string.msg_exist_number), Toast.LENGTH_SHORT);
                                    return;
                                }
                            }
                            listNumbers += input + ";";
                            // Both lists are written only after the duplicate check passes, so a
                            // rejected number leaves the other list unchanged.
                            prefs.edit().putString(listKey, listNumbers).apply();
                            prefs.edit().putString(otherListKey, otherListNumbers).apply();
                            // Selection is cleared before the new row is added, and the toolbar is
                            // left in default mode.
                            adapter.clearSelection();

                            SharedPreferences contactPrefs = AppUtils.getNamePrefs(requireActivity());
                            // Name lookup matches the one in onViewCreated, so a manual entry
                            // shows a stored name if there is one.
                            adapter.addContact(new ContactEntry(input,
                                    contactPrefs.getString(input, null)));
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null).create();
        // Shows the keyboard as soon as the dialog opens and applies the dialog animation; both
        // are skipped if the dialog has no window.
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        alertDialog.show();
    }

    private void showDeleteConfirmDialog() {
        showDialog(new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_delete)
                .setMessage(R.string.msg_confirm_delete_number)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each selected number is removed as ";num;" → ";": deleting 222 from
                        // ";111;222;333;" gives ";111;333;". The string is written once after the
                        // loop.
                        String listNumbers = prefs.getString(listKey, "");
                        for (ContactEntry entry : adapter.getSelectedContacts()) {
                            listNumbers = listNumbers.replace(";" + entry.phoneNumber + ";", ";");
                            adapter.removeContact(entry);
                        }

                        prefs.edit().putString(listKey, listNumbers).apply();
                        adapter.clearSelection();
                        // Afterwards the screen is put back in default mode by hand, as
                        // updateSelectionTitle would do for zero selected.
                        adapter.notifyDataSetChanged();

                        toolbar.setTitle(titleRes);
                        showDefaultActions();
                        searchEdit.setEnabled(true);
                    }
                }).setNegativeButton(R.string.dialog_btn_cancel, null));
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_delete) {
            // With nothing selected, delete shows a message instead of the confirm dialog.
            if (adapter.getSelectedCount() > 0) {
                showDeleteConfirmDialog();
            } else {
                CustomToast.show(getActivity(), getString(R.string.msg_no_select_number), Toast.LENGTH_SHORT);
            }
            return true;

        } else if (itemId == R.id.action_select_all) {
            adapter.toggleSelectAll();
            // After toggling, a count equal to contacts.size() means every entry is selected and
            // the count is shown; any other count returns the screen to default mode.
            if (adapter.getSelectedCount() == contacts.size()) {
                toolbar.setTitle(String.valueOf(adapter.getSelectedCount()));
            } else {
                searchEdit.setEnabled(true);
                toolbar.setTitle(titleRes);
                showDefaultActions();
            }
            return true;
        }
        // Unhandled items return false so other handlers can take them.
        return false;
    }

    @Override
    public void goBack() {
        if (adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
            toolbar.setTitle(titleRes);
            showDefaultActions();
            searchEdit.setEnabled(true);

        } else {
            searchEdit.setEnabled(false);
            super.goBack();
        }
    }
}
