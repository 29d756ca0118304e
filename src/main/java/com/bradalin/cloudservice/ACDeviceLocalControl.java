/*
 * Sends one ACMessage to a device on the local network over TCP port 9689 and hands the decoded
 * reply to a Handler, and is meant to run on a worker thread. run connects, writes the message
 * frame, waits for the reply's 4-byte security head and the body it counts, then decodes the reply
 * through the same zMessage that was sent. The handler gets what 1 with the reply ACMessage, or
 * what 0 with an ACException naming the failure.
 */
package com.bradalin.cloudservice;

import android.os.Handler;
import android.os.Message;

import com.bradalin.service.ACException;
import com.bradalin.service.ACMessage;
import com.bradalin.service.ACSecHead;
import com.bradalin.utils.LogUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import javax.crypto.IllegalBlockSizeException;

public class ACDeviceLocalControl implements Runnable{

    public static final String TAG = "ACDeviceLocalControl";
    /**
     * Optional; when null, run leaves the key on zMessage as it was.
     */
    private String aesKey;
    private String ip;
    private ACMessage zMessage;
    /**
     * Milliseconds. It bounds the connect, each blocking read, and the whole wait for the reply
     * head, counted from the start of run.
     */
    private int TimeOut;
    private Handler handler;
    Socket socket = null;
    OutputStream outputStream = null;
    InputStream inputStream = null;


    public ACDeviceLocalControl(String aesKey, String ip, ACMessage zMessage, int TimeOut, Handler handler) {
        this.aesKey = aesKey;
        this.ip = ip;
        this.zMessage = zMessage;
        this.TimeOut = TimeOut;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            long timestamp = System.currentTimeMillis();
            // The key is set before getTCPBytes is called below and before getTCPZMessage decodes
            // the reply.
            if (aesKey != null)
                zMessage.setAesKey(aesKey.getBytes());
            // 打开连接到的Socket的输出流
            LogUtil.d(TAG, "connecting...");
            socket = new Socket();
            socket.connect(new InetSocketAddress(ip, 9689), TimeOut);
            socket.setSoTimeout(TimeOut);
            // 发送到服务器
            LogUtil.d(TAG, "sending...");
            outputStream = socket.getOutputStream();
            LogUtil.d(TAG, ACMessage.byteToHexString(zMessage.getTCPBytes()));
            outputStream.write(zMessage.getTCPBytes());
            outputStream.flush();

            // 从服务器接收
            LogUtil.d(TAG, "receiving...");
            int length;
            // Polls until the 4-byte security head is available. The deadline uses the timestamp
            // taken before connecting, so connect time counts against TimeOut, and passing it
            // throws SocketTimeoutException into the timeout branch.
            while (true) {
                inputStream = socket.getInputStream();
                length = inputStream.available();
                if (length >= 4) {
                    LogUtil.d(TAG, "receive length:" + length);
                    break;
                }
                if (System.currentTimeMillis() - timestamp > TimeOut)
                    throw new SocketTimeoutException();

            }
            // Reads the 4-byte security head, then waits for the whole ciphertext it counts, which
            // may arrive in later segments.
            DataInputStream in = new DataInputStream(inputStream);
            byte[] buffer = new byte[4];
            in.readFully(buffer);
            // Grows the buffer to head plus body while keeping the head bytes. For example, a head
            // counting 32 bytes gives a 36-byte buffer whose last 32 bytes are filled by the next
            // read.
            buffer = Arrays.copyOf(buffer, 4 + ACSecHead.getZSecHead(buffer).getTotalMsg());
            in.readFully(buffer, 4, buffer.length - 4);
            LogUtil.d(TAG, ACMessage.byteToHexString(buffer));

            // The reply is decoded through the sent message object, which carries the key set
            // above.
            ACMessage zMsg = zMessage.getTCPZMessage(buffer);

            Message msg = handler.obtainMessage();
            msg.what = 1;
            msg.obj = zMsg;
            handler.sendMessage(msg);

        } catch (SocketTimeoutException e) {
            LogUtil.d(TAG, "timeout:" + e.toString());
            Message msg = handler.obtainMessage();
            msg.what = 0;
            msg.obj = new ACException(ACException.TIMEOUT, "timeout");
            handler.sendMessage(msg);
        } catch (IllegalBlockSizeException e) {
            LogUtil.d(TAG, "error:" + e.toString());
            Message msg = handler.obtainMessage();
            msg.what = 0;
            msg.obj = new ACException(ACException.INVALID_PAYLOAD, "decrypt exception");
            handler.sendMessage(msg);
        } catch (ConnectException e) {
            LogUtil.d(TAG, "error:" + e.toString());
            Message msg = handler.obtainMessage();
            msg.what = 0;
            msg.obj = new ACException(ACException.LOCAL_DEVICE_OFFLINE, "local device offline");
            handler.sendMessage(msg);
        } catch (Exception e) {
            LogUtil.d(TAG, "error:" + e.toString());
            Message msg = handler.obtainMessage();
            msg.what = 0;
            msg.obj = new ACException(ACException.INTERNAL_ERROR, e.toString());
            handler.sendMessage(msg);
        } finally {
            // This runs after the handler message is sent, so the caller may see the result before
            // the socket is closed.
            try {
                if (outputStream != null)
                    outputStream.close();
                if (inputStream != null)
                    inputStream.close();
                if (socket != null)
                    socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
