/*
 * Manages the Bluetooth receipt printers saved for this store. onCreate loads saved devices from
 * DeviceDao into a DeviceListAdapter, wires the order-switch image to StorePrefs, and asks the
 * Bluetooth adapter to turn on in a background thread. The search button opens BluetoothDeviceList
 * for request 1; onActivityResult stores the picked address and name in BluetoothPrinter, saves
 * the device and reloads the list. The test button builds a sample receipt and sends it through
 * BluetoothPrinter.printAsync, whose status messages come back through the Handler as toasts.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import app.broadcast.StorePrefs;
import app.model2.OptionEntry;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.DeviceListAdapter;
import com.obnovia.xunxin.biz.qqcg.print.BluetoothPrinter;
import com.obnovia.xunxin.biz.qqcg.print.DeviceDao;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.io.IOException;
import java.util.List;

public class SearchDeviceActivity extends BaseActivity2 implements
		View.OnClickListener {
	private ListView deviceListView;
	private Button searchButton;
	private SharedPreferences prefs;
	private DeviceDao deviceDao;
	private List<OptionEntry> devices;
	private DeviceListAdapter deviceAdapter;
	private Button printButton;
	private ImageView switchView;
	
	// 蓝牙连接
	BluetoothSocket socket = null;
	/**
	 * Messages with what 11 or 12 show the describe string from their data as a long toast; other
	 * codes are ignored.
	 */
	private Handler handler = new Handler() {
		// 消息队列的处理
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11:
			case 12:
				Toast.makeText(SearchDeviceActivity.this,
						msg.getData().getString("describe"), Toast.LENGTH_LONG)
						.show();
				break;
			
			}
		}
	};

	private void toggleSearch() {
		BluetoothAdapter adapter = BluetoothPrinter.getAdapter();
		// When Bluetooth is on and no socket is held, the device picker opens; a held socket is
		// closed and cleared instead, and closing errors are ignored.
		if (adapter.isEnabled()) {
			if (socket == null) {
				Intent serverIntent = new Intent(SearchDeviceActivity.this,
						BluetoothDeviceList.class);
				startActivityForResult(serverIntent, 1);

			} else {
				try {
					socket.close();
					socket = null;
				} catch (IOException e) {
				}
			}
		} else {
			// When Bluetooth is off, enable runs on a separate thread and the user only gets a
			// toast, so search must be pressed again once the radio is up.
			new Thread() {
				@Override
				public void run() {
					BluetoothPrinter.getAdapter().enable();
				}
			}.start();
			Toast.makeText(SearchDeviceActivity.this, "正在打开蓝牙中...",
					Toast.LENGTH_LONG).show();
		}

	}
	
	private void initTitleBar() {
		TitleBar2 bar = getTitleBar();
		bar.setTitle("设备管理", Color.rgb(255, 255, 255));
		bar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				// The name falls back to the address when the result carries no name.
				BluetoothPrinter.lastDeviceAddress = data.getExtras()
						.getString("address");
				BluetoothPrinter.lastDeviceName = data.getExtras().getString(
						"name", BluetoothPrinter.lastDeviceAddress);

				// 将新设备写入数据库，如果已存在，则返回-1
				DeviceDao daao = new DeviceDao(SearchDeviceActivity.this);
				// The device is saved under the username from the prefs opened in onCreate, or an
				// empty string if none is stored.
				long id = daao.insertDevice(new OptionEntry(0, prefs.getString(
						"username", ""),
						BluetoothPrinter.lastDeviceName,
						BluetoothPrinter.lastDeviceAddress, true));
				if (id == -1) {
					Toast.makeText(SearchDeviceActivity.this, "设备已添加！",
							Toast.LENGTH_SHORT).show();
				}
				// The list is reloaded even when the device already existed, and the print button
				// is enabled because at least one device is now stored.
				devices = daao.getAllDevices();
				deviceAdapter.setDevices(devices);
				printButton.setEnabled(true);
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.bn_searchDevice:
			toggleSearch();
			break;

		case R.id.bn_printTest:
			// The sample receipt holds the store name, address and phone from StorePrefs and fixed
			// order fields, then two item rows, each with quantity 3, unit price 3.00 and amount
			// 9.00 (3 × 3.00).
			String text = "";
			text += "********* 全球采购打印测试 *********\n";
			text += StorePrefs.getInstance().getStoreName()+"\n";
			text += StorePrefs.getInstance().getStoreAddress()+"\n";
			text += StorePrefs.getInstance().getStoreTel()+"\n\n";
			text += "订单号:"+"0001"+"\n";
			text += "下单时间:"+"2015-01-01";
			text += "\n-------------------------------\n";
			text += "名字\t数量\t单价\t金额\n";
			for (int i = 0; i < 2; i++) {
				text +="商品"+(i+1)+"\t";
				text += "3"+"件\t";
				text += "3.00"+"\t";
				text += "9.00"+"\n";
			}
			text += "-------------------------------\t\n";
			text += "备注:\n\n";
			text += "合计 :"+"xxx"+StorePrefs.getInstance().getCurrencyUnit()+"\t\n";
			text += "订 购 人 :"+"xxx\t\n";
			text += "电  话 :"+"xxx"+"\t\n";
			text += "地  址 :"+"xxx"+"\t\n";
			text += "********* 全球采购打印测试 *********\n\n";
			text += "\n";
			// Printing goes only to the stored default device; with none stored, the user is asked
			// to connect a printer.
			if (deviceDao.getDefaultDevice() != null) {
				BluetoothPrinter.printAsync(SearchDeviceActivity.this, handler,
						deviceDao.getDefaultDevice().getAddress(), text, -1);
			} else
				Toast.makeText(this, "请连接打印机！", Toast.LENGTH_LONG).show();
			break;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.default_device_list);
		initTitleBar();
		switchView = (ImageView)findViewById(R.id.device_switch_iv);
		// For the order switch, 0 shows the closed image and any other value the open one; a tap
		// sets 1 when the value is 0 and sets 0 otherwise.
		if (StorePrefs.getInstance().getOrderSwitch() == 0) {
			switchView.setBackgroundResource(R.drawable.xunxin_close);
		}else{
			switchView.setBackgroundResource(R.drawable.xunxin_open);
		}
		switchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (StorePrefs.getInstance().getOrderSwitch() == 0) {
					StorePrefs.getInstance().setOrderSwitch(1);
					switchView.setBackgroundResource(R.drawable.xunxin_open);
				}else{
					StorePrefs.getInstance().setOrderSwitch(0);
					switchView.setBackgroundResource(R.drawable.xunxin_close);
				}
			}
		});
		deviceListView = (ListView) findViewById(R.id.lv_devicelist);
		searchButton = (Button) findViewById(R.id.bn_searchDevice);
		printButton = (Button) findViewById(R.id.bn_printTest);

		searchButton.setOnClickListener(this);
		printButton.setOnClickListener(this);

		deviceDao = new DeviceDao(this);
		devices = deviceDao.getAllDevices();
		// The print button is enabled here only when saved devices exist.
		if (devices != null && devices.size() != 0) {
			printButton.setEnabled(true);
		}
		deviceAdapter = new DeviceListAdapter(SearchDeviceActivity.this,
				devices, printButton);
		deviceAdapter.setDevices(devices);
		prefs = getSharedPreferences("FenWo",
				Context.MODE_PRIVATE);
		prefs.edit();

		BluetoothAdapter adapter = BluetoothPrinter.getAdapter();
		// Without a Bluetooth adapter the screen closes at once, before the list gets its adapter.
		if (adapter == null) {
			Toast.makeText(SearchDeviceActivity.this, "无法打开手机蓝牙，请确认手机是否有蓝牙功能！",
					Toast.LENGTH_LONG).show();
			finish();
			return;
		} else {
			new Thread() {
				@Override
				public void run() {
					// Enabling is requested off the UI thread, and only when the radio is off.
					if (!BluetoothPrinter.getAdapter().isEnabled()) {
						BluetoothPrinter.getAdapter().enable();
					}
				}
			}.start();
		}
		deviceListView.setAdapter(deviceAdapter);
	}
	
	
}
