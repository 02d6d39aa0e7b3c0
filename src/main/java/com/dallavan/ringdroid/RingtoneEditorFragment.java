package com.dallavan.ringdroid;

import android.support.v4.app.Fragment;

public class RingtoneEditorFragment extends Fragment {
    private String filePath;
    private RingtoneEditorListener listener;

    public static RingtoneEditorFragment newInstance(String filePath, RingtoneEditorListener listener) {
        RingtoneEditorFragment fragment = new RingtoneEditorFragment();
        fragment.filePath = filePath;
        fragment.listener = listener;
        return fragment;
    }

    public interface RingtoneEditorListener {
        void onCutSuccess(String path);
    }
}
