/*
 * Shows a search box over a child call list and filters that list by the typed text. Each query
 * change or submit passes the whole text to the child as a phone number filter. The public methods
 * forward selection, deletion and refresh calls to the child, and they do nothing, or return
 * false, before onViewCreated has created it.
 */
package com.dallavan.callrecorder.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bstech.recorder.auto.callrecorder.R;

// Fragment hiển thị giao diện tìm kiếm cuộc gọi
public class SearchFragment extends BaseDialogFragment {

    private SearchView searchView; // Thanh tìm kiếm
    /**
     * Created in onViewCreated, so it is null until then; the forwarding methods check for that.
     */
    private CallListFragment listFragment; // Danh sách cuộc gọi được lọc

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        searchView = view.findViewById(R.id.search);
        SearchManager searchManager = (SearchManager) requireActivity().getSystemService(Context.SEARCH_SERVICE);
        // Links the search box to the hosting activity's searchable configuration.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));

        // Lắng nghe sự kiện tìm kiếm
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterCalls(query);
                // Returning true marks the query as handled, so the search view takes no default
                // action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterCalls(newText);
                return true;
            }
        });

        // Starts in search-filter mode with an empty query; each text change then replaces the
        // query through setPhoneNumber.
        listFragment = CallListFragment.newInstance(CallListFragment.FILTER_SEARCH_CALL, "");
        // Uses the child fragment manager so that the call list lives and is removed together with
        // this fragment.
        getChildFragmentManager().beginTransaction().replace(R.id.content_layout, listFragment).commit();
    }

    @Override
    public void onStop() {
        super.onStop();
        searchView.clearFocus();
    }

    private void filterCalls(String query) {
        listFragment.setPhoneNumber(query);
    }

    @Override
    public void goBack() {
        // Collapses the search view before leaving the screen.
        searchView.onActionViewCollapsed();
        super.goBack();
    }

    public void setRefreshEnabled(boolean enabled) {
        if (listFragment != null) {
            listFragment.setRefreshEnabled(enabled);
        }
    }

    /**
     * Returns false both when the child does not exist yet and when the child itself returns
     * false.
     */
    public boolean toggleSelectAll() {
        return listFragment != null && listFragment.toggleSelectAll();
    }

    public void clearSelection() {
        if (listFragment != null) {
            listFragment.clearSelection();
        }
    }

    public void deleteSelected() {
        if (listFragment != null) {
            listFragment.deleteSelected();
        }
    }

    public void clearSearchFocus() {
        if (searchView != null) {
            searchView.clearFocus();
        }
    }
}
