/*
 * Manages printer connections kept in a static array of twenty slots indexed by id. PrinterBuilder
 * fills in the connection details, and build() installs the printer in its slot, closing a
 * connected predecessor. openPort then connects by the chosen type, and closePort tears down all
 * handles through release(). Each state change goes out as a broadcast, and sendData queues byte
 * writes on a single-thread executor per printer, which also closes the port when a write fails.
 */
package com.obnovia.xunxin.biz.qqcg.printer.support;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One printer connection (Bluetooth SPP, USB bulk, or Wi-Fi raw port 9100) held in a numbered
 * slot: slot 0 is the receipt printer, slot 9 the label printer. openPort/closePort report the
 * state as an "action_connect_state" broadcast with extras "id" and "state" (288 connecting, 1152
 * connected, 576 failed, 144 disconnected). sendData writes ESC/TSC command bytes on a worker
 * thread.
 */
public class Printer {

	private static final String TAG = "Printer";

	/**
	 * openPort has no branch for SERIAL_PORT, so such a printer always ends in the failed state.
	 */
	public enum ConnectionType {
		BLUETOOTH, USB, WIFI, SERIAL_PORT
	}

	public static final String ACTION_CONN_STATE = "action_connect_state";
	public static final int CONN_STATE_DISCONNECT = 0x90;
	public static final int CONN_STATE_CONNECTING = 0x120;
	public static final int CONN_STATE_FAILED = 0x240;
	public static final int CONN_STATE_CONNECTED = 0x480;

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Indexed by id, so ids must be 0 to 19; build with any other id throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final Printer[] printers = new Printer[20];

	private int id;
	private ConnectionType connectionType;
	private String ipAddress;
	private int port;
	private String bluetoothAddress;
	private UsbDevice usbDevice;
	private Context context;
	private String portName;

	/**
	 * Volatile because the writer thread can clear it through closePort while other threads read
	 * it in sendData and isConnected.
	 */
	private volatile boolean connected;
	private OutputStream output;
	private BluetoothSocket bluetoothSocket;
	private Socket socket;
	private UsbDeviceConnection usbConnection;
	private UsbInterface usbInterface;
	private UsbEndpoint usbOut;
	/**
	 * One thread per printer, so queued writes reach the printer one at a time, in the order
	 * sendData was called.
	 */
	private final ExecutorService writer = Executors.newSingleThreadExecutor();

	private Printer() {
	}

	/** The printer slots (null where none is set up). */
	public static Printer[] getPrinters() {
		return printers;
	}

