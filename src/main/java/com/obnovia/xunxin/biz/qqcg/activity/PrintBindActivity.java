/*
 * Shows one PrintConfig, received in the launching intent under "print_bean", lets the user choose
 * USB, Bluetooth or WiFi, and connects or disconnects the entry of the Printer.getPrinters() array
 * whose index is that config's storePrintId. A connect request goes from the connect/disconnect
 * button through the handler: message 1 toggles a slot, and message 9 first builds a WiFi printer
 * and then posts 1. Opening a port runs on a pool task. Connection-state broadcasts come back
 * through connectionReceiver, which edits the same PrintConfig object and the labels.
 * selectedIndex is shared by the handler, the receiver and every builder call, so it must point at
 * the target slot before any of them runs.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.db.dao.PrintDeviceDao;
import app.model2.PrintConfig;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.printer.support.NamedThreadFactory;
import com.obnovia.xunxin.biz.qqcg.printer.support.Printer;
import com.obnovia.xunxin.biz.qqcg.printer.support.ThreadPoolManager;
import com.obnovia.xunxin.biz.qqcg.printer.support.ToastUtil;

/**
 * Dialog-style screen that binds one PrintConfig to a USB, Bluetooth or WiFi printer. Changes are
 * written back to XunXinBizApplication.printConfigs and PrintDeviceDao on confirm or
 * disconnect.
 */
public class PrintBindActivity extends Activity {

    private ConstraintLayout printLayout;
    private ImageView dismissImage;
    private TextView sureButton;
    private TextView printNameText;
    private TextView printStateText;
    private TextView selectPrintTypeText;
    private TextView cancelButton;
    private LinearLayout printTypeLayout;
    private LinearLayout printTypeListLayout;
    private TextView usbButton;
    private TextView bluetoothButton;
    private TextView wifiButton;
    private LinearLayout printInfoLayout;
    private TextView printInfoText;
    private EditText wifiEditText;

    /**
     * Set in onCreate; onDestroy only clears this reference.
     */
    private UsbManager usbManager;
    private Context context;
    /**
     * Edited in place by every listener and callback, and copied into
     * XunXinBizApplication.printConfigs only by the sure and disconnect paths.
     */
    private PrintConfig printConfig;
    private NamedThreadFactory threadFactory;

    /**
     * Slot in printers that builders receive through setId and the handler toggles. onCreate sets
     * it from storePrintId, message 1 overwrites it with arg1, and a disconnect broadcast with a
     * valid id also overwrites it.
     */
    private int selectedIndex = 0;
    private Printer currentPrinter = null;
    /**
     * Loaded from Printer.getPrinters() in updateViews and indexed by selectedIndex or
     * storePrintId.
     */
    private Printer[] printers;
    /**
     * Taken from ThreadPoolManager.getInstance() each time a port has to be opened.
     */
    private ThreadPoolManager taskExecutor = null;

