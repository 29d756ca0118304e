/*
 * Static helpers for converting between millisecond timestamps, "yyyy-MM-dd HH:mm:ss" strings and
 * six-field int arrays, plus sorting and min-finding for Calendar collections and a root chmod
 * command. The string and parse methods use the device's default locale and time zone. The arrays
 * from decompose hold year, month (1 to 12), day, hour, minute and second in that order. stitch
 * turns such fields back into the same string format. The other methods are independent and share
 * no state.
 */
package com.lansatra.goje.healthcare.utils;

import android.app.Activity;
import android.content.SharedPreferences;

import java.io.DataOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Tools {

    public static SharedPreferences getSharedPreferences(Activity activity, String name, int mode) {
        return activity.getSharedPreferences(name, mode);
    }

    /**
     * 通过字符串格式的time字符转化为 Long格式的
     */
    public static long getTimeFromStr(String str) throws ParseException {
        // parse throws ParseException when the text does not begin with this layout, for example a
        // date with no time part.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return formatter.parse(str).getTime();
    }

    /**
     * 通过long时间返回字符串表达的时间
     */
    public static String getTimeStr(long time) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return fmt.format(new Date(time));
    }

    /**
     * 将时间字符串首部的日期转化为当天零点的long时间戳
     */
    public static long getDayZeroTime(String str) {

        // Reads only the first ten characters as year, month and day; a string shorter than ten
        // throws StringIndexOutOfBoundsException. For "2015-03-07 08:09:10" this gives midnight of
        // 7 March 2015 in the default time zone.
        String[] s = str.substring(0, 10).split("-");
        int year = Integer.parseInt(s[0]);
        // Calendar months start at 0, so "03" becomes 2.
        int month = Integer.parseInt(s[1]) - 1;
        int day = Integer.parseInt(s[2]);
        return new GregorianCalendar(year, month, day).getTimeInMillis();
    }

    /**
     * 从long型的时间转化为时间字符串
     */
    public static String getHHmmss(long time) {
        long hour, minute, second;

        int s = 1000;
        int m = s * 60;
        int h = m * 60;

        // Splits a duration rather than a clock time: 3723000 ms gives hour 1, minute 2, second 3
        // and so "01:02:03". Hours never wrap at 24, so 90000000 ms gives "25:00:00".
        hour = time / h;
        minute = (time - hour * h) / m;
        second = ((time - hour * h) % m) / s;

        StringBuilder sb = new StringBuilder();
        sb.append(Tools.pattern(10, (int) hour)).append(":");
        sb.append(Tools.pattern(10, (int) minute)).append(":");
        sb.append(Tools.pattern(10, (int) second));
        return sb.toString();
    }

    /**
     * Adds one leading zero below the threshold: pattern(10, 7) gives "07" and pattern(10, 12)
     * gives "12".
     */
    static String pattern(int threshold, int value) {
        if (value < threshold) {
            return "0" + value;
        } else {
            return "" + value;
        }
    }

    /**
     * Short years are widened into the 2000s: 5 becomes "2005", 15 becomes "2015", 150 becomes
     * "2150", and four-digit years stay as they are. This matches decomposeCurrentTime, which
     * returns the year minus 2000.
     */
    public static String stitch(int year, int month, int day, int hour, int minute, int second) {
        StringBuilder sb = new StringBuilder();
        if (year < 10) {
            sb.append("200" + year);
        } else if (year < 100) {
            sb.append("20" + year);
        } else if (year < 1000) {
            sb.append("2" + year);
        } else {
            sb.append("" + year);
        }
        sb.append("-");
        sb.append(pattern(10, month)).append("-");
        sb.append(pattern(10, day)).append(" ");
        sb.append(pattern(10, hour)).append(":");
        sb.append(pattern(10, minute)).append(":");
        sb.append(pattern(10, second));
        return sb.toString();
    }

    /**
     * 按顺序分解
     */
    public static int[] decompose(String time) {

        // Only the exact 19-character "yyyy-MM-dd HH:mm:ss" shape splits into six fields;
        // "2015-03-07 08:09:10" gives {2015, 3, 7, 8, 9, 10}. A non-numeric field throws
        // NumberFormatException.
        if (time == null || time.length() != 19)
            throw new IllegalArgumentException("the arg is null or the length of arg not equal to 19");

        int[] menbers = new int[6];
        String[] d = time.split(" ");
        String[] d0 = d[0].split("-");
        String[] d1 = d[1].split(":");
        int count = 0;
        for (String s : d0)
            menbers[count++] = Integer.parseInt(s);
        for (String s : d1)
            menbers[count++] = Integer.parseInt(s);
        return menbers;
    }

    public static int[] decomposeCurrentTime() {
        int[] menbers = new int[6];
        Calendar ca = GregorianCalendar.getInstance();
        ca.setTime(new Date(System.currentTimeMillis()));
        // Unlike decompose(long), the year here is offset by 2000 (2015 becomes 15), ready for
        // stitch.
        menbers[0] = ca.get(Calendar.YEAR) - 2000;
        menbers[1] = ca.get(Calendar.MONTH) + 1;
        menbers[2] = ca.get(Calendar.DAY_OF_MONTH);
        menbers[3] = ca.get(Calendar.HOUR_OF_DAY);
        menbers[4] = ca.get(Calendar.MINUTE);
        menbers[5] = ca.get(Calendar.SECOND);
        return menbers;
    }

    public static int[] decompose(long timeMillis) {
        int[] menbers = new int[6];
        Calendar ca = GregorianCalendar.getInstance();
        ca.setTime(new Date(timeMillis));
        menbers[0] = ca.get(Calendar.YEAR);
        menbers[1] = ca.get(Calendar.MONTH) + 1;
        menbers[2] = ca.get(Calendar.DAY_OF_MONTH);
        menbers[3] = ca.get(Calendar.HOUR_OF_DAY);
        menbers[4] = ca.get(Calendar.MINUTE);
        menbers[5] = ca.get(Calendar.SECOND);
        return menbers;
    }

    public static void sortCalendarListDesc(List<Calendar> list) {
        Collections.sort(list, new Comparator<Calendar>() {
            @Override
            public int compare(Calendar lhs, Calendar rhs) {
                // Negating compareTo reverses the order, so the latest Calendar comes first.
                return -lhs.compareTo(rhs);
            }
        });
    }

    public static void sortCalendarListAsc(List<Calendar> list) {
        Collections.sort(list, new Comparator<Calendar>() {
            @Override
            public int compare(Calendar lhs, Calendar rhs) {
                return lhs.compareTo(rhs);
            }
        });
    }

    public static boolean upgradeRootPermission(String pkgCodePath) {
        Process process = null;
        DataOutputStream os = null;

        try {
            // Runs su and sends it a chmod line followed by exit. The result is true only when the
            // su process exits with status 0; any exception also gives false.
            String cmd = "chmod 755 " + pkgCodePath;
            process = Runtime.getRuntime().exec("su"); //切换到root帐号
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(cmd + "\n");
            os.writeBytes("exit\n");
            os.flush();
            if (process.waitFor() != 0) {
                return false;
            }
        } catch (Exception e) {
            return false;
        } finally {
            // Cleanup errors are swallowed, so they never change the returned result.
            try {
                if (os != null) {
                    os.close();
                }
                process.destroy();
            } catch (Exception e) {
            }
        }
        return true;

    }

    public static Calendar minCalendarSet(Set<Calendar> set) {
        ArrayList<Calendar> list = new ArrayList<Calendar>(set);
        Calendar min = null;
        // An empty set yields null. Otherwise the first element is the starting minimum, and
        // comparing it with itself gives 0, so it stays unless an earlier Calendar is found.
        if (list.size() == 0)
            min = null;
        else
            min = list.get(0);
        for (Calendar ca: list)
            if (ca.compareTo(min) < 0)
                min = ca;
        return min;
    }

    public static int getArrSum(ArrayList<Integer> list) {
        int sum = 0;
        // Each element is unboxed, so a null entry throws NullPointerException. The sum is an int
        // and wraps on overflow.
        for (int i : list)
            sum += i;
        return sum;
    }
}
