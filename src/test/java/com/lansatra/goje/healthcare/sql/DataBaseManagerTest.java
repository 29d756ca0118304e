/*
 * Exercises the DataBaseManager singleton against Robolectric's application context for user 7. It
 * covers three areas: stored users with their body properties, ECG records kept by file path, and
 * per-sample sport rows that yield day totals and per-minute heart-rate zones. The two helpers at
 * the end build the ECG and sport rows that these tests store.
 */
package com.lansatra.goje.healthcare.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.google.gson.Gson;
import com.lansatra.goje.healthcare.data.EcgInfo;
import com.lansatra.goje.healthcare.data.SportInfo;
import com.lansatra.goje.healthcare.data.UserInfo;
import com.lansatra.goje.healthcare.data.UserManager;
import com.lansatra.goje.healthcare.json.StCaBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DataBaseManagerTest {

    private final DataBaseManager db = DataBaseManager.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void userIsWrittenAndReadBackWithItsProperties() {
        UserManager users = UserManager.getInstance();
        users.setUser(7L, "open-7", "QQ", "Ann", "http://127.0.0.1/ann.png");
        db.addUser(users.getUser());
        ContentValues values = new ContentValues();
        values.put("gender", 1);
        values.put("age", 30);
        values.put("height", 180);
        values.put("weight", 72.5f);
        db.updateUserProperty(7L, values);
        // The single-key update comes after the ContentValues batch, so the expected weight is 81
        // rather than 72.5.
        db.updateUserProperty(7L, "weight", 81f);
        // Signing in again keeps the stored body properties.
        users.setUser(7L, "open-7", "QQ", "Ann B", "http://127.0.0.1/ann.png");
        db.addUser(users.getUser());

        UserInfo user = db.queryUser(7L);
        // The second addUser replaces the name and keeps the gender, height and weight written
        // earlier.
        assertEquals("Ann B", user.getName());
        assertEquals("QQ", user.getPlatform());
        assertEquals(1, user.getGender());
        assertEquals(180, user.getHeight());
        assertEquals(81f, user.getWeight(), 0f);
        // Matches 81 kg over a height of 1.80 m squared: 81 / 3.24 = 25.
        assertEquals(25f, user.getUserBmi(), 0f);
        // 190 equals 220 minus the stored age of 30.
        assertEquals(190, db.getUserMaxHeart(7L));
        // The gender was written only through the database, yet UserManager's in-memory user is
        // expected to carry it.
        assertEquals(1, users.getUser().getGender());
    }

    @Test
    public void ecgRecordsComeNewestFirstWithTheStampedTimeAndChangeByPath() throws Exception {
        // Empty time; adding it with true is expected to stamp the current time, which the check
        // against the clock below confirms.
        EcgInfo measured = ecg("/ecg/b.ecg", "");
        // Added with false, so its fixed 2020 time stays as given.
        db.addEcg(ecg("/ecg/a.ecg", "2020-01-01 08:00:00"), false);
        db.addEcg(measured, true);
        // Closing before the reads checks that the field's manager and a fresh getInstance both
        // still reach the stored rows.
        db.close();

        String stamped = db.getEcgTime("/ecg/b.ecg");
        long at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(stamped).getTime();
        // The stamp must lie within 5000 ms of the clock.
        assertTrue(Math.abs(System.currentTimeMillis() - at) < 5000);
        db.modifyEcg("/ecg/b.ecg", "0,0,1", 72);

        List<EcgInfo> list = DataBaseManager.getInstance(RuntimeEnvironment.getApplication()).queryEcgDesc(7L);
        assertEquals(2, list.size());
        // The stamped time is later than 2020, so the descending order puts b first.
        assertEquals(stamped, list.get(0).getTime());
        assertEquals(72, list.get(0).getHeartRate());
        assertEquals("0,0,1", list.get(0).getAnalyze());
        assertEquals("/ecg/a.ecg", list.get(1).getPath());
        assertEquals(stamped, db.getEcgLastTime(7L));

        assertEquals(1, db.deleteEcgFromPath("/ecg/b.ecg"));
        assertEquals(1, db.queryEcgDesc(7L).size());
        // A path with no row gives an empty string.
        assertEquals("", db.getEcgTime("/ecg/b.ecg"));
    }

    @Test
    public void sportRowsGiveDayTotalsAndHeartRateZoneMinutes() {
        ArrayList<SportInfo> rows = new ArrayList<SportInfo>();
        rows.add(sport("2024-03-05 10:00:10", 90, 5));
        rows.add(sport("2024-03-05 10:00:40", 110, 0));
        rows.add(sport("2024-03-05 10:01:00", 150, 0));
        rows.add(sport("2024-03-05 10:02:00", 200, 0));
        rows.add(sport("2024-03-06 09:00:00", 150, 9));
        db.addSportList(rows);
        // Calendar months start at 0, so 2 is March.
        Calendar day = new GregorianCalendar(2024, 2, 5);
        HashMap<Calendar, String> totals = new HashMap<Calendar, String>();
        totals.put(day, new Gson().toJson(new StCaBean(1000, 40)));
        db.updateSportStep(7L, totals);
        totals.put(day, new Gson().toJson(new StCaBean(1200, 50)));
        // The second update for the same day replaces 1000/40 rather than adding to it.
        db.updateSportStep(7L, totals);

        // 1205 is the 1200 day total plus the 5 steps of the 10:00:10 row; the March 6 row's 9
        // steps are excluded.
        assertEquals(1205, db.getSumStep(7L, day));
        // 51 is 50 plus the row calorie 5 / 5 = 1.
        assertEquals(51, db.getSumCalorie(7L, day));
        // Means per minute: 100, 150, 200 bpm against 190: zones 50-60%, 70-80%, over 100%.
        assertEquals(Arrays.asList(0, 1, 0, 1, 0, 0, 1),
                new ArrayList<Integer>(db.querySportHeartMinute(7L, day, 190).values()));
        assertEquals("2024-03-05 10:00:10", db.getSportFirstDay(7L));
    }

    private static EcgInfo ecg(String path, String time) {
        EcgInfo ecg = new EcgInfo(7L);
        ecg.put("time", time);
        ecg.put("ecg_path", path);
        ecg.put("analyze", "");
        ecg.put("heart_rate", 0);
        return ecg;
    }

    /**
     * Calorie is steps / 5 in integer division, so 5 steps give 1 and 0 or 9 steps give 0 or 1.
     */
    private static SportInfo sport(String time, int heart, int steps) {
        SportInfo sport = new SportInfo(7L);
        sport.put("time", time);
        sport.put("sport_heart", heart);
        sport.put("steps", steps);
        sport.put("calorie", steps / 5);
        return sport;
    }
}
