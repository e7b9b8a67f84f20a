/*
 * Collects classic Bluetooth devices into two lists kept in step, the BluetoothDevice objects and
 * their display lines, so a list position picks the matching device. onCreate sets a cancelled
 * result first and then calls startDiscovery, which subclasses replace with their own kind of
 * scan. onDestroy calls stopDiscovery, so start and stop must stay paired in any override.
 */
package com.welmelio.android.ipantman.bt;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the paired and discovered classic Bluetooth devices. Picking one returns its address, name
 * and type ("BT") to the caller as RESULT_OK.
 */
public class DeviceListActivity extends ListActivity {

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
    public static final String EXTRA_DEVICE_NAME = "device_name";
    public static final String EXTRA_DEVICE_TYPE = "device_type";

    protected BluetoothAdapter adapter;
    /**
     * Index-aligned with names: addDevice appends to both together, and onListItemClick relies on
     * that.
     */
    private final ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
    private ArrayAdapter<String> names;

    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that leaving without a pick, such as with the back button, reports
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        names = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        setListAdapter(names);
        adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        startDiscovery();
    }

    /** Shows the paired devices, then the ones that discovery finds. */
    protected void startDiscovery() {
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            addDevice(device);
        }
        // Registered here and unregistered in stopDiscovery.
        registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        adapter.startDiscovery();
    }

    protected void stopDiscovery() {
        adapter.cancelDiscovery();
        unregisterReceiver(foundReceiver);
    }

    protected String getDeviceType() {
        return "BT";
    }

    protected void addDevice(BluetoothDevice device) {
        // BluetoothDevice equality is by address, so a paired device that discovery finds again is
        // not listed twice.
        if (device != null && !devices.contains(device)) {
            devices.add(device);
            // A device without a name shows an empty first line above its address.
            names.add((device.getName() == null ? "" : device.getName()) + "\n" + device.getAddress());
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        BluetoothDevice device = devices.get(position);
        Intent intent = new Intent();
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        // The name extra may be null for an unnamed device.
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_TYPE, getDeviceType());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancels discovery and unregisters the receiver before the activity goes away.
        stopDiscovery();
        super.onDestroy();
    }
}
