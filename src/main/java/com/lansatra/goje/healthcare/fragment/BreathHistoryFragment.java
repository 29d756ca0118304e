package com.lansatra.goje.healthcare.fragment;

import android.support.v4.app.Fragment;

public class BreathHistoryFragment extends Fragment {
}
