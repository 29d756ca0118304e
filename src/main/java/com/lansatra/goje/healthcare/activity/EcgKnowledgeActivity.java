/*
 * Shows eight swipeable ECG knowledge pages with a radio-group page indicator that appears only
 * while the user drags. Pages sit in a FragmentPagerAdapter in the order they are added, and each
 * page selection marks the matching indicator button. Dragging sends a show message to mHandler,
 * which fades the group in and schedules a fade-out three seconds later.
 */
package com.lansatra.goje.healthcare.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.fragment.KnowledgeEcg1;
import com.lansatra.goje.healthcare.fragment.KnowledgeEcg2;
import com.lansatra.goje.healthcare.fragment.KnowledgeEcg3;
import com.lansatra.goje.healthcare.fragment.KnowledgeEcg4;
import com.lansatra.goje.healthcare.fragment.KnowledgeEcg5;
import com.lansatra.goje.healthcare.fragment.KnowledgeEcg6;
import com.lansatra.goje.healthcare.fragment.KnowledgeEcg7;
import com.lansatra.goje.healthcare.fragment.KnowledgeEcg8;
import com.lansatra.goje.healthcare.utils.BaseBar;
import com.lansatra.goje.healthcare.utils.LogUtils;

import java.util.ArrayList;

public class EcgKnowledgeActivity extends FragmentActivity {

	protected static final String TAG = HrvKnowledgeActivity.class.getSimpleName();

	RadioGroup group;
	ViewPager pager;
	KnowPagerAdapter mAdapter;
	
	/**
	 * Message codes handled by mHandler to show and hide the indicator.
	 */
	private final int what_show = 1001, what_gone = 1002;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecg_knowledge);
		initView();
		init();
	}

	private void initView() {
		BaseBar.initLeftBar32F7(this, R.string.ecg_knowledge,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		pager = (ViewPager) findViewById(R.id.know_pager);
		group = (RadioGroup) findViewById(R.id.know_radio);
		// The indicator stays hidden until the first drag.
		group.setVisibility(View.GONE);
	}

	private void init() {
		mAdapter = new KnowPagerAdapter(getSupportFragmentManager());
		mAdapter.addFragment(new KnowledgeEcg1());
		mAdapter.addFragment(new KnowledgeEcg2());
		mAdapter.addFragment(new KnowledgeEcg3());
		mAdapter.addFragment(new KnowledgeEcg4());
		mAdapter.addFragment(new KnowledgeEcg5());
		mAdapter.addFragment(new KnowledgeEcg6());
		mAdapter.addFragment(new KnowledgeEcg7());
		mAdapter.addFragment(new KnowledgeEcg8());
		pager.setAdapter(mAdapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				chageGroupSelected(position);
			}
			
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
			}
			
			@Override // 0-静止; 2-滚动; 1-拖拽
			public void onPageScrollStateChanged(int state) {
				LogUtils.d(TAG, "onPageScrolled", "state = " + state);
				// Only dragging shows the indicator, so it appears on user swipes and not on
				// programmatic page changes.
				if(state == ViewPager.SCROLL_STATE_DRAGGING) {
					LogUtils.d(TAG, "onPageScrolled", "show group");
					mHandler.sendEmptyMessage(what_show);
				}
			}		
		});
		// The first button is marked selected directly rather than through a page-change callback.
		pager.setCurrentItem(0);
		((RadioButton) group.getChildAt(0)).setSelected(true);

	}

	/**
	 * Assumes one RadioButton per page in the same order; uses the selected state, not the checked
	 * state, of each button.
	 */
	private void chageGroupSelected(int position) {
		final int size = group.getChildCount();
		for (int i = 0; i < size; i++) {
			RadioButton rb = (RadioButton) group.getChildAt(i);
			rb.setSelected(false);
			if (i == position)rb.setSelected(true);
		}
	}

	/**
	 * One-second fade; fillAfter keeps the final alpha after the animation ends.
	 */
	private Animation getFadeInAnimation() {
		AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
		alpha.setDuration(1000);
		alpha.setFillAfter(true);
		return alpha;
	}

	private Animation getFadeOutAnimation() {
		AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
		alpha.setDuration(1000);
		alpha.setFillAfter(true);
		return alpha;
	}
	
	/**
	 * True from show until hide, so drags in between neither restart the fade-in nor extend the
	 * three-second delay.
	 */
	boolean showing = false;
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case what_show:
				if(!showing){
					group.setVisibility(View.VISIBLE);
					group.setAnimation(getFadeInAnimation());
					showing = true;
					// Schedules the hide 3000 ms after the indicator appears.
					mHandler.sendEmptyMessageDelayed(what_gone, 3000);
				}
			break;
			case what_gone:
				showing = false;
				group.setAnimation(getFadeOutAnimation());
				group.setVisibility(View.GONE);
			
			break;
			}
			
		}
	};

	class KnowPagerAdapter extends FragmentPagerAdapter {

		ArrayList<Fragment> list = new ArrayList<Fragment>();

		public KnowPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public void addFragment(Fragment fragment) {
			list.add(fragment);
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the instances created up front in init, in the order they were added.
			return list.get(position);
		}

		@Override
		public int getCount() {
			return list.size();
		}

	}

}