    /**
     * Message 1 toggles the connection of slot arg1. Message 9 builds a WiFi printer from the "Ip"
     * and "Port" bundle entries and then posts message 1 for the same slot. Other codes fall
     * through both cases and do nothing.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    // 设置当前的选中的item项
                    selectedIndex = message.arg1;
                    // 连接选中的打印机
                    if (printers[selectedIndex] == null) {
                        Toast.makeText(PrintBindActivity.this, "请先配置好端口信息",
                                Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        boolean connectState = printers[selectedIndex]
                                .isConnected();
                        // A connected printer is closed directly on the handler's thread. An
                        // unconnected one is opened as a task handed to the pool.
                        if (connectState) {
                            printers[selectedIndex]
                                    .closePort(selectedIndex);
                        } else {
                            taskExecutor = ThreadPoolManager.getInstance();
                            taskExecutor.addTask(threadFactory.newThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The task reads selectedIndex when it runs, not when it is
                                    // queued, so the index must not change between posting and
                                    // running.
                                    printers[selectedIndex]
                                            .openPort();
                                }
                            }));
                        }
                    }

                    break;
                case 9:
                    // Both values come from the cancel button's WiFi branch, where the port is
                    // always the string "9100".
                    String ipAddress = message.getData().getString("Ip");
                    String port = message.getData().getString("Port");
                    Printer.PrinterBuilder wifiPrinter = new Printer.PrinterBuilder();
                    wifiPrinter.setConnectionType(Printer.ConnectionType.WIFI);
                    wifiPrinter.setIpAddress(ipAddress);
                    wifiPrinter.setId(selectedIndex);
                    // Integer.parseInt turns "9100" into 9100; a non-numeric port string would
                    // throw NumberFormatException here.
                    wifiPrinter.setPort(Integer.parseInt(port));
                    wifiPrinter.build();
                    // Re-posting message 1 with the same index makes the newly built WiFi printer
                    // go through the normal open/close toggle.
                    Message msgPrinter = new Message();
                    msgPrinter.what = 1;
                    msgPrinter.arg1 = selectedIndex;
                    handler.sendMessage(msgPrinter);
            }
        }
    };
    /**
     * Maps the action string to a small code n first, then dispatches on n. An action not listed
     * leaves n at -1 and is ignored.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int n = -1;
            switch (action) {
                case "com.android.example.USB_PERMISSION":
                    n = 0;
                    break;
                case "android.hardware.usb.action.USB_DEVICE_DETACHED":
                    n = 1;
                    break;
                case "android.bluetooth.device.action.ACL_DISCONNECTED":
                    n = 2;
                    break;
                case "action_connect_state":
                    n = 3;
                    break;
            }
            switch (n) {
                case 0:
                    // Locks on the receiver instance, so two USB permission results are handled
                    // one at a time.
                    synchronized (this) {
                        UsbDevice usbDevice = (UsbDevice) intent
                                .getParcelableExtra("device");
                        // A connection is made only when permission is granted and the "device"
                        // extra is present. A denial is only logged.
                        if (intent.getBooleanExtra(
                                UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (usbDevice != null) {
                                // 获取到设备的操作权限
                                System.out.println("permission ok for device "
                                        + usbDevice);
                                // 用户授权，则连接usb设备
                                connectUsbDevice(usbDevice);
                            }
                        } else {
                            System.out
                                    .println("permission denied for device "
                                            + usbDevice);
                        }
                    }
                    break;
                case 2:
                    handler.obtainMessage(7).sendToTarget();
                    break;
                case 1:
                    handler.obtainMessage(7).sendToTarget();
                    break;
                case 3:
                    // The default of -1 matches none of the cases below, so a broadcast without a
                    // "state" extra is ignored.
                    int state = intent.getIntExtra("state", -1);
                    switch (state) {
                        // connected
                        case 1152:
                            // Uses the current selectedIndex, because the connected case reads no
                            // "id" extra.
                            onPrinterConnected();
                            break;
                        // disconnected
                        case 144:
                            int id = intent.getIntExtra(
                                    "id", -1);
                            // A missing id (-1) or one outside printers leaves selectedIndex
                            // unchanged.
                            if (printers != null && id >= 0 && id < printers.length) {
                                selectedIndex = id;
                            }
                            ToastUtil.show(PrintBindActivity.this,
                                    getString(R.string.str_conn_state_disconnect));
                            break;
                        // connection failed
                        case 576:
                            ToastUtil.show(PrintBindActivity.this,
                                    getString(R.string.str_conn_fail));
                            break;
                        // connecting
                        case 288:
                            ToastUtil.show(PrintBindActivity.this,
                                    getString(R.string.connecting));
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Builds the text stored in memo for a printer. A null printer gives the init_port_info
     * string; Bluetooth gives its address, USB its device name, and WiFi its IP. A null type gives
     * the port string, because no later branch matches null. A USB printer without a device, or a
     * serial port, gives an empty string. For example, a USB printer whose device reports the name
     * "/dev/bus/usb/001/002" returns exactly that name.
     */
    private String getPortName(Printer printer) {
        String strPortName = new String();
        if (printer != null) {
            Printer.ConnectionType type = printer.getConnectionType();
            if (type == null) {
                strPortName = getString(R.string.port);
            }
            if (type == Printer.ConnectionType.BLUETOOTH) {
                strPortName = printer.getBluetoothAddress();
            } else if (type == Printer.ConnectionType.USB) {
                UsbDevice usbDevice = printer.getUsbDevice();
                if (usbDevice != null) {
                    strPortName = usbDevice.getDeviceName();
                }
            } else if (type == Printer.ConnectionType.WIFI) {
                strPortName = printer.getIpAddress();
            } else if (type == Printer.ConnectionType.SERIAL_PORT) {

            }
        } else {
            strPortName = getString(R.string.init_port_info);
        }
        return strPortName;
    }

