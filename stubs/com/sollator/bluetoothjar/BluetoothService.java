/*
 * Stand-in for the water meter's vendor SDK (not served by any registry here): one serial
 * (RFCOMM) link to the meter through android.bluetooth. State changes go to the handler as
 * what=1, arg1=state (2 connecting, 3 connected, 4 lost, 5 failed); each reply, read up to its
 * 0x0a end, as what=2, obj=byte[].
 */
package com.sollator.bluetoothjar;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class BluetoothService {
	private static final UUID SERIAL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static BluetoothService instance;

	private Handler handler;
	private BluetoothSocket socket;
	private int state;

	public static synchronized BluetoothService sharedManager() {
		if (instance == null) {
			instance = new BluetoothService();
		}
		return instance;
	}

	public void setHandlerContext(Handler handler) {
		this.handler = handler;
	}

	public synchronized int getState() {
		return state;
	}

	private synchronized void setState(int state) {
		this.state = state;
		if (handler != null) {
			handler.obtainMessage(1, state, -1).sendToTarget();
		}
	}

	public synchronized void connect(final BluetoothDevice device) {
		stop();
		setState(2);
		new Thread() {
			public void run() {
				BluetoothSocket link;
				try {
					link = device.createRfcommSocketToServiceRecord(SERIAL);
					link.connect();
				} catch (IOException e) {
					setState(5);
					return;
				}
				synchronized (BluetoothService.this) {
					socket = link;
					setState(3);
				}
				read(link);
			}
		}.start();
	}

	private void read(BluetoothSocket link) {
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		try {
			InputStream in = link.getInputStream();
			for (int b = in.read(); b >= 0; b = in.read()) {
				reply.write(b);
				if (b == 0x0a) {
					handler.obtainMessage(2, reply.toByteArray()).sendToTarget();
					reply.reset();
				}
			}
			throw new IOException("end of stream");
		} catch (IOException e) {
			synchronized (this) {
				if (socket == link) {
					socket = null;
					setState(4);
				}
			}
		}
	}

	/**
	 * Writes one command frame to the meter; false when there is no link.
	 */
	public synchronized boolean write(byte[] frame) {
		if (socket == null) {
			return false;
		}
		try {
			socket.getOutputStream().write(frame);
			socket.getOutputStream().flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public synchronized void stop() {
		BluetoothSocket link = socket;
		socket = null;
		state = 0;
		if (link != null) {
			try {
				link.close();
			} catch (IOException e) {
			}
		}
	}
}
