package com.lansatra.goje.healthcare.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.Toast;

import com.bradalin.cloudservice.AC;
import com.lansatra.goje.healthcare.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UtilsHelper {

    private static final String TAG = UtilsHelper.class.getSimpleName();

    /** One minute of samples at 250 Hz: a shorter .ecg cannot be analysed. */
    private static final long MIN_ECG_BYTES = 250 * 60;

    /**
     * 86,400,000 ms. getBetweenDay divides by it and rounds.
     */
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    /** 1 for the boy label, 0 for any other. */
    public static int getIntGender(Context context, String gender) {
        // A null or unknown label gives 0, the same value as the girl label.
        return context.getString(R.string.boy).equals(gender) ? 1 : 0;
    }

    /** The label of a gender: 1 is a man, anything else a woman. */
    public static String getSex(Context context, int gender) {
        return context.getString(gender == 1 ? R.string.boy : R.string.girl);
    }

    public static void toastMessage(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void toastMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** Shows the message and, given a tag, logs it under that tag too. */
    public static void toastMessage(Context context, String message, String tag) {
        toastMessage(context, message);
        if (tag != null) {
            LogUtils.i(tag, "toastMessage", message);
        }
    }

    /**
     * Blocking HTTP GET; the body as UTF-8 text, or null when the request fails.
     */
    public static String getUrlStr(String url) {
        HttpURLConnection conn = null;
        try {
            // A malformed URL and an HTTP error status (400 and above) both throw an IOException
            // here, so both return null. The call blocks and must not run on the main thread.
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The 10 s limits apply to the connect and to each read separately, so the whole call
            // can take longer.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            LogUtils.e(TAG, "getUrlStr", e.toString());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The given keys' values as text, from a JSON object; keys it lacks (or a missing or broken
     * text) are left out.
     */
    public static Map<String, String> parseJson(String json, ArrayList<String> keys) {
        Map<String, String> map = new HashMap<String, String>();
        if (TextUtils.isEmpty(json)) {
            return map;
        }
        try {
            JSONObject obj = new JSONObject(json);
            for (String key : keys) {
                if (obj.has(key)) {
                    // getString gives numbers, booleans and nested objects as text as well.
                    map.put(key, obj.getString(key));
                }
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "parseJson", e.toString());
        }
        return map;
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static String getCurrentTime(String pattern) {
        // A new formatter on each call, since SimpleDateFormat must not be shared between threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    /**
     * The 12 HRV exception flags as stored and sent: comma-separated numbers.
     */
    public static String obtainAnalyzeString(int[] analyze) {
        // {0, 1, 0} gives "0,1,0", and an empty array gives "".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < analyze.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(analyze[i]);
        }
        return sb.toString();
    }

    /**
     * The index of the first nonzero flag in an obtainAnalyzeString text, or -1 when there is none
     * (also for an empty text, as before the analysis).
     */
    public static int getAnalyze(String analyze) {
        if (!TextUtils.isEmpty(analyze)) {
            String[] flags = analyze.split(",");
            for (int i = 0; i < flags.length; i++) {
                // "0,0,1" gives 2. A flag that is not a number throws NumberFormatException.
                if (Integer.parseInt(flags[i].trim()) != 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG ignores the quality value. When needRecycle is true, the caller must not use bmp
        // after this call.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (needRecycle) {
            bmp.recycle();
        }
        return out.toByteArray();
    }

    /** A unique transaction id for a WeChat request. */
    public static String buildTransaction(String type) {
        return type + System.currentTimeMillis();
    }

    /** The folder the .ecg recordings are written to (the app's external files, "ecg"). */
    public static String getFilePath() {
        // Needs mounted external storage, because getExternalFilesDir gives null without it.
        return AC.context.getExternalFilesDir("ecg").getPath();
    }

    public static boolean checkFileSize(File file) {
        // A file of exactly 15,000 bytes passes.
        return file.length() >= MIN_ECG_BYTES;
    }

    public static boolean deleteFile(File file) {
        return file.delete();
    }

    public static boolean deleteFile(String path) {
        return deleteFile(new File(path));
    }

    public static long getFileLength(String path) throws IOException {
        // A missing file throws FileNotFoundException, where File.length would give 0.
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            return file.length();
        }
    }

    /** Dims (alpha < 1) or restores (1) the activity's window behind a popup. */
    public static void backgroundAlpha(Activity activity, float alpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // alpha runs from 0 (transparent) to 1 (opaque).
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
    }

    public static Bitmap takeScreenshot(View view) {
        // The view must be laid out first. A width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The whole content of a scroll view (its one child), also the part scrolled out of sight. */
    public static Bitmap takeScrollScreenshot(ScrollView scrollView) {
        View content = scrollView.getChildAt(0);
        // The bitmap is sized to the child, not to the visible scroll view.
        Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Parts of the content without a background come out white instead of transparent.
        canvas.drawColor(Color.WHITE);
        content.draw(canvas);
        return bitmap;
    }

    /**
     * Saves the bitmap as PNG "<name>_<millis>.png" in the app's external pictures folder; the
     * file's path, or null when it cannot be written.
     */
    public static String saveBitmap(String name, Bitmap bitmap) {
        File file = new File(AC.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                name + "_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getPath();
        } catch (IOException e) {
            LogUtils.e(TAG, "saveBitmap", e.toString());
            return null;
        }
    }

    public static String intArr2String(int[] arr) {
        return Arrays.toString(arr);
    }

    public static void logByteArray(String tag, byte[] data) {
        LogUtils.d(tag, "logByteArray", byteArr2HexString(data));
    }

    /** "0A FF 12 " style hex text. */
    public static String byteArr2HexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Two upper-case digits and a space per byte, negative bytes included: (byte) -1 gives
            // "FF ". An empty array gives "".
            sb.append(String.format("%02X ", b));
        }
        return sb.toString();
    }

    /** 1 when Bluetooth is on, 0 when it is off. */
    public static int checkBluetooth(Context context) {
        // The device must have Bluetooth, since getAdapter gives null otherwise.
        return getAdapter(context).isEnabled() ? 1 : 0;
    }

    public static boolean openBluetooth(Context context) {
        // true only means that switching on has started. The adapter is on later.
        return getAdapter(context).enable();
    }

    private static BluetoothAdapter getAdapter(Context context) {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** The day (midnight) of a "yyyy-MM-dd ..." time, or null when it does not parse. */
    public static Date getDateFromStr(String time) {
        try {
            // Only the leading date is read and the rest is ignored, so the result is that day's
            // local midnight.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(time);
        } catch (ParseException e) {
            LogUtils.e(TAG, "getDateFromStr", e.toString());
            return null;
        }
    }

    /** Whole days from one date to a later one (negative when the second is earlier). */
    public static int getBetweenDay(Date from, Date to) {
        // Rounding absorbs the 23- or 25-hour days around a daylight-saving change. For example,
        // 47 h / 24 h = 1.96, which rounds to 2 days.
        return (int) Math.round((to.getTime() - from.getTime()) / (double) DAY_MILLIS);
    }
}
