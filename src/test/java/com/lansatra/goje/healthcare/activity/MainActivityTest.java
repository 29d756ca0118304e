/*
 * Runs MainActivity with a signed-in user and Bluetooth switched on, checking its three tabs, the
 * sliding menu, the measure button, the first-run tips and logout, plus the measurement dial on
 * its own. Screens the activity opens are read from Robolectric's started-activity queue, one per
 * nextStarted call, so each click is checked straight after it. The device is linked only where a
 * test needs it, which is why the connection tip shows until then.
 */
package com.lansatra.goje.healthcare.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;

import com.bradalin.cloudservice.AC;
import com.lansatra.goje.healthcare.AppTest;
import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.data.DataPackage;
import com.lansatra.goje.healthcare.data.EcgInfo;
import com.lansatra.goje.healthcare.data.UserManager;
import com.lansatra.goje.healthcare.view.MeasurCursorView;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    @Before
    public void signInAndBind() throws Exception {
        // Sex 1 shows as 男 on the profile tab; 175 cm and 70 kg give the BMI checked there.
        signIn("qq-open-8", "小明", 1, 30, 175, 70f);
        bluetoothOn();
    }

    private static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the work posted during setup run before tests look at the views.
        idleFor(300);
        return main;
    }

    /** Clicks the row that shows the string. */
    private static void clickRow(MainActivity main, int textId) {
        // Finds every view showing the string and clicks the parent of the first, which assumes
        // the row is the text view's direct parent; no match makes get(0) throw.
        ArrayList<View> found = new ArrayList<View>();
        main.getWindow().getDecorView().findViewsWithText(found, main.getString(textId),
                View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
    }

    private static String nextStarted(MainActivity main) {
        // Each call removes one launch from the queue; a click that started nothing leaves null
        // here and fails on getComponent.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void homeShowsTheTabsTheUserAndTheProfile() {
        MainActivity main = start();
        TabWidget tabs = (TabWidget) main.findViewById(android.R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals(main.getString(R.string.tab_solution), text(tabs.getChildTabViewAt(1), R.id.tab_text));
        assertEquals("小明", text(main.getWindow().getDecorView(), R.id.sliding_name));
        // The tip stays visible because no device has been linked yet.
        assertEquals(View.VISIBLE, main.findViewById(R.id.bluetooth_conn_tip).getVisibility());

        tabs.getChildTabViewAt(2).performClick();
        idle();
        View center = main.findViewById(R.id.activity_main_container);
        assertEquals("男", text(center, R.id.fragment_person_sex));
        assertEquals("175cm", text(center, R.id.fragment_person_height));
        assertEquals("70.0kg", text(center, R.id.fragment_person_weight));
        // 70 / 1.75² = 70 / 3.0625 ≈ 22.857, shown as 22.86.
        assertEquals("22.86", text(center, R.id.fragment_person_bmi));
    }

    @Test
    public void menuRowsTabEntriesAndPersonalRowsOpenTheirScreens() {
        MainActivity main = start();
        ListView menu = (ListView) main.findViewById(R.id.sliding_content_list);
        Class<?>[] menuTargets = { BleConnActivity.class, HistoricalDataActivity.class, SettingActivity.class };
        for (int i = 0; i < menuTargets.length; i++) {
            // Menu rows 0 to 2 open connect, history and settings; row 3 is logout, covered in its
            // own test.
            menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            assertEquals(menuTargets[i].getName(), nextStarted(main));
        }
        main.findViewById(R.id.sliding_icon).performClick();
        assertEquals(PersonalInfoActivity.class.getName(), nextStarted(main));

        TabWidget tabs = (TabWidget) main.findViewById(android.R.id.tabs);
        tabs.getChildTabViewAt(1).performClick();
        idle();
        // These entries open their screens even with no device linked.
        int[] entries = { R.id.btn_solution_breath, R.id.btn_solution_strengthen, R.id.btn_solution_jianshen };
        Class<?>[] entryTargets = { BreathPrepareActivity.class, StrengthenActivity.class, SportMonitorActivity.class };
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            assertEquals(entryTargets[i].getName(), nextStarted(main));
        }

        tabs.getChildTabViewAt(2).performClick();
        idle();
        // Profile tab rows are found by their text, since clickRow clicks the row holding each
        // string.
        int[] rows = { R.string.history_data, R.string.hrv_knowledge, R.string.ecg_knowledge, R.string.feedback,
                R.string.about_us };
        Class<?>[] rowTargets = { HistoricalDataActivity.class, HrvKnowledgeActivity.class,
                EcgKnowledgeActivity.class, FeedBackActivity.class, FAQActivity.class };
        for (int i = 0; i < rows.length; i++) {
            clickRow(main, rows[i]);
            assertEquals(rowTargets[i].getName(), nextStarted(main));
        }
    }

    @Test
    public void measureButtonStartsTheDeviceAndOpensTheTip() {
        MainActivity main = start();
        main.findViewById(R.id.btn_hrv_measure).performClick();
        // With no device linked the button only toasts and starts nothing.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.bluetooth_disconnected), ShadowToast.getTextOfLatestToast());

        linkDevice();
        // Gives the app time to register the new link before the tip is checked.
        idleFor(2000);
        assertEquals(View.GONE, main.findViewById(R.id.bluetooth_conn_tip).getVisibility());
        main.findViewById(R.id.btn_hrv_measure).performClick();
        idle();
        List<byte[]> commands = chest.getCommands();
        // The HRV start command must be the last one the device got, and the tip screen must open.
        assertArrayEquals(DataPackage.getHrvMeasureStart(), commands.get(commands.size() - 1));
        assertEquals(HrvMeasureTipActivity.class.getName(), nextStarted(main));
    }

    @Test
    public void theDialTakesATapBeforeItsRecordsAndRecordsOldestFirst() throws Exception {
        final MeasurCursorView dial = new MeasurCursorView(context(), null);
        // An up event with no records loaded must not throw.
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));

        final List<EcgInfo> oldestFirst = new ArrayList<EcgInfo>();
        for (String time : new String[]{"2024-03-01 08:00:00", "2024-03-02 08:00:00"}) {
            EcgInfo ecg = new EcgInfo(1);
            ecg.put("time", time);
            oldestFirst.add(ecg);
        }
        // Sets the records off the main thread; joining with a five-second limit and then checking
        // isAlive fails the test if the call blocks.
        Thread set = new Thread(new Runnable() {
            public void run() {
                dial.setEcgInfoList(oldestFirst);
            }
        });
        set.start();
        set.join(5000);
        assertFalse(set.isAlive());
    }

    @Test
    public void tipsShowOnceAndUntilOver() {
        MainActivity main = start();
        View tip1 = main.findViewById(R.id.tip_layout1);
        View tip2 = main.findViewById(R.id.tip_layout2);
        // The first start shows tip 1; continue switches to tip 2 and selects the solution tab.
        assertEquals(View.VISIBLE, tip1.getVisibility());
        main.findViewById(R.id.tips_continue).performClick();
        assertEquals(View.GONE, tip1.getVisibility());
        assertEquals(View.VISIBLE, tip2.getVisibility());
        TabWidget tabs = (TabWidget) main.findViewById(android.R.id.tabs);
        assertTrue(tabs.getChildTabViewAt(1).isSelected());
        main.findViewById(R.id.tips_over).performClick();
        assertEquals(View.GONE, tip2.getVisibility());

        // A second MainActivity must show neither tip, so having finished them is remembered
        // beyond the first activity.
        MainActivity again = start();
        assertEquals(View.GONE, again.findViewById(R.id.tip_layout1).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.tip_layout2).getVisibility());
    }

    @Test
    public void logoutSignsOutAndReturnsToLogin() {
        Tencent tencent = Tencent.createInstance("qq-app", context());
        tencent.setAccessToken("qq-token", "7776000");
        tencent.setOpenId("qq-open-8");
        UserManager.getInstance().setTencent(tencent);
        // Both the QQ session and the cloud login are live before logout, so the assertions below
        // show logout ended each.
        assertTrue(AC.accountMgr().isLogin());

        MainActivity main = start();
        ListView menu = (ListView) main.findViewById(R.id.sliding_content_list);
        // Row 3 of the menu is logout.
        menu.performItemClick(menu.getAdapter().getView(3, null, menu), 3, 3);
        assertEquals(LoginActivity.class.getName(), nextStarted(main));
        assertTrue(main.isFinishing());
        assertFalse(tencent.isSessionValid());
        assertFalse(AC.accountMgr().isLogin());
    }
}
