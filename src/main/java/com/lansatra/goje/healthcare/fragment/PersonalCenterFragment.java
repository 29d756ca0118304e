package com.lansatra.goje.healthcare.fragment;

import android.support.v4.app.Fragment;

public class PersonalCenterFragment extends Fragment {

    public void target(int position) {
    }
}
