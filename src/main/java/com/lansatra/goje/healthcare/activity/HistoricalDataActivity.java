/*
 * Shows three history pages (ECG, breath and built) in a ViewPager, with three tab images and an
 * underline one third of the screen wide that follows the swipe. Public getters read the first and
 * last record times of the current user from the local database and convert them to long values,
 * returning 0 when no record exists. execute runs a cloud request through an AsyncTask. The
 * response is routed back to the same ICloud object: it either gets the result list or is told to
 * stop. onCreate fixes the order of setup: the views, then the pager and tabs, then screenWidth,
 * which the scroll listener needs, then the database handles that the getters use.
 */
package com.lansatra.goje.healthcare.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.cloud.ICloud;
import com.lansatra.goje.healthcare.data.UserManager;
import com.lansatra.goje.healthcare.fragment.BreathHistoryFragment;
import com.lansatra.goje.healthcare.fragment.BuiltHistoryFragment;
import com.lansatra.goje.healthcare.fragment.EcgHistoryFragment;
import com.lansatra.goje.healthcare.sql.DataBaseManager;
import com.lansatra.goje.healthcare.utils.ACHelper;
import com.lansatra.goje.healthcare.utils.BaseBar;
import com.lansatra.goje.healthcare.utils.LogUtils;
import com.lansatra.goje.healthcare.utils.Tools;
import com.lansatra.goje.healthcare.utils.UtilsHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * 历史数据Activity
 */
