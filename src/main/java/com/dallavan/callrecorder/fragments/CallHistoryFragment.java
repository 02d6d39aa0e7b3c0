/*
 * Lists the recorded calls for one phone number. The toolbar is titled with the contact name, or
 * the number when the name is empty, and holds a back button and a call action. A CallListFragment
 * filtered to that number fills the content area. The public list methods forward to that child,
 * which exists only after onViewCreated has run.
 */
package com.dallavan.callrecorder.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.bstech.recorder.auto.callrecorder.R;

public class CallHistoryFragment extends BaseDialogFragment implements Toolbar.OnMenuItemClickListener {

    private String phoneNumber;
    private String peopleName;
    private CallListFragment callListFragment;

    public static CallHistoryFragment newInstance(String phoneNumber, String peopleName) {
        CallHistoryFragment fragment = new CallHistoryFragment();
        Bundle args = new Bundle();
        args.putString("extra_phone_number", phoneNumber);
        args.putString("extra_people_name", peopleName);
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is not null-checked, so the fragment must be created through newInstance.
        phoneNumber = getArguments().getString("extra_phone_number");
        peopleName = getArguments().getString("extra_people_name");
    }

    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call_history, container, false);
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // TextUtils.isEmpty treats both null and "" as no name.
        if (TextUtils.isEmpty(peopleName)) {
            toolbar.setTitle(phoneNumber);
        } else {
            toolbar.setTitle(peopleName);
        }
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goBack();
            }
        });
        toolbar.inflateMenu(R.menu.menu_calls_history);
        toolbar.setOnMenuItemClickListener(this);
        // Uses replace rather than add, so a re-created view swaps in a fresh list instead of
        // stacking a second one.
        callListFragment = CallListFragment.newInstance(CallListFragment.FILTER_CALLS_HISTORY, phoneNumber);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.content_layout, callListFragment).commit();
    }

    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_call:
                // ACTION_CALL places the call directly instead of opening the dialer, which needs
                // the CALL_PHONE permission.
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber)));
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void goBack() {
        super.goBack();
    }

    /**
     * Forwards to the child list, so it fails if called before onViewCreated has created
     * callListFragment.
     */
    public void setRefreshEnabled(boolean enabled) {
        this.callListFragment.setRefreshEnabled(enabled);
    }

    public void clearSelection() {
        this.callListFragment.clearSelection();
    }

    public boolean toggleSelectAll() {
        return callListFragment.toggleSelectAll();
    }

    public void deleteSelected() {
        callListFragment.deleteSelected();
    }

    public void reloadCalls() {
        this.callListFragment.refresh();
    }
}
