package com.obnovia.xunxin.biz.qqcg.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.printer.support.ToastUtil;

import java.util.Set;

/**
 * Lists any paired devices and devices detected in the area after discovery. When a device is chosen by the
 * user, the MAC address of the device is sent back to the parent Activity in the result Intent.
 */
public class BluetoothDeviceList extends Activity {

    private BluetoothAdapter bluetoothAdapter;

    private ArrayAdapter<String> pairedDevicesAdapter;
    private ArrayAdapter<String> newDevicesAdapter;

    private ListView pairedListView = null;
    private ListView newListView = null;
    private TextView pairedTitle = null;
    private Button scanButton = null;

    /**
     * Cancels any discovery already running before starting a new one, so each press begins a
     * fresh scan.
     */
    private void startScan() {
        if (bluetoothAdapter == null) {
            return;
        }
        if (newDevicesAdapter == null) {
            setupDeviceLists();
        }
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.scaning);
        newListView.setVisibility(View.VISIBLE);

        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();
    }

    /**
     * The device lists are built once Bluetooth is on. If there is no adapter, both list adapters
     * stay null; if the user declines to enable it, they are built when a scan starts.
     */
    private void checkBluetooth() {
        // Get the local Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            ToastUtil.show(this, "Bluetooth is not supported by the device");
        } else {

            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Request code 2 must match the case handled in onActivityResult.
                startActivityForResult(enableBluetoothIntent, 2);
            } else {
                setupDeviceLists();
            }
        }
    }

    /**
     * Both lists share one click listener. Every entry is "name\naddress", and the listener reads
     * the address from the last 17 characters.
     */
    protected void setupDeviceLists() {

        pairedDevicesAdapter = new ArrayAdapter<String>(this, R.layout.bluetooth_device_name_item);
        newDevicesAdapter = new ArrayAdapter<String>(this, R.layout.bluetooth_device_name_item);

        // Set up the ListView for paired devices
        pairedListView.setAdapter(pairedDevicesAdapter);
        pairedListView.setOnItemClickListener(deviceClickListener);

        // Set up the ListView for newly discovered devices
        newListView.setAdapter(newDevicesAdapter);
        newListView.setOnItemClickListener(deviceClickListener);

        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        // If there are paired devices, add each one to the ArrayAdapter
        if (pairedDevices.size() > 0) {
            pairedTitle.setVisibility(View.VISIBLE);
            for (BluetoothDevice device : pairedDevices) {
                // For example, "Printer\n00:11:22:33:44:55". The address is always 17 characters.
                pairedDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        } else {
            // This placeholder text is compared against in the click listener, which ignores taps
            // on it.
            String noDevices = getResources().getText(R.string.none_paired).toString();
            pairedDevicesAdapter.add(noDevices);
        }
    }

    /**
     * Only the enable-Bluetooth request (code 2) is handled, and only RESULT_OK builds the lists.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case 2:
            if (resultCode == Activity.RESULT_OK) {

                setupDeviceLists();
            } else {
                Toast.makeText(this, R.string.bluetooth_is_not_enabled, Toast.LENGTH_SHORT).show();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the window
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.dialog_bluetooth_list);

        Log.e("DeviceListActivity", "On Create");
        pairedTitle = (TextView) findViewById(R.id.tvPairedDevices);
        pairedListView = (ListView) findViewById(R.id.lvPairedDevices);

        TextView newDiveceTitle = (TextView) findViewById(R.id.tvNewDevices);
        newListView = (ListView) findViewById(R.id.lvNewDevices);
        scanButton = (Button) findViewById(R.id.btBluetoothScan);

        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The scan button hides itself after the first press, so a scan can't be started
                // again from here.
                v.setVisibility(View.GONE);
                startScan();
            }
        });

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver is registered for two filters. The single unregisterReceiver in
        // onDestroy removes both.
        this.registerReceiver(receiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(receiver, filter);

        // This runs after the views are looked up, because setupDeviceLists uses pairedListView,
        // newListView and pairedTitle.
        checkBluetooth();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Make sure we're not doing discovery anymore
        if (bluetoothAdapter != null) {
            // Discovery belongs to the adapter, not the activity, so it keeps running unless
            // cancelled here.
            bluetoothAdapter.cancelDiscovery();
        }

        // Unregister broadcast listeners
        if (receiver != null) {
            this.unregisterReceiver(receiver);
        }
    }

    /**
     * The on-click listener for all devices in the ListViews
     */
    private AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
            // Cancel discovery because it's costly
            bluetoothAdapter.cancelDiscovery();

            // Get the device MAC address, which is the last 17 chars in
            // the View
            String info = ((TextView) v).getText().toString();
            String paired = getResources().getText(R.string.none_paired).toString();
            String newdecive = getResources().getText(R.string.none_bluetooth_device_found).toString();

            Log.i("tag", info);
            // Taps on the "none paired" or "none found" placeholders do nothing and leave the
            // activity open.
            if (!info.equals(paired) && !info.equals(newdecive)) {

                // Takes the last 17 characters. "Printer\n00:11:22:33:44:55" gives
                // "00:11:22:33:44:55".
                String address = info.substring(info.length() - 17);

                // Create the result Intent and include the MAC address
                Intent intent = new Intent();
                // The caller reads the chosen MAC address from the "address" extra.
                intent.putExtra("address", address);

                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    };

    /**
     * The BroadcastReceiver that listens for discovered devices and changes the title when discovery is finished
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Paired devices are already listed, so skip them here
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    return;
                }
                if (newDevicesAdapter == null) {
                    return;
                }

                // Add the name and address to an array adapter to show in a
                // ListView
                newDevicesAdapter.add(device.getName() + "\n" + device.getAddress());

                // When discovery is finished, change the Activity title
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setProgressBarIndeterminateVisibility(false);
                setTitle(R.string.select_bluetooth_device);
                if (newDevicesAdapter == null) {
                    return;
                }
                Log.i("tag", "finish discovery" + newDevicesAdapter.getCount());

                // The placeholder is added only when discovery found nothing. It then shows as a
                // row that ignores taps.
                if (newDevicesAdapter.getCount() == 0) {
                    String noDevices = getResources().getText(R.string.none_bluetooth_device_found).toString();
                    newDevicesAdapter.add(noDevices);
                }
                return;
            }
        }
    };

}