    /**
     * Builds a USB printer for slot selectedIndex with this activity as its context. It then reads
     * the port name back from printers[selectedIndex] into memo and shows it.
     */
    private void connectUsbDevice(UsbDevice usbDevice) {
        Printer.PrinterBuilder usbPrinter = new Printer.PrinterBuilder();
        usbPrinter.setId(selectedIndex);
        usbPrinter.setConnectionType(Printer.ConnectionType.USB);
        usbPrinter.setUsbDevice(usbDevice);
        usbPrinter.setContext(this);
        usbPrinter.build();
        printConfig.memo = getPortName(printers[selectedIndex]);
        printInfoText.setText(printConfig.memo);
    }

    /**
     * Must run after findViews, because it writes to the looked-up views. An empty memo shows the
     * unbound state; otherwise spare1 == 0 shows not connected and any other value shows
     * connected.
     */
    private void updateViews() {
        printers = Printer.getPrinters();
        printNameText.setText(printConfig.printName);
        if (TextUtils.isEmpty(printConfig.memo)) {
            printStateText.setText("未绑定");
            printStateText.setBackground(context.getResources().getDrawable(R.drawable.print_state3_bg));
        } else {
            if (printConfig.spare1 == 0) {
                printStateText.setText("未连接");
                printStateText.setBackground(context.getResources().getDrawable(R.drawable.print_state1_bg));
            } else {
                printStateText.setText("已连接");
                printStateText.setBackground(context.getResources().getDrawable(R.drawable.print_state2_bg));
            }
        }
        // A bound config (memo set) opens on its stored type; an unbound one, whose spare3 is
        // still the unset 0, or an unknown type opens on Bluetooth (1). The type buttons then
        // encode 0 as USB, 1 as Bluetooth and 2 as WiFi.
        if (TextUtils.isEmpty(printConfig.memo) || printConfig.spare3 < 0 || printConfig.spare3 > 2) {
            // For example, an unbound config with spare3 = 0 becomes 1 here, so the dialog opens
            // on Bluetooth rather than USB.
            printConfig.spare3 = 1;
        }
        switch (printConfig.spare3) {
            // WiFi keeps its address in the edit text and hides the info row. The other two types
            // show memo in printInfoText.
            case 2:
                selectPrintTypeText.setText(context.getResources().getString(R.string.wifidyj));
                printInfoLayout.setVisibility(View.GONE);
                wifiEditText.setVisibility(View.VISIBLE);
                wifiEditText.setText(printConfig.memo);
                break;
            case 1:
                selectPrintTypeText.setText(context.getResources().getString(R.string.lanyadyj));
                printInfoLayout.setVisibility(View.VISIBLE);
                wifiEditText.setVisibility(View.GONE);
                printInfoText.setText(printConfig.memo);
                break;
            case 0:
                selectPrintTypeText.setText(context.getResources().getString(R.string.usbdyj));
                printInfoLayout.setVisibility(View.VISIBLE);
                wifiEditText.setVisibility(View.GONE);
                printInfoText.setText(printConfig.memo);
                break;
        }
        // The same spare1 test picks the button face: 0 shows the lianjie text and blue style, and
        // anything else shows the duankai text and its style.
        if (printConfig.spare1 == 0) {
            cancelButton.setBackground(context.getResources().getDrawable(R.drawable.popup_cancel_bt_bg));
            cancelButton.setTextColor(context.getResources().getColor(R.color.lan));
            cancelButton.setText(context.getResources().getString(R.string.lianjie));
        } else {
            cancelButton.setBackground(context.getResources().getDrawable(R.drawable.popup_cancel_dk_bg));
            cancelButton.setTextColor(context.getResources().getColor(R.color.print_dk_bg));
            cancelButton.setText(context.getResources().getString(R.string.duankai));
        }
        // onDestroy unregisters this receiver once, so this registration should happen only once
        // per activity instance.
        IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
        filter.addAction("action_connect_state");
        registerReceiver(connectionReceiver, filter);
    }

