/*
 * Manages Bluetooth LE sensors alongside the ANT+ handling of its parent class. It brings the
 * Bluetooth adapter into an on state, runs timed LE scans, records each distinct device address it
 * hears, and opens sensor objects for stored database entries. The constructor either toggles the
 * adapter off and on, asks for it to be enabled, or scans at once; in the first two cases a
 * state-change receiver starts the scan once the adapter reports on. Each scan posts
 * stopBtleScanRunnable on the service handler, which extends, retries or ends the scan and then
 * either opens wildcard requests or hands over to an ANT scan. The scanned-device list is shared
 * state read by startBtleSensor and checkNewBtle, which turn addresses into database ids and match
 * them against requests.
 */
package com.welmelio.android.ipantman;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.welmelio.android.ipantman.btle.BtleSensorBase;
import com.welmelio.android.ipantman.btle.SampleGattAttributes;
import com.welmelio.android.ipantmanapi.IpAntManApi;
import com.welmelio.android.ipantmanapi.SensorBase;
import com.welmelio.android.utils.AnaliticsWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("NewApi")
public class AntPlusManBtle extends AntPlusMan {

    private static final Logger log = LoggerFactory.getLogger(AntPlusManBtle.class);

    /**
     * Running BTLE sensors; a sensor's position in this list is not its channel number, which
     * startBtleSensor assigns separately.
     */
    protected Vector<BtleSensorBase> btleSensors = null;

    // Scanning APIs flag for OS for lack of scheduler

    protected boolean scanning = false;
    /**
     * Set when this instance itself started turning the adapter on, so shutDown knows to switch it
     * back off on API levels below 33.
     */
    protected boolean enabling = false;
    /**
     * Database id read by delayedBtleStartRunnable; it starts as -1.
     */
    protected long btleDbId = -1;
    /**
     * Distinct devices heard during scans, compared by address; filled from the scan callbacks and
     * read through clones elsewhere.
     */
    protected Vector<BluetoothDevice> scannedDevices = null;
    /**
     * Null when the adapter gives no LE scanner, which makes scanLeDevice use the legacy
     * startLeScan API instead.
     */
    private BluetoothLeScanner bleScanner;

    // When we do a serch and time runs out, if nextScanPeriod > 0 it means
    // there has been another scan scheduled so continue searching
    protected int nextScanPeriod = -1;
    /**
     * Extra 5 second waits allowed when a scan round finds nothing; only the constructor sets it,
     * so the count is shared by every scan of this instance.
     */
    protected int scanRetries = 3;
    /**
     * Makes doneAnInit run only when the first scan round ends.
     */
    protected boolean initScanDone = false;
    /**
     * Tracks whether bluetoothStateReceiver is registered, so it is unregistered at most once,
     * either by itself on STATE_ON or by shutDown.
     */
    protected boolean receiverRegistered = false;
    /**
     * True between turning a running adapter off and seeing it report on again; isBtleReady
     * returns false meanwhile.
     */
    protected boolean bluetoothToggled = false;

