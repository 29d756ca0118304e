/*
 * Lists Bluetooth LE devices by MAC address and shows one connection state per row. addDevice
 * appends unseen addresses with the Nothing state. setConnectState marks one address after
 * resetting every listed one to Nothing. getView looks each address up through the
 * BluetoothAdapter to show its name beside the state text.
 */
package com.lansatra.goje.healthcare.adapter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lansatra.goje.healthcare.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeDeviceListAdapter extends BaseAdapter {

	public enum ConnectState {
		Disconneted, Connecting, Connected, Nothing
	}

	private Context context;
	private List<String> datas = new ArrayList<String>();
	private LayoutInflater inflater;
	private BluetoothAdapter bluetoothAdapter;

	/**
	 * Holds an entry for every address in datas, because addDevice adds both together.
	 * getConnString depends on this: switching on a missing, null state throws
	 * NullPointerException.
	 */
	private Map<String, ConnectState> state = new HashMap<String, LeDeviceListAdapter.ConnectState>();

	public LeDeviceListAdapter(Context context, BluetoothAdapter mBluetoothAdapter) {
		super();
		this.context = context;
		this.bluetoothAdapter = mBluetoothAdapter;
		this.inflater = LayoutInflater.from(context);
	}

	public void addDevice(String mac) {
		// Duplicate addresses are ignored, so an existing row keeps its current state.
		if (!datas.contains(mac)) {
			datas.add(mac);
			state.put(mac, ConnectState.Nothing);
		}
	}

	/**
	 * Only the address list is emptied and the state map keeps its entries. Re-adding an address
	 * resets it to Nothing.
	 */
	public void clear() {
		datas.clear();
	}

	public void setConnectState(String mac, ConnectState state) {
		// Resetting first leaves at most one listed device in a state other than Nothing, so
		// marking B Connecting clears A's Connected. The given mac is stored even when it is not
		// in datas.
		resetStateMap();
		this.state.put(mac, state);
	}

	private void resetStateMap() {
		for (String mac : datas) {
			state.put(mac, ConnectState.Nothing);
		}
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public String getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HolderView holder = null;
		if (null == convertView) {
			holder = new HolderView();
			convertView = inflater.inflate(R.layout.device_item_list, null);
			holder.dName = (TextView) convertView
					.findViewById(R.id.device_name);
			holder.dMac = (TextView) convertView.findViewById(R.id.device_mac);
			holder.dConn = (TextView) convertView
					.findViewById(R.id.device_conn);
			convertView.setTag(holder);
		} else {
			holder = (HolderView) convertView.getTag();
		}

		String mac = datas.get(position);
		// getRemoteDevice needs a valid Bluetooth address string; the shown address is read back
		// from the device.
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
		holder.dName.setText(device.getName());
		holder.dMac.setText(device.getAddress());
		holder.dConn.setText(getConnString(mac));

		return convertView;
	}

	private String getConnString(String mac) {
		String conn = "";
		ConnectState state = this.state.get(mac);
		switch (state) {
		case Disconneted:
			conn = this.getContextString(R.string.disconnected);
			break;
		case Connecting:
			conn = this.getContextString(R.string.connecting);
			break;
		case Connected:
			conn = this.getContextString(R.string.connected);
			break;
		// Nothing falls through with the default and yields an empty string, leaving the status
		// field blank.
		case Nothing:
		default:
			break;
		}
		return conn;
	}

	private String getContextString(int id) {
		return this.context.getString(id);
	}

	private class HolderView {
		public TextView dName, dMac, dConn;
	}

}
