/*
 * Shows the profile tab. onCreateView only looks up the avatar and text views. Every onResume
 * reads the signed-in user's profile back through MainActivity.queryUser and fills those views,
 * picking the avatar by gender and taking BMI from UserInfo. target(position) opens the screen at
 * that index of a fixed table of five activities.
 */
package com.lansatra.goje.healthcare.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.activity.EcgKnowledgeActivity;
import com.lansatra.goje.healthcare.activity.FAQActivity;
import com.lansatra.goje.healthcare.activity.FeedBackActivity;
import com.lansatra.goje.healthcare.activity.HistoricalDataActivity;
import com.lansatra.goje.healthcare.activity.HrvKnowledgeActivity;
import com.lansatra.goje.healthcare.activity.MainActivity;
import com.lansatra.goje.healthcare.data.UserInfo;
import com.lansatra.goje.healthcare.data.UserManager;
import com.lansatra.goje.healthcare.utils.UtilsHelper;

/**
 * Tab 2: the user's name, sex, height, weight and BMI, and the rows (onClick itemData, itemHrv,
 * itemXD, itemFeedback, itemAbout in MainActivity) that target(0..4) opens.
 */
public class PersonalCenterFragment extends Fragment {

    /**
     * The index order is what target relies on: 0 history data, 1 HRV knowledge, 2 ECG knowledge,
     * 3 feedback, 4 FAQ. A position outside 0..4 throws ArrayIndexOutOfBoundsException.
     */
    private static final Class<?>[] TARGETS = { HistoricalDataActivity.class,
            HrvKnowledgeActivity.class, EcgKnowledgeActivity.class, FeedBackActivity.class,
            FAQActivity.class };

    private ImageView iconI;
    private TextView nameT, sexT, heightT, weightT, bmiT;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_personal_center, container, false);
        iconI = (ImageView) view.findViewById(R.id.image_personal_icon);
        nameT = (TextView) view.findViewById(R.id.image_personal_name);
        sexT = (TextView) view.findViewById(R.id.fragment_person_sex);
        heightT = (TextView) view.findViewById(R.id.fragment_person_height);
        weightT = (TextView) view.findViewById(R.id.fragment_person_weight);
        bmiT = (TextView) view.findViewById(R.id.fragment_person_bmi);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The profile may have been modified meanwhile.
        UserInfo user = ((MainActivity) getActivity()).queryUser(UserManager.getInstance().getUser()
                .getUserId());
        // Gender 1 shows the boy icon and any other value shows the other icon; the avatar fetched
        // by UserManager is not used here.
        iconI.setImageResource(user.getGender() == 1 ? R.drawable.icon_boy : R.drawable.icon_nv);
        nameT.setText(user.getName());
        sexT.setText(UtilsHelper.getSex(getActivity(), user.getGender()));
        // Height is an int shown in cm; weight is a float, so it prints with a decimal, as in
        // "70.0kg".
        heightT.setText(user.getHeight() + "cm");
        weightT.setText(user.getWeight() + "kg");
        // Example: height 175 and weight 70.0 give h = 1.75 and 70 / 3.0625 = 22.857, which rounds
        // to 22.86.
        bmiT.setText(user.getUserBmi() + "");
    }

    public void target(int position) {
        startActivity(new Intent(getActivity(), TARGETS[position]));
    }
}