public class HistoricalDataActivity extends FragmentActivity {
	protected static final String TAG = HistoricalDataActivity.class
			.getSimpleName();
	private ViewPager mViewPager;
	/**
	 * The list order fixes the page indexes 0 to 2, which must match viewIds, the tab click
	 * handlers and the underline math.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();
	private FragmentAdapter mFragmentAdapter;
	/**
	 * tabs[i] is the view found with viewIds[i].
	 */
	private ImageView[] tabs = new ImageView[3];
	private int[] viewIds = { R.id.tag_ecg, R.id.tag_breath, R.id.tag_built };
	private ImageView tabLine;
	/**
	 * screenWidth is set in initTabLineWidth. currentIndex is the page that underline offsets are
	 * measured from.
	 */
	private int screenWidth, currentIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_historical_data);

		initBar();
		initView();
		init();
		initTabLineWidth();
		// mDb and mUser stay null until this call, and every time getter depends on them.
		initDataBase();
	}

	private void initBar() {
		BaseBar.initLeftBar(this, R.string.history_data,
				Color.argb(255, 50, 50, 50), R.drawable.image_back,
				Color.argb(255, 247, 247, 247), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	private void initView() {
		mViewPager = (ViewPager) findViewById(R.id.act_history_pager);
		tabLine = (ImageView) findViewById(R.id.tag_line);
		for (int i = 0; i < tabs.length; i++)
			tabs[i] = (ImageView) findViewById(viewIds[i]);
	}

	private void init() {
		fragments.add(new EcgHistoryFragment());
		fragments.add(new BreathHistoryFragment());
		fragments.add(new BuiltHistoryFragment());

		mFragmentAdapter = new FragmentAdapter(getSupportFragmentManager(),
				fragments);
		mViewPager.setAdapter(mFragmentAdapter);
		// A limit of 2 keeps all three fragments alive, so switching tabs never recreates a page.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setOnPageChangeListener(pageChange);
		mViewPager.setCurrentItem(0);
		// updateTab is called directly because setting the current item to the page the pager is
		// already on may not fire onPageSelected.
		updateTab(0);
	}

	private void initTabLineWidth() {
		DisplayMetrics dpMetrics = UtilsHelper.getDisplayMetrics(this);
		screenWidth = dpMetrics.widthPixels;
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tabLine
				.getLayoutParams();
		// For example, a 1080 px wide screen gives an underline 360 px wide.
		lp.width = screenWidth / 3;
		tabLine.setLayoutParams(lp);
	}

	private void initDataBase() {
		mDb = DataBaseManager.getInstance(getApplicationContext());
		mUser = UserManager.getInstance();
	}

	/* 获取本地数据相关方法 */
	public long getCurrentUserId() {
		return mUser.getUser().getUserId();
	}

	/**
	 * Returns 0 when the database has no time string. A string that fails to parse is printed and
	 * also gives 0.
	 */
	public long getEcgLastTime() {
		String lastTime = mDb.getEcgLastTime(getCurrentUserId());
		long last = 0L;
		if (!TextUtils.isEmpty(lastTime)) {
			try {
				last = Tools.getTimeFromStr(lastTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return last;
	}

	public long getEcgFirstTime() {
		String lastTime = mDb.getEcgFirstTime(getCurrentUserId());
		long last = 0L;
		if (!TextUtils.isEmpty(lastTime)) {
			try {
				last = Tools.getTimeFromStr(lastTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return last;
	}

	public long getBreathLastTime() {
		String lastTime = mDb.getBreathLastTime(getCurrentUserId());
		long last = 0L;
		if (!TextUtils.isEmpty(lastTime)) {
			try {
				last = Tools.getTimeFromStr(lastTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return last;
	}

	public long getBreathFirstTime() {
		String lastTime = mDb.getBreathFirstTime(getCurrentUserId());
		long last = 0L;
		if (!TextUtils.isEmpty(lastTime)) {
			try {
				last = Tools.getTimeFromStr(lastTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return last;
	}

	/**
	 * Sport values are converted with getDayZeroTime, which throws no checked ParseException; an
	 * empty string gives 0.
	 */
	public long getSportLastDay() {
		String lastTime = mDb.getSportLastDay(getCurrentUserId());
		long last = 0L;
		if (!TextUtils.isEmpty(lastTime)) {
			last = Tools.getDayZeroTime(lastTime);
		}
		return last;
	}

	public long getSportFirstDay() {
		String lastTime = mDb.getSportFirstDay(getCurrentUserId());
		long last = 0L;
		if (!TextUtils.isEmpty(lastTime)) {
			last = Tools.getDayZeroTime(lastTime);
		}
		return last;
	}

	/**
	 * Clears every tab, then selects one; position must be between 0 and 2.
	 */
	private void updateTab(int position) {
		for (ImageView tab : tabs)
			tab.setSelected(false);
		tabs[position].setSelected(true);
	}

	/* Tab点击方法 */
	public void ecgTab(View v) {
		// currentIndex is set before the pager moves, so onPageScrolled measures from the tapped
		// tab; onPageSelected then sets the same value again.
		currentIndex = 0;
		mViewPager.setCurrentItem(currentIndex);
	}

	public void breathTab(View v) {
		currentIndex = 1;
		mViewPager.setCurrentItem(currentIndex);
	}

	public void builtTab(View v) {
		currentIndex = 2;
		mViewPager.setCurrentItem(currentIndex);
	}

	/**
	 * doInBackground only starts the request; the response arrives later through the callback in
	 * send2Cloud, and the task's return value is not read.
	 */
	public class CloudTask extends AsyncTask<ICloud, Void, Boolean> {
		@Override
		protected Boolean doInBackground(ICloud... params) {
			ICloud cloud = params[0];
			send2Cloud(cloud);
			return null;
		}
	}

	public void execute(ICloud cloud) {
		// A new task is created for each call, because an AsyncTask instance can only be executed
		// once.
		new CloudTask().execute(cloud);
	}

	// 发送并监听返回的命令
	void send2Cloud(final ICloud cloud) {
		// The "respond" field decides what happens. -1 means there is no new data: a toast shows
		// the current time and the operation for the cloud's flag is stopped. 0 passes the
		// "result" list to respondData. Any other value is ignored.
		ACHelper.sendToService(cloud.requestionAC(),
				new PayloadCallback<ACMsg>() {
					@Override
					public void success(ACMsg reps) {
						// The value is cast to Long and unboxed to a long for the comparisons.
						long respond = (Long) reps.get("respond");
						if (respond == -1) {
							LogUtils.d(TAG, "sendToService",
									"success but has no data");
							UtilsHelper.toastMessage(getActivity(),
									"最新数据："
											+ UtilsHelper
													.getCurrentTime("yyyy-MM-dd HH:mm"));
							cloud.stopOperation(cloud.getFlag());
						} else if (respond == 0) {
							List<ACObject> objects = reps.getList("result");
							cloud.respondData(objects);
						}
					}

					@Override
					public void error(ACException e) {
						// On error the user sees a network-error toast and the operation for the
						// cloud's flag is stopped.
						int flag = cloud.getFlag();
						UtilsHelper.toastMessage(getActivity(), "网路错误");
						cloud.stopOperation(flag);
					}
				});
	}

	/**
	 * Returns this activity for the anonymous callbacks, where this would refer to the callback.
	 */
	Activity getActivity() {
		return this;
	}

	private class FragmentAdapter extends FragmentPagerAdapter {
		List<Fragment> list = new ArrayList<Fragment>();

		public FragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			// The adapter keeps the caller's list itself, so it shares it with the activity's
			// fragments field.
			this.list = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return list.get(position);
		}

		@Override
		public int getCount() {
			return list.size();
		}
	}

	ViewPager.OnPageChangeListener pageChange = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			// The underline's left margin is set from currentIndex and the scroll progress. With
			// width 1080 one third is 360. When currentIndex is 0 and position 0, an offset of 0.5
			// gives 180. When currentIndex is 1 and position 0 (dragging back), an offset of 0.25
			// gives -0.75*360+360 = 90. Other pairs leave the margin unchanged. The first term
			// uses an exact third and the second an integer third, so a 1000 px width gives 333.33
			// and 333.
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tabLine
					.getLayoutParams();
			if (currentIndex == 0 && position == 0) {
				lp.leftMargin = (int) (positionOffset * (screenWidth * 1.0 / 3) + currentIndex
						* (screenWidth / 3));
			} else if (currentIndex == 1 && position == 0) {
				lp.leftMargin = (int) (-(1 - positionOffset)
						* (screenWidth * 1.0 / 3) + currentIndex
						* (screenWidth / 3));
			} else if (currentIndex == 1 && position == 1) {
				lp.leftMargin = (int) (positionOffset * (screenWidth * 1.0 / 3) + currentIndex
						* (screenWidth / 3));
			} else if (currentIndex == 2 && position == 1) {
				lp.leftMargin = (int) (-(1 - positionOffset)
						* (screenWidth * 1.0 / 3) + currentIndex
						* (screenWidth / 3));
			}
			tabLine.setLayoutParams(lp);
		}

		@Override
		public void onPageSelected(int position) {
			updateTab(position);
			currentIndex = position;
		}
	};

	/**
	 * Assigned in initDataBase and read by the time getters.
	 */
	private DataBaseManager mDb;
	private UserManager mUser;
}
