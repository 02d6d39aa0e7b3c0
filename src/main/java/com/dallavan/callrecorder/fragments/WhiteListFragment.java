package com.dallavan.callrecorder.fragments;

import com.bstech.recorder.auto.callrecorder.R;

/**
 * Numbers that are always recorded: the excluded numbers' screen over the "white_list" key.
 */
public class WhiteListFragment extends ExcludedNumbersFragment {

    public WhiteListFragment() {
        // The list is stored ";"-framed under this key. shouldRecord checks the excluded list
        // first, so a number in both lists is not recorded.
        listKey = "white_list";
        otherListKey = "excluded_numbers";
        titleRes = R.string.white_list;
    }

    public static WhiteListFragment newInstance() {
        return new WhiteListFragment();
    }
}
