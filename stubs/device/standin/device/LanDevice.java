/*
 * Stand-in for a Wi-Fi device on the local network, for tests only, on loopback. It answers the
 * SDK's UDP discovery request (msgCode 30, to its discovery port) with a discovery reply (msgCode
 * 0x1F) to the phone's port 8689, takes control frames on TCP 127.0.0.1:9689, decrypting them with
 * its AES key and answering through the ACDeviceStub it was given (the SDK's device-side handler)
 * in two TCP segments 50 ms apart, and, once announced, sends its activation frame (msgCode 27) to
 * the phone's port 8689 five times, 200 ms apart. Frames are built and read with the SDK's
 * ACMessage classes.
 */
package standin.device;

import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACDeviceStub;
import com.bradalin.service.ACMessage;
import com.bradalin.service.ACMessageHead;
import com.bradalin.service.ACSecHead;
import com.bradalin.utils.Crc16Util;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class LanDevice {
    /** The phone's fixed UDP port (discovery replies and activation frames). */
    private static final int PHONE_PORT = 8689;
    /** The device's fixed TCP control port. */
    private static final int CONTROL_PORT = 9689;

    private final long majorDomainId;
    private final long subDomainId;
    private final String physicalDeviceId;
    private final String aesKey;
    private final ACDeviceStub handler;
    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private DatagramSocket udp;
    private ServerSocket control;
    private Thread controller;
    private volatile boolean running;

    /** aesKey: the key the cloud issued for this device; null takes frames in plaintext. */
    public LanDevice(long majorDomainId, long subDomainId, String physicalDeviceId, String aesKey,
                     ACDeviceStub handler) {
        this.majorDomainId = majorDomainId;
        this.subDomainId = subDomainId;
        this.physicalDeviceId = physicalDeviceId;
        this.aesKey = aesKey;
        this.handler = handler;
    }

    /** Opens the discovery port (free, on loopback) and the control port. */
    public void start() throws IOException {
        udp = new DatagramSocket(new InetSocketAddress(loopback, 0));
        control = new ServerSocket();
        control.setReuseAddress(true);
        control.bind(new InetSocketAddress(loopback, CONTROL_PORT));
        running = true;
        daemon(new Runnable() {
            @Override
            public void run() {
                discoveryLoop();
            }
        });
        controller = daemon(new Runnable() {
            @Override
            public void run() {
                controlLoop();
            }
        });
    }

    /** The UDP port the SDK's discovery request goes to. */
    public int getDiscoveryPort() {
        return udp.getLocalPort();
    }

    /** Sends the activation frame (five times, 200 ms apart), as a device that has just joined the Wi-Fi. */
    public void announce() {
        byte[] payload = ByteBuffer.allocate(8).putLong(majorDomainId << 16 | subDomainId).array();
        final byte[] frame = udpFrame(27, concat(payload, physicalDeviceId.getBytes()));
        daemon(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < 5; i++) {
                        udp.send(new DatagramPacket(frame, frame.length, loopback, PHONE_PORT));
                        Thread.sleep(200);
                    }
                } catch (Exception e) {
                    // stopped
                }
            }
        });
    }

    /** Returns once the control port is closed, so that connecting to it is refused. */
    public void stop() throws Exception {
        running = false;
        udp.close();
        control.close();
        controller.join();
    }

    /** Answers a request for its major domain (or any, 0): version 0, [IPv4][major 6][sub 2][id]. */
    private void discoveryLoop() {
        byte[] buf = new byte[64];
        try {
            while (running) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                udp.receive(packet);
                ACMessage request = ACMessage.getUDPZMessage(Arrays.copyOf(buf, packet.getLength()));
                if (request == null || request.getMessageHead().getMsgCode() != 30
                        || request.getMsgPayload().length < 8) {
                    continue;
                }
                long domain = ByteBuffer.wrap(request.getMsgPayload()).getLong() >>> 16;
                if (domain != 0 && domain != majorDomainId) {
                    continue;
                }
                byte[] ids = ByteBuffer.allocate(8).putLong(majorDomainId << 16 | subDomainId).array();
                // The reply always carries the loopback address, whereas a device on Wi-Fi reports
                // its own LAN address.
                byte[] reply = udpFrame(0x1F, concat(concat(loopback.getAddress(), ids), physicalDeviceId.getBytes()));
                udp.send(new DatagramPacket(reply, reply.length, packet.getAddress(), PHONE_PORT));
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    /** One frame per connection: SecHead + AES(head + payload); the answer goes back the same way. */
    private void controlLoop() {
        while (running) {
            try (Socket socket = control.accept()) {
                if (!running) {
                    break;
                }
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] frame = new byte[4];
                in.readFully(frame);
                frame = Arrays.copyOf(frame, 4 + ACSecHead.getZSecHead(frame).getTotalMsg());
                in.readFully(frame, 4, frame.length - 4);
                byte[] key = aesKey == null ? null : aesKey.getBytes();
                ACMessage codec = new ACMessage(null, null, null, null);
                codec.setAesKey(key);
                ACMessage request = codec.getTCPZMessage(frame);
                ACDeviceMsg response = new ACDeviceMsg();
                handler.handleControlMsg(null, new ACDeviceMsg(request.getMessageHead().getMsgCode(),
                        request.getMsgPayload()), response);
                byte[] payload = response.getContent();
                int length = payload == null ? 0 : payload.length;
                ACMessage answer = new ACMessage(new ACSecHead(0, (byte) 2, (byte) 0), new ACMessageHead((short) 0,
                        (short) 1, (short) response.getCode(), (short) 0, length, Crc16Util.GetCrc16(payload, length)),
                        null, payload);
                answer.setAesKey(key);
                // in two segments, the security head first, as a device's stack may send them
                byte[] bytes = answer.getTCPBytes();
                socket.getOutputStream().write(bytes, 0, 4);
                socket.getOutputStream().flush();
                Thread.sleep(50);
                socket.getOutputStream().write(bytes, 4, bytes.length - 4);
            } catch (Exception e) {
                // a broken frame ends its connection; stop() ends the loop
            }
        }
    }

    private static byte[] udpFrame(int msgCode, byte[] payload) {
        ACMessageHead head = new ACMessageHead((short) 0, (short) 0, (short) msgCode, (short) 0, payload.length,
                Crc16Util.GetCrc16(payload, payload.length));
        return new ACMessage(head, payload).getUDPBytes();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static Thread daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