    private void bindListeners() {
        // Tapping the dialog background collapses the type list that printTypeLayout opens.
        printLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printTypeListLayout.setVisibility(View.GONE);
            }
        });
        printTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printTypeListLayout.setVisibility(View.VISIBLE);
            }
        });

        dismissImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        usbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Binding data is cleared only when the type really changes. For example, spare3 =
                // 1 with an address in memo, followed by a tap on USB, sets memo to "" and spare1
                // to 0, while tapping USB again keeps the binding.
                if (printConfig.spare3 != 0) {
                    printConfig.spare1 = 0;
                    printConfig.memo = "";
                    printInfoText.setText("");
                    printStateText.setText("未连接");
                    printStateText.setBackground(context.getResources().getDrawable(R.drawable.print_state1_bg));
                    cancelButton.setBackground(context.getResources().getDrawable(R.drawable.popup_cancel_bt_bg));
                    cancelButton.setTextColor(context.getResources().getColor(R.color.lan));
                    cancelButton.setText(context.getResources().getString(R.string.lianjie));
                }
                printTypeListLayout.setVisibility(View.GONE);
                selectPrintTypeText.setText(context.getResources().getString(R.string.usbdyj));
                printConfig.spare3 = 0;
                printInfoLayout.setVisibility(View.VISIBLE);
                printInfoText.setVisibility(View.VISIBLE);
                wifiEditText.setVisibility(View.GONE);
            }
        });

        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (printConfig.spare3 != 1) {
                    printConfig.spare1 = 0;
                    printConfig.memo = "";
                    printInfoText.setText("");
                    printStateText.setText("未连接");
                    printStateText.setBackground(context.getResources().getDrawable(R.drawable.print_state1_bg));
                    cancelButton.setBackground(context.getResources().getDrawable(R.drawable.popup_cancel_bt_bg));
                    cancelButton.setTextColor(context.getResources().getColor(R.color.lan));
                    cancelButton.setText(context.getResources().getString(R.string.lianjie));
                }
                printTypeListLayout.setVisibility(View.GONE);
                selectPrintTypeText.setText(context.getResources().getString(R.string.lanyadyj));
                printConfig.spare3 = 1;
                printInfoLayout.setVisibility(View.VISIBLE);
                printInfoText.setVisibility(View.VISIBLE);
                wifiEditText.setVisibility(View.GONE);
            }
        });


        wifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the other type buttons, except that WiFi clears the edit text and
                // hides the info row, because its address is typed rather than picked.
                if (printConfig.spare3 != 2) {
                    printConfig.spare1 = 0;
                    printConfig.memo = "";
                    wifiEditText.setText("");
                    printStateText.setText("未连接");
                    printStateText.setBackground(context.getResources().getDrawable(R.drawable.print_state1_bg));
                    cancelButton.setBackground(context.getResources().getDrawable(R.drawable.popup_cancel_bt_bg));
                    cancelButton.setTextColor(context.getResources().getColor(R.color.lan));
                    cancelButton.setText(context.getResources().getString(R.string.lianjie));
                }
                printTypeListLayout.setVisibility(View.GONE);
                selectPrintTypeText.setText(context.getResources().getString(R.string.wifidyj));
                printConfig.spare3 = 2;
                printInfoLayout.setVisibility(View.GONE);
                printInfoText.setVisibility(View.GONE);
                wifiEditText.setVisibility(View.VISIBLE);
            }
        });

        printInfoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only Bluetooth (1) opens BluetoothDeviceList, with request code 1.
                // onActivityResult handles the result. USB and WiFi do nothing on this tap.
                switch (printConfig.spare3) {
                    case 0:
                        break;
                    case 1:
                        Intent blueIntent = new Intent(context, BluetoothDeviceList.class);
                        startActivityForResult(blueIntent, 1);
                        break;
                }
            }
        });

        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every config with a matching storePrintId is replaced and persisted, because the
                // loop does not stop at the first match. A WiFi address is read from the edit text
                // only at this point.
                for (int i = 0; i < XunXinBizApplication.printConfigs.size(); i++) {
                    if (printConfig.storePrintId == XunXinBizApplication.printConfigs.get(i).storePrintId) {
                        if (printConfig.spare3 == 2) {
                            printConfig.memo = wifiEditText.getText().toString();
                        }
                        XunXinBizApplication.printConfigs.set(i, printConfig);
                        PrintDeviceDao.getInstance().updateDeviceInfo(printConfig);
                    }
                }
                if (currentPrinter != null) {
                    // The stored printer is written into printers at slot storePrintId only when
                    // its port name equals the saved memo.
                    if (currentPrinter.getPortName().equals(printConfig.memo)) {
                        printers[printConfig.storePrintId] = currentPrinter;
                    }
                }
                // Broadcasts the refresh action before finishing, so anything listening receives
                // it while the updated configs are already in printConfigs.
                Intent intent = new Intent();
                intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshPrint");
                context.sendBroadcast(intent);
                finish();
            }
        });

        // Works as a toggle on spare1: a non-zero value disconnects and saves, and zero starts a
        // connection.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Maps spare3 to a connectPrinter type code: USB 0 becomes 2, Bluetooth 1 becomes
                // 1, and any other value becomes 3. For example, spare3 = 2 gives 3, but WiFi
                // never reaches connectPrinter, because it takes the message 9 branch.
                int printType = printConfig.spare3 == 0 ? 2 : (printConfig.spare3 == 1 ? 1 : 3);
                if (printConfig.spare1 != 0) {
                    printConfig.spare1 = 0;
                    printConfig.spare2 = 0;
                    printStateText.setText("未连接");
                    printStateText.setBackground(context.getResources().getDrawable(R.drawable.print_state1_bg));
                    cancelButton.setBackground(context.getResources().getDrawable(R.drawable.popup_cancel_bt_bg));
                    cancelButton.setTextColor(context.getResources().getColor(R.color.lan));
                    cancelButton.setText(context.getResources().getString(R.string.lianjie));

                    // The port is closed only if the slot holds a printer that reports itself
                    // connected, so an empty slot still gets its labels reset and its state saved.
                    if (printers[printConfig.storePrintId] != null &&
                            printers[printConfig.storePrintId].isConnected()) {
                        printers[printConfig.storePrintId].closePort(printConfig.storePrintId);
                    }
                    // Unlike the sure button, this loop stops after the first matching config.
                    for (int i = 0; i < XunXinBizApplication.printConfigs.size(); i++) {
                        if (printConfig.storePrintId == XunXinBizApplication.printConfigs.get(i).storePrintId) {
                            XunXinBizApplication.printConfigs.set(i, printConfig);
                            PrintDeviceDao.getInstance().updateDeviceInfo(printConfig);
                            break;
                        }
                    }
                    return;
                } else {
                    Message msgLink = null;
                    // Set first, because connectPrinter and both handler messages read
                    // selectedIndex.
                    selectedIndex = printConfig.storePrintId;
                    // With code 1, connectPrinter builds a Bluetooth printer from memo. With USB's
                    // code 2 it builds nothing, so message 1 toggles whatever printer is already
                    // in the slot, for example one built by connectUsbDevice.
                    if (printConfig.spare3 == 0 || printConfig.spare3 == 1) {
                        PrintBindActivity.this.connectPrinter(printType, printConfig.memo);
                        msgLink = new Message();
                        msgLink.what = 1;
                        msgLink.arg1 = printConfig.storePrintId;
                    } else {
                        // Empties the shared slot before message 9 builds a new WiFi printer for
                        // it, using the typed IP and the fixed port 9100.
                        Printer.getPrinters()[selectedIndex] = null;
                        msgLink = Message.obtain();
                        msgLink.what = 9;
                        msgLink.arg1 = printConfig.storePrintId;
                        Bundle bundle = new Bundle();
                        String ipAddress = wifiEditText.getText().toString();
                        String port = String.valueOf(9100);
                        bundle.putString("Ip", ipAddress);
                        bundle.putString("Port", port);
                        msgLink.setData(bundle);
                    }
                    // The handler runs the message later on the thread whose looper it was created
                    // with, not inside this click.
                    handler.sendMessage(msgLink);
                }
            }
        });
    }

    /**
     * Must run before updateViews and bindListeners, which read these fields without null checks.
     */
    private void findViews() {
        printLayout = findViewById(R.id.print_cl);
        RelativeLayout untouchLayout = findViewById(R.id.popup_untouch_rl);
        sureButton = findViewById(R.id.sure_tv);
        printNameText = findViewById(R.id.print_name_tv);
        printStateText = findViewById(R.id.print_state_tv);
        selectPrintTypeText = findViewById(R.id.select_print_type_tv);
        cancelButton = findViewById(R.id.cancel_tv);
        printTypeLayout = findViewById(R.id.print_ty_ll);
        printTypeListLayout = findViewById(R.id.print_type_list_ll);
        usbButton = findViewById(R.id.print_usb_tv);
        bluetoothButton = findViewById(R.id.print_bluetooth_tv);
        wifiButton = findViewById(R.id.print_wifi_tv);
        printInfoLayout = findViewById(R.id.print_info_ll);
        printInfoText = findViewById(R.id.print_info_tv);
        wifiEditText = findViewById(R.id.print_wifi_et);
        dismissImage = findViewById(R.id.dismiss_iv);
    }

    /**
     * Reads the port name of printers[selectedIndex] into memo and writes it back to the printer
     * through setPortName. It then sets spare1 and spare2 to 1, which updateViews and the cancel
     * button read as connected.
     */
    public void onPrinterConnected() {
        ToastUtil.show(PrintBindActivity.this,
                getString(R.string.str_conn_state_connected));
        printConfig.memo = getPortName(printers[selectedIndex]);
        if (printers[selectedIndex] != null) {
            printers[selectedIndex].setPortName(printConfig.memo);
        }
        printInfoText.setText(printConfig.memo);
        printConfig.spare1 = 1;
        printConfig.spare2 = 1;
        printStateText.setText("已连接");
        printStateText.setBackground(context.getResources().getDrawable(R.drawable.print_state2_bg));
        // spare1 was set to 1 just above, so the duankai button styling is applied here.
        if (printConfig.spare1 == 0) {
            cancelButton.setBackground(context.getResources().getDrawable(R.drawable.popup_cancel_bt_bg));
            cancelButton.setTextColor(context.getResources().getColor(R.color.tab_select));
            cancelButton.setText(context.getResources().getString(R.string.lianjie));
        } else {
            cancelButton.setBackground(context.getResources().getDrawable(R.drawable.popup_cancel_dk_bg));
            cancelButton.setTextColor(context.getResources().getColor(R.color.print_dk_bg));
            cancelButton.setText(context.getResources().getString(R.string.duankai));
        }
    }

    /**
     * Builds a printer for slot selectedIndex. Type 1 builds a Bluetooth printer at the given
     * address, and type 7 builds a WiFi printer at that IP with port 9100. Any other type,
     * including 2 and 3, builds nothing.
     */
    public void connectPrinter(int type, String address) {
        // 开始连接
        switch (type) {
            case 1:
                Printer.PrinterBuilder bluetoothPrinter = new Printer.PrinterBuilder();
                bluetoothPrinter.setConnectionType(Printer.ConnectionType.BLUETOOTH);
                bluetoothPrinter.setBluetoothAddress(address);
                bluetoothPrinter.setId(selectedIndex);
                bluetoothPrinter.build();
                break;
            case 2:

                break;
            case 7:
                String port = String.valueOf(9100);
                Printer.PrinterBuilder wifiPrinter = new Printer.PrinterBuilder();
                wifiPrinter.setConnectionType(Printer.ConnectionType.WIFI);
                wifiPrinter.setIpAddress(address);
                wifiPrinter.setId(selectedIndex);
                wifiPrinter.setPort(Integer.parseInt(port));
                wifiPrinter.build();
                break;
        }
    }

    /**
     * Handles only RESULT_OK with request code 1, the request sent by the Bluetooth row. Any other
     * result leaves memo unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (resultCode) {
            case RESULT_OK:
                if (requestCode == 1) {
                    // 获得设备MAC地址
                    String address = data
                            .getStringExtra("address");
                    // Builds a Bluetooth printer in slot selectedIndex from the "address" extra.
                    // getPortName then returns that address, and it is stored in memo and shown.
                    Printer.PrinterBuilder bluetoothPrinter = new Printer.PrinterBuilder();
                    bluetoothPrinter.setConnectionType(Printer.ConnectionType.BLUETOOTH);
                    bluetoothPrinter.setBluetoothAddress(address);
                    bluetoothPrinter.setId(selectedIndex);
                    bluetoothPrinter.build();
                    printConfig.memo = getPortName(printers[selectedIndex]);
                    printInfoText.setText(printConfig.memo);
                }
        }
    }

    /**
     * The order matters: selectedIndex comes from the config before any view work, findViews fills
     * the fields, updateViews reads them and registers the receiver, and bindListeners attaches
     * the clicks. A missing "print_bean" extra makes storePrintId throw NullPointerException.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.print_bind_popup);
        usbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
        context = PrintBindActivity.this;
        threadFactory = new NamedThreadFactory("PrintBindActivity");
        printConfig = (PrintConfig) getIntent().getSerializableExtra("print_bean");
        selectedIndex = printConfig.storePrintId;
        findViews();
        updateViews();
        bindListeners();
    }

    /**
     * Undoes the registration made in updateViews.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(connectionReceiver);
        // 释放系统的USB_Service
        if (usbManager != null) {
            usbManager = null;
        }
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }
}
