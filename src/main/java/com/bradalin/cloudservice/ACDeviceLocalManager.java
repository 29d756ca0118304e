/*
 * Finds devices on the local network and sends them commands over UDP. findDevice broadcasts a
 * discovery message from a socket bound to port 8689 and passes that socket to a receiving thread
 * and a sending thread. controlDevice wraps a device message in a secured header and runs an
 * ACDeviceLocalControl task on a new thread. Both build a main-looper Handler where what 0 carries
 * an ACException and what 1 carries a result, so their callbacks run on the main thread.
 */
package com.bradalin.cloudservice;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bradalin.common.ACConstant;
import com.bradalin.inspire.clientservice.Inspire;
import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMessage;
import com.bradalin.service.ACMessageHead;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACSecHead;
import com.bradalin.utils.Crc16Util;
import com.bradalin.utils.LogUtil;
import com.bradalin.utils.PreferencesUtils;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ACDeviceLocalManager {
    public static final String TAG = ACDeviceLocalManager.class.getSimpleName();

	/**
	 * The send thread repeats the broadcast once a second while more than 1000 ms of TimeOut
	 * remain.
	 */
	public static void findDevice(final int TimeOut, final PayloadCallback<List<ACDeviceFind>> callback) {
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					// A failed search empties the shared static list instead of keeping the
					// devices from an earlier search.
					if (ACConstant.deviceFinds != null){
						ACConstant.deviceFinds.clear();
					}
					ACException e = (ACException) msg.obj;
					callback.error(e);
					break;
				case 1:
					final List<ACDeviceFind> deviceFinds=(List<ACDeviceFind>)msg.obj;
					ACConstant.deviceFinds = deviceFinds;
					callback.success(deviceFinds);
					break;
				default:
					break;
				}
			};
		};
		
		// Broadcast payload: majorDomainId shifted left by 16, big-endian
		byte payload[] = new byte[8];
		// Example: majorDomainId 3 gives x = 0x30000, so payload[5] is 3 and every other byte is
		// 0.
		long x=AC.majorDomainId<<16;
		payload[7] = (byte) (0xFF & x);
		payload[6] = (byte) ((x >> 8) & 0xFF);
		payload[5] = (byte) ((x >> 16) & 0xFF);
		payload[4] = (byte) ((x >> 24) & 0xFF);
		payload[3] = (byte) ((x >> 32) & 0xFF);
		payload[2] = (byte) ((x >> 40) & 0xFF);
		payload[1] = (byte) ((x >> 48) & 0xFF);
		payload[0] = (byte) ((x >> 56) & 0xFF);
		ACMessageHead messageHead = new ACMessageHead();
		messageHead.setMsgCode((short) 30);
		messageHead.setMsgId((short) 0);
		messageHead.setOptNum((short) 0);
		messageHead.setPayloadLen( payload.length );
		messageHead.setTotalMsgCrc(Crc16Util.GetCrc16(payload, payload.length));
		ACMessage zMessage = new ACMessage(messageHead, payload);
		DatagramSocket socket = null;
        try {
         if (socket == null) {
        	 	socket = new DatagramSocket(null);
                socket.setReuseAddress(true);
                // Reuse-address has to be set before bind, which is why the socket is created
                // unbound.
                socket.bind(new InetSocketAddress(8689));
				// Each receive waits at most one second: TimeOut 3000 gives 1000, and TimeOut 500
				// gives 500.
				if (TimeOut > 1000) {
                    socket.setSoTimeout(1000);
                } else {
                    socket.setSoTimeout(TimeOut);
                }
            }
            // Both tasks share this socket, and only the find task gets the handler. This method
            // returns without waiting for either task.
            new Thread(new ACDeviceLocalFind(socket,TimeOut,handler)).start();
            new Thread(new ACDeviceLocalSend(socket,zMessage,TimeOut)).start();
        } catch (final Exception e) {
            // A failure while opening or binding closes the socket and reports INTERNAL_ERROR
            // through the handler.
            if (socket != null) {
                socket.close();
            }
            Message msg = handler.obtainMessage();
            msg.what = 0;
            msg.obj = new ACException(ACException.INTERNAL_ERROR,e.toString());
            handler.sendMessage(msg);
        }
	}
	
	public static void controlDevice(String physicalDeviceId, String aesKey, String ip, final ACDeviceMsg deviceMsg, int TimeOut, final PayloadCallback<ACDeviceMsg> callback) {
		byte payload[] = deviceMsg.getContent();
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					callback.error((ACException) msg.obj);
					break;
				case 1:
					// The tracking event's operation comes from the switch value. That is KLV key
					// 0xFF when there is a KLV object, or else the unmarshalled "switch" field. A
					// value of 0 gives switchoff, 1 gives switchon, and anything else or a parse
					// error keeps operation.
					int value = -1;
					String opCmd = "operation";
					try {
						if (deviceMsg.getKLVObject() != null) {
							if (deviceMsg.getKLVObject().containsKey(0xFF)) {
								value = deviceMsg.getKLVObject().get(0xFF);
							}
						} else {
							ACObject obj = new ACObject();
							ACObjectMarshaller.unmarshal(obj, deviceMsg.getContent());
							if (obj.contains("switch")) {
								value = obj.getInt("switch");
							}
						}
						switch (value) {
							case 0:
								opCmd = "switchoff";
								break;
							case 1:
								opCmd = "switchon";
								break;
							default:
								break;
						}
					} catch (Exception e) {

					}
					// Tracking failures, including a missing Inspire class, are swallowed so the
					// reply still reaches the callback.
					try {
						JSONObject propertyInfo = new JSONObject();
						propertyInfo.put("did", physicalDeviceId);
						propertyInfo.put("uid", PreferencesUtils.getLong(AC.context, "ablecloud_private_userId"));
						JSONObject op = new JSONObject();
						op.put("type", "app");
						op.put("scenario", "local");
						op.put("cmd",opCmd);
						propertyInfo.put("op", op);
						Inspire.getInstance(AC.context).track("device_operate", propertyInfo);
					} catch (NoClassDefFoundError | JSONException | NullPointerException e) {
					}
					ACMessage message = (ACMessage)msg.obj;
					LogUtil.d(TAG, message.toString());
					callback.success(new ACDeviceMsg(message.getMessageHead().getMsgCode(), message.getMsgPayload()));
					break;
				default:
					break;
				}
			};
		};
	    ACSecHead zSecHead = new ACSecHead();
		zSecHead.setResver((byte) 0);
		zSecHead.setSecType((byte) 2);
		// A null content gives payloadLen 0, which is used for both the header length and the CRC
		// length.
		int payloadLen=payload!=null?payload.length:0;
		ACMessageHead zMessageHead = new ACMessageHead((short)0,(short)1,(short)deviceMsg.getCode(),(short)0,payloadLen,Crc16Util.GetCrc16(payload , payloadLen));
		ACMessage zMessage = new ACMessage(zSecHead, zMessageHead, null, payload);
		ACDeviceLocalControl controlTask = new ACDeviceLocalControl(aesKey, ip,zMessage, TimeOut,handler);
		Thread controlThread = new Thread(controlTask);
		controlThread.start();
	}
}
