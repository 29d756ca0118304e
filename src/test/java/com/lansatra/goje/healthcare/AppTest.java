package com.lansatra.goje.healthcare;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACException;
import com.bradalin.service.ACThirdPlatform;
import com.bradalin.service.ACUserInfo;
import com.lansatra.goje.healthcare.data.UserInfo;
import com.lansatra.goje.healthcare.data.UserManager;
import com.lansatra.goje.healthcare.manager.BLEConnManager;
import com.lansatra.goje.healthcare.manager.ConnectionManager;
import com.lansatra.goje.healthcare.manager.DeviceBin;
import com.lansatra.goje.healthcare.receiver.GattBroadcastReceiver;
import com.lansatra.goje.healthcare.receiver.SimpleReceiverListener;
import com.lansatra.goje.healthcare.service.BluetoothLeService;
import com.lansatra.goje.healthcare.sql.DataBaseManager;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.cloud.CloudServer;
import standin.device.ChestDevice;

/**
 * The app as its screens find it: the cloud stand-in up with the SDK pointed at it (TEST_MODE),
 * and helpers for a signed-in user and a linked chest device. TabHost runs its own code (RealTabHost)
 * so that MainActivity's FragmentTabHost works.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public abstract class AppTest {
    protected static final String DEVICE_ADDRESS = "C0:FF:EE:00:00:01";

    protected CloudServer cloud;
    protected ChestDevice chest;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudServer();
        cloud.start();
        ACConfiguration.setMode(AC.TEST_MODE);
        AC.setRouterAddress(cloud.getRouterAddress());
    }

    @After
    public void stopCloud() throws Exception {
        cloud.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper for this much of its own time. */
    protected static void idleFor(long millis) {
        // Moves the looper clock forward, so posts delayed by up to millis run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The text of the TextView with this id in the view. */
    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Idles the main looper until the condition holds (the SDK answers from its own threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 1000 rounds of 10 ms, about 10 s.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        // One last check, so a timeout fails with "timed out".
        assertTrue("timed out", condition.call());
    }

    /**
     * Drags the pull-to-refresh layout (R.id.pullrefresh) in this view down past the refresh
     * distance and lets go.
     */
    protected static void pull(View view) {
        View layout = view.findViewById(R.id.pullrefresh);
        // Down at y 0, moves to 100 and then 400, up at 400. This is a 400 px drag at x 50, with
        // every event stamped at the same time.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        int[] ys = {0, 100, 400, 400};
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < actions.length; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 50, ys[i], 0));
        }
    }

    /** A callback that keeps the answer and fails the test on an error. */
    protected static class Answer<T> implements PayloadCallback<T> {
        /**
         * Set by the SDK callback and read by the waiting loop.
         */
        private volatile T value;

        public void success(T response) {
            value = response;
        }

        public void error(ACException e) {
            // An error fails the test instead of giving a value.
            throw new AssertionError(e.getMessage());
        }

        /** Waits for the answer and gives it. */
        public T await() throws Exception {
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // A success with a null value counts as no answer, so the wait would run until
                    // the timeout.
                    return value != null;
                }
            });
            return value;
        }
    }

    /**
     * Signs in to the cloud with a QQ open id and keeps the user as LoginActivity does: in the
     * database, in UserManager and under "userId" in healthcare_sp; then gives it a body profile.
     */
    protected UserInfo signIn(String openId, String nickName, int gender, int age, int height, float weight)
            throws Exception {
        Answer<ACUserInfo> account = new Answer<ACUserInfo>();
        // The token is made from the open id, giving one per test user.
        AC.accountMgr().loginWithOpenId(ACThirdPlatform.QQ, openId, "qq-token-" + openId, account);
        long userId = account.await().getUserId();
        UserManager users = UserManager.getInstance();
        // The user is held in UserManager first. Its UserInfo then takes the body profile.
        users.setUser(userId, openId, "QQ", nickName, "");
        UserInfo user = users.getUser();
        user.setGender(gender);
        user.setAge(age);
        user.setHeight(height);
        user.setWeight(weight);
        DataBaseManager db = DataBaseManager.getInstance(context());
        // The user row is added first, then the profile fields set above are written.
        db.addUser(user);
        db.updateUserProperty(user);
        // commit writes at once, so the id is there before any screen reads it.
        context().getSharedPreferences("healthcare_sp", Context.MODE_PRIVATE).edit()
                .putLong("userId", userId).commit();
        return user;
    }

    /**
     * Bluetooth on, no link yet, and a BLE service, the one MainActivity's bindService gets.
     */
    protected static BluetoothLeService bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // ConnectionManager is a singleton, so its link state is set here rather than assumed
        // fresh.
        ConnectionManager.getInstance().getDeviceBin().setConnectionState(DeviceBin.ConnectionState.disconnected);
        IBinder binder = Robolectric.setupService(BluetoothLeService.class).onBind(null);
        // bindService for BluetoothLeService now hands back this same binder, so the screens and
        // the test share one service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), BluetoothLeService.class), binder);
        return ((BluetoothLeService.LocalBinder) binder).getService();
    }

    /**
     * Links the chest device stand-in as MainActivity does: the BLE service behind DeviceBin, and
     * the link state kept from the GATT broadcasts.
     */
    protected DeviceBin linkDevice() {
        BluetoothLeService service = bluetoothOn();
        chest = new ChestDevice(DEVICE_ADDRESS, "HC-01");
        // The service is initialized before DeviceBin writes through it.
        service.initialize();
        final DeviceBin deviceBin = ConnectionManager.getInstance().getDeviceBin();
        deviceBin.setConnectionInterface(new BLEConnManager(service));
        GattBroadcastReceiver receiver = new GattBroadcastReceiver();
        receiver.setListener(new SimpleReceiverListener() {
            @Override
            public void gattConnected(Intent intent) {
                deviceBin.setConnectionState(DeviceBin.ConnectionState.connected);
            }

            @Override
            public void gattDisconnected(Intent intent) {
                deviceBin.setConnectionState(DeviceBin.ConnectionState.disconnected);
            }

            // Data notifications are ignored. Only the link state is kept.
            @Override
            protected void dataParse(byte[] data) {
            }
        });
        // Registered before connect, so the GATT broadcasts of the connect are heard.
        context().registerReceiver(receiver, GattBroadcastReceiver.getGattIntentFilter());
        // Added before connect, which names the device only by its address.
        deviceBin.addDevice(chest.getDevice());
        deviceBin.connect(DEVICE_ADDRESS);
        // The broadcasts are delivered on the main looper, so isLink holds only after idling.
        idle();
        assertTrue(deviceBin.isLink());
        return deviceBin;
    }
}
