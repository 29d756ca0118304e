/*
 * Drives the measuring tab. On creation it wires the dial and the start button, then shows the
 * device link state and the last battery level it was given. Each time the tab resumes, it reloads
 * the ECG records from MainActivity onto the dial. A measurement starts only while the device is
 * linked: it enables notifications, writes the HRV start packet and opens the tip screen.
 * bluetoothConnected and refreshBattry are public so the views can be updated from outside.
 */
package com.lansatra.goje.healthcare.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.activity.HrvMeasureTipActivity;
import com.lansatra.goje.healthcare.activity.MainActivity;
import com.lansatra.goje.healthcare.activity.ReportHrvActivity;
import com.lansatra.goje.healthcare.data.DataPackage;
import com.lansatra.goje.healthcare.manager.ConnectionManager;
import com.lansatra.goje.healthcare.manager.DeviceBin;
import com.lansatra.goje.healthcare.utils.UtilsHelper;
import com.lansatra.goje.healthcare.view.MeasurCursorView;

/**
 * Tab 0: the device's link state and battery, the user's ECG records on the dial (a tap on it
 * opens that record's report) and the button that starts a measurement.
 */
public class HrvMeasureFragment extends Fragment {

    private MeasurCursorView cursorView;
    private TextView connTip;
    private DeviceBin deviceBin;
    /**
     * The last percent passed to refreshBattry, kept so that a recreated view shows it again; it
     * is 0 until the first call.
     */
    private int battery;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hrv_measure, container, false);
        // The device handle comes from the ConnectionManager singleton and is read once for each
        // view creation.
        deviceBin = ConnectionManager.getInstance().getDeviceBin();
        cursorView = (MeasurCursorView) view.findViewById(R.id.cursor_view);
        connTip = (TextView) view.findViewById(R.id.bluetooth_conn_tip);
        cursorView.setOnClickAreaListener(new MeasurCursorView.OnClickAreaListener() {
            @Override
            public void onCenter(int position, int heart, String path) {
                Intent intent = new Intent(getActivity(), ReportHrvActivity.class);
                intent.putExtra("file", path);
                startActivity(intent);
            }

            @Override
            public void noNext() {
            }

            @Override
            public void noPre() {
            }
        });
        view.findViewById(R.id.btn_hrv_measure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                measure();
            }
        });
        // Paints the current state right away, because the view is new and nothing else has set it
        // yet.
        bluetoothConnected(deviceBin.isLink());
        refreshBattry(battery);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A measurement made meanwhile adds a record.
        cursorView.setEcgInfoList(((MainActivity) getActivity()).queryEcg());
    }

    private void measure() {
        if (!deviceBin.isLink()) {
            UtilsHelper.toastMessage(getActivity(), R.string.bluetooth_disconnected);
        } else {
            // Notification is switched on before the start command is written, so the device's
            // replies to that command can be received.
            deviceBin.notification(true);
            deviceBin.write(DataPackage.getHrvMeasureStart());
            startActivity(new Intent(getActivity(), HrvMeasureTipActivity.class));
        }
    }

    /**
     * Call this only after onCreateView, since it uses the views set there.
     */
    public void bluetoothConnected(boolean connected) {
        cursorView.showBluetoothIcon(connected);
        connTip.setVisibility(connected ? View.GONE : View.VISIBLE);
    }

    public void refreshBattry(int percent) {
        // The value is stored before the view is updated, so onCreateView can redraw it later.
        battery = percent;
        cursorView.setBatteryPercent(percent);
    }
}
