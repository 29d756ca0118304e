/*
 * Sends a key to nearby listeners by encoding it into the destination addresses of UDP multicast
 * packets. Meanwhile it broadcasts a discovery string on a timer and polls for replies. Start
 * sizes and transforms the key into e_psk, opens the reply socket on port 25000, starts a 200 ms
 * Handler tick and launches the send thread. Each pass of that thread sends one full frame
 * sequence, broadcasts once the tick count reaches 5, then reads one reply, which chek_data hands
 * out as a copy.
 */
package yhq.jad.easysdk;

import android.os.Handler;

public class EasySdk {
	/**
	 * Written by Stop and read by the send thread's loop; volatile so the thread sees the change.
	 */
	private volatile boolean	sending	= true;
	private Thread		send_thread	= null;
	private UdpSocket	udp			= null;
	private UdpSocket	boad_udp	= null;
	private byte[]		psk			= new byte[128];
	private byte[]		e_psk		= new byte[128];
	private int			psk_len		= 0;
	/**
	 * Counts 200 ms ticks up to 5; the send thread broadcasts when it reads 5 and resets it, so
	 * broadcasts come no sooner than about a second apart.
	 */
	private int			boad_delay	= 0;
	private int			SEND_INTERVAL	= 10;
	private boolean	recv_status	= false;
	private byte	read_data[]	= null;

	/**
	 * new Handler() binds to the Looper of the thread constructing EasySdk, so boad_time runs on
	 * that thread.
	 */
	private Handler handler = new Handler();
	private Runnable boad_time = new Runnable() {
		public void run() {
			if (boad_delay != 5) {
				boad_delay++;
			}
			handler.postDelayed(boad_time, 200);

		}
	};
	
	private void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {

		}
	}

	private void recv_data() {
		byte[] data = null;
		if(boad_udp != null)
			data = boad_udp.Read();
		
		// a receive that times out keeps the packet chek_data has not taken yet
		if (data != null) {
			read_data = data;
			recv_status = true;
		}
	}

	/**
	 * Returns each received packet at most once; later calls give null until recv_data stores
	 * another.
	 */
	public byte[] chek_data() {
		byte[] re_data = null;
		if (recv_status) // 数据监测
		{
			recv_status = false;
			re_data = new byte[read_data.length];
			System.arraycopy(read_data, 0, re_data, 0, read_data.length);
		}
		return re_data;
	}
	public void Start(byte[] psk_data, int len) {
		psk=null;
		psk = new byte[128];
		System.arraycopy(psk_data, 0, psk, 0, len);
		if (len != 0) {

			// Rounds len up to the next multiple of 16 within 16..128; e.g. len 20 gives 32 and
			// len 16 gives 16.
			if (len > 112) {
				psk_len = 128;
			} else if (len > 96) {
				psk_len = 112;
			} else if (len > 80) {
				psk_len = 96;
			} else if (len > 64) {
				psk_len = 80;
			} else if (len > 48) {
				psk_len = 64;
			} else if (len > 32) {
				psk_len = 48;
			} else if (len > 16) {
				psk_len = 32;
			} else {
				psk_len = 16;
			}
			try {
				// send encodes e_psk, not psk, so only what J_encrypt writes here reaches the
				// network.
				AESLib.J_encrypt(psk_len, psk, e_psk);
				for(int i=0;i<e_psk.length;i++){
					System.out.printf("%02x", e_psk[i]);
				}
			} catch (Exception e) {
			}
		}
		boad_udp = new UdpSocket(25000);
		// A 2 ms timeout keeps Read in recv_data from stalling the send loop.
		boad_udp.setTimeout(2);
		
		
		sending = true;
		boad_delay = 0;
		recv_status = false;
		
		handler.post(boad_time);

		send_thread = new Thread(new sendThread());
		send_thread.start();
	}

	/**
	 * Joins the send thread before closing sockets, so a pass in progress finishes before they
	 * close.
	 */
	public void Stop() {
		sending = false;
		try { // 线程没有退出
			if (send_thread != null)
				send_thread.join();
		} catch (InterruptedException e) {
		}
		if (udp != null) {
			udp.Close();
			udp=null;
		}
		if(boad_udp!=null){
			boad_udp.Close();
			boad_udp=null;
		}
		recv_status = false;
		handler.removeCallbacks(boad_time);
	}

	/**
	 * The payload is always zeros; only packet lengths and destination addresses vary: two
	 * 20/2-byte header pairs, one 150-byte frame per key byte pair, then a 30-byte end packet.
	 */
	private boolean send() {
		// 打开SOCKET
		int i = 0;
		int j = 0;
		byte[] buff = new byte[1024];

		udp = new UdpSocket(25001);
		udp.Connect("228.4.5.6", 12345);
		udp.setTimeout(2);

		if (psk_len == 0) {
			for (j = 0; j < 16; j++) {
				buff[j] = 0;
			}

			psk_len = 16;
		}
		for (i = 0; i < 2; i++) {
			// 发送报文头
			udp.Send(buff, 20);
			sleep(SEND_INTERVAL);
			udp.Send(buff, 2);
			sleep(SEND_INTERVAL);
		}
		// 发送数据
		for (j = 1; j <= psk_len / 2; j++) {
			// 150Bytes 为一帧
			String mac_str = mac2ip(e_psk[(j - 1) * 2], e_psk[(j - 1) * 2 + 1],
					j);

			// Each frame reopens the socket on local port 25001 and connects it to that frame's
			// address.
			udp.Close();
			udp = null;
			udp = new UdpSocket(25001);
			udp.Connect(mac_str, 12345);
			udp.setTimeout(2);
			udp.Send(buff, 150);
			sleep(SEND_INTERVAL);
		}
		// 发送结束
		udp.Send(buff, 30);
		sleep(SEND_INTERVAL);

		// 关闭SOCKET

		udp.Close();
		udp=null;

		return true;
	}

	// Encodes two key bytes and the frame index as a multicast address 228.index.b1.b2
	private String mac2ip(byte mac1, byte mac2, int index) {
		// Bytes are signed, so adding 256 maps negatives into 0..255; -56 becomes 200.
		int mac_1 = mac1;
		int mac_2 = mac2;
		if (mac1 < 0) {
			mac_1 = 256 + mac1;
		}
		if (mac2 < 0) {
			mac_2 = 256 + mac2;
		}
		return "228." + (index) + "." + mac_1 + "." + mac_2;
	}

	public class sendThread implements Runnable {
		public void run() {
			while (sending) {
				try {
					send();
					if (boad_delay == 5) {
						// 发送广播
						boad_udp.Send("@LT_EASY_DEVICE@".getBytes(),
								"255.255.255.255", 55555);
						boad_delay = 0;
					}
					recv_data();
				} catch (Exception e) {
					// An exception ends the thread only when udp is null at that moment; otherwise
					// the loop runs another pass.
					if (udp != null) {
						continue;
					}
					return;
				}

			}
			sending = true;
			return;
		}
	}

}
