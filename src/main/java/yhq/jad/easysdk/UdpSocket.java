/*
 * Wraps a DatagramSocket bound to a fixed local port and turns exceptions into return values:
 * Connect, Send and setTimeout give false, and Read gives null. If binding fails in the
 * constructor, _UDPSocket stays null. Connect, Send, setTimeout and Read then fail inside their
 * try blocks and report that failure.
 */
package yhq.jad.easysdk;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class UdpSocket {
	DatagramSocket _UDPSocket;

	public UdpSocket(int port) {

		try {
			_UDPSocket = new DatagramSocket(port);
		} catch (Exception e) {

		}

	}

	public boolean Connect(String ip, int port) {
		boolean ok;
		try {
			SocketAddress socketadd = new InetSocketAddress(ip, port);
			_UDPSocket.connect(socketadd);
			ok = true;
		} catch (Exception e) {
			ok = false;
		}
		return ok;
	}

	public boolean Send(byte[] data, String ip, int port) {
		boolean ok;
		// Sets the destination on the packet itself; EasySdk uses this for the broadcast on its
		// unconnected reply socket.
		DatagramPacket packet = new DatagramPacket(data, data.length);
		try {
			packet.setAddress(InetAddress.getByName(ip));
			packet.setPort(port);
			_UDPSocket.send(packet);
			ok = true;
		} catch (Exception e) {
			ok = false;
		}
		return ok;
	}

	public boolean Send(byte[] data) {
		boolean ok;
		DatagramPacket packet = new DatagramPacket(data, data.length);
		try {
			_UDPSocket.send(packet);
			ok = true;
		} catch (Exception e) {
			ok = false;
		}
		return ok;
	}

	/**
	 * Sends the first len bytes to the connected address; a len above data.length throws from the
	 * packet constructor, outside the try.
	 */
	public boolean Send(byte[] data, int len) {
		boolean ok;
		DatagramPacket packet = new DatagramPacket(data, len);
		try {
			_UDPSocket.send(packet);
			ok = true;
		} catch (Exception e) {
			ok = false;
		}
		return ok;
	}

	/**
	 * ms is in milliseconds; 0 would make Read wait indefinitely.
	 */
	public boolean setTimeout(int ms) {
		boolean ok = false;
		try {
			_UDPSocket.setSoTimeout(ms);
			ok = true;
		} catch (Exception e) {

		}
		return ok;
	}

	public byte[] Read() {
		byte[] data;
		// Datagrams longer than 1200 bytes are cut to 1200; a timeout or zero-length packet yields
		// null, and the copy is trimmed to the received length.
		DatagramPacket packet = new DatagramPacket(new byte[1200], 1200);
		try {
			_UDPSocket.receive(packet);
			if (packet.getLength() > 0) {
				data = new byte[packet.getLength()];
				System.arraycopy(packet.getData(), 0, data, 0, data.length);
			} else {
				data = null;
			}
		} catch (Exception e) {
			data = null;
		}
		return data;
	}

	public void Close() {
		_UDPSocket.close();
	}
};
