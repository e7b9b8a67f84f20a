package com.welmelio.android.ipantman.btle;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.welmelio.android.ipantman.bt.DeviceListActivity;

/**
 * Lists the Bluetooth LE devices that a scan finds; a pick returns the same extras as the classic
 * list, with the type "BTLE".
 */
public class BtleDeviceListActivity extends DeviceListActivity {

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            addDevice(result.getDevice());
        }
    };

    @Override
    protected void startDiscovery() {
        // Does not call super, so no bonded devices are listed and no receiver is registered.
        adapter.getBluetoothLeScanner().startScan(scanCallback);
    }

    @Override
    protected void stopDiscovery() {
        // Stops the scan only; since no receiver was registered, there is none to unregister.
        adapter.getBluetoothLeScanner().stopScan(scanCallback);
    }

    @Override
    protected String getDeviceType() {
        return "BTLE";
    }
}
