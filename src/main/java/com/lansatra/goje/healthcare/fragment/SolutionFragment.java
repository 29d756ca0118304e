/*
 * Builds the solution tab from a ViewFlipper of pages, a RadioGroup that picks the page, and three
 * buttons that each open one training screen. onCreateView wires the radio listener and the
 * buttons. The fragment itself is the click listener, so onClick tells the buttons apart by view
 * id.
 */
package com.lansatra.goje.healthcare.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.ViewFlipper;

import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.activity.BreathPrepareActivity;
import com.lansatra.goje.healthcare.activity.SportMonitorActivity;
import com.lansatra.goje.healthcare.activity.StrengthenActivity;

/**
 * Tab 1: one page each for breathing training, physio and the workout monitor; the radio group
 * below picks the page.
 */
public class SolutionFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_solution, container, false);
        final ViewFlipper flipper = (ViewFlipper) view.findViewById(R.id.solution_viewfliper);
        RadioGroup radio = (RadioGroup) view.findViewById(R.id.solution_radio);
        radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The page shown is the checked button's position among the group's children. The
                // radio buttons must therefore be the group's children in the same order as the
                // flipper's pages; any other child placed before them shifts every page by one.
                flipper.setDisplayedChild(group.indexOfChild(group.findViewById(checkedId)));
            }
        });
        // All three buttons share this fragment as their listener, so a new button needs both a
        // line here and a case in onClick.
        view.findViewById(R.id.btn_solution_breath).setOnClickListener(this);
        view.findViewById(R.id.btn_solution_strengthen).setOnClickListener(this);
        view.findViewById(R.id.btn_solution_jianshen).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Ids not listed in the switch do nothing. Each case builds its Intent with getActivity(),
        // which is non-null only while the fragment is attached.
        switch (v.getId()) {
            case R.id.btn_solution_breath:
                startActivity(new Intent(getActivity(), BreathPrepareActivity.class));
                break;
            case R.id.btn_solution_strengthen:
                startActivity(new Intent(getActivity(), StrengthenActivity.class));
                break;
            case R.id.btn_solution_jianshen:
                startActivity(new Intent(getActivity(), SportMonitorActivity.class));
                break;
        }
    }
}
