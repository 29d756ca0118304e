/*
 * Listens for TimeOut milliseconds on a DatagramSocket supplied by the caller and collects the
 * devices that announce themselves on it. Each datagram is parsed as an ACMessage. Replies with
 * code 0x1F and a long enough payload yield an ACDeviceFind holding the sender's IPv4 address, sub
 * domain id and physical device id. Entries from another major domain are dropped and repeats are
 * kept once. When time runs out the list goes to the handler as what 1, other failures go as what
 * 0 with an ACException, and the socket is closed either way.
 */
package com.bradalin.cloudservice;

import android.os.Handler;
import android.os.Message;

import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMessage;
import com.bradalin.service.ACMessageHead;
import com.bradalin.utils.LogUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class ACDeviceLocalFind implements Runnable {

    public static final String TAG = "ACDeviceLocalFind";
    private int TimeOut;
    Handler handler;
    DatagramSocket socket;
    /**
     * Accumulates across the whole listen window and is handed to the handler as is, so it is
     * empty when nothing answered.
     */
    List<ACDeviceFind> deviceFinds ;
    public ACDeviceLocalFind(DatagramSocket socket, int TimeOut, Handler handler) {
        this.socket = socket;
        this.TimeOut = TimeOut;
        this.handler = handler;
        this.deviceFinds = new ArrayList<ACDeviceFind>();
    }
    @Override
    public void run() {
        long timestamp = System.currentTimeMillis();
        try {

            // 获取响应服务器的IP地址
            byte[] buf = new byte[84];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);

            // 循环接受
            LogUtil.d(TAG, "C: Receiving Server...");
            // The window is measured from the start of run. The socket's own read timeout only
            // decides how often this check runs, because a timed-out receive is swallowed and buf
            // still holds the last datagram. That datagram is parsed again, and anything it added
            // before is caught by the duplicate check.
            while (System.currentTimeMillis() - timestamp <= TimeOut) {
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {}

                ACMessage message = ACMessage.getUDPZMessage(buf);
                if(message != null) {
                    ACMessageHead msgHead = message.getMessageHead();
                    if (msgHead.getMsgCode() == 0x1F && msgHead.getPayloadLen() >= 20) {// 收到广播
                        byte[] payload = message.getMsgPayload();
                        if (payload == null || payload.length < msgHead.getPayloadLen())
                            continue;

                        LogUtil.d(TAG, msgHead.toString());

                        // Bytes 0 to 3 give the IPv4 address as unsigned values, e.g. 0xC0 0xA8
                        // 0x01 0x05 becomes 192.168.1.5.
                        String ip = "";
                        for (int i = 0; i < 4; i++) {
                            int j = payload[i];
                            if (j < 0)
                                j += 256;
                            if (i != 3)
                                ip += j + ".";
                            else
                                ip += j;
                        }
                        LogUtil.d(TAG, "C: ip:" + ip);
                        long majorDomainId;
                        long subDomainId;
                        String physicalDeviceId = null;
                        byte[] bDomainId = new byte[8];
                        // Version 1 lays the payload out as address, 16-byte physical id, then the
                        // 8-byte domain field, 28 bytes in all. Other versions put the domain
                        // field at byte 4 and take the id from byte 12 to the payload end, e.g. a
                        // 28-byte payload gives a 16-character id.
                        if (msgHead.getVersion() == 0x01) {
                            if (msgHead.getPayloadLen() < 28)
                                continue;
                            physicalDeviceId = new String(payload, 4, 16);
                            System.arraycopy(payload, 20, bDomainId, 0, 8);
                        } else {
                            System.arraycopy(payload, 4, bDomainId, 0, 8);
                            physicalDeviceId = new String(payload, 12, msgHead.getPayloadLen() - 12);
                        }
                        LogUtil.d(TAG, "C: physicalDeviceId:" + physicalDeviceId);
                        // Bytes 0 to 5 of the 8-byte field are combined as the major domain id and
                        // bytes 6 and 7 as the sub domain id, e.g. last two bytes 0x01 0x02 give
                        // 258. The top three bytes are cast to long before shifting so the 40, 32
                        // and 24 shifts are not lost to int overflow.
                        majorDomainId = ((long) (bDomainId[0] & 0xff) << 40)
                                + ((long) (bDomainId[1] & 0xff) << 32)
                                + ((long) (bDomainId[2] & 0xff) << 24)
                                + ((bDomainId[3] & 0xff) << 16)
                                + ((bDomainId[4] & 0xff) << 8) + (bDomainId[5] & 0xff);
                        subDomainId = ((bDomainId[6] & 0xff) << 8)
                                + (bDomainId[7] & 0xff);
                        LogUtil.d(TAG, "C: majorDomainId:" + majorDomainId + "   subDomainId:" + subDomainId);
                        // A device reporting major domain 0 is kept regardless; any other value
                        // must equal AC.majorDomainId, which init sets.
                        if (majorDomainId != 0 && majorDomainId != AC.majorDomainId)
                            continue;

                        ACDeviceFind deviceFind = new ACDeviceFind(subDomainId, ip, physicalDeviceId);
                        // Linear search using ACDeviceFind.equals, so a device heard many times in
                        // the window is listed once.
                        boolean isNew = true;
                        for (ACDeviceFind e : deviceFinds) {
                            if (e.equals(deviceFind)) {
                                isNew = false;
                                break;
                            }
                        }
                        if (isNew) {
                            deviceFinds.add(deviceFind);
                        }

                    }
                }

            }
            // Reaching the end of the window is the normal outcome, so it is routed into the same
            // branch that reports the collected list.
            throw new SocketTimeoutException();

        } catch (SocketTimeoutException e) {
            LogUtil.d(TAG,"C: Timeout");
            Message msg = new Message();
            msg.what = 1;
            msg.obj = deviceFinds;
            handler.sendMessage(msg);
        } catch (Exception e) {
            LogUtil.d(TAG,"C: Error:" + e.toString());
            Message msg = handler.obtainMessage();
            msg.what = 0;
            msg.obj = new ACException(ACException.INTERNAL_ERROR, e.toString());
            handler.sendMessage(msg);
        } finally {
            // Frees port 8689: a socket left bound there would take the datagrams meant for a
            // later listener, such as an activator's.
            socket.close();
        }
    }
}
