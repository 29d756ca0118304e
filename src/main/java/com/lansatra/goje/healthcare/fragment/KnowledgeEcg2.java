/*
 * Shows the second ECG knowledge page by inflating its layout, with no other logic.
 */
package com.lansatra.goje.healthcare.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lansatra.goje.healthcare.R;

/**
 * Page 2 of the ECG knowledge pages.
 */
public class KnowledgeEcg2 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the hosting container adds the view itself.
        return inflater.inflate(R.layout.fragment_ecg_konw2, container, false);
    }
}
