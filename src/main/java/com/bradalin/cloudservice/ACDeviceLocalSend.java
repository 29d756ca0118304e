package com.bradalin.cloudservice;

import com.bradalin.service.ACMessage;
import com.bradalin.utils.LogUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class ACDeviceLocalSend implements Runnable{

	public static String SERVERIP = "255.255.255.255";
	public final static String TAG = "ACDeviceLocalSend";
	public static int SERVERPORT = 7689;
	private ACMessage zMessage;
	private int TimeOut;
	DatagramSocket socket;


	public ACDeviceLocalSend(DatagramSocket socket,ACMessage zMessage,int TimeOut) {
		this.socket = socket;
		this.zMessage = zMessage;
		this.TimeOut = TimeOut;
	}

	@Override
	public void run() {
		try {
			byte[] buf = zMessage.getUDPBytes();
			InetAddress serverAddr = InetAddress.getByName(SERVERIP);
			DatagramPacket packet = new DatagramPacket(buf, buf.length, serverAddr, SERVERPORT);
			LogUtil.d(TAG, "C: Send...");
			socket.send(packet);			
			// Example: TimeOut 3500 sends at 0, 1, 2 and 3 seconds, so four packets go out;
			// TimeOut 1000 or less sends only one.
			while(TimeOut > 1000){
				Thread.sleep(1000);
				TimeOut -= 1000;
				LogUtil.d(TAG, "C: Send...");
				socket.send(packet);
			}
		} catch (Exception e) {
			// Any exception, including one from a closed socket, ends the loop and is only logged.
			LogUtil.d(TAG, "C: Error:" + e.toString());
		}
	}
}
