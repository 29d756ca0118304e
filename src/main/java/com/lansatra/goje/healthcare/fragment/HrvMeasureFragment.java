package com.lansatra.goje.healthcare.fragment;

import android.support.v4.app.Fragment;

public class HrvMeasureFragment extends Fragment {

    public void bluetoothConnected(boolean connected) {
    }

    public void refreshBattry(int percent) {
    }
}