	public ConnectionType getConnectionType() {
		return connectionType;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getBluetoothAddress() {
		return bluetoothAddress;
	}

	public UsbDevice getUsbDevice() {
		return usbDevice;
	}

	/** Where the printer is reached: its Bluetooth address, IP address or USB device name. */
	public String getAddress() {
		if (connectionType == ConnectionType.BLUETOOTH) return bluetoothAddress;
		if (connectionType == ConnectionType.WIFI) return ipAddress;
		if (connectionType == ConnectionType.USB) return usbDevice == null ? null : usbDevice.getDeviceName();
		return null;
	}

	public String getPortName() {
		return portName == null ? "" : portName;
	}

	public void setPortName(String portName) {
		this.portName = portName;
	}

	public boolean isConnected() {
		return connected;
	}

	private Context appContext() {
		return context != null ? context.getApplicationContext() : XunXinBizApplication.getInstance();
	}

	private void sendState(int state) {
		Context c = appContext();
		if (c == null) return;
		Intent intent = new Intent(ACTION_CONN_STATE);
		intent.putExtra("state", state);
		intent.putExtra("id", id);
		c.sendBroadcast(intent);
	}

	/** Connects (blocking; call it off the UI thread) and reports the outcome. */
	public void openPort() {
		// Connecting is broadcast before the blocking attempt, and the Wi-Fi attempt below gives
		// up after 4000 ms.
		sendState(CONN_STATE_CONNECTING);
		boolean ok = false;
		try {
			if (connectionType == ConnectionType.BLUETOOTH) {
				ok = openBluetooth();
			} else if (connectionType == ConnectionType.WIFI) {
				socket = new Socket();
				socket.connect(new InetSocketAddress(ipAddress, port), 4000);
				output = socket.getOutputStream();
				ok = true;
			} else if (connectionType == ConnectionType.USB) {
				ok = openUsb();
			}
		} catch (IOException | SecurityException | IllegalArgumentException e) {
			Log.e(TAG, "open port " + getAddress() + ": " + e);
			ok = false;
		}
		connected = ok;
		// On failure, any half-opened socket, stream or USB handles are closed and cleared, so the
		// next openPort starts from nothing.
		if (!ok) release();
		sendState(ok ? CONN_STATE_CONNECTED : CONN_STATE_FAILED);
	}

	private boolean openBluetooth() throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || bluetoothAddress == null) return false;
		BluetoothDevice device = adapter.getRemoteDevice(bluetoothAddress);
		// Discovery is cancelled before connecting, because an ongoing scan slows down an RFCOMM
		// connection.
		adapter.cancelDiscovery();
		bluetoothSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
		bluetoothSocket.connect();
		output = bluetoothSocket.getOutputStream();
		return true;
	}

	private boolean openUsb() {
		if (usbDevice == null) return false;
		UsbManager manager = (UsbManager) appContext().getSystemService(Context.USB_SERVICE);
		if (manager == null) return false;
		// Takes the first bulk OUT endpoint found. The break only ends the inner loop, and the
		// usbOut check in the outer condition stops the scan of further interfaces.
		for (int i = 0; i < usbDevice.getInterfaceCount() && usbOut == null; i++) {
			UsbInterface intf = usbDevice.getInterface(i);
			for (int e = 0; e < intf.getEndpointCount(); e++) {
				UsbEndpoint ep = intf.getEndpoint(e);
				if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
					usbInterface = intf;
					usbOut = ep;
					break;
				}
			}
		}
		if (usbOut == null) return false;
		usbConnection = manager.openDevice(usbDevice);
		// Force-claims the interface, which detaches a kernel driver bound to it. A null
		// connection or a refused claim counts as failure.
		return usbConnection != null && usbConnection.claimInterface(usbInterface, true);
	}

	private void release() {
		// Each close has its own try, so one handle failing to close does not leave the others
		// open.
		try {
			if (output != null) output.close();
		} catch (IOException ignored) {
		}
		try {
			if (bluetoothSocket != null) bluetoothSocket.close();
		} catch (IOException ignored) {
		}
		try {
			if (socket != null) socket.close();
		} catch (IOException ignored) {
		}
		if (usbConnection != null) {
			if (usbInterface != null) usbConnection.releaseInterface(usbInterface);
			usbConnection.close();
		}
		output = null;
		bluetoothSocket = null;
		socket = null;
		usbConnection = null;
		usbInterface = null;
		usbOut = null;
	}

	/** Closes the connection of the printer in slot id and reports it disconnected. */
	public void closePort(int id) {
		connected = false;
		release();
		// The slot id given here is the one the disconnect broadcast carries.
		this.id = id;
		sendState(CONN_STATE_DISCONNECT);
	}

	/** Sends the command bytes to the printer, if it is connected. */
	public void sendData(final Vector<Byte> data) {
		if (!connected || data == null || data.isEmpty()) return;
		// Copied to an array on the caller's thread, so later changes to the Vector do not alter a
		// write already queued.
		final byte[] bytes = new byte[data.size()];
		for (int i = 0; i < bytes.length; i++) bytes[i] = data.get(i);
		writer.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (usbConnection != null && usbOut != null) {
						// USB data goes out in chunks of at most 16384 bytes, each with a 5000 ms
						// timeout, so 40000 bytes go as 16384, 16384 and 7232. A negative transfer
						// result fails the write.
						for (int off = 0; off < bytes.length; off += 16384) {
							int len = Math.min(16384, bytes.length - off);
							byte[] chunk = new byte[len];
							System.arraycopy(bytes, off, chunk, 0, len);
							if (usbConnection.bulkTransfer(usbOut, chunk, len, 5000) < 0) throw new IOException("usb write failed");
						}
					} else if (output != null) {
						output.write(bytes);
						output.flush();
					}
				} catch (IOException e) {
					Log.e(TAG, "send to " + getAddress() + ": " + e);
					// A failed write closes the port and broadcasts the disconnect for this
					// printer's slot.
					closePort(id);
				}
			}
		});
	}

	/** Sets up a printer and puts it in its slot (closing the one there before). */
	public static class PrinterBuilder {
		private final Printer printer = new Printer();

		public PrinterBuilder setId(int id) {
			printer.id = id;
			return this;
		}

		public PrinterBuilder setConnectionType(ConnectionType type) {
			printer.connectionType = type;
			return this;
		}

		public PrinterBuilder setIpAddress(String ip) {
			printer.ipAddress = ip;
			return this;
		}

		public PrinterBuilder setPort(int port) {
			printer.port = port;
			return this;
		}

		public PrinterBuilder setBluetoothAddress(String address) {
			printer.bluetoothAddress = address;
			return this;
		}

		public PrinterBuilder setUsbDevice(UsbDevice device) {
			printer.usbDevice = device;
			return this;
		}

		public PrinterBuilder setContext(Context context) {
			printer.context = context;
			return this;
		}

		public Printer build() {
			Printer old = printers[printer.id];
			// The old != printer check keeps a second build of the same builder from closing its
			// own printer. A connected predecessor is closed and reported disconnected for this
			// slot.
			if (old != null && old != printer && old.isConnected()) old.closePort(printer.id);
			// After this the old printer's executor takes no new writes; tasks already queued
			// still run, and then its thread ends.
			if (old != null && old != printer) old.writer.shutdown();
			printers[printer.id] = printer;
			return printer;
		}
	}
}
