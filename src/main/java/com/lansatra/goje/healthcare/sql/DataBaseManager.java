package com.lansatra.goje.healthcare.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.lansatra.goje.healthcare.data.BreathInfo;
import com.lansatra.goje.healthcare.data.EcgInfo;
import com.lansatra.goje.healthcare.data.SportInfo;
import com.lansatra.goje.healthcare.data.UserInfo;
import com.lansatra.goje.healthcare.data.UserManager;
import com.lansatra.goje.healthcare.json.StCaBean;
import com.lansatra.goje.healthcare.utils.UtilsHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app's SQLite store: users, ECG and breath records, workout samples and the device's per-day
 * step and calorie totals. Times are "yyyy-MM-dd HH:mm:ss" text, so they sort as they read.
 * After close() the next call opens the database again, so screens holding the instance go on.
 */
public class DataBaseManager extends SQLiteOpenHelper {

    private static final String DB_NAME = "healthcare.db";
    private static final int DB_VERSION = 1;

    /** Heart-rate zones, as shares of the maximum heart rate. */
    private static final String[] ZONES = {"<50%", "50-60%", "60-70%", "70-80%", "80-90%", "90-100%", ">100%"};

    private static DataBaseManager instance;

    private final Context context;

    private DataBaseManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * The shared instance; a new application context (a new process, or each Robolectric test)
     * gets its own.
     */
    public static synchronized DataBaseManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Compared by reference. A different application context replaces the instance, and with
        // it the helper.
        if (instance == null || instance.context != app) {
            instance = new DataBaseManager(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // user_id is the caller's id, not a generated one. The UNIQUE ecg_path and the sport_day
        // key are what addEcg and updateSportStep replace on.
        db.execSQL("CREATE TABLE user (user_id INTEGER PRIMARY KEY, open_id TEXT, platform TEXT, name TEXT,"
                + " icon TEXT, gender INTEGER, age INTEGER, height INTEGER, weight REAL)");
        db.execSQL("CREATE TABLE ecg (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, time TEXT,"
                + " ecg_path TEXT UNIQUE, analyze TEXT, heart_rate INTEGER)");
        db.execSQL("CREATE TABLE breath (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, time TEXT,"
                + " mark INTEGER, level INTEGER)");
        db.execSQL("CREATE TABLE sport (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, time TEXT,"
                + " sport_heart INTEGER, steps INTEGER, calorie INTEGER)");
        db.execSQL("CREATE TABLE sport_day (user_id INTEGER, day TEXT, steps INTEGER, calorie INTEGER,"
                + " PRIMARY KEY (user_id, day))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /* users */

    /**
     * Writes the user's identity; a new user's row also takes its body properties, while a known
     * user keeps the stored ones, which are copied into the given UserInfo.
     */
    public void addUser(UserInfo user) {
        ContentValues values = new ContentValues();
        values.put("open_id", user.getOpenId());
        values.put("platform", user.getPlatform());
        values.put("name", user.getName());
        values.put("icon", user.getIcon());
        SQLiteDatabase db = getWritableDatabase();
        // update() returns the number of rows changed. 0 means the user is new, so the row is
        // inserted with its body properties.
        if (db.update("user", values, "user_id=?", args(user.getUserId())) == 0) {
            values.put("user_id", user.getUserId());
            values.putAll(properties(user));
            db.insert("user", null, values);
        } else {
            // The given object takes the stored gender, age, height and weight, so the caller sees
            // what the database holds.
            copyProperties(queryUser(user.getUserId()), user);
        }
    }

    /** The user's row, or null when there is none. */
    public UserInfo queryUser(long userId) {
        Cursor c = getReadableDatabase().rawQuery("SELECT open_id, platform, name, icon, gender, age, height,"
                + " weight FROM user WHERE user_id=?", args(userId));
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            UserInfo user = new UserInfo(userId, c.getString(0), c.getString(1), c.getString(2), c.getString(3));
            user.setGender(c.getInt(4));
            user.setAge(c.getInt(5));
            user.setHeight(c.getInt(6));
            user.setWeight(c.getFloat(7));
            return user;
        } finally {
            c.close();
        }
    }

    public void updateUserProperty(UserInfo user) {
        updateUserProperty(user.getUserId(), properties(user));
    }

    /**
     * column is a column name of the user table, not a value, e.g. "age".
     */
    public void updateUserProperty(long userId, String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        updateUserProperty(userId, values);
    }

    public void updateUserProperty(long userId, String column, float value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        updateUserProperty(userId, values);
    }

    /**
     * Updates the row and, for the signed-in user, the UserManager's copy too (screens read its
     * gender).
     */
    public void updateUserProperty(long userId, ContentValues values) {
        getWritableDatabase().update("user", values, "user_id=?", args(userId));
        UserInfo current = UserManager.getInstance().getUser();
        if (current != null && current.getUserId() == userId) {
            copyProperties(queryUser(userId), current);
        }
    }

    /** 220 minus the user's age. */
    public int getUserMaxHeart(long userId) {
        // The user's row must exist. At age 30 the result is 190.
        return 220 - queryUser(userId).getAge();
    }

    /* ECG records */

    /** Saves the record; with stampTime its time becomes now. A record of the same file replaces it. */
    public void addEcg(EcgInfo ecg, boolean stampTime) {
        // The time is written into the record itself, so the caller sees the time that was saved.
        if (stampTime) {
            ecg.put("time", UtilsHelper.getCurrentTime("yyyy-MM-dd HH:mm:ss"));
        }
        ContentValues values = new ContentValues();
        values.put("user_id", ecg.getLong("user_id"));
        values.put("time", ecg.getTime());
        values.put("ecg_path", ecg.getPath());
        values.put("analyze", ecg.getAnalyze());
        values.put("heart_rate", ecg.getHeartRate());
        // ecg_path is UNIQUE, so saving a file that is already stored deletes the old row and
        // inserts this one. It gets a new _id, and the given time replaces the old one.
        getWritableDatabase().insertWithOnConflict("ecg", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void modifyEcg(String path, String analyze, int heartRate) {
        ContentValues values = new ContentValues();
        values.put("analyze", analyze);
        values.put("heart_rate", heartRate);
        getWritableDatabase().update("ecg", values, "ecg_path=?", new String[]{path});
    }

    /** The record's time, or "" when no record has this file. */
    public String getEcgTime(String path) {
        return queryString("SELECT time FROM ecg WHERE ecg_path=?", path);
    }

    /** The number of records deleted. */
    public int deleteEcgFromPath(String path) {
        return getWritableDatabase().delete("ecg", "ecg_path=?", new String[]{path});
    }

    /** The user's ECG records, newest first. */
    public List<EcgInfo> queryEcgDesc(long userId) {
        List<EcgInfo> list = new ArrayList<EcgInfo>();
        Cursor c = getReadableDatabase().rawQuery("SELECT time, ecg_path, analyze, heart_rate FROM ecg"
                + " WHERE user_id=? ORDER BY time DESC, _id DESC", args(userId));
        try {
            while (c.moveToNext()) {
                EcgInfo ecg = new EcgInfo(userId);
                ecg.put("time", c.getString(0));
                ecg.put("ecg_path", c.getString(1));
                ecg.put("analyze", c.getString(2));
                ecg.put("heart_rate", c.getInt(3));
                list.add(ecg);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** The newest record's time, or "" without records. */
    public String getEcgLastTime(long userId) {
        return time("MAX", "ecg", userId);
    }

    /** The oldest record's time, or "" without records. */
    public String getEcgFirstTime(long userId) {
        return time("MIN", "ecg", userId);
    }

    /* breath records */

    /** Saves the result; with stampTime its time becomes now. */
    public void addBreath(BreathInfo breath, boolean stampTime) {
        if (stampTime) {
            breath.put("time", UtilsHelper.getCurrentTime("yyyy-MM-dd HH:mm:ss"));
        }
        ContentValues values = new ContentValues();
        values.put("user_id", breath.getLong("user_id"));
        values.put("time", breath.getTime());
        values.put("mark", breath.getMark());
        values.put("level", breath.getLevel());
        // breath has no unique column, so saving the same result twice stores two rows.
        getWritableDatabase().insert("breath", null, values);
    }

    /** The newest result's time, or "" without results. */
    public String getBreathLastTime(long userId) {
        return time("MAX", "breath", userId);
    }

    /** The oldest result's time, or "" without results. */
    public String getBreathFirstTime(long userId) {
        return time("MIN", "breath", userId);
    }

    /** The user's breath results, newest first. */
    public List<BreathInfo> queryBreathDesc(long userId) {
        List<BreathInfo> list = new ArrayList<BreathInfo>();
        Cursor c = getReadableDatabase().rawQuery("SELECT time, mark, level FROM breath WHERE user_id=?"
                + " ORDER BY time DESC, _id DESC", args(userId));
        try {
            while (c.moveToNext()) {
                BreathInfo breath = new BreathInfo(userId);
                breath.put("time", c.getString(0));
                breath.put("mark", c.getInt(1));
                breath.put("level", c.getInt(2));
                list.add(breath);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /* workout */

    public void addSport(SportInfo sport) {
        getWritableDatabase().insert("sport", null, sportValues(sport));
    }

    public void addSportList(ArrayList<SportInfo> list) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction gives a single commit for the whole list, and an exception mid-loop
        // keeps none of it. insert() reports a rejected row as -1 without throwing, so that row is
        // simply skipped.
        db.beginTransaction();
        try {
            for (SportInfo sport : list) {
                db.insert("sport", null, sportValues(sport));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Keeps the device's step and calorie totals per day (key: the day, value: StCaBean JSON); a
     * day's new totals replace the old.
     */
    public void updateSportStep(long userId, HashMap<Calendar, String> days) {
        Gson gson = new Gson();
        SQLiteDatabase db = getWritableDatabase();
        for (Map.Entry<Calendar, String> entry : days.entrySet()) {
            // Each entry is stored on its own, without a transaction. Two Calendars on the same
            // day both map to one row, and the later one in iteration order wins.
            StCaBean bean = gson.fromJson(entry.getValue(), StCaBean.class);
            ContentValues values = new ContentValues();
            values.put("user_id", userId);
            values.put("day", day(entry.getKey()));
            values.put("steps", bean.getSteps());
            values.put("calorie", bean.getCalorie());
            // (user_id, day) is the primary key, so REPLACE keeps one row per user and day.
            db.insertWithOnConflict("sport_day", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /** The day's steps: the day's samples plus the device's total for it. */
    public int getSumStep(long userId, Calendar day) {
        return sumOfDay("steps", userId, day);
    }

    /** The day's calories: the day's samples plus the device's total for it. */
    public int getSumCalorie(long userId, Calendar day) {
        return sumOfDay("calorie", userId, day);
    }

    /**
     * Minutes of the day spent in each heart-rate zone (below 50% of maxHeart, then 10% bands up
     * to 100%, then above), lowest zone first. A minute counts in the zone of its samples' mean.
     */
    public Map<String, Integer> querySportHeartMinute(long userId, Calendar day, int maxHeart) {
        Map<String, Integer> minutes = new LinkedHashMap<String, Integer>();
        for (String zone : ZONES) {
            minutes.put(zone, 0);
        }
        // substr(time, 1, 10) is the "yyyy-MM-dd" day and substr(time, 1, 16) is "yyyy-MM-dd
        // HH:mm". So each row is one minute that has samples, and minutes without samples count
        // nowhere.
        Cursor c = getReadableDatabase().rawQuery("SELECT AVG(sport_heart) FROM sport WHERE user_id=?"
                + " AND substr(time, 1, 10)=? GROUP BY substr(time, 1, 16)",
                new String[]{String.valueOf(userId), day(day)});
        try {
            while (c.moveToNext()) {
                // Mean heart rate in tenths of maxHeart. For maxHeart 190: a mean of 133 gives 7,
                // so zone index 3 ("70-80%"). A mean of 80 gives 4, so "<50%". Exactly 100% gives
                // 10, which lands in ">100%".
                int tenths = (int) Math.floor(c.getDouble(0) * 10 / maxHeart);
                // Subtracting 4 makes 50% the first band above "<50%". The clamp sends everything
                // below 50% to the first zone and everything from 100% up to the last.
                String zone = ZONES[Math.min(Math.max(tenths - 4, 0), ZONES.length - 1)];
                minutes.put(zone, minutes.get(zone) + 1);
            }
        } finally {
            c.close();
        }
        return minutes;
    }

    /**
     * The user's workout days, newest first: time is the day's midnight, steps and calorie the
     * day's sums (as getSumStep and getSumCalorie).
     */
    public List<SportInfo> querySportDayDesc(long userId) {
        List<SportInfo> list = new ArrayList<SportInfo>();
        String id = String.valueOf(userId);
        // UNION ALL adds the device totals to the samples rather than choosing one. A day that has
        // only a device total still appears.
        Cursor c = getReadableDatabase().rawQuery("SELECT day, SUM(steps), SUM(calorie) FROM (SELECT"
                + " substr(time, 1, 10) AS day, steps, calorie FROM sport WHERE user_id=? UNION ALL SELECT day,"
                + " steps, calorie FROM sport_day WHERE user_id=?) GROUP BY day ORDER BY day DESC", new String[]{id, id});
        try {
            while (c.moveToNext()) {
                SportInfo day = new SportInfo(userId);
                // The midnight suffix keeps the same "yyyy-MM-dd HH:mm:ss" form as the stored
                // times.
                day.put("time", c.getString(0) + " 00:00:00");
                day.put("steps", c.getInt(1));
                day.put("calorie", c.getInt(2));
                list.add(day);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** The newest sample's time (its first 10 characters are the day), or "" without samples. */
    public String getSportLastDay(long userId) {
        return time("MAX", "sport", userId);
    }

    /** The oldest sample's time (its first 10 characters are the day), or "" without samples. */
    public String getSportFirstDay(long userId) {
        return time("MIN", "sport", userId);
    }

    /** The MAX or MIN time of the user's rows in a table, or "" without rows. */
    private String time(String aggregate, String table, long userId) {
        // aggregate and table go into the SQL text rather than as arguments, so only this class's
        // fixed names may be passed.
        return queryString("SELECT " + aggregate + "(time) FROM " + table + " WHERE user_id=?", String.valueOf(userId));
    }

    private int sumOfDay(String column, long userId, Calendar day) {
        String d = day(day);
        String id = String.valueOf(userId);
        // Each IFNULL turns an empty sum into 0, so the result is always a number and parseInt
        // gets digits, e.g. "0" for a day with no data.
        return Integer.parseInt(queryString("SELECT (SELECT IFNULL(SUM(" + column + "), 0) FROM sport"
                + " WHERE user_id=? AND substr(time, 1, 10)=?) + (SELECT IFNULL(SUM(" + column + "), 0)"
                + " FROM sport_day WHERE user_id=? AND day=?)", id, d, id, d));
    }

    private static ContentValues sportValues(SportInfo sport) {
        ContentValues values = new ContentValues();
        values.put("user_id", sport.getLong("user_id"));
        values.put("time", sport.getTime());
        values.put("sport_heart", sport.getInt("sport_heart"));
        values.put("steps", sport.getSteps());
        values.put("calorie", sport.getCalorie());
        return values;
    }

    private static void copyProperties(UserInfo from, UserInfo to) {
        to.setGender(from.getGender());
        to.setAge(from.getAge());
        to.setHeight(from.getHeight());
        to.setWeight(from.getWeight());
    }

    private static ContentValues properties(UserInfo user) {
        ContentValues values = new ContentValues();
        values.put("gender", user.getGender());
        values.put("age", user.getAge());
        values.put("height", user.getHeight());
        values.put("weight", user.getWeight());
        return values;
    }

    /** The first column of the first row as text; "" when there is no row or it is null. */
    private String queryString(String sql, String... args) {
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            // MAX or MIN over no rows still yields one row holding null. That case and "no row"
            // both give "".
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
        } finally {
            c.close();
        }
    }

    private static String[] args(long userId) {
        return new String[]{String.valueOf(userId)};
    }

    private static String day(Calendar day) {
        // SimpleDateFormat is not thread-safe, so each call makes its own.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(day.getTime());
    }
}
