/*
 * Sends text to a Bluetooth printer by address and reports progress and outcome to a Handler.
 * print checks for an adapter, then starts a worker thread that calls printToBluetooth. That
 * method turns Bluetooth on if needed, resolves the device, retries connectDevice, converts the
 * text to GBK with a CR before every LF, and writes it. State is kept in static fields, and
 * printToBluetooth is synchronized on the class, so concurrent jobs run one after another.
 */
package com.obnovia.xunxin.biz.qqcg.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class PrintService {
	/**
	 * Set by printToBluetooth for the current job and read by connectDevice, which depends on it
	 * being set first.
	 */
	static BluetoothDevice _device; 
	public static BluetoothAdapter _bluetooth;
	
	public static final String MY_UUID = "00001101-0000-1000-8000-00805F9B34FB";  

	public static String deviceAddress;

	public static String deviceName;

	
	static boolean isworking = false;
	
	static final int HANDLER_CONNECTING = 11;  		//handler message what 变量定义
	static final int HANDLER_RESULT = 12;
	
	
	static final int PRINT_ERROR_OK = 0;  			//handler message arg1 变量定义;蓝牙设备工作结果
	static final int PRINT_ERROR_BT_DISABLE = 1;
	static final int PRINT_ERROR_BT_DEVICE_FAILED = 2;
	static final int PRINT_ERROR_BT_CONNECT_FAILED = 3;
	static final int PRINT_ERROR_BT_DATA_ERROR = 4;
	
	/**
	 * Returns as soon as the thread starts; the class lock covers only the adapter check, and
	 * results arrive later through the handler. Two line breaks are appended after the text.
	 */
	public static synchronized void print(final Context context,final Handler handler,final String address,final String prtstr,final int count) {
		if (getBluetoothAdapter() == null) {
			sendMessage(handler, HANDLER_RESULT, PRINT_ERROR_BT_DISABLE,"无法打开手机蓝牙，请确认手机是否有蓝牙功能");
			return;
		}

		Thread t = new Thread() {

			@Override
			public void run() {

				printToBluetooth(context,handler, address, prtstr+"\r\n\r\n",count);
			}

		};
		t.start();
	}
	
	public static synchronized void printToBluetooth(Context context,Handler handler, String btaddress, String prtstr,int count) {

		// If Bluetooth is off, this polls isEnabled() up to 30 times one second apart, then waits 3
		// more seconds. An interrupt returns without sending any result message.
		if (!getBluetoothAdapter().isEnabled()) {
			getBluetoothAdapter().enable();

			sendMessage(handler, HANDLER_CONNECTING, PRINT_ERROR_OK, "打开蓝牙中...");
			int i = 0;
			for ( i = 0;i < 30;i ++) {

				if (getBluetoothAdapter().isEnabled() == false) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {

						e.printStackTrace();
						return;
					}
				}else {
					break;
				}
			}
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}

		}

		try {
			// getRemoteDevice rejects a malformed address with IllegalArgumentException, which is
			// reported as PRINT_ERROR_BT_DEVICE_FAILED.
			_device = getBluetoothAdapter().getRemoteDevice(btaddress);
		}catch (IllegalArgumentException e) {
			sendMessage(handler, HANDLER_RESULT, PRINT_ERROR_BT_DEVICE_FAILED,"获取设备错误:" + e.toString());
			return;
		}

		BluetoothSocket socket = null;
		// Up to 11 attempts (i from 0 through 10), stopping at the first socket; each failed
		// pairing attempt may post its own message.
		for (int i = 0;(socket == null) && (i <= 10);i ++) {
			socket =connectDevice(handler);
		}
		if(socket == null) {

			sendMessage(handler, HANDLER_RESULT, PRINT_ERROR_BT_CONNECT_FAILED,"设备连接错误");
			return ;

		}
		try {

			OutputStream os = socket.getOutputStream(); //得到打印机输出流
			byte []buf = prtstr.getBytes("GBK");

			int len = 0;
			// Example: "AB\nC" is 4 bytes with one LF, so tmp gets 5 bytes: A, B, CR, LF, C.
			for (int i = 0;i < buf.length;i ++) {
				if( buf[i] == '\n') {
					len ++;
				}
			}
			len +=buf.length;
			byte []tmp = new byte[len];
			int incr = 0;
			// 每个换行前补一个回车
			for (int i = 0;i < buf.length;i ++ ) {
				if (buf[i] =='\n') {
					tmp[incr++] = '\r';
					tmp[incr++] = '\n';
				}
				else {
					tmp[incr++] = buf[i];
				}
			}
			os.write(tmp);

			sendMessage(handler, HANDLER_RESULT, PRINT_ERROR_OK,"打印成功！");

		} catch (IOException e) {
			e.printStackTrace();
			sendMessage(handler, HANDLER_RESULT, PRINT_ERROR_BT_DATA_ERROR,"数据传输错误:" + e.toString());
		}finally {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();				
			}
		}
		return ;
	}
	
	protected static BluetoothSocket connectDevice(Handler handler) {
		BluetoothSocket socket = null;
		try {
			
			// createBond is invoked reflectively and only starts pairing, so the connect below can
			// still fail and fall back on the caller's retry loop.
			if (_device.getBondState() == BluetoothDevice.BOND_NONE) {

				Method _method = BluetoothDevice.class.getMethod("createBond", new Class[0]);
				Log.e("TAG", "开始配对");
				_method.invoke(_device);
			}
		}catch (Exception e) {
			sendMessage(handler, HANDLER_RESULT, PRINT_ERROR_BT_CONNECT_FAILED,"打印机配对失败,等待重新配对！");
			return null;
		}
		
		try {
			socket = _device.createRfcommSocketToServiceRecord(UUID.fromString(MY_UUID));
			socket.connect();
			
		} catch (IOException ioex) {
        	System.out.println("socket.connect ioexception");
        	ioex.printStackTrace();
        	// The socket is closed and null is returned so the caller's loop can try again.
        	if (socket != null) {
        		try {
        			socket.close();
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        	}
        	return null;
        }
		return socket;
	}

	public static BluetoothAdapter getBluetoothAdapter() {
		// Cached after the first lookup; getDefaultAdapter returns null on hardware without
		// Bluetooth, which print reports as PRINT_ERROR_BT_DISABLE.
		if ( _bluetooth == null) {
			_bluetooth = BluetoothAdapter.getDefaultAdapter();
		}
		return _bluetooth;
	}
	/**
	 * The code goes into the Bundle under "result" and the text under "describe"; the handler must
	 * be non-null, and the returned boolean is Handler.sendMessage's result.
	 */
	public static boolean sendMessage(Handler handler,int what,int arg,String description) {

		Message msg = new Message();
		msg.what = what;
		Bundle b = new Bundle();
		b.putInt("result", arg);
		b.putString("describe", description);
		msg.setData(b);
		return handler.sendMessage(msg);
	}
}