    /**
     * Picks one of three start paths: toggle the adapter when sToggleBluetooth is set, ask for it
     * to be switched on when it is off and BTLE is present or unchecked, or otherwise build the
     * callbacks and start a 5 second scan at once. In the first two paths the scan starts later
     * from the receiver.
     */
    public AntPlusManBtle(MainService pService, Bundle pArgs) {
        super(pService, pArgs);

        btleSensors = new Vector<BtleSensorBase>(0, 1);
        scannedDevices = new Vector<BluetoothDevice>(0, 1);
        scanning = false;
        enabling = false;
        btleDbId = -1;
        nextScanPeriod = -1;
        scanRetries = 3;
        initScanDone = false;
        bluetoothToggled = false;

        if (AntPlusManApplication.sBtleEnabled) {
            // We want to wait for BTLE so incrementing this allows us to do that.
            needInitCount++;
            log.info("incrementing mNeedInitCount for BTLE now :{}", needInitCount);
        }

        // Listens for adapter state changes during start-up: an off state is answered by enabling
        // the adapter, which completes a toggle, and the first on state starts a scan and removes
        // the receiver.
        bluetoothStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    final int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                    log.debug("BT State change now :{} previous :{}", state, previousState);
                    if (state == BluetoothAdapter.STATE_ON) {
                        log.info("BT ACTION_STATE_CHANGED ON");
                        // The adapter is on again, so any off/on toggle is over and isBtleReady
                        // can report ready.
                        bluetoothToggled = false;
                        initBtle();
                        scanLeDevice(true, 5000);
                        // and stop listening.
                        context.unregisterReceiver(AntPlusManBtle.this.bluetoothStateReceiver);
                        receiverRegistered = false;
                    } else if (state == BluetoothAdapter.STATE_OFF) {
                        boolean lRes = false;
                        try {
                            // Reached after the constructor's disable call in the toggle path, and
                            // also if the adapter is switched off while this receiver is waiting.
                            lRes = AntPlusManApplication.sBluetoothAdapter.enable();
                        } catch (SecurityException e) {
                            log.error("sBluetoothAdapter.enable() SecurityException probably no permission", e);
                        }
                        log.info("Enable bluetooth result :{}", lRes);
                    }
                }
            }
        };

        bluetoothStateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        if (AntPlusManApplication.sToggleBluetooth) {
            service.registerReceiver(bluetoothStateReceiver, bluetoothStateFilter);
            receiverRegistered = true;


            // Toggling a running adapter: disabling it here leads to STATE_OFF, where the receiver
            // enables it again.
            if (AntPlusManApplication.sBluetoothAdapter.isEnabled()) {
                enabling = false;
                boolean lRes = false;
                try {
                    lRes = AntPlusManApplication.sBluetoothAdapter.disable();
                } catch (SecurityException e) {
                    log.error("sBluetoothAdapter.disable() SecurityException probably no permission", e);
                }
                log.info("Toggle Disable bluetooth result :{}", lRes);
                bluetoothToggled = true;
            } else {
                // The adapter is already off, so enabling it alone is enough; enabling is set so
                // shutDown can turn it off again.
                enabling = true;
                boolean lRes = false;
                try {
                    lRes = AntPlusManApplication.sBluetoothAdapter.enable();
                } catch (SecurityException e) {
                    log.error("sBluetoothAdapter.disable() SecurityException probably no permission", e);
                }
                log.info("Toggle Eanble bluetooth result :{}", lRes);
            }
        } else if (!AntPlusManApplication.sBluetoothAdapter.isEnabled() && (AntPlusManApplication.sHaveBtle || !AntPlusManApplication.sBtleNeedsCheck)) {
            service.registerReceiver(bluetoothStateReceiver, bluetoothStateFilter);
            receiverRegistered = true;
            enabling = true;

            // New way uses Activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                log.info("API version >= 33 requesting dialog for user to enable bluetooth");
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    // On API 33 and later the user is asked through a system activity;
                    // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a service
                    // context.
                    service.startActivity(enableBtIntent);
                } catch (SecurityException e) {
                    log.error("API version >= 33 failed requesting dialog for user to enable bluetooth", e);
                }
            } else {
                boolean lRes = false;
                try {
                    lRes = AntPlusManApplication.sBluetoothAdapter.enable();
                } catch (SecurityException e) {
                    log.error("sBluetoothAdapter.enable() SecurityException probably no permission", e);
                }
                log.info("Eanble bluetooth result :{}", lRes);
            }

        } else {
            // Standard init init should be true from above.
            initBtle();
            // And scan
            scanLeDevice(true, 5000);
        }

    }

    // Add the Btle shutdown to all shutdown calls.
    @Override
    public void shutDown() {
        super.shutDown();
        if (receiverRegistered) {
            service.unregisterReceiver(bluetoothStateReceiver);
            receiverRegistered = false;
        }
        // Turns the adapter back off only if this instance switched it on and the API level is
        // below 33, running the disable on the service handler 500 ms later.
        if (enabling && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            service.mIncomingHandler.postDelayed(disableBluetoothRunnable, 500);
        }
        BtleSensorBase.staticClear();
    }

    /**
     * Posted by shutDown to switch off an adapter that this instance enabled.
     */
    Runnable disableBluetoothRunnable = new Runnable() {
        @Override
        public void run() {
            log.info("about to try and disable bluetooth");
            boolean lRes = false;
            try {
                AntPlusManApplication.sBluetoothAdapter.disable();
            } catch (SecurityException e) {
                log.error("sBluetoothAdapter.disable() SecurityException probably no permission", e);
            }
            log.info("Disable bluetooth result :{}", lRes);
        }
    };

    /*
     * stops a BTLE scanning.
     */
    protected Runnable stopBtleScanRunnable = new Runnable() {

        // Runs at the end of each scan period. A queued period (nextScanPeriod >= 0) extends the
        // scan. Otherwise the round ends: found devices either open wildcard requests or lead to
        // an ANT scan, and an empty round waits 5 s more per remaining retry before giving up.
        @Override
        public void run() {
            if (!shuttingDown) {
                if (nextScanPeriod < 0) {
                    log.info("mStopBtleScanRunnable mNextScanPeriod < 0 mScanRetries :{} mBtleScanedDevices.size() :{}", scanRetries, scannedDevices.size());
                    // The first round to reach this point, whatever it found, calls doneAnInit
                    // exactly once.
                    if (!initScanDone) {
                        initScanDone = true;
                        log.info("After initial scan doing doneAnInit()");
                        doneAnInit();
                    }
                    if (scannedDevices.size() > 0) {
                        // Stops the scan before opening sensors; stopping also calls
                        // searchingFinishedBtle.
                        scanLeDevice(false, 0);
                        // Iterates a copy, so changes startOneSensor makes to the request list do
                        // not affect this loop.
                        ArrayList<DeviceRequestType> dr = (ArrayList<DeviceRequestType>) deviceRequests.requests.clone();

                        // Do we have a wildcard device search.
                        boolean foundWildcard = false;
                        for (DeviceRequestType lDeviceRequestType : dr) {
                            if (lDeviceRequestType.wantWildcardIfNone() && lDeviceRequestType.wantWildcardType()) {
                                log.info("Scan found {} devices and we were have a wildcard search so try and open.", dr.size());
                                // Low byte is the type, next 7 bits the transmission type, top bit the paired flag.
                                int lTypeFlags = lDeviceRequestType.deviceType;
                                // For deviceType 0x8105 the type is 0x05, the transmission type is
                                // 0x81 & 0x7f = 0x01, and paired is true because bit 15 is set.
                                startOneSensor(lTypeFlags & 0xff, lDeviceRequestType.deviceId, lTypeFlags >> 8 & 0x7f, (lTypeFlags & 0x8000) != 0);
                                foundWildcard = true;
                            }
                        }

                        // Every matching wildcard request is opened, and any match skips the ANT
                        // scan.
                        if (!foundWildcard) {
                            log.info("Scan found {} devices not a wildcard search schedule standard Ant scan which will check the list.", scannedDevices.size());
                            // Ok we are done Btle So do a scan.
                            schedualAntScan();
                        }
                    } else {
                        // With the starting count of 3, an empty first round keeps scanning for
                        // three more 5 s periods, about 20 s in all for a 5000 ms scan, before the
                        // ANT scan is scheduled.
                        if (scanRetries > 0) {
                            scanRetries--;
                            log.info("mStopBtleScanRunnable mScanRetries left {} will keep on scanning.", scanRetries);
                            // continue.
                            service.mIncomingHandler.postDelayed(stopBtleScanRunnable, 5000);
                        } else {
                            // Stop and carry on.
                            log.info("mStopBtleScanRunnable No retries and no devices found.", scanRetries);
                            scanLeDevice(false, 0);
                            schedualAntScan();
                        }
                    }
                } else {
                    if (scannedDevices.size() > 0) {
                        // Once devices are known, a queued period is shortened to 1 s so the round
                        // ends sooner.
                        nextScanPeriod = 1000;
                    }
                    log.info("mStopBtleScanRunnable had another scan scheduled continuing scan for {}", nextScanPeriod);
                    // Re-posting keeps the scan running; resetting nextScanPeriod makes the next
                    // firing end the round unless another scan request arrives meanwhile.
                    service.mIncomingHandler.postDelayed(stopBtleScanRunnable, nextScanPeriod);
                    nextScanPeriod = -1;
                }
            } else {
                log.info("mStopBtleScanRunnable shutting down.");
            }

        }
    };

    /**
     * Starts or stops the LE scan. A start while a scan is already running only queues the new
     * period for stopBtleScanRunnable, so no second stop runnable is posted for that scan.
     */
    @Override
    protected void scanLeDevice(boolean enable, int period) {
        if (enable) {
            // A new start request clears any queued extension; it is set again below if the scan
            // is already running or fails to start.
            nextScanPeriod = -1;
            if (!scanning) {
                // Either callback being null means initBtle has not run; initBtle also fetches
                // bleScanner.
                if ((scanCallback == null) || (legacyScanCallback == null)) {
                    initBtle();
                }

                // Stops scanning after a pre-defined scan period.
                service.mIncomingHandler.postDelayed(stopBtleScanRunnable, period);
                // The stop runnable is posted before the start, so the round still ends even if
                // starting throws.
                try {
                    if (bleScanner != null) {
                        log.info("Doing Btle scan  Period: {}", period);
                        ScanSettings.Builder settingsbuilder = new ScanSettings.Builder();
                        // Settings for Lollipop onwards.
                        settingsbuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                        settingsbuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                        settingsbuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);

                        // Do scans with the current scanCallback.
                        ScanSettings scanlSettings = settingsbuilder.build();
                        try {
                            // Passes the filter list from SampleGattAttributes, so only matching
                            // advertisements reach scanCallback.
                            bleScanner.startScan(SampleGattAttributes.getScanFilterList(), scanlSettings, scanCallback);
                        } catch (SecurityException e) {
                            log.error("mBluetoothLeScanner.startScan SecurityException probably no permission", e);
                        }
                    } else {
                        log.info("Doing legacy Btle scanLe Period: {}", period);
                        // using old scan.
                        try {
                            // The legacy API takes no filters, so every LE advertisement reaches
                            // legacyScanCallback.
                            if (!AntPlusManApplication.sBluetoothAdapter.startLeScan(legacyScanCallback)) {
                                log.error("AntPlusManBtle scanLeDevice legacy failed to start scan");
                            }
                        } catch (SecurityException e) {
                            log.error("sBluetoothAdapter.startLeScan SecurityException probably no permission", e);
                        }
                    }
                    scanning = true;

                    btleSearchingCount = 1;

                } catch (IllegalStateException e) {
                    log.warn("scanLeDevice starting scan exception when starting maybe still switching on will retry.", e);
                    // Records the period so stopBtleScanRunnable, when it fires, waits that long
                    // again before ending the round; scanning stays false and the scan itself is
                    // not restarted here.
                    nextScanPeriod = period;
                } catch (IllegalArgumentException e) {
                    log.warn("scanLeDevice starting scan exception when starting maybe still switching on will retry.", e);
                    nextScanPeriod = period;
                }

            } else {
                log.info("Already doing Btle scan. want interrupt. queuing restart with Period: {}", period);
                // The running scan is left alone; stopBtleScanRunnable uses this value to extend
                // it by the new period.
                nextScanPeriod = period;
            }
        } else {
            // enable false.
            if (scanning) {
                // Stop the scan
                try {
                    // Stops with the same API and callback that started the scan, chosen by
                    // whether bleScanner is set.
                    if (bleScanner != null) {
                        log.info("Stopping Btle scan.");
                        bleScanner.stopScan(scanCallback);
                    } else {
                        log.debug("Stopping legacy Btle scan.");
                        AntPlusManApplication.sBluetoothAdapter.stopLeScan(legacyScanCallback);
                    }
                } catch (IllegalStateException e) {
                    log.warn("scanLeDevice stopping scan exception when stopping when all ready off expected.", e);
                } catch (SecurityException e) {
                    log.error("stopLeScan SecurityException probably no permission", e);
                }
                scanning = false;
                nextScanPeriod = -1;

                // Called only when a running scan was actually stopped.
                searchingFinishedBtle();
            } else {
                log.debug("Not doing Btle scan. (can't stop)");
            }
        }

    }

    /**
     * BT low energy scan callback for L onwards.
     */
    private ScanCallback scanCallback = null;
    /**
     * Callback for the legacy scan API, used when no BluetoothLeScanner is available.
     */
    private BluetoothAdapter.LeScanCallback legacyScanCallback = null;

    /**
     * Builds fresh legacy and Lollipop scan callbacks that both feed checkAddScanedDevices, and
     * fetches the LE scanner from the shared adapter. It is called from the constructor, the state
     * receiver and scanLeDevice.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void initBtle() {
        log.info("initBtle()");
         // Device scan callback.
        legacyScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                // Make a list of the devices, only log the ones not seen before.
                if (!checkAddScanedDevices(device)) {
                    try {
                        String lName = device.getName();
                        String lAddress = device.getAddress();
                        log.info("legacy onLeScan Found Btle device :{} address:{} rssi :{}", lName, lAddress, rssi);
                    } catch (SecurityException e) {
                        log.error("device.getName SecurityException probably no permission", e);
                    }
                }
            }
        };

        scanCallback = null;

        scanCallback = new ScanCallback() {

            /*
             1 = scan already started.
             2 = scan registration failed.
             3 = internal error.
             4 = feature not supported.
             */

            @Override
            public void onScanFailed(int errorCode) {
                // Maps codes 1 to 4 onto these names by index, so errorCode 2 gives
                // lErrorStrings[1], REGISTRATION_FAILED; any other code is logged as UNKNOWN.
                String lErrorStrings[] = {"ALREADY_STARTED", "REGISTRATION_FAILED", "INTERNAL_ERROR", "FEATURE_UNSUPPORTED"};
                String lErrorString = "UNKNOWN";
                if ((errorCode > 0) && (errorCode <= 4)) {
                    lErrorString = lErrorStrings[errorCode - 1];
                }
                log.error("LeScanner Failed errorCode :{} {}", errorCode, lErrorString);
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Null results and null devices are logged and skipped rather than added.
                if (result != null) {
                    BluetoothDevice device = result.getDevice();
                    if (device != null) {
                        // checkAddScanedDevices returns false for an address not seen before, so
                        // only new devices are logged here.
                        if (!checkAddScanedDevices(device)) {
                            try {
                                String lName = device.getName();
                                String lAddress = device.getAddress();
                                log.info("onLeScan Found Btle device :{} address:{}", lName, lAddress);
                            } catch (SecurityException e) {
                                log.error("device.getName SecurityException probably no permission", e);
                            }
                        }
                    } else {
                        log.error("LeScan null device");
                    }
                } else {
                    log.error("LeScan null result");
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> list) {
                // Each batch entry goes through the same null checks and de-duplication as a
                // single result.
                for (ScanResult result : list) {
                    if (result != null) {
                        BluetoothDevice device = result.getDevice();
                        if (device != null) {
                            if (!checkAddScanedDevices(device)) {
                                try {
                                    String lName = device.getName();
                                    String lAddress = device.getAddress();
                                    log.info("onLeScan Found Btle device :{} address:{}", lName, lAddress);
                                } catch (SecurityException e) {
                                    log.error("device.getName SecurityException probably no permission", e);
                                }
                            }
                        } else {
                            log.error("LeScan Batch null device");
                        }
                    } else {
                        log.error("LeScan Batch null result");
                    }
                }
            }
        };

        // When no adapter is set, bleScanner keeps its earlier value.
        if (AntPlusManApplication.sBluetoothAdapter != null) {
            bleScanner = AntPlusManApplication.sBluetoothAdapter.getBluetoothLeScanner();
            // A null scanner makes scanLeDevice fall back to startLeScan.
            if (bleScanner == null) {
                log.error("Failed to getBluetoothLeScanner returned null");
            }
        }

    }

    /**
     * Starts the sensor whose database id is held in btleDbId, unless shutdown has begun.
     */
    protected Runnable delayedBtleStartRunnable = new Runnable() {

        @Override
        public void run() {
            if (!shuttingDown) {
                log.debug("Delayed start for BTLE id:{}", btleDbId);
                startBtleSensor(btleDbId);
            }
        }
    };

    /**
     * Opens the BTLE sensor stored under dbId. Returns true when the sensor is already open, is
     * restarted, is skipped as a duplicate name, or is newly started. Returns false for id 0, for
     * an entry that is not Bluetooth, or during a wildcard search when the device has not been
     * scanned yet.
     */
    @Override
    protected boolean startBtleSensor(long dbId) {
        if (0 == dbId) {
            return false;
        }
        log.trace("startBtleSensor dbid:{}", dbId);
        Uri lUri = ContentUris.withAppendedId(IpAntManApi.CONTENT_URI, dbId);
        if (btleSensors != null) {
            byte lSearchIndex;
            // Looks for a sensor already holding this id; a closed one is restarted in place
            // rather than added twice.
            for (lSearchIndex = (byte) (btleSensors.size() - 1); lSearchIndex >= 0; lSearchIndex--) {
                BtleSensorBase lBtleSensor = btleSensors.get(lSearchIndex);
                if (lBtleSensor != null) {
                    if (lBtleSensor.getmDbId() == dbId) {
                        log.warn("startBtleSensor already got dbid :{}:{}", dbId, lBtleSensor.getmName());
                        if (lBtleSensor.isChannelOpen()) {
                            return true;
                        } else {
                            log.warn("startBtleSensor was closed restarting dbid :{}:{}", dbId, lBtleSensor.getmName());
                            lBtleSensor.startSensor();
                            return true;
                        }
                    }
                }
            }
            BtleSensorBase lBtleSensor = new BtleSensorBase(service, lUri);
            lBtleSensor.close();
            // With unique names on, an entry whose name matches a running sensor is dropped but
            // still reported as handled.
            if (AntPlusManApplication.sUniqueBtleNames) {
                for (lSearchIndex = (byte) (btleSensors.size() - 1); lSearchIndex >= 0; lSearchIndex--) {
                    SensorBase lSensorBase = btleSensors.get(lSearchIndex);
                    if ((lSensorBase.getmName() != null) && (lBtleSensor.getmName() != null) && (lSensorBase.getmName().equals(lBtleSensor.getmName()))) {
                        log.info("startBtleSensor already got a device with this name goint '{}' {}", lSensorBase.getmName(), lSensorBase.getBtMacAddress());
                        lBtleSensor.close();
                        return true;
                    }
                }
            }
            if (lBtleSensor.isBt()) {
                lBtleSensor.setmAntPlusManager(this);

                // check its already been seen.
                boolean lLiveBtle = false;
                // Iterates a clone, so scan callbacks adding devices at the same time cannot
                // disturb the Vector iteration.
                for (BluetoothDevice device : (Vector<BluetoothDevice>) (scannedDevices.clone())) {
                    if (device.getAddress().equals(lBtleSensor.getBtMacAddress())) {
                        lLiveBtle = true;
                    }
                }
                // Are we just after wildcards and has it been scanned.
                if (lLiveBtle || !(wildcardScan)) {
                    // Add to known good devices. Give it the lowest channel number no running
                    // sensor holds, so a number freed by a removed sensor is used again.
                    log.info("startBtleSensor '{}' bt_mac :{}", lBtleSensor.getmName(), lBtleSensor.getBtMacAddress());
                    // For running channels 0, 2 and 1 in that order: 0 matches and lChannel
                    // becomes 1, then the scan restarts; 1 matches and it becomes 2; 2 matches and
                    // it becomes 3; nothing matches 3, so the new sensor gets 3. With channels 0
                    // and 2 it gets 1.
                    byte lChannel = 0;
                    for (lSearchIndex = 0; lSearchIndex < btleSensors.size(); lSearchIndex++) {
                        if (btleSensors.get(lSearchIndex).getmChannel() == lChannel) {
                            lChannel++;
                            // Setting -1 lets the loop's increment restart the search at index 0
                            // for the new candidate.
                            lSearchIndex = -1;
                        }
                    }
                    btleSensors.add(lBtleSensor);
                    lBtleSensor.setmChannel(lChannel);
                    lBtleSensor.startSensor();
                    deviceRequests.addDevice(lBtleSensor);
                    return true;
                } else {
                    // Wildcard sarch and its not been seen.
                    log.info("startBtleSensor not scanned sensor dbid :{}:'{}' ", dbId, lBtleSensor.getmName());
                    lBtleSensor.close();
                }
            } else {
                log.warn("startBtleSensor dbid :{} not BT", dbId);
                lBtleSensor.close();
            }
        }
        return false;
    }

    /**
     * Posted by checkAddScanedDevices during a single wildcard scan; it stores every scanned
     * device in the database and checks each one against the requests.
     */
    protected Runnable mCheckBtleScannedListRunnable = new Runnable() {

        @Override
        public void run() {
            if (!shuttingDown) {
                log.info("mCheckBtleScannedListRunnable running");
                checkNewBtle(true);
            }
        }
    };

    // Scanned devices are added to a list; on a single wildcard search a check
    // of that list for devices we want to do something with is scheduled.
    //
    protected boolean checkAddScanedDevices(BluetoothDevice lDevice) {
        // check if device address is in the list, return bool

        boolean lExists = false;
        // Compares the address with every listed device, with no early exit. The method returns
        // true when the address was already present, so callers treat false as a new device.
        for (BluetoothDevice lCheckDevices : scannedDevices) {
            lExists = lExists | (lCheckDevices.getAddress().equals(lDevice.getAddress()));
        }
        if (!lExists) {
            scannedDevices.add(lDevice);
            try {
                log.info("adding device :{} :{} new list size = {}", lDevice.getName(), lDevice.getAddress(), scannedDevices.size());
            } catch (SecurityException e) {
                log.error("device.getName SecurityException probably no permission", e);
            }
            // During a single wildcard scan, each new device posts the check 150 ms later, so
            // checkNewBtle can store and match the device while the scan is still running.
            if (deviceRequests.isSingleWildcardScan()) {
                // Force an immediate update of devices avaliable
                service.mIncomingHandler.postDelayed(mCheckBtleScannedListRunnable, 150);
            }
        } else {
            try {
                log.trace("not adding device already seen it :{} :{}", lDevice.getName(), lDevice.getAddress());
            } catch (SecurityException e) {
                log.error("device.getName SecurityException probably no permission", e);
            }
        }
        return lExists;
    }

    /**
     * Returns the database id for the device's address, creating an entry first when the address
     * is unknown and final_add is set; an unknown device with final_add false gives 0.
     */
    long AddDeviceIfNew(BluetoothDevice lDevice, boolean final_add) {
        // No pairing yet
        long lRes = 0;

        // Kept as the name when reading the real name throws a SecurityException.
        String lName = "???";
        try {
            lName = lDevice.getName();
        } catch (SecurityException e) {
            log.error("device.getName SecurityException probably no permission", e);
        }
        String lAddress = lDevice.getAddress();
        long lDbId = findIdForBtMacAddress(lAddress);
        // An id of 0 from findIdForBtMacAddress is taken to mean that no entry is stored.
        if (lDbId == 0) {
            // Only add device if user wants us to.
            if (final_add) {
                // Build the content value mapping
                // Needs a unique device id so generate one.
                int lDevId = 0;
                // The device id is the low 16 bits of the address string's hashCode, read as
                // signed, so a hashCode of 0x00018000 gives -32768. A result of 0 becomes 1, so a
                // made-up id is never 0, which checkActiveBtle would skip.
                lDevId = (short) lAddress.hashCode();
                if (lDevId == 0) {
                    lDevId++;
                    lDevId = (short) lDevId;
                }
                SensorBase lEntry = new SensorBase(service);
                lEntry.setmName(lName);
                lEntry.setBtMacAddress(lAddress);
                lEntry.setBtle(0);
                lEntry.setmDevId((short) lDevId);
                lEntry.setmType((short) 0);
                // New entries start closed, with pair flags 0 and both quality values at 100.
                lEntry.setmQualityRecent(100);
                lEntry.setmQualitySession(100);
                lEntry.setmPairFlags(0);
                lEntry.setmChannelState(SensorBase.ChannelStates.CLOSED);
                lEntry.SaveToUri();
                log.info("finalAddBtleSensor name :{} address :{} made up dev_id :{}", lName, lAddress, (short) lDevId);
                lDbId = lEntry.getmDbId();
                // analyitics
                HashMap<String, String> params = new HashMap<String, String>();
                params.clear();
                params.put("mNewBtName", lName + "");
                params.put("style", "BTLE");
                params.put("mNewBtAddress", lAddress + "");
                params.put("mNewBtDevId", lDevId + "");
                AnaliticsWrapper.logEvent("IpAntManActivity_finalAddBtSensor", params);
                lEntry.close();
            }

        } else {
            // Already it
            log.debug("Found Btle device :{} address:{} already known dbid :{}", lName, lAddress, lDbId);
        }
        lRes = lDbId;
        return lRes;
    }

    /**
     * Runs AddDeviceIfNew over a copy of the scanned list and passes each known or newly stored id
     * to checkIdAgainstRequests; with final_add false, unknown devices are just skipped.
     */
    @Override
    protected void checkNewBtle(boolean final_add) {
        log.info("checkNewBtle mBtleScanedDevices.size() :{}", scannedDevices.size());
        for (BluetoothDevice lCheckDevice : (Vector<BluetoothDevice>) scannedDevices.clone()) {
            if (lCheckDevice != null) {
                long lDbId = AddDeviceIfNew(lCheckDevice, final_add);
                if (lDbId != 0) {
                    checkIdAgainstRequests(lDbId);
                }

            }
        }
    }

    /**
     * Reports whether any open, type-checked BTLE sensor with a nonzero device id answers
     * lThisDeviceNumber, sending a sensor event for each one that does. Every sensor is checked,
     * so more than one can match.
     */
    @Override
    protected boolean checkActiveBtle(int lThisDeviceType, int lThisDeviceNumber) {
        boolean lRes = false;
        for (int lIndex = 0; lIndex < btleSensors.size(); lIndex++) {
            BtleSensorBase lSensor = btleSensors.get(lIndex);
            // ignore empty channels or CLOSED channels or duds
            if ((lSensor != null) && (lSensor.isChannelOpen())) {
                if (lSensor.checkType()) {
                    if (lSensor.getmDevId() != 0) {
                        // A number that fits in 16 bits is a plain device id: 0x0000ABCD matches
                        // only a sensor whose int device id is 0xABCD.
                        if ((~0xffff & lThisDeviceNumber) == 0) {
                            if ((0xffff & lThisDeviceNumber) == lSensor.getIntDevId()) {
                                log.trace("startOneSensor BTLE no masks found curently active :{}", lSensor.getmName());
                                lRes = true;
                                lSensor.sendSensorEvent();
                            }
                        } else {
                            // Otherwise bits 24 and 25 select a group: 0x1000000 matches sensors
                            // with pair flags 0, 0x3000000 matches those with nonzero pair flags,
                            // and 0x2000000 or neither bit matches nothing.
                            switch (lThisDeviceNumber & 0x3000000) {
                                case 0x1000000: {
                                    if (lSensor.getmPairFlags() == 0) {
                                        log.trace("startOneSensor BTLE KNOWN_SENSORS found curently active :{}", lSensor.getmName());
                                        lRes = true;
                                        lSensor.sendSensorEvent();
                                    }
                                    break;
                                }
                                case 0x3000000: {
                                    if (lSensor.getmPairFlags() != 0) {
                                        log.trace("startOneSensor BTLE UNKNOWN_SENSORS found curently active :{}", lSensor.getmName());
                                        lRes = true;
                                        lSensor.sendSensorEvent();
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return lRes;
    }

    /**
     * Only ids with no running BTLE sensor reach the parent's setRdSpeed.
     */
    @Override
    protected boolean setRdSpeed(int dbId, float speed) {
        // A matching BTLE sensor counts as handled.
        if (btleSensors != null) {
            for (byte lSearchIndex = (byte) (btleSensors.size() - 1); lSearchIndex >= 0; lSearchIndex--) {
                BtleSensorBase lBtleSensor = btleSensors.get(lSearchIndex);
                if (lBtleSensor != null) {
                    if (lBtleSensor.getmDbId() == dbId) {
                        return true;
                    }
                }
            }
        }
        return super.setRdSpeed(dbId, speed);
    }

    /**
     * Assigned once in the constructor; it is registered there or not at all, and is removed on
     * the first STATE_ON or in shutDown.
     */
    protected final BroadcastReceiver bluetoothStateReceiver;
    protected final IntentFilter bluetoothStateFilter;

    /**
     * Drops the sensor from the running list; its channel number then becomes free for the next
     * startBtleSensor.
     */
    public void removeBtleDevice(BtleSensorBase pSensor) {
        log.info("removeBtleDevice {} mBtle.size():{}", pSensor, btleSensors.size());
        btleSensors.remove(pSensor);
    }

    /**
     * Closes the parent's sensors, then disconnects, closes and removes each BTLE sensor, walking
     * from the end so removals do not shift entries not yet visited.
     */
    @Override
    public void closeAll() {
        super.closeAll();
        if (btleSensors != null) {
            byte lSearchIndex;
            for (lSearchIndex = (byte) (btleSensors.size() - 1); lSearchIndex >= 0; lSearchIndex--) {
                BtleSensorBase lBtleSensor = btleSensors.get(lSearchIndex);
                if (lBtleSensor != null) {
                    lBtleSensor.disconnect();
                    lBtleSensor.close();
                    btleSensors.remove(lBtleSensor);
                }
            }
        }
    }

    /**
     * Lets the parent close dbid first; the BTLE list is searched only when the parent reports no
     * match. Returns true if either one closed a sensor.
     */
    @Override
    public boolean closeSensor(int dbid) {
        if (!super.closeSensor(dbid)) {
            if (btleSensors != null) {
                byte lSearchIndex;
                for (lSearchIndex = (byte) (btleSensors.size() - 1); lSearchIndex >= 0; lSearchIndex--) {
                    BtleSensorBase lBtleSensor = btleSensors.get(lSearchIndex);
                    if (lBtleSensor != null) {
                        if (lBtleSensor.getmDbId() == dbid) {
                            lBtleSensor.disconnect();
                            lBtleSensor.close();
                            btleSensors.remove(lBtleSensor);
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * The parent is tried first; when it reports no match, a BTLE sensor with this id is sent
     * startCalibration and the call returns true.
     */
    @Override
    public boolean calibrateSensor(int dbid, int type, int value, boolean reportError) {
        if (super.calibrateSensor(dbid, type, value, reportError)) {
            return true;
        } else {
            log.debug("Not ANT+ trying BLE");
            if (btleSensors != null) {
                byte lSearchIndex;
                for (lSearchIndex = (byte) (btleSensors.size() - 1); lSearchIndex >= 0; lSearchIndex--) {
                    BtleSensorBase lBtleSensor = btleSensors.get(lSearchIndex);
                    if (lBtleSensor != null) {
                        if (lBtleSensor.getmDbId() == dbid) {
                            lBtleSensor.startCalibration(type, value, reportError);
                            return true;
                        }
                    }
                }
            }
            log.info("Failed to find BLE");
        }
        return false;
    }

    @Override
    public void ChannelLogStateAll(int registeredCount) {
        log.info("ChannelLogStateAll mBtle.size():{}", btleSensors.size());

        // channel here is the list index, which can differ from the sensor's assigned channel
        // number.
        for (byte channel = 0; channel < btleSensors.size(); channel++) {
            BtleSensorBase lActive = btleSensors.get(channel);
            if (lActive != null) {
                log.info("ch :{} state {} mSeenMasks :{}", channel, lActive.toString(), lActive.mSeenMask);
            }
        }
        super.ChannelLogStateAll(registeredCount);
    }

    /**
     * True only when the device has BTLE, BTLE is enabled in the app, its check is not needed or
     * did not fail, the adapter is on, and no off/on toggle is still pending.
     */
    @Override
    public boolean isBtleReady() {
        log.trace("isBtleReady() mBtleScanedDevices.size():{}", scannedDevices.size());
        // does the device support it.
        if (AntPlusManApplication.sHaveBtle) {
            if (AntPlusManApplication.sBtleEnabled) {
                // no check needed or the check did not fail.
                if (!AntPlusManApplication.sBtleNeedsCheck || !AntPlusManApplication.sBtleCheckFailed) {
                    // Is bluetooth on ?
                    if (AntPlusManApplication.sBluetoothAdapter.isEnabled()) {
                        if (!bluetoothToggled) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
