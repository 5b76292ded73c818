/*
 * Shows the bonded devices at once and, after Scan, the unbonded devices that discovery broadcasts
 * report, in two lists that share one click handler. Picking a line returns its trailing address
 * with RESULT_OK. The result starts as RESULT_CANCELED in onCreate, so leaving any other way
 * reports a cancel. The receiver registered in onCreate is unregistered, and any discovery is
 * cancelled, in onDestroy.
 */
package com.ds.travelgamelibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the paired devices, and those a scan finds, and returns the picked one's address under
 * EXTRA_DEVICE_ADDRESS. Back cancels.
 */
@SuppressLint("MissingPermission")
public class DeviceListActivity extends Activity {

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mNewDevicesArrayAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        setResult(Activity.RESULT_CANCELED);

        final Button scanButton = (Button) findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                doDiscovery();
                // The button hides after one tap; doDiscovery restarts the scan in any case if one
                // is already running.
                v.setVisibility(View.GONE);
            }
        });

        ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);
        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
            // Each line is the name, a newline, then the address, which is the form the click
            // handler cuts the address from.
            pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
        }
        if (pairedDevicesArrayAdapter.isEmpty()) {
            // The placeholder gives the empty list something to show; the click handler takes only
            // lines of at least 17 characters.
            pairedDevicesArrayAdapter.add(getString(R.string.none_paired));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mBtAdapter is set only near the end of onCreate, hence the null check.
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }
        unregisterReceiver(mReceiver);
    }

    private void doDiscovery() {
        setTitle(R.string.scanning);
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
        // A scan already under way is cancelled so that startDiscovery begins a fresh one.
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        mBtAdapter.startDiscovery();
    }

    private final OnItemClickListener mDeviceClickListener = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            String info = ((TextView) v).getText().toString();
            // A device's line ends with its 17 character address
            if (info.length() < 17) {
                return;
            }
            mBtAdapter.cancelDiscovery();
            Intent intent = new Intent();
            // The last 17 characters are the address: the line "Phone 02\n00:11:22:33:44:02"
            // yields "00:11:22:33:44:02".
            intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.length() - 17));
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String line = device.getName() + "\n" + device.getAddress();
                // Bonded devices are already in the paired list. getPosition matches by equals, so
                // a device reported twice during one scan is listed only once.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED
                        && mNewDevicesArrayAdapter.getPosition(line) < 0) {
                    mNewDevicesArrayAdapter.add(line);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setTitle(R.string.select_device);
                // Runs when the scan ends; the placeholder appears only if the scan found nothing.
                if (mNewDevicesArrayAdapter.isEmpty()) {
                    mNewDevicesArrayAdapter.add(getString(R.string.none_found));
                }
            }
        }
    };
}
