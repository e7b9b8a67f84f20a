/*
 * Drives Bluetooth LE sensors through the platform GATT API and turns each notification or read
 * into broadcast intents for heart rate, speed and cadence, foot pod, power, temperature, wind,
 * radar, light and battery data. Requests from all instances go into six static queues, which
 * checkQueuedRequests issues one at a time; the static transactionActive flag stays set until a
 * callback reports that the operation finished. connect queues a connection, the connected
 * callback queues discovery, checkGattServices queues subscriptions and reads, and broadcastUpdate
 * decodes what arrives. Failed operations are retried, and after that BtleError purges the
 * device's requests, closes it and then reconnects or drops it.
 */
package com.welmelio.android.ipantman.btle;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Pair;

import com.welmelio.android.ipantman.AmountGenerator;
import com.welmelio.android.ipantman.AntPlusMan;
import com.welmelio.android.ipantman.AntPlusManApplication;
import com.welmelio.android.ipantman.AntPlusManBtle;
import com.welmelio.android.ipantman.DistanceGenerator;
import com.welmelio.android.ipantman.MainService;
import com.welmelio.android.ipantman.sensors.SensorBaseChannel;
import com.welmelio.android.ipantmanapi.SensorBase;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects to a Bluetooth LE sensor and turns its GATT data into the app's sensor events.
 * 
 * GATT operations of all devices are queued and issued one at a time. Also provides hooks for configuring and calibrating devices where possible.
 */
@SuppressWarnings("deprecation")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BtleSensorBase extends SensorBaseChannel {
    private static final Logger logger = LoggerFactory.getLogger(BtleSensorBase.class);

    /** Characteristic UUIDs handled by this class */
    public static final UUID heartRateMeasurementUuid = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    public static final UUID heartRateControlPointUuid = UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb");
    public static final UUID cscMeasurementUuid = UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb");
    public static final UUID rscMeasurementUuid = UUID.fromString("00002a53-0000-1000-8000-00805f9b34fb");
    public static final UUID cyclingPowerMeasurementUuid = UUID.fromString("00002a63-0000-1000-8000-00805f9b34fb");
    public static final UUID cyclingPowerFeatureUuid = UUID.fromString("00002a65-0000-1000-8000-00805f9b34fb");
    public static final UUID cyclingPowerControlPointUuid = UUID.fromString("00002a66-0000-1000-8000-00805f9b34fb");
    public static final UUID batteryLevelUuid = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID temperatureMeasurementUuid = UUID.fromString("00002a1c-0000-1000-8000-00805f9b34fb");
    public static final UUID tiTemperatureUuid = UUID.fromString("f000aa01-0451-4000-b000-000000000000");
    public static final UUID windDataUuid = UUID.fromString("961f0005-d2d6-43e3-a417-3bb8217e0e01");
    public static final UUID strydRunningDynamicsUuid = UUID.fromString("7e78aa19-72cd-d3b8-a81f-5b7e589bea0f");
    public static final UUID bikeRadarUuid = UUID.fromString("6a4e3203-667b-11e3-949a-0800200c9a66");
    public static final UUID coreTempUuid = UUID.fromString("00002101-5b1e-4347-b07c-97b514dae121");
    public static final UUID tempHydroUuid = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    public static final UUID flareLightStateUuid = UUID.fromString("71261001-3692-ae93-e711-472ba41689c9");
    /**
     * Mode-name characteristics use this UUID with a different byte in characters 6 and 7, which
     * carries the mode id. Lookups clear that byte before comparing, so this constant is the
     * pattern with the byte zeroed.
     */
    public static final UUID flareModeNameUuid = UUID.fromString("71261100-3692-ae93-e711-472ba41689c9");
    public static final UUID manufacturerNameUuid = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static final UUID modelNumberUuid = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID serialNumberUuid = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID hardwareRevisionUuid = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID softwareRevisionUuid = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    public static final UUID firmwareRevisionUuid = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID sensorLocationUuid = UUID.fromString("00002a5d-0000-1000-8000-00805f9b34fb");
    public static final UUID systemIdUuid = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");

    /** Bluetooth stuff */
    protected BluetoothGatt mBluetoothGatt;
    /**
     * Address passed to the last queued connection. connect reuses mBluetoothGatt only when the
     * requested address equals this one, and disconnect clears it so that the next connect builds
     * a new GATT object.
     */
    protected String connectedAddress;
    /** Set true when we request a disconnect from the BTLE device. */
    protected boolean mDisconnecting;
    /**
     * Services read from mBluetoothGatt after a successful discovery; null until discovery has
     * completed.
     */
    protected List<BluetoothGattService> mGattServices = null;
    /**
     * Shared by every instance. staticInit copies it from the application and staticClear resets
     * it. connect, disconnect and the characteristic queue methods refuse to act while it is null.
     */
    protected static BluetoothAdapter mBluetoothAdapter;
    /** Mask of the services the device reports. */
    protected int mServiceMask = 0;
    /** Mask of the data types seen from the device. */
    public int mSeenMask = 0;
    /** Remaining connection retries, topped up while the device was seen within the retry time. */
    protected int mRetryCount = 5;
    /** The last time we got a packet in elapsedRealtime(). */
    protected long mLastGoodTime = 0;

    /** Retries left for a failed GATT transaction. */
    protected int mTransactionCount = 5;
    /** Set once a connection has been established. */
    protected boolean connected = false;
    /**
     * Shared CSV writer chosen in initialize. It is null when no BTLE logging flag is set, and
     * every write below tests it for null first.
     */
    private PrintWriter mLogWriter;

    // Implements callback methods for GATT events that the app cares about. For
    // example, connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // Status 0 or 141 counts as success. Status 133 is split by whether a connection was ever
        // made, and any other status goes straight to BtleError. Work that changes channel state
        // or calls BtleError is posted to the service handler; only flags and the discovery
        // request are set here directly.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            logger.info("onConnectionStateChange for \"{}\" status :{} \"{}\" newState :{}", mName, status,
                    SampleGattAttributes.getErrorString(status), newState);

            // 0 is GATT_SUCCESS, 141 is handled as success too.
            // 133 is GATT_ERROR.
            if ((status == 141) || (status == BluetoothGatt.GATT_SUCCESS)) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    logger.trace("posting for STATE_CONNECTED.");

                    // Records that this device reached a connection at least once. BtleError uses
                    // it to allow extra retries, and the 133 branch uses it to choose between
                    // retrying and giving up.
                    connected = true;
                    // Discovery is queued before transactionActive is cleared, because the connect
                    // itself is the transaction that ends here. The posted checkQueuedRequests
                    // then issues the discovery in its turn.
                    addServiceDiscoveryRequest(BtleSensorBase.this);
                    transactionActive = false;
                    // Attempts to discover services after successful connection.
                    ((MainService) mContext).mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // On the handler the channel reports TRACKING, and the queue check
                            // issues the discovery queued above if no other operation is in
                            // flight.
                            setmChannelState(SensorBase.ChannelStates.TRACKING);
                            checkQueuedRequests();
                        }

                    });

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    logger.trace("posting for STATE_DISCONNECTED.");
                    ((MainService) mContext).mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            logger.trace("Disconnected from GATT server  '{}'", mName);

                            // mDisconnecting separates a disconnect requested through disconnect()
                            // from any other drop. A requested disconnect closes the GATT object
                            // and ends in CLOSED. Any other drop goes through BtleError and may
                            // reconnect.
                            if (!mDisconnecting) {
                                // unsolicited disconnect
                                setmChannelState(SensorBase.ChannelStates.OFFLINE);
                                BtleError();
                            } else {
                                // Solicited disconnect
                                mDisconnecting = false;
                                // The closed object stays in mBluetoothGatt. connect does not
                                // reuse it, because disconnect already cleared connectedAddress.
                                if (mBluetoothGatt != null) {
                                    try {
                                        mBluetoothGatt.close();
                                    } catch (SecurityException e) {
                                        logger.error("mBluetoothGatt.close() error", e);
                                    }
                                }
                                setmChannelState(SensorBase.ChannelStates.CLOSED);
                            }
                        }
                    });
                } else {
                    logger.warn("onConnectionStateChange unknowen state :{}", newState);
                }
            } else {
                if (status == 133) {
                    // A 133 after a connection existed is handled as a dropped link and uses the
                    // normal retry budget. A 133 before any connection goes to the branch that
                    // zeroes mRetryCount.
                    if (connected) {
                        logger.warn("onConnectionStateChange bad status :{} \"{}\" newState :{} may retry.", status,
                                SampleGattAttributes.getErrorString(status), newState);
                        transactionActive = false;
                        ((MainService) mContext).mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                logger.info("onConnectionStateChange GATT_ERROR for \"{}\" may retry.", mName);
                                BtleError();
                            }
                        });
                    } else {
                        logger.warn("onConnectionStateChange bad status :{} \"{}\" newState :{} Not retrying.", status,
                                SampleGattAttributes.getErrorString(status), newState);
                        transactionActive = false;
                        ((MainService) mContext).mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // BtleError pre-decrements this zero to -1. Because connected is
                                // false, the top-up there cannot apply, so the device is removed
                                // instead of retried.
                                mRetryCount = 0;
                                logger.info("onConnectionStateChange GATT_ERROR for \"{}\" Not retrying.", mName);
                                BtleError();
                            }
                        });
                    }

                } else {
                    // Any other failure status frees the transaction slot at once and leaves the
                    // retry decision to BtleError.
                    transactionActive = false;
                    logger.warn("onConnectionStateChange bad status :{} \"{}\" newState :{}", status,
                            SampleGattAttributes.getErrorString(status), newState);
                    ((MainService) mContext).mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            BtleError();
                        }
                    });
                }
            }

        }

        // On success the retry budget is refilled and the service list is processed on the
        // handler. On failure discovery is re-issued directly, as long as the budget allows.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            logger.info("onServicesDiscovered status '{}' :{} : {}", mName, status, SampleGattAttributes.getErrorString(status));

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A completed discovery restores the full retry budget for this device's next
                // operations.
                mTransactionCount = 5;
                ((MainService) mContext).mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // ui thread updates
                        mGattServices = getSupportedGattServices();
                        // checkGattServices queues notification and read requests for this device.
                        // transactionActive is cleared only after that, and the queue check that
                        // follows issues the first of those requests.
                        checkGattServices(mGattServices);
                        transactionActive = false;
                        checkQueuedRequests();
                    }
                });
            } else {
                logger.warn("onServicesDiscovered error received: {} - {} mTransactionCount :{}", status,
                        SampleGattAttributes.getErrorString(status), mTransactionCount);
                ((MainService) mContext).mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        transactionActive = false;
                        // A failed discovery is re-issued directly on mBluetoothGatt, outside the
                        // queue, while retries remain. An exhausted budget, a null GATT object or
                        // a refused call ends in BtleError.
                        if ((mTransactionCount > 0) && (mBluetoothGatt != null)) {
                            boolean ok = false;
                            mTransactionCount = mTransactionCount - 1;
                            try {
                                ok = mBluetoothGatt.discoverServices();
                            } catch (SecurityException e) {
                                logger.error("mBluetoothGatt.discoverServices() error", e);
                            }

                            if (!ok) {
                                BtleError();
                            }
                        } else {
                            // Call it a fail
                            BtleError();
                        }

                    }
                });
            }
        }

        // A successful read frees the transaction slot before decoding, so any request that
        // broadcastUpdate queues, such as the periodic battery read, can go out on the scheduled
        // queue check. A failed read re-issues the same characteristic at once and spends one of
        // mTransactionCount; the slot stays taken by that retry.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            boolean ok;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mTransactionCount = 5;
                transactionActive = false;
                broadcastUpdate(characteristic);
                ScheduleCheckQueuedRequests();
            } else {
                logger.warn("onCharacteristicRead bad Status :{} - {} mTransactionCount :{}", status,
                        SampleGattAttributes.getErrorString(status), mTransactionCount);
                if (mTransactionCount > 0) {
                    mTransactionCount = mTransactionCount - 1;
                    ok = false;
                    try {
                        ok = gatt.readCharacteristic(characteristic);
                    } catch (SecurityException e) {
                        logger.error("gatt.readCharacteristic() error", e);
                    }
                    if (!ok) {
                        BtleError();
                    }
                } else {
                    BtleError();
                }
            }
        }

        // Follows the same pattern as the read callback: success refills the budget, frees the
        // slot and schedules the next request, while failure re-issues the same write with the
        // value the characteristic object still holds.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            boolean ok;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mTransactionCount = 5;
                transactionActive = false;
                logger.trace("onCharacteristicWrite OK");
                ScheduleCheckQueuedRequests();
            } else {
                logger.warn("onCharacteristicWrite bad Status :{} - {} mTransactionCount :{}", status,
                        SampleGattAttributes.getErrorString(status), mTransactionCount);
                if (mTransactionCount > 0) {
                    mTransactionCount = mTransactionCount - 1;
                    ok = false;
                    try {
                        ok = gatt.writeCharacteristic(characteristic);
                    } catch (SecurityException e) {
                        logger.error("gatt.writeCharacteristic() error", e);
                    }
                    if (!ok) {
                        BtleError();
                    }
                } else {
                    BtleError();
                }
            }
        }

        // The read that setCharacteristicNotification queues lands here. On success, a client
        // configuration descriptor (0x2902) is given the enable-notification value and queued for
        // writing, which is the second half of turning notifications on. The queue check then
        // issues that write before any pending reads, because descriptor writes are served first.
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            boolean ok;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                logger.error("onDescriptorRead Status Error :{} - {} mTransactionCount :{}", status,
                        SampleGattAttributes.getErrorString(status), mTransactionCount);
                if (mTransactionCount > 0) {
                    mTransactionCount = mTransactionCount - 1;
                    ok = false;
                    try {
                        ok = mBluetoothGatt.readDescriptor(descriptor);
                    } catch (SecurityException e) {
                        logger.error("gatt.readDescriptor() error", e);
                    }
                    if (!ok) {
                        BtleError();
                    }
                } else {
                    BtleError();
                }
            } else {
                mTransactionCount = 5;
                transactionActive = false;
                logger.trace("onDescriptorRead OK");
                if (descriptor.getUuid().compareTo(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")) == 0) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    logger.trace("onDescriptorRead '{}' About to write descriptor to enable.", mName);
                    writeGattDescriptor(BtleSensorBase.this, descriptor);
                }
                ScheduleCheckQueuedRequests();
            }

        }

        // A descriptor write finishes either enabling or disabling a subscription. Failures
        // re-issue it with the same descriptor object and its current value.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            boolean ok;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mTransactionCount = 5;
                transactionActive = false;
                logger.trace("onDescriptorWrite OK");
                ScheduleCheckQueuedRequests();
            } else {
                logger.error("onDescriptorWrite Status Error :{} - {} mTransactionCount :{}", status,
                        SampleGattAttributes.getErrorString(status), mTransactionCount);
                if (mTransactionCount > 0) {
                    mTransactionCount = mTransactionCount - 1;
                    ok = false;
                    try {
                        ok = gatt.writeDescriptor(descriptor);
                    } catch (SecurityException e) {
                        logger.error("gatt.writeDescriptor() error", e);
                    }
                    if (!ok) {
                        BtleError();
                    }
                } else {
                    BtleError();
                }
            }
        }

        // Notifications and indications arrive without any request being issued, so
        // transactionActive and mTransactionCount are left alone. The data goes straight to
        // broadcastUpdate on the thread that delivered the callback.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastUpdate(characteristic);
        }

    };

    /** Flag to tell us if this device support a hr control point */
    protected boolean hrControlPointSupported = false;
    /** Mi band seems to need an activation for hr notifications */
    protected boolean miBandHrRequested = false;

    /**
     * Context of the first instance to initialize. ScheduleCheckQueuedRequests posts through its
     * handler for every device, and it casts this context to MainService.
     */
    protected static Context appContext = null;

    /** Runnable to retry a start after a short wait. */
    public Runnable retryRunnable = new Runnable() {

        // BtleError posts this while retries remain. startSensor calls connect, and connect queues
        // a fresh connection because BtleError has already closed and nulled mBluetoothGatt.
        @Override
        public void run() {
            logger.debug("Delayed retry start for BTLE id:{}", mName);
            startSensor();
        }
    };

    /**
     * Reports CLOSED even when there is no GATT object, then releases the GATT client. Unlike
     * disconnect it does not wait for a callback, and it leaves the queues, connectedAddress and
     * mDisconnecting untouched.
     */
    @Override
    public void close() {
        setmChannelState(SensorBase.ChannelStates.CLOSED);
        if (mBluetoothGatt == null) {
            return;
        }
        logger.info("BTLE close() name :{} Addr :{}", mName, getBtMacAddress());

        try {
            mBluetoothGatt.close();
        } catch (NullPointerException e) {
            logger.error("Problem closing mBluetoothGatt", e);
        } catch (SecurityException e) {
            logger.error("mBluetoothGatt.close() error", e);
        }

        // Nulled so that connect cannot reuse the released object and checkQueuedRequests skips
        // any requests still queued for this device.
        mBluetoothGatt = null;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * A new connection is only queued here; it is started in checkQueuedRequests so all requests are issued one at a time.
     * 
     * @return boolean Return true if the connection is initiated successfully. The connection result is reported asynchronously through the {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)} callback.
     */
    public boolean connect() {
        String address = getBtMacAddress();
        if ((mBluetoothAdapter == null) || (address == null)) {
            logger.warn("BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device. Try to reconnect.
        if ((connectedAddress != null) && address.equals(connectedAddress) && (mBluetoothGatt != null)) {
            // Reuse path: it needs the same address as the last queued connection and a GATT
            // object that BtleError or close has not released. mBluetoothGatt.connect() is called
            // directly, bypassing the connect queue.
            logger.info("Trying to use an existing mBluetoothGatt for connection.");
            try {
                if (mBluetoothGatt.connect()) {
                    setmChannelState(SensorBase.ChannelStates.SEARCHING);
                    return true;
                } else {
                    logger.error("Trying to use an existing mBluetoothGatt for connection. Connect failed");
                    return false;
                }
            } catch (SecurityException e) {
                logger.error("mBluetoothGatt.connect() error", e);
                return false;
            }
        }

        logger.info("Trying to get BTLE device for: '{}' {}", mName, address);
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            logger.warn("Device not found.  Unable to connect.");
            return false;
        }
        // The connection is queued, not started, so connectGatt runs inside checkQueuedRequests
        // only when no other GATT operation is in flight. True here means queued, not connected.
        connectQueue.add(new Pair<BtleSensorBase, BluetoothDevice>(this, device));
        connectedAddress = address;
        logger.info("Queueing new BTLE connection for: '{}' {} queue size {}", mName, address, connectQueue.size());
        ScheduleCheckQueuedRequests();

        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result is reported asynchronously through the {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)} callback.
     */
    public void disconnect() {
        if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) {
            logger.warn("BluetoothAdapter not initialized");
            return;
        }
        // Set before the request so that the disconnected callback treats this drop as requested,
        // closing the GATT object instead of retrying.
        mDisconnecting = true;
        logger.info("BTLE disconnect() name :{} Addr :{}", mName, getBtMacAddress());
        try {
            mBluetoothGatt.disconnect();
        } catch (SecurityException e) {
            logger.error("mBluetoothGatt.disconnect() error", e);
        }

        // Cleared right after the request, so a later connect queues a new connection instead of
        // reusing the GATT object that the disconnect callback will close.
        connectedAddress = null;
    }

    /**
     * Drops all queued requests of this device, closes the connection and either schedules a retry or gives up on the device.
     */
    protected void BtleError() {
        // mDisconnecting doubles as a re-entry guard. It is set here and cleared only on the retry
        // path, so a second failure during the same teardown, or any error after a requested
        // disconnect, is ignored.
        if (mDisconnecting) {
            return;
        }
        logger.error("Btle Error device {} address :{} mRetryCount:{}", mName, getBtMacAddress(), mRetryCount);
        mDisconnecting = true;

        // Each of the six shared queues is drained and rebuilt without this device's entries.
        // Other devices' requests keep their order, and none of this device's stale requests is
        // issued against the GATT object closed below.
        if (descriptorReadQueue != null) {
            logger.trace("checking sDescriptorReadQueue size {}", descriptorReadQueue.size());
            Queue<Pair<BtleSensorBase, BluetoothGattDescriptor>> keptQueue = new LinkedList<Pair<BtleSensorBase, BluetoothGattDescriptor>>();
            for (Pair<BtleSensorBase, BluetoothGattDescriptor> op = descriptorReadQueue.poll(); op != null; op = descriptorReadQueue.poll()) {
                if (!op.first.equals(this)) {
                    keptQueue.add(op);
                }
            }
            descriptorReadQueue = keptQueue;
            logger.trace("new sDescriptorReadQueue size {}", keptQueue.size());
        }
        if (descriptorWriteQueue != null) {
            logger.trace("checking sDescriptorWriteQueue size {}", descriptorWriteQueue.size());
            Queue<Pair<BtleSensorBase, BluetoothGattDescriptor>> keptQueue = new LinkedList<Pair<BtleSensorBase, BluetoothGattDescriptor>>();
            for (Pair<BtleSensorBase, BluetoothGattDescriptor> op = descriptorWriteQueue.poll(); op != null; op = descriptorWriteQueue.poll()) {
                if (!op.first.equals(this)) {
                    keptQueue.add(op);
                }
            }
            descriptorWriteQueue = keptQueue;
            logger.trace("new sDescriptorWriteQueue size {}", keptQueue.size());
        }
        if (characteristicReadQueue != null) {
            logger.trace("checking sCharacteristicReadQueue size {}", characteristicReadQueue.size());
            Queue<Pair<BtleSensorBase, BluetoothGattCharacteristic>> keptQueue = new LinkedList<Pair<BtleSensorBase, BluetoothGattCharacteristic>>();
            for (Pair<BtleSensorBase, BluetoothGattCharacteristic> op = characteristicReadQueue.poll(); op != null; op = characteristicReadQueue.poll()) {
                if (!op.first.equals(this)) {
                    keptQueue.add(op);
                }
            }
            characteristicReadQueue = keptQueue;
            logger.trace("new sCharacteristicReadQueue size {}", keptQueue.size());
        }
        if (characteristicWriteQueue != null) {
            logger.trace("checking sCharacteristicWriteQueue size {}", characteristicWriteQueue.size());
            Queue<Pair<BtleSensorBase, BluetoothGattCharacteristic>> keptQueue = new LinkedList<Pair<BtleSensorBase, BluetoothGattCharacteristic>>();
            for (Pair<BtleSensorBase, BluetoothGattCharacteristic> op = characteristicWriteQueue.poll(); op != null; op = characteristicWriteQueue.poll()) {
                if (!op.first.equals(this)) {
                    keptQueue.add(op);
                }
            }
            characteristicWriteQueue = keptQueue;
            logger.trace("new sCharacteristicWriteQueue size {}", keptQueue.size());
        }
        if (serviceDiscoveryQueue != null) {
            logger.trace("checking sServiceDiscoveryQueue size {}", serviceDiscoveryQueue.size());
            Queue<BtleSensorBase> keptQueue = new LinkedList<BtleSensorBase>();
            for (BtleSensorBase other = serviceDiscoveryQueue.poll(); other != null; other = serviceDiscoveryQueue.poll()) {
                if (!other.equals(this)) {
                    keptQueue.add(other);
                }
            }
            serviceDiscoveryQueue = keptQueue;
            logger.trace("new sServiceDiscoveryQueue size {}", keptQueue.size());
        }
        if (connectQueue != null) {
            logger.trace("checking sConectQueue size {}", connectQueue.size());
            Queue<Pair<BtleSensorBase, BluetoothDevice>> keptQueue = new LinkedList<Pair<BtleSensorBase, BluetoothDevice>>();
            for (Pair<BtleSensorBase, BluetoothDevice> op = connectQueue.poll(); op != null; op = connectQueue.poll()) {
                if (!op.first.equals(this)) {
                    keptQueue.add(op);
                }
            }
            connectQueue = keptQueue;
            logger.trace("new sConectQueue size {}", keptQueue.size());
        }

        // Frees the shared transaction slot so that the queue check scheduled at the end can issue
        // the remaining requests.
        transactionActive = false;
        if (mBluetoothGatt != null) {
            try {
                mBluetoothGatt.close();
            } catch (SecurityException e) {
                logger.error("mBluetoothGatt.close() error", e);
            }
            mBluetoothGatt = null;
        }

        // Keep retrying while the device was seen within the retry time.
        if ((--mRetryCount <= 0) && connected
                && (mLastGoodTime + AntPlusManApplication.sRetryTime * 60000 > SystemClock.elapsedRealtime())) {
            // Worked example: mRetryCount starts at 5, so without new data the errors leave 4, 3,
            // 2, 1 and 0, and each of these still retries; the sixth error gives -1 and the device
            // is dropped. If the count hits 0 after a connection while the last data is younger
            // than sRetryTime minutes (5 gives 300000 ms), it is set back to 1, so retries
            // continue until that window has passed.
            mRetryCount = 1;
            logger.trace("retrying retry_time :{} last good :{} now :{}", AntPlusManApplication.sRetryTime,
                    mLastGoodTime / 1000, SystemClock.elapsedRealtime() / 1000);
        }
        // With zero or more retries left, the guard is cleared and a fresh start is posted.
        // Otherwise the search timeout is reported, this device is removed through antPlusMan cast
        // to AntPlusManBtle, and mDisconnecting stays set.
        if (mRetryCount >= 0) {
            mDisconnecting = false;
            ((MainService) mContext).mHandler.post(retryRunnable);
        } else {
            doSearchTimeOut();
            ((AntPlusManBtle) antPlusMan).removeBtleDevice(this);
        }
        // Scheduled on both paths so that other devices' requests do not wait on the slot freed
        // above.
        ScheduleCheckQueuedRequests();
    }

    // Queues of pending GATT requests, issued one at a time.
    protected static Queue<Pair<BtleSensorBase, BluetoothGattDescriptor>> descriptorReadQueue = null;
    /**
     * Each entry carries its device, so checkQueuedRequests issues it on that device's GATT object
     * and BtleError can purge by device. All six queues are null until staticInit and again after
     * staticClear.
     */
    protected static Queue<Pair<BtleSensorBase, BluetoothGattDescriptor>> descriptorWriteQueue = null;
    protected static Queue<Pair<BtleSensorBase, BluetoothGattCharacteristic>> characteristicReadQueue = null;
    protected static Queue<Pair<BtleSensorBase, BluetoothGattCharacteristic>> characteristicWriteQueue = null;
    protected static Queue<BtleSensorBase> serviceDiscoveryQueue = null;
    protected static Queue<Pair<BtleSensorBase, BluetoothDevice>> connectQueue = null;

    // Indicates whether a GATT operation is active.
    protected static boolean transactionActive = false;

    /**
     * Static and synchronized on the class, like the queue methods, so adding and issuing never
     * interleave. Requests are served by kind, not by arrival: descriptor writes, then
     * characteristic writes, descriptor reads, characteristic reads, service discovery and finally
     * new connections; within a kind, first in is first out. Only one operation is in flight for
     * all devices together.
     */
    public static synchronized void checkQueuedRequests() {
        // staticInit and staticClear create and drop all six queues together, so two of them being
        // present means all of them are.
        if ((characteristicWriteQueue == null) || (serviceDiscoveryQueue == null)) {
            return;
        }

        try {

            logger.trace("Active :{} DW :{} CW :{} DR :{} CR :{} SD :{} Con :{}", transactionActive, descriptorWriteQueue.size(),
                    characteristicWriteQueue.size(), descriptorReadQueue.size(), characteristicReadQueue.size(), serviceDiscoveryQueue.size(),
                    connectQueue.size());

        } catch (NullPointerException e) {
            logger.info("Nullpointer when logging", e);
        }
        // While a request is outstanding nothing is issued. The callback that finishes it clears
        // transactionActive and posts another check.
        if (transactionActive) {
            return;
        }

        boolean ok = true;
        boolean errorCalled = false;
        BtleSensorBase device = null;
        // Issue the next request; requests whose device has no gatt are skipped.
        while (ok) {
            try {
                if (descriptorWriteQueue.size() > 0) {
                    logger.trace("checkQueuedRequests issuing next writeDescriptor");
                    Pair<BtleSensorBase, BluetoothGattDescriptor> op = descriptorWriteQueue.poll();
                    device = op.first;
                    if (device.mBluetoothGatt != null) {
                        // The platform returns false when it will not start the operation. That
                        // result becomes transactionActive, so a refusal leaves the slot free and
                        // triggers BtleError below.
                        transactionActive = device.mBluetoothGatt.writeDescriptor(op.second);
                        ok = false;
                        errorCalled = true;
                    } else {
                        logger.warn("sDescriptorWriteQueue mBluetoothGatt null for {}", device.mName);
                        errorCalled = false;
                    }
                } else if (characteristicWriteQueue.size() > 0) {
                    logger.trace("checkQueuedRequests issuing next writeCharacteristic");
                    Pair<BtleSensorBase, BluetoothGattCharacteristic> op = characteristicWriteQueue.poll();
                    device = op.first;
                    if (device.mBluetoothGatt != null) {
                        // Every queued characteristic write is sent with the default write type,
                        // whatever type the characteristic object had before.
                        op.second.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        transactionActive = device.mBluetoothGatt.writeCharacteristic(op.second);
                        ok = false;
                        errorCalled = true;
                    } else {
                        logger.warn("sCharacteristicWriteQueue mBluetoothGatt null for {}", device.mName);
                        errorCalled = false;
                    }
                } else if (descriptorReadQueue.size() > 0) {
                    logger.trace("checkQueuedRequests issuing next readDescriptor");
                    Pair<BtleSensorBase, BluetoothGattDescriptor> op = descriptorReadQueue.poll();
                    device = op.first;
                    if (device.mBluetoothGatt != null) {
                        transactionActive = device.mBluetoothGatt.readDescriptor(op.second);
                        ok = false;
                        errorCalled = true;
                    } else {
                        logger.warn("sDescriptorReadQueue mBluetoothGatt null for {}", device.mName);
                        errorCalled = false;
                    }
                } else if (characteristicReadQueue.size() > 0) {
                    logger.trace("checkQueuedRequests issuing next readCharacteristic");
                    Pair<BtleSensorBase, BluetoothGattCharacteristic> op = characteristicReadQueue.poll();
                    device = op.first;
                    if (device.mBluetoothGatt != null) {
                        transactionActive = device.mBluetoothGatt.readCharacteristic(op.second);
                        ok = false;
                        errorCalled = true;
                    } else {
                        logger.warn("sCharacteristicReadQueue mBluetoothGatt null for {}", device.mName);
                        errorCalled = false;
                    }
                } else if (serviceDiscoveryQueue.size() > 0) {
                    BtleSensorBase discoveryDevice = serviceDiscoveryQueue.poll();
                    device = discoveryDevice;
                    logger.debug("Attempting to start service discovery '{}'", discoveryDevice.mName);
                    if (discoveryDevice.mBluetoothGatt != null) {
                        // Discovery is issued only through this queue after a connection; the
                        // discovered callback frees the slot.
                        transactionActive = discoveryDevice.mBluetoothGatt.discoverServices();
                        ok = false;
                        errorCalled = true;
                    } else {
                        logger.warn("sServiceDiscoveryQueue mBluetoothGatt null");
                        errorCalled = false;
                    }
                } else if (connectQueue.size() > 0) {
                    Pair<BtleSensorBase, BluetoothDevice> op = connectQueue.poll();
                    device = op.first;
                    logger.info("Trying to create a new BTLE connection for: '{}' {}", device.mName, op.second.getAddress());
                    // connectGatt with autoConnect false and the LE transport creates this
                    // device's GATT object and starts a direct connection. A non-null object
                    // counts as the active transaction, which onConnectionStateChange ends.
                    device.mBluetoothGatt = op.second.connectGatt(device.mContext, false, device.mGattCallback, BluetoothDevice.TRANSPORT_LE);
                    transactionActive = device.mBluetoothGatt != null;
                    ok = false;
                    errorCalled = true;
                } else {
                    ok = false;
                }
            } catch (SecurityException e) {
                // A SecurityException from any of the calls above is handled as a failed start for
                // the device just popped.
                logger.error("checkQueuedRequests bad start transaction.  Permissions?", e);
                transactionActive = false;
                ok = false;
                errorCalled = true;
            }

            // A failed start costs that device a BtleError, which purges its other requests and
            // posts another check. The loop ends here because ok is already false.
            if (errorCalled && (!transactionActive)) {
                logger.error("checkQueuedRequests Failed to start a transaction.");
                if (device != null) {
                    device.BtleError();
                } else {
                    logger.error("checkQueuedRequests sb null!");
                }
            }
        }

    }

    /**
     * Formats the current value as space-separated upper-case hex pairs for logging; bytes 0x0C
     * and 0xFF give "0C FF " with a trailing space. Returns null for a missing or empty value.
     */
    public String dumpCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        if ((data != null) && (data.length > 0)) {
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for (byte byteChar : data) {
                stringBuilder.append(String.format("%02X ", byteChar));
            }
            return stringBuilder.toString();
        }
        return null;
    }

    /**
     * Decodes one characteristic value, chosen by UUID, into state updates and broadcast intents;
     * it is used for both notifications and completed reads. Any value, known or not, first
     * refreshes the retry budget and the last-good time, so BtleError keeps retrying a device that
     * has sent data recently.
     */
    protected void broadcastUpdate(BluetoothGattCharacteristic characteristic) {

        mRetryCount = 5;
        mLastGoodTime = SystemClock.elapsedRealtime();
        // Also counts as a seen devices
        doSeen();

        // Battery level is polled, not notified: every 20th value from the device queues one more
        // read of the battery characteristic found in checkGattServices. Battery values count
        // towards those 20 as well.
        if (batteryCharacteristic != null) {
            if (--mBatteryReadCountdown <= 0) {
                mBatteryReadCountdown = 20;

                queueReadCharacteristic(this, batteryCharacteristic);
            }

        }

        // Heart rate measurement: flag bit 0 selects an 8 or 16 bit rate at byte 1, which fixes
        // where the optional fields start (byte 2 or 3). Bit 3 adds a 16 bit energy value, and bit
        // 4 adds 16 bit RR intervals that fill the rest of the value.
        if (heartRateMeasurementUuid.equals(characteristic.getUuid())) {
            int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int format = -1;
            int energy = 0;
            int offset;
            if ((flag & 0x01) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
                offset = 3;
                logger.trace("Heart rate format UINT16.");
            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
                offset = 2;
                logger.trace("Heart rate format UINT8.");
            }
            final int heartRate = characteristic.getIntValue(format, 1);
            logger.trace("Received heart rate: {}", heartRate);

            if ((flag & 0x08) != 0) {
                energy = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                offset += 2;
                logger.trace("Received energy: {}", energy);
            }

            int rr_io[] = null;
            int rr_count = 0;
            if ((flag & 0x10) != 0) {
                // The RR count comes from the bytes left after the fixed fields; an 8 byte value
                // with flag 0x10 and an 8 bit rate leaves (8 - 2) / 2 = 3 intervals. Counts of 1
                // to 4 pick the fixed buffer of that length, so the array in the intent is exactly
                // as long as the count. Any other count, including 0 or more than 4, drops the
                // intervals.
                rr_count = (characteristic.getValue().length - offset) / 2;
                switch (rr_count) {
                case 1:
                    rr_io = rrBuffer1;
                    break;
                case 2:
                    rr_io = rrBuffer2;
                    break;
                case 3:
                    rr_io = rrBuffer3;
                    break;
                case 4:
                    rr_io = rrBuffer4;
                    break;
                default:
                    rr_count = 0;
                    rr_io = null;
                    break;

                }
                for (int i = 0; i < rr_count; i++) {
                    rr_io[i] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                    offset += 2;
                    logger.trace("Received RR: {}", rr_io[i]);
                }
            }

            // The first heart rate value adds bit 0x01 to the seen mask and announces the data
            // type; later values skip this step.
            if ((mSeenMask & 0x01) == 0) {
                updateBtleTypes(0x01);
                sendSensorEvent(0x01);
            }

            // heartRateAmountGenerator decides how many beat events this value stands for. A
            // result of zero or less produces no broadcast.
            int amount = heartRateAmountGenerator.update(heartRate);

            if (amount > 0) {
                Intent intent = new Intent("com.welmelio.android.IpAntMan.event.HR");
                // time is the span of amount beats in 1/1024 s at this rate, 60 * 1024 / bpm per
                // beat. One beat at 120 bpm gives 61440 / 120 = 512, and two beats at 150 bpm give
                // 122880 / 150 = 819 after integer division.
                intent.putExtra("count", amount).putExtra("time", 60 * 1024 * amount / heartRate)
                        .putExtra("amount", heartRate).putExtra("bd_id", mDbId);
                logger.trace("HR_EVENT amount:{} time:{} hr:{}", amount, 60 * 1024 * amount / heartRate, heartRate);
                // If we have RR values in the event then send them on also.
                if (rr_count > 0) {
                    intent.putExtra("rr", rr_io);
                }
                mContext.sendBroadcast(intent);
            }

            if ((mLogWriter != null) && (AntPlusManApplication.logBtleHr)) {
                mLogWriter.format("HR,%s,%s,%s,%s,%s\n", flag, heartRate, energy, amount, mLastGoodTime);
            }

        } else if (cscMeasurementUuid.equals(characteristic.getUuid())) {
            // Cycling speed and cadence: flag bit 0 adds a 32 bit wheel count and a 16 bit wheel
            // time, and bit 1 adds a 16 bit crank count and time, in that order. Absent fields
            // stay at -1, which also shows in the log row.
            int offset = 1;
            long speed_revs = -1;
            int speed_time = -1;
            int cadance_revs = -1;
            int cadance_time = -1;

            int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            if ((flag & 0x01) != 0) {
                // The 32 bit count is masked into a long, so counts of 2^31 and above stay
                // positive instead of becoming negative ints.
                speed_revs = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, offset).longValue() & 0xFFFFFFFFL;
                offset += 4;

                speed_time = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                offset += 2;
                logger.trace("Received Bike Speed revs: {} time: {} flag : {}", speed_revs, speed_time, flag);
            }

            if ((flag & 0x02) != 0) {
                cadance_revs = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                offset += 2;

                cadance_time = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                offset += 2;
                logger.trace("Received Bike Cadence revs: {} time: {} flag : {}", cadance_revs, cadance_time, flag);
            }
            // A value with both wheel and crank data marks the device as combined speed and
            // cadence (0x02). Wheel-only data marks 0x40 and crank-only data marks 0x80. Each is
            // added once, and neither is added after 0x02 is set.
            if (((mSeenMask & 0x02) == 0) && ((flag & 0x3) == 0x3)) {
                updateBtleTypes(0x02);
                sendSensorEvent(0x02);
            }
            if (((mSeenMask & 0x42) == 0) && ((flag & 0x3) == 0x1)) {
                updateBtleTypes(0x40);
                sendSensorEvent(0x40);
            }
            if (((mSeenMask & 0x82) == 0) && ((flag & 0x3) == 0x2)) {
                updateBtleTypes(0x80);
                sendSensorEvent(0x80);
            }

            if ((flag & 0x01) != 0) {
                // The first wheel reading only sets the baseline, and after that only a changed
                // count produces an event. A count lower than the last one is taken as one
                // revolution. Times are 16 bit and wrap: last 65000 and new 500 give (65536 + 500)
                // - 65000 = 1036.
                if (lastSpeedRevs == -1) {
                    lastSpeedRevs = speed_revs;
                    lastSpeedTime = speed_time;
                } else if (lastSpeedRevs != speed_revs) {
                    int wheel_revs = 0;
                    if (lastSpeedRevs > speed_revs) {
                        // got a wrap
                        wheel_revs = 1;

                    } else {
                        wheel_revs = (int) (speed_revs - lastSpeedRevs);
                    }

                    int wheel_time;
                    if (lastSpeedTime > speed_time) {
                        // we have wrapped
                        wheel_time = (65536 + speed_time) - lastSpeedTime;
                    } else {
                        wheel_time = speed_time - lastSpeedTime;
                    }
                    lastSpeedRevs = speed_revs;
                    lastSpeedTime = speed_time;

                    boolean ok = true;
                    // The baseline has already moved, so a rejected pair costs only its own event.
                    // More than 1000 revolutions, or fewer than 50 time units between readings, is
                    // dropped.
                    if (wheel_revs > 1000) {
                        // discount any where we jumped more than 1000
                        logger.warn("Speed input count discontinuity got :{}", wheel_revs);
                        ok = false;
                    }
                    if (wheel_time < 50) {
                        // discount any where the rev time is less than specified.
                        logger.warn("Speed input wheel_time too quick :{}", wheel_time);
                        ok = false;
                    }

                    if (ok) {
                        Intent intent = new Intent("com.welmelio.android.IpAntMan.event.BIKE_SPEED");
                        intent.putExtra("count", wheel_revs).putExtra("time", wheel_time).putExtra("bd_id", mDbId);
                        mContext.sendBroadcast(intent);

                    }
                }
            }

            if ((flag & 0x02) != 0) {
                // Crank counts are 16 bit, so a lower count means a wrap: last 65530 and new 4
                // give (65536 + 4) - 65530 = 10 revolutions. Crank times wrap in the same way as
                // wheel times.
                if (lastCadenceRevs == -1) {
                    lastCadenceRevs = cadance_revs;
                    lastCadenceTime = cadance_time;
                } else if (lastCadenceRevs != cadance_revs) {
                    int crank_revs = 0;
                    if (lastCadenceRevs > cadance_revs) {
                        // got a wrap
                        crank_revs = (65536 + cadance_revs) - lastCadenceRevs;
                    } else {
                        crank_revs = cadance_revs - lastCadenceRevs;
                    }

                    int crank_time;
                    lastCadenceRevs = cadance_revs;
                    if (lastCadenceTime > cadance_time) {
                        // we have wrapped
                        crank_time = (65536 + cadance_time) - lastCadenceTime;
                    } else {
                        crank_time = cadance_time - lastCadenceTime;
                    }
                    lastCadenceTime = cadance_time;

                    // Crank pairs above 100 revolutions, or fewer than 250 time units apart, are
                    // dropped; the baseline has moved either way.
                    boolean ok = true;
                    if (crank_revs > 100) {
                        // discount any where we jumped more than 100
                        logger.warn("cadence input count discontinuity got :{}", crank_revs);
                        ok = false;
                    }
                    if (crank_time < 250) {
                        // discount any where the rev time is less than specified.
                        logger.warn("Cadence input crank_time too quick :{}", cadance_time);
                        ok = false;
                    }

                    if (ok) {
                        Intent intent = new Intent("com.welmelio.android.IpAntMan.event.BIKE_CADENCE");
                        intent.putExtra("count", crank_revs).putExtra("time", crank_time).putExtra("bd_id", mDbId);
                        mContext.sendBroadcast(intent);
                    }
                }
            }

            if ((mLogWriter != null) && (AntPlusManApplication.logBtleCsc)) {
                mLogWriter.format("CSC,%s,%s,%s,%s,%s\n", flag, speed_revs, speed_time, cadance_revs, cadance_time);
            }

        } else if (rscMeasurementUuid.equals(characteristic.getUuid())) {
            // Running speed and cadence: the 16 bit speed in 1/256 m/s at byte 1 (raw 768 is 3.0
            // m/s) and the 8 bit cadence at byte 3 are always read. Flag bit 0 adds a 16 bit
            // stride length, bit 1 adds a 32 bit total distance in 0.1 m, and bit 2 set means
            // running while clear means walking.
            long pod_revs = -1;

            int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            float speed = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1).intValue() / 256.0f;
            int offset = 3;
            int cadence = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
            offset++;
            int strideLength = 0;
            float distanceM = 0;
            boolean walking = true;
            logger.trace("Received RSC speed: {}m/s cadence:{}", speed, cadence);

            if ((flag & 0x01) != 0) {
                strideLength = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                offset += 2;
                logger.trace("Received RSC Stride length: {}cm", strideLength);
            }

            if ((flag & 0x02) != 0) {
                pod_revs = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, offset).longValue() & 0xFFFFFFFFL;
                offset += 4;
                // 0.1 m resolution
                distanceM = pod_revs * 0.1f;
                logger.trace("Received RSC Distance: {}m", distanceM);
            }

            if ((flag & 0x04) == 0) {
                walking = true;
            } else {
                walking = false;
            }
            if ((mSeenMask & 0x04) == 0) {
                updateBtleTypes(0x04);
                sendSensorEvent(0x04);
            }

            // The baseline for the distance delta comes from the first value that carries a
            // distance. initialize sets it to -1, and it stays -1 for a pod that never reports
            // distance.
            if ((lastFootPodDistance == -1) && ((flag & 0x02) != 0)) {
                lastFootPodDistance = pod_revs;
            }

            // Both generators are updated on every value, whether or not an event follows.
            int strides = strideAmountGenerator.update(cadence);
            float genDistanceM = distanceGenerator.update(speed);

            if ((mLogWriter != null) && (AntPlusManApplication.logBtleRsc)) {
                mLogWriter.format("FP,%s,%s,%s,%s,%s,%s,%s,%s", flag, speed, cadence, strideLength, distanceM, walking, genDistanceM,
                        strides);
            }

            // An event goes out when the reported total moved or the stride generator released
            // strides. Without a distance field, pod_revs and the baseline are both -1, so only
            // strides can trigger it, and the distance then comes from the speed-based generator.
            if ((lastFootPodDistance != pod_revs) || (strides > 0)) {
                // Use the reported distance when present, else the generated one.
                if (pod_revs != -1) {
                    // Distance delta in metres from 0.1 m units, wrapping at 2^32: last 1000 and
                    // new 1025 give 25 / 10 = 2.5 m.
                    if (lastFootPodDistance > pod_revs) {
                        distanceM = (int) ((pod_revs + 0x100000000L) - lastFootPodDistance) / 10.0f;
                    } else {
                        distanceM = (int) (pod_revs - lastFootPodDistance) / 10.0f;
                    }
                    lastFootPodDistance = pod_revs;
                } else {
                    distanceM = genDistanceM;
                }
                boolean ok = true;
                // Deltas over 1000 m are not sent, but the baseline above has already moved to the
                // new total.
                if (distanceM > 1000) {
                    // discount any where we jumped more than 1000m
                    logger.warn("Rsc input distance discontinuity got :{}", distanceM);
                    ok = false;
                }

                if (ok) {
                    Intent intent = new Intent("com.welmelio.android.IpAntMan.event.FOOT_POD");
                    intent.putExtra("count", strides).putExtra("amount", speed).putExtra("cadance", (float) cadence)
                            .putExtra("distance", distanceM).putExtra("bd_id", mDbId);
                    mContext.sendBroadcast(intent);
                    logger.debug("FOOT_POD_EVENT Speed:{} Cadance:{} distance:{} Strides:{}", speed, cadence, distanceM, strides);
                }

                // send running dynamic now at this rate for the moment
                if ((strideLength != 0) || (groundContactTime != 0) || (verticalOscillation != 0)) {
                    // Dynamics go out alongside the foot pod event when stride length or any
                    // stored dynamics value is nonzero, and the -1 starting values count as
                    // nonzero. The time since the previous check must be under 5 s. The first
                    // check measures from 0, so it sends only if elapsedRealtime itself is under 5
                    // s; either way it sets the baseline.
                    long elapsed = mLastGoodTime - lastRunningTime;
                    lastRunningTime = mLastGoodTime;
                    float time = elapsed / 1000.0f;
                    if (time < 5) {
                        Intent runningIntent = new Intent("com.welmelio.android.IpAntMan.event.RUNNING_DYNAMICS");
                        runningIntent.putExtra("time", time).putExtra("count", strides).putExtra("walking", walking);
                        if (strideLength > 0) {
                            // The stride length is multiplied by 10 for step_length, so 120
                            // becomes 1200.
                            runningIntent.putExtra("step_length", strideLength * 10);
                        }
                        if (cadence > 0) {
                            runningIntent.putExtra("cadance", (float) cadence);
                        }
                        if (verticalOscillation > 0) {
                            runningIntent.putExtra("vertical_oscillation", verticalOscillation);
                        }
                        if (groundContactTime > 0) {
                            runningIntent.putExtra("ground_contact_time", groundContactTime);
                        }
                        if (formPower >= 0) {
                            runningIntent.putExtra("form_power", formPower);
                        }
                        // legSpringStiffness starts at -100000000, which is below this threshold,
                        // so it is left out until a running-dynamics value stores a reading. A
                        // signed 16 bit reading is always above the threshold.
                        if (legSpringStiffness >= -99999.0f) {
                            runningIntent.putExtra("leg_spring_stiffness", legSpringStiffness);
                        }
                        if (airPower >= 0) {
                            runningIntent.putExtra("air_power", airPower);
                        }

                        runningIntent.putExtra("bd_id", mDbId);
                        mContext.sendBroadcast(runningIntent);

                        // This part of the log row is appended to the foot pod row written above,
                        // and the newline after this block ends the row.
                        if ((mLogWriter != null) && (AntPlusManApplication.logBtleRsc)) {
                            mLogWriter.format(",RD,%s,%s,%s,%s,%s,%s,%s,%s,%s", time, strides, walking, strideLength * 10,
                                    verticalOscillation, groundContactTime, formPower, legSpringStiffness, airPower);
                        }
                    }
                }

            }

            if ((mLogWriter != null) && (AntPlusManApplication.logBtleRsc)) {
                mLogWriter.format("\n");
            }

        } else if (strydRunningDynamicsUuid.equals(characteristic.getUuid())) {
            // Stryd specific running dynamics; the values are kept for the next foot pod event.
            characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0).intValue();
            // Fixed layout of 16 bit fields: steps at 2, ground contact time at 4, vertical
            // oscillation at 6, form power at 8, signed stiffness at 10, a 32 bit balance at 12,
            // seconds at 16 and air power at 18; the field at 0 is read and discarded. Only the
            // stored fields reach intents, and steps, balance and seconds are only logged.
            int steps = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2);
            groundContactTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 4);
            verticalOscillation = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 6);
            formPower = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 8);
            legSpringStiffness = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 10);
            int balance = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 12);
            int seconds = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 16);
            airPower = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 18);

            if ((mSeenMask & 0x100) == 0) {
                updateBtleTypes(0x100);
                sendSensorEvent(0x100);
            }
            if ((mLogWriter != null) && (AntPlusManApplication.logBtleStryd)) {
                mLogWriter.format("STRYD_RD,%s,%s,%s,%s,%s,%s,%s,%s\n", steps, groundContactTime, verticalOscillation, formPower,
                        legSpringStiffness, balance, seconds, airPower);
            }

        } else if (cyclingPowerMeasurementUuid.equals(characteristic.getUuid())) {
            // FLAGS (BIT MAP)
            // - Bit 0 - Pedal Power Balance Present
            // - Bit 2 - Accumulated Torque Present
            // - Bit 4 - Wheel Revolution Data Present
            // - Bit 5 - Crank Revolution Data Present
            // - Bit 6 - Extreme Force Magnitudes Present
            // - Bit 7 - Extreme Torque Magnitudes Present
            // - Bit 8 - Extreme Angles Present
            // - Bit 9 - Top Dead Spot Angle Present
            // - Bit 10 - Bottom Dead Spot Angle Present
            // - Bit 11 - Accumulated Energy Present
            int offset = 0;
            // Fields follow the flags in bit order, and offset moves past each present field, so
            // the parsing order here must match that bit order. The signed 16 bit instantaneous
            // power at byte 2 is always read.
            int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            int power = -1;
            float balance = 50;
            int accumulatedTorque = -1;
            int maxForce = -1;
            int minForce = -1;
            int maxTorque = -1;
            int minTorque = -1;
            int maxAngle = -1;
            int minAngle = -1;
            int topDeadAngle = -1;
            int bottomDeadAngle = -1;
            int accumulatedEnergy = -1;
            long powerSpeedRevs = -1;
            int powerSpeedTime = -1;
            int powerCadenceRevs = -1;
            int powerCadenceTime = -1;
            long systemTime = SystemClock.elapsedRealtime();

            offset += 2;
            power = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, offset);
            logger.trace("Received Power: {}Watts Flags :{}", power, flags);

            offset += 2;

            if ((flags & (1 << 0)) != 0) {
                // Balance comes in half-percent units, so raw 101 gives 50.5. Without the field it
                // stays at 50.
                balance = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset).floatValue() * 0.5f;

                logger.trace("Received Balance: {}", balance);
                offset += 1;
            }

            if ((flags & (1 << 2)) != 0) {
                accumulatedTorque = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                logger.trace("Received Acc torque: {}", accumulatedTorque);
                offset += 2;
            }

            if ((flags & (1 << 4)) != 0) {
                // Masked into a long for the same reason as the CSC wheel count, so counts from
                // 2^31 upwards stay positive.
                powerSpeedRevs = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, offset).longValue() & 0xFFFFFFFFL;
                offset += 4;

                powerSpeedTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                offset += 2;
                logger.trace("Received Power Speed revs:{} time:{}", powerSpeedRevs, powerSpeedTime);
            }

            if ((flags & (1 << 5)) != 0) {
                powerCadenceRevs = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                offset += 2;

                powerCadenceTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                offset += 2;
                logger.trace("Received Power Cadence revs:{} time:{}", powerCadenceRevs, powerCadenceTime);
            }

            if ((flags & (1 << 6)) != 0) {
                maxForce = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, offset);
                offset += 2;

                minForce = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, offset);
                offset += 2;
                logger.trace("Received Power max_force: {}n min_force: {}n", maxForce, minForce);

            }

            if ((flags & (1 << 7)) != 0) {
                maxTorque = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, offset);
                offset += 2;

                minTorque = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, offset);
                offset += 2;
                logger.trace("Received Power max_torque: {} min_torque: {}", maxTorque, minTorque);

            }

            if ((flags & (1 << 8)) != 0) {

                // two 12 bit angles packed in 3 bytes
                byte[] in = characteristic.getValue();
                // Two 12 bit angles are packed into three bytes, low bits first. Bytes 0x34, 0x12,
                // 0xAB give max 0x234 (the first byte plus the low nibble of the second) and min
                // 0xAB1 (the high nibble of the second plus the third byte).
                int l = in[offset] & 0xFF;
                int h = in[offset + 1] & 0xFF;
                int m = in[offset + 2] & 0xFF;

                offset += 3;

                maxAngle = l | ((h & 0x0F) << 8);
                minAngle = ((h & 0xF0) >> 4) | (m << 4);
                logger.trace("Received Power max_angle: {} min_angle: {}", maxAngle, minAngle);
            }

            if ((flags & (1 << 9)) != 0) {
                topDeadAngle = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                offset += 2;
                logger.trace("Received Power top_dead_angle: {}", topDeadAngle);
            }

            if ((flags & (1 << 10)) != 0) {
                bottomDeadAngle = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                offset += 2;
                logger.trace("Received Power bottom_dead_angle: {}", bottomDeadAngle);
            }

            if ((flags & (1 << 11)) != 0) {
                // Accumulated energy is the last field handled, so the offset is not advanced
                // after it.
                accumulatedEnergy = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                logger.trace("Received Power acc_energy: {}J", accumulatedEnergy);
            }

            if ((mSeenMask & 0x08) == 0) {
                updateBtleTypes(0x08);
                sendSensorEvent(0x08);
            }

            if ((mLogWriter != null) && (AntPlusManApplication.logBtlePower)) {
                mLogWriter.format("POWER,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s\n", systemTime, power, balance,
                        accumulatedTorque, maxForce, minForce, maxTorque, minTorque, maxAngle, minAngle, topDeadAngle, bottomDeadAngle,
                        accumulatedEnergy, powerSpeedRevs, powerSpeedTime, powerCadenceRevs, powerCadenceTime);
            }

            if ((flags & (1 << 4)) != 0) {
                // wheel revs update
                if (lastPowerSpeedRevs == -1) {
                    // The first wheel reading from the power meter only sets the baseline, as in
                    // the CSC branch. A lower count again counts as one revolution, and times wrap
                    // at 65536.
                    lastPowerSpeedRevs = powerSpeedRevs;
                    lastPowerSpeedTime = powerSpeedTime;
                } else if (lastPowerSpeedRevs != powerSpeedRevs) {
                    int wheel_revs = 0;
                    if (lastPowerSpeedRevs > powerSpeedRevs) {
                        // got a wrap
                        wheel_revs = 1;

                    } else {
                        wheel_revs = (int) (powerSpeedRevs - lastPowerSpeedRevs);
                    }
                    lastPowerSpeedRevs = powerSpeedRevs;
                    int wheel_time;
                    if (lastPowerSpeedTime > powerSpeedTime) {
                        // we have wrapped
                        wheel_time = (65536 + powerSpeedTime) - lastPowerSpeedTime;
                    } else {
                        wheel_time = powerSpeedTime - lastPowerSpeedTime;
                    }
                    lastPowerSpeedTime = powerSpeedTime;

                    boolean ok = true;
                    if (wheel_revs > 1000) {
                        // discount any where we jumped more than 1000
                        logger.warn("Power Speed input count discontinuity got :{}", wheel_revs);
                        ok = false;
                    }
                    // Power-meter wheel pairs need at least 100 time units and are sent with the
                    // time halved. In the cycling power measurement the wheel event time counts
                    // 1/2048 s, so halving gives the 1/1024 s units of the speed sensor path.
                    if (wheel_time < 100) {
                        // discount any where the rev time is less than specified.
                        logger.warn("Speed input wheel_time too quick :{}", wheel_time);
                        ok = false;
                    }

                    if (ok) {
                        // only send when no speed sensor reports
                        if (lastSpeedRevs <= 0) {
                            // lastSpeedRevs stays -1 until a CSC wheel value on this same object
                            // sets it, so power-meter wheel events stop once a wheel count above
                            // zero has been seen there.
                            Intent intent = new Intent("com.welmelio.android.IpAntMan.event.BIKE_SPEED");
                            intent.putExtra("count", wheel_revs).putExtra("time", wheel_time >> 1).putExtra("bd_id", mDbId);
                            mContext.sendBroadcast(intent);
                        }

                    }
                }

            }
            if ((flags & (1 << 5)) != 0) {
                // crank revs update
                if (lastPowerCadenceRevs == -1) {
                    lastPowerCadenceRevs = powerCadenceRevs;
                    lastPowerCrankTime = powerCadenceTime;
                } else if (lastPowerCadenceRevs != powerCadenceRevs) {
                    int crank_revs = 0;
                    if (lastPowerCadenceRevs > powerCadenceRevs) {
                        // got a wrap
                        crank_revs = (65536 + powerCadenceRevs) - lastPowerCadenceRevs;
                    } else {
                        crank_revs = powerCadenceRevs - lastPowerCadenceRevs;
                    }
                    lastPowerCadenceRevs = powerCadenceRevs;
                    int crank_time;
                    if (lastPowerCrankTime > powerCadenceTime) {
                        // we have wrapped
                        crank_time = (65536 + powerCadenceTime) - lastPowerCrankTime;
                    } else {
                        crank_time = powerCadenceTime - lastPowerCrankTime;
                    }
                    lastPowerCrankTime = powerCadenceTime;

                    boolean ok = true;
                    if (crank_revs > 100) {
                        // discount any where we jumped more than 100
                        logger.warn("Power cadence input count discontinuity got :{}", crank_revs);
                        ok = false;
                    }
                    if (crank_time < 250) {
                        // discount any where the rev time is less than specified.
                        logger.warn("Power cadence input crank_time too quick :{}", powerCadenceTime);
                        ok = false;
                    }

                    if (AntPlusManApplication.filterPowerCadence) {
                        // send a filtered cadence generated from the crank timing
                        int rpm = 60 * 1024 / crank_time;
                        // With filtering on, the crank period is turned into rpm, so 1024 time
                        // units give 61440 / 1024 = 60 rpm. Only 21 to 239 rpm reaches
                        // powerCadenceGenerator, and the ok checks are not consulted on this path.
                        // Each released revolution is given 61440 / rpm time units, so amount 2 at
                        // 60 rpm reports 2048.
                        if (rpm > 20 && rpm < 240) {
                            int amount = powerCadenceGenerator.update(rpm);
                            int eventTime = 60 * 1024 / rpm;

                            if (amount > 0) {
                                Intent intent = new Intent("com.welmelio.android.IpAntMan.event.BIKE_CADENCE");
                                intent.putExtra("count", amount).putExtra("time", amount * eventTime).putExtra("bd_id", mDbId);
                                mContext.sendBroadcast(intent);
                            }
                        }
                    } else {
                        // send if no SC reported so thing work without SC
                        if (ok && (lastCadenceRevs <= 0)) {
                            // lastCadenceRevs is -1 until a CSC crank value arrives on this
                            // object, so unfiltered power-meter cadence is sent only while no
                            // crank count above zero has been seen there.
                            Intent intent = new Intent("com.welmelio.android.IpAntMan.event.BIKE_CADENCE");
                            intent.putExtra("count", crank_revs).putExtra("time", crank_time).putExtra("bd_id", mDbId);
                            mContext.sendBroadcast(intent);
                        }
                    }
                }

            }

            // The first power value only stamps the time. Each later value sends one BIKE_POWER
            // event with the seconds since the previous value as time and the power times
            // powerMultiplier as amount: 250 W with doublePower gives 500, and a 1000 ms gap gives
            // time 1.0. Balance is truncated, so 50.5 is sent as 50.
            if (accumulatedPower == -1) {
                accumulatedPower = 0;
                lastPowerTime = systemTime;
            } else {
                long elapsed = systemTime - lastPowerTime;

                float timef = elapsed / 1000.0f;
                int amount = power * powerMultiplier;
                accumulatedPower += (amount);
                lastPowerTime = systemTime;
                Intent intent = new Intent("com.welmelio.android.IpAntMan.event.BIKE_POWER");
                intent.putExtra("count", 1).putExtra("amount", amount).putExtra("time", timef).putExtra("bd_id", mDbId)
                        .putExtra("percent", (int) balance);
                mContext.sendBroadcast(intent);
                logger.trace("Transmiting raw power Amount :{} time :{} timeDiff :{}", amount, timef, elapsed);

            }

        } else if (cyclingPowerFeatureUuid.equals(characteristic.getUuid())) {
            // Decode as uint32
            int features = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
            // Setup the feature string for friendly display
            String display = "";
            // Bits are named from featureNames by position, so features 0x0D gives "Pedal Power
            // Balance,Wheel Revolution,Crank Revolution". Bits beyond the 20 names are ignored.
            for (int i = 0; i < featureNames.length; ++i) {
                if ((features & (1 << i)) != 0) {
                    if (display.length() > 0) {
                        display = display + ",";
                    }
                    display = display + featureNames[i];
                }
            }
            setExtraStringParam("CYCLING_POWER_FEATURE", String.format("0x%x", features));
            setExtraStringParam("CYCLING_POWER_FEATURE_DECODED", display);
            logger.info("Got CYCLING_POWER_FEATURE features: {} decode : {}", String.format("0x%x", features), display);
            featureFlags = features;
        } else if (sensorLocationUuid.equals(characteristic.getUuid())) {
            // Decode as uint8
            int location = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            // Setup the location string for friendly display
            String display;
            // Location codes 0 to 14 map to fixed text, and any other code shows as reserved. The
            // raw code is kept in sensorLocationValue.
            switch (location) {
            case 1:
                display = "top of shoe";
                break;
            case 2:
                display = "in shoe";
                break;
            case 3:
                display = "hip";
                break;
            case 4:
                display = "front wheel";
                break;
            case 5:
                display = "left crank";
                break;
            case 6:
                display = "right crank";
                break;
            case 7:
                display = "left pedal";
                break;
            case 8:
                display = "right pedal";
                break;
            case 9:
                display = "front hub";
                break;
            case 10:
                display = "rear dropout";
                break;
            case 11:
                display = "chainstay";
                break;
            case 12:
                display = "rear wheel";
                break;
            case 13:
                display = "rear hub";
                break;
            case 14:
                display = "chest";
                break;
            case 0:
                display = "Other";
                break;
            default:
                display = "reserverd";
                break;
            }
            setExtraStringParam("SENSOR_LOCATION", display);
            logger.info("Got SENSOR_LOCATION location: {} decode: {}", String.format("0x%x", location), display);
            sensorLocationValue = location;
        } else if (cyclingPowerControlPointUuid.equals(characteristic.getUuid())) {
            // Handle responses oppcode and result for now.
            int oppcode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            logger.info("Got CYCLING_POWER_CONTROL_POINT oppcode: {} raw :{}", oppcode, dumpCharacteristic(characteristic));

            // Only response frames (opcode 32) are decoded. Byte 1 echoes the request opcode and
            // byte 2 is the result: 1 means success, and 2 to 4 are the failures listed below.
            switch (oppcode) {
            case 32: {
                // response code
                int request = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                int response = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
                logger.info("Got CYCLING_POWER_CONTROL_POINT request: {} response: {}", request, response);
                int code = 0;
                String result_st = "";
                boolean ok = true;
                switch (response) {
                case 1:
                    // success
                    byte[] resp = characteristic.getValue();
                    characteristic.getValue();
                    // The parameter is read according to the total length: 4 bytes give a signed
                    // byte at 3, 5 a signed 16 bit value at 3, 6 a signed 16 bit value at 4, and 7
                    // a signed 32 bit value at 3. Any other length leaves code at 0.
                    if (resp.length == 4) {
                        // 1 oppcode, 1 request, 1 response code,
                        code = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 3);
                    } else if (resp.length == 5) {
                        code = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 3);
                    } else if (resp.length == 6) {
                        code = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 4);
                    } else if (resp.length == 7) {
                        code = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 3);
                    }
                    logger.info("response OK code raw length :{} code :{}", resp.length, code);
                    break;
                case 2:
                    ok = false;
                    logger.warn("Got unsupported oppcode");
                    break;
                case 3:
                    ok = false;
                    logger.warn("Got invalid parameter");
                    break;
                case 4:
                    ok = false;
                    logger.warn("Got failed");
                    break;
                default:
                    ok = false;
                    logger.warn("Got unknown response :{}", response);
                    break;
                }

                if (ok) {
                    String manu = getExtraStringParam("MANUFACTURER_NAME");
                    switch (request) {
                    // Request 5 answers the query sent by sendCrankLengthGetRequest, with the
                    // value in half millimetres. 345 becomes 172.5 mm, which is stored as
                    // crank_length and saved, while the intent's code is truncated to 172.
                    case 5:
                        // Convert to mm from 0.5mm resolution
                        float cl = code * 0.5f;

                        logger.info("Power get crank length cl: {} real cl:{}mm", code, cl);
                        setExtraStringParam("crank_length", "" + cl);
                        SaveStateToUri();
                        code = (int) cl;
                        result_st = cl + "mm";
                        break;
                    // Request 12 answers sendCalibrationRequest. For the one manufacturer name
                    // compared here, code is re-read as a signed 16 bit value at byte 4, together
                    // with a signed temperature byte at 6; otherwise the length-based code stands.
                    case 12:
                        // Calibration
                        if ("stages_cycling".equals(manu)) {
                            code = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 4);
                            int temperature = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 6);
                            logger.info("calibration stages response {} temperature {}", code, temperature);
                        }

                        break;
                    default:
                        break;
                    }
                }

                // Successful responses always broadcast a CALIBRATION_EVENT, and failures do so
                // only when the request asked for broadcasts. result_code is narrowed to a short.
                if (calibrationBroadcast || ok) {
                    Intent intent = new Intent("com.welmelio.android.IpAntMan.event.CALIBRATION_EVENT");
                    intent.putExtra("result", ok).putExtra("result_code", (short) code).putExtra("bd_id", mDbId);

                    if (result_st.length() > 0) {
                        intent.putExtra("result_string", result_st);
                    }
                    mContext.sendBroadcast(intent);
                }

                // Cleared under the instance lock that mCalibrationTimeoutRunnable also takes, so
                // a timeout running after this point finds nothing pending and stays silent.
                synchronized (BtleSensorBase.this) {
                    calibrationPending = 0;
                }
                break;
            }

            default:
                // Don't know what to make of this
                logger.warn("Got CYCLING_POWER_CONTROL_POINT unknown oppcode: {}", oppcode);
            }
        } else if (batteryLevelUuid.equals(characteristic.getUuid())) {
            // Thresholds: 99 and up is NEW, 60 is GOOD, 20 is OK, 5 is LOW and below 5 is
            // CRITICAL, so 45 % gives OK. The event always reports 5 as max_sstate and -1 for time
            // and voltage.
            int level = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            setExtraStringParam("BATTERY_LEVEL", "" + level);

            if (level >= 99) {
                mBatState = SensorBase.BatteryState.NEW;
            } else if (level >= 60) {
                mBatState = SensorBase.BatteryState.GOOD;
            } else if (level >= 20) {
                mBatState = SensorBase.BatteryState.OK;
            } else if (level >= 5) {
                mBatState = SensorBase.BatteryState.LOW;
            } else {
                mBatState = SensorBase.BatteryState.CRITICAL;
            }

            logger.debug("Got BATTERY_LEVEL level: {}% mBatState {}", level, mBatState.ordinal());
            SaveStateToUri();
            Intent intent = new Intent("com.welmelio.android.IpAntMan.event.BATTERY_PERCENT_EVENT");
            intent.putExtra("index", 0).putExtra("sub_index", 0).putExtra("amount", level).putExtra("state", mBatState.ordinal())
                    .putExtra("max_sstate", 5).putExtra("bd_id", mDbId).putExtra("time", -1)
                    .putExtra("voltage", -1.0f);
            mContext.sendBroadcast(intent);

        } else if (temperatureMeasurementUuid.equals(characteristic.getUuid())) {
            int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            // IEEE-11073 float at byte 1, converted from Fahrenheit when flag bit 0 is set, so
            // 98.6 becomes 37.0.
            float temp = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_FLOAT, 1);

            if ((flags & (1 << 0)) != 0) {
                // Fahrenheit to Celsius
                temp = ((temp - 32.0f) * 5.0f) / 9.0f;
            }
            if ((mSeenMask & 0x10) == 0) {
                updateBtleTypes(0x10);
                sendSensorEvent(0x10);
            }
            logger.debug("Got TEMPERATURE MEASUREMENT : {}", temp);

            Intent intent = new Intent("com.welmelio.android.IpAntMan.event.TEMPERATURE");
            intent.putExtra("amount", temp).putExtra("bd_id", mDbId);
            mContext.sendBroadcast(intent);
        } else if (tiTemperatureUuid.equals(characteristic.getUuid())) {

            byte[] resp = characteristic.getValue();
            // Values shorter than 4 bytes are ignored. Bytes 2 and 3 form a little-endian signed
            // 16 bit value in 1/128 °C, so bytes 0x80, 0x0C give 3200 / 128 = 25.0. The short cast
            // restores the sign, so 0xFF80 is -128, which is -1.0 °C.
            if (resp.length >= 4) {
                int btemp = (resp[2] & 0xFF) | ((resp[3] & 0xFF) << 8);
                short stemp = (short) btemp;

                // convert to degC, scale = 128
                final float temp = stemp / 128.0f;
                if ((mSeenMask & 0x10) == 0) {
                    updateBtleTypes(0x10);
                    sendSensorEvent(0x10);
                }
                logger.info("Got TI TEMPERATURE MEASURMENT : {} : stemp :{}", temp, stemp);

                Intent intent = new Intent("com.welmelio.android.IpAntMan.event.TEMPERATURE");
                intent.putExtra("amount", temp).putExtra("bd_id", mDbId);
                mContext.sendBroadcast(intent);
            }
        } else if (bikeRadarUuid.equals(characteristic.getUuid())) {

            int offset = 0;
            // Byte 0 is only logged. Each following 3 byte group holds threat, distance and speed,
            // and the number of groups is capped at the length of radarThreats (8 after
            // initialize), so 25 bytes give min(24 / 3, 8) = 8 targets.
            int delta = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            // each target is 3 bytes after the first byte
            int entries = Math.min((characteristic.getValue().length - 1) / 3, radarThreats.length);
            if (entries >= 0) {
                logger.info("Got RADAR_DATA raw :{}", dumpCharacteristic(characteristic));
            }
            offset += 1;
            if ((mSeenMask & 0x200) == 0) {
                updateBtleTypes(0x200);
                sendSensorEvent(0x200);
            }
            long systemTime = SystemClock.elapsedRealtime();
            int count = 0;
            for (int i = 0; i < entries; i++) {
                final int threat = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
                offset += 1;
                final int distance = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
                offset += 1;
                final int speed = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
                offset += 1;
                // A nonzero threat fills slot i, with the speed scaled by 0.36 and 0.75 (raw 40
                // gives 10.8) and the range taken as the raw byte. count tallies only nonzero
                // threats, but slots keep their frame position, so empty slots can sit between
                // filled ones.
                if (threat != 0) {
                    radarThreats[i] = threat;
                    radarSpeeds[i] = speed * 0.36f * 0.75f;
                    radarRanges[i] = distance * 1.0f;
                    ++count;
                } else {
                    // and clear the unused values from the buffer
                    radarThreats[i] = 0;
                    radarSpeeds[i] = 0;
                    radarRanges[i] = 0;
                }
            }
            // and the slots past this frame's targets, which an earlier, longer frame filled
            Arrays.fill(radarThreats, entries, radarThreats.length, 0);
            Arrays.fill(radarSpeeds, entries, radarSpeeds.length, 0);
            Arrays.fill(radarRanges, entries, radarRanges.length, 0);

            if (mLogWriter != null) {
                mLogWriter.format("RADAR,%s,%s,%s,", systemTime, delta, count);
            }

            for (int i = 0; i < count; i++) {
                if (mLogWriter != null) {
                    mLogWriter.format("%s,%s,%s,", radarThreats[i], radarSpeeds[i], radarRanges[i]);
                }
            }

            // An event is sent when the count changes, whenever targets are present, or after a
            // quiet spell. The post-decrement tests the old value, so starting from 32 the counter
            // lets 33 idle frames pass and the 34th sends a repeat. The decrement runs only when
            // both earlier tests are false, and every send resets it to 32.
            if ((count != radarCount) || (count > 0) || (radarIdleCount-- < 0)) {
                radarCount = count;
                radarIdleCount = 32;
                logger.trace("BIKE_RADAR_EVENT mDbId {} count {}", mDbId, count);
                Intent intent = new Intent("com.welmelio.android.IpAntMan.event.BIKE_RADAR");
                intent.putExtra("count", radarCount).putExtra("threat", radarThreats).putExtra("range", radarRanges)
                        .putExtra("speed", radarSpeeds).putExtra("bd_id", mDbId);
                mContext.sendBroadcast(intent);
            }

            if (mLogWriter != null) {
                mLogWriter.println();
            }

        } else if (coreTempUuid.equals(characteristic.getUuid())) {
            // Packet is a flags byte followed by up to 3 temperature values
            // in hundredths of a degree, and an optional quality byte.
            //
            // flags byte defined as:
            // bit 0: 1 if dual temperatures are sent (first value is core, second is skin).
            // bit 1: 1 if a third temperature value is sent
            // bit 2: 1 if quality is present
            // bit 3: 1 if temperatures are in °F. Otherwise, in °C
            // 32767 marks an invalid temperature.
            int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            // Offsets follow the flags: core at 1, skin at 3 when bit 0 is set, then an optional
            // third value and an optional quality byte, each placed after whatever came before it.
            int coreTemperatureHundredths = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 1);
            int skinTemperatureHundredths;
            int at;
            if ((flags & (1 << 0)) != 0) {
                skinTemperatureHundredths = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 3);
                at = 5;
            } else {
                skinTemperatureHundredths = 0;
                at = 3;
            }
            int coreReserved;
            if ((flags & (1 << 1)) != 0) {
                coreReserved = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, at);
                at += 2;
            } else {
                coreReserved = 0;
            }
            int quality;
            if ((flags & (1 << 2)) != 0) {
                quality = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, at);
            } else {
                quality = 0;
            }

            if ((mSeenMask & 0x400) == 0) {
                updateBtleTypes(0x400);
                sendSensorEvent(0x400);
            }
            final long systemTime = SystemClock.elapsedRealtime();

            // add CTS info to logfile if logging enabled
            if (mLogWriter != null) {
                mLogWriter.format("CORE_TEMP,%s,%s,%s,%s,%s,%s", systemTime, flags, coreTemperatureHundredths,
                        skinTemperatureHundredths, coreReserved, quality);
            }

            final boolean valid;
            // An invalid core value leaves coreTemp at its last value and suppresses the event,
            // while an absent or invalid skin value keeps the previous skinTemp. In °F, 9860
            // hundredths becomes (98.6 - 32) * 5 / 9 = 37.0 °C.
            if (coreTemperatureHundredths != 32767) {
                if ((flags & (1 << 3)) == 0) {
                    // temperatures in °C
                    coreTemp = coreTemperatureHundredths / 100.0f;
                } else {
                    // temperatures in °F, convert to °C
                    coreTemp = (coreTemperatureHundredths / 100.0f - 32.0f) * 5.0f / 9.0f;
                }
                valid = true;
            } else {
                valid = false;
            }

            if (((flags & (1 << 0)) != 0) && (skinTemperatureHundredths != 32767)) {
                if ((flags & (1 << 3)) == 0) {
                    // temperatures in °C
                    skinTemp = skinTemperatureHundredths / 100.0f;
                } else {
                    // temperatures in °F, convert to °C
                    skinTemp = (skinTemperatureHundredths / 100.0f - 32.0f) * 5.0f / 9.0f;
                }
            }

            int qualityCode;
            // Only the low 3 bits of the quality byte count, and codes 1 to 5 become 0 to 4, so
            // byte 0x0B gives code 3 and quality 2. Codes 0, 6 or 7, or a missing quality byte,
            // give -1.
            if (((flags & (1 << 2)) != 0) && ((qualityCode = quality & 0x07) >= 1) && (qualityCode <= 5)) {
                // quality ranges from 0-4 in the ANT+ profile
                coreTempQuality = qualityCode - 1;
            } else {
                // quality not present or out of range
                coreTempQuality = -1;
            }

            // add calculated data to logfile
            if (mLogWriter != null) {
                mLogWriter.format(",%s,%s,%s,%s", valid, coreTemp, skinTemp, coreTempQuality);
            }

            if (valid) {
                Intent intent = new Intent("com.welmelio.android.IpAntMan.event.CORE_TEMP_EVENT");
                intent.putExtra("skin_temp", skinTemp).putExtra("core_temp", coreTemp).putExtra("quality", coreTempQuality)
                        .putExtra("bd_id", mDbId);
                mContext.sendBroadcast(intent);
            }

            // terminate CTS logfile line
            if (mLogWriter != null) {
                mLogWriter.println();
            }

        } else if (flareLightStateUuid.equals(characteristic.getUuid())) {
            logger.debug("Got BT_FLARE_LIGHT_STATE raw :{}", dumpCharacteristic(characteristic));
            int offset = 0;
            int newLightMode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
            // Only a change of the first byte is acted on. For the first state seen after
            // initialize (lightMode still -1), an off state with lightRestoreLastMode set queues a
            // write of the saved LastOnMode, if that parses to a nonzero number.
            if (newLightMode != lightMode) {
                logger.info("Got BT_FLARE_LIGHT_STATE raw :{} mode change was :{} now :{} '{}'", dumpCharacteristic(characteristic), lightMode, newLightMode, getBtLightModeString(newLightMode));

                if ((lightMode == -1) && (newLightMode == 0) && (AntPlusManApplication.lightRestoreLastMode)) {
                    // Force light back on
                    String lastOn = getExtraStringParam("LastOnMode");
                    if (lastOn != null) {
                        int lastOnMode = 0;
                        try {
                            lastOnMode = Integer.valueOf(lastOn);
                        } catch (Exception e) {
                            logger.warn("ch({}) failed to get last on mode from '{}'", channelNumber, lastOn);
                        }
                        if (lastOnMode != 0) {
                            sendLightModeControlRequestMapped(lastOnMode);
                        }
                    }
                }

                // Nonzero modes are saved as LastOnMode for the next restore. Mode text and state
                // are saved and broadcast on every change, including a change to off.
                lightMode = newLightMode;
                if (lightMode != 0) {
                    setExtraStringParam("LastOnMode", "" + lightMode);
                }
                setExtraStringParam("Mode", getBtLightModeString(lightMode));
                doSave();
                Intent intent = new Intent("com.welmelio.android.IpAntMan.event.BIKE_LIGHT");
                intent.putExtra("state", lightMode).putExtra("state_string", getBtLightModeString(lightMode)).putExtra("bd_id", getmDbId());
                mContext.sendBroadcast(intent);
                logger.info("({}) boadcastState BIKE_LIGHT_EVENT state {}", getmDbId(), getBtLightModeString(lightMode));
            }

        } else if (tempHydroUuid.equals(characteristic.getUuid())) {
            // Values from this characteristic are only logged, and they add no seen bit and no
            // event.
            logger.info("Got TEMP_HYDRO_DATA raw :{}", dumpCharacteristic(characteristic));

        } else if (windDataUuid.equals(characteristic.getUuid())) {
            int at = 0;
            // Layout of 16 bit fields: the raw wind value at 0 in thousandths (2500 is 2.5 m/s), a
            // signed temperature at 8 in tenths, humidity at 10, and pressure at 12 in tenths; the
            // remaining fields are only logged. The direction is always sent as -1.
            int windTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, at);
            float windSpeedMs = windTime * 0.001f;
            at = 2;
            int value0 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, at);
            at += 2;
            int value1 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, at);
            at += 2;
            int value2 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, at);
            at += 2;
            int value3 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, at);
            float windTemp = value3 * 0.1f;
            at += 2;
            int value4 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, at);
            float humidity = value4;
            at += 2;
            int value5 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, at);
            float pressure = value5 * 0.1f;
            at += 2;
            int value6 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, at);

            // Both the wind bit (0x20) and the temperature bit (0x10) are set, giving mask 0x30,
            // which getAntTypeFromMask maps like 0x20 alone.
            if ((mSeenMask & 0x20) == 0) {
                updateBtleTypes(0x20);
                sendSensorEvent(0x20);
            }
            if ((mSeenMask & 0x10) == 0) {
                updateBtleTypes(0x10);
                sendSensorEvent(0x10);
            }

            Intent intent = new Intent("com.welmelio.android.IpAntMan.event.TEMPERATURE");
            intent.putExtra("amount", windTemp).putExtra("bd_id", mDbId);
            mContext.sendBroadcast(intent);

            Intent windIntent = new Intent("com.welmelio.android.IpAntMan.event.WIND_SPEED");
            windIntent.putExtra("amount", windSpeedMs).putExtra("direction", -1.0f).putExtra("bd_id", mDbId);
            mContext.sendBroadcast(windIntent);

            if ((mLogWriter != null) && (AntPlusManApplication.logBtleWind)) {
                mLogWriter.format("WIND,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s\n", windSpeedMs, windTemp, humidity, pressure, windTime, value0,
                        value1, value2, value3, value4, value5, value6);
            }

        } else if (manufacturerNameUuid.equals(characteristic.getUuid())) {
            String manuString = characteristic.getStringValue(0);
            setExtraStringParam("MANUFACTURER_NAME", manuString);
            logger.info("Got MANUFACTURER_NAME : {}", manuString);
            SaveStateToUri();

        } else if (modelNumberUuid.equals(characteristic.getUuid())) {
            String str = characteristic.getStringValue(0);
            setExtraStringParam("MODEL_NUMBER", str);
            logger.info("Got MODEL_NUMBER : {}", str);
            SaveStateToUri();
        } else if (serialNumberUuid.equals(characteristic.getUuid())) {
            String str = characteristic.getStringValue(0);
            setExtraStringParam("SERIAL_NUMBER", str);
            logger.info("Got SERIAL_NUMBER : {}", str);
            SaveStateToUri();
        } else if (hardwareRevisionUuid.equals(characteristic.getUuid())) {
            String str = characteristic.getStringValue(0);
            setExtraStringParam("HARDWARE_REVISION", str);
            logger.info("Got HARDWARE_REVISION : {}", str);
            SaveStateToUri();
            // When the hardware revision arrives, a device whose name equals the one compared here
            // and that exposed a heart rate control point gets the activation write. The stored
            // flag only records whether that write was queued.
            if ((hrControlPointSupported) && ("MI Band 2".equals(mName))) {
                // Mi band needs an activation for hr notifications
                miBandHrRequested = sendMiBandHrControlRequest(true);
            }

        } else if (softwareRevisionUuid.equals(characteristic.getUuid())) {
            String str = characteristic.getStringValue(0);
            setExtraStringParam("SOFTWARE_REVISION", str);
            logger.info("Got SOFTWARE_REVISION : {}", str);
            SaveStateToUri();
        } else if (firmwareRevisionUuid.equals(characteristic.getUuid())) {
            String str = characteristic.getStringValue(0);
            setExtraStringParam("FIRMWARE_REVISION", str);
            logger.info("Got FIRMWARE_REVISION : {}", str);
            SaveStateToUri();
        } else {
            // Flare mode name characteristics differ only in the mode id byte of the UUID.
            long lo = characteristic.getUuid().getLeastSignificantBits();
            long hi = characteristic.getUuid().getMostSignificantBits();
            // The mask covers bits 32 to 39 of the high half, which are printed as characters 6
            // and 7. Clearing them in the received UUID and comparing the result with the
            // mode-name constant matches every mode id.
            long mask = 0x000000FF00000000L;
            if ((flareModeNameUuid.getLeastSignificantBits() == lo) && (flareModeNameUuid.getMostSignificantBits() == (hi & (~mask)))) {
                logger.info("Got BT_FLARE_MODE_NAME raw :{}", dumpCharacteristic(characteristic));
                int offset = 0;
                // Layout: a mode id byte, two bytes that are only logged, then the mode name as a
                // string to the end. The name replaces the default that checkGattServices stored
                // for that id.
                int mode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
                offset += 1;
                int unknown = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                offset += 2;
                String modeName = characteristic.getStringValue(offset);
                logger.info("Got BT_FLARE_MODE_NAME mode :{} unknown :{}, name '{}'", mode,
                        SensorBaseChannel.hexSt(unknown >> 8) + SensorBaseChannel.hexSt(unknown & 0xFF), modeName);
                modeNames.put(mode, modeName);
                if ((mSeenMask & 0x800) == 0) {
                    updateBtleTypes(0x800);
                    sendSensorEvent(0x800);
                }
                Intent intent = new Intent("com.welmelio.android.IpAntMan.event.BIKE_LIGHT_CAPS");
                // modes has one low bit per mode characteristic found, so 6 found gives 0xFFFF >>
                // 10 = 0x3F. The extra int packs modes into bits 8 to 23, 0xFC into the low byte
                // and the current light mode into the top byte. Mode 1 therefore gives 0x01003FFC,
                // and the unset -1 puts 0xFF into the top byte.
                int modes = 0xFFFF >> (16 - modeIds.size());
                intent.putExtra("modes", modes).putExtra("bd_id", getmDbId());
                mContext.sendBroadcast(intent);

                setmExtraInt((0xFFFF & modes) << 8 | 0xFC | (0xFF & lightMode) << 24);
                doSave();
            } else {

                // Unrecognised characteristics are only logged, with both UUID halves in hex so
                // they can be compared with the mode-name pattern.
                logger.info("Unknown characteristic :{} data :{}", characteristic.getUuid().toString(), dumpCharacteristic(characteristic));
                logger.info("Unknown characteristic :low {} high :{}", Long.toHexString(lo), Long.toHexString(hi));
            }
        }
    }

    /** Names of the cycling power feature bits, bit 0 first. */
    protected static final String[] featureNames = { "Pedal Power Balance", "Accumulated Torque",
    // 2
            "Wheel Revolution", "Crank Revolution",
            // 4
            "Extreme Magnitudes", "Extreme Angles",
            // 6
            "Dead Spot Angles", "Accumulated Energy",
            // 8
            "Offset Compensation Indicator", "Offset Compensation",
            // 10
            "Content Masking", "Multiple Sensor Locations",
            // 12
            "Crank Length", "Chain Length",
            // 14
            "Chain Weight", "Span Length",
            // 16
            "Context", "Direction",
            // 18
            "Factory Calibration", "Reserved " };

    /**
     * Maps a seen mask or service mask to the type number used by the rest of the app. Each single
     * bit has its own type. 192 (wheel-only plus crank-only) is treated like combined speed and
     * cadence, 48 (wind plus temperature) like wind, and 0 stays 0. Every other combination gives
     * 127, which sendSensorEvent() handles as a combined device; heart rate plus power, 0x09, is
     * one such case.
     */
    public int getAntTypeFromMask(int mask) {
        switch (mask) {
        case 1:
            return 120;
        case 2:
        case 192:
            return 121;
        case 4:
            return 124;
        case 8:
            return 11;
        case 16:
            return 25;
        case 32:
        case 48:
            return 126;
        case 64:
            return 123;
        case 128:
            return 122;
        case 256:
            return 30;
        case 512:
            return 40;
        case 1024:
            return 1;
        case 2048:
            return 35;
        case 0:
            return 0;
        default:
            return 127;
        }
    }

    /**
     * Adds newMask to the seen bits and passes the result to setBtle only when it is numerically
     * larger than getBtleType(), so this call never lowers that value. mType then follows
     * getAntTypeFromMask of the whole mask: seeing 0x01 and then 0x08 moves it from 120 to 127.
     * The sensor is saved on every call.
     */
    protected void updateBtleTypes(int newMask) {
        if ((mSeenMask & newMask) != newMask) {
            logger.info("updateBtleTypes old mSeenMasks :{} new entry :{}", mSeenMask, newMask);
        }
        mSeenMask = mSeenMask | newMask;
        int ant_type = getBtleType();
        if (mSeenMask > ant_type) {
            setBtle(mSeenMask);
            logger.info("updateBtleTypes setting btle_type style to :{} was :{}", mSeenMask, ant_type);
        }
        ant_type = getAntTypeFromMask(mSeenMask);
        if (mType != ant_type) {
            logger.info("updateBtleTypes setting ANT+ style to :{} was :{}", ant_type, mType);
            mType = (byte) ant_type;
        }
        SaveToUri();
    }

    public boolean checkType() {
        return false;
    }

    /**
     * Returns "---" when no mode names were discovered or the mode has no name, such as the
     * initial -1.
     */
    public String getBtLightModeString(int lightMode) {
        if ((modeNames == null) || (modeNames.get(lightMode) == null)) {
            return "---";
        } else {
            return modeNames.get(lightMode);
        }
    }

    /**
     * Type 3 queries the crank length, type 4 writes 220 plus the given value (10 gives 230), type
     * 22 switches the light using the packed value, and any other type sends the power-meter
     * calibration command. The 15 s timeout is posted only when the request was queued, and it
     * reports a failure unless a response clears calibrationPending first.
     */
    public void startCalibration(int calibrationType, int calibrationData, boolean broadcast) {
        mCalibrationAttempts = 4;
        mCalibrationType = calibrationType;
        mCalibrationValue = calibrationData;
        calibrationBroadcast = broadcast;
        logger.info("'{}' calibration type :{} value :{}", mName, calibrationType, calibrationData);

        switch (calibrationType) {
        case 3:
            if (sendCrankLengthGetRequest()) {
                // Attempt started set a 15 sec timeout
                antPlusMan.service.mIncomingHandler.postDelayed(mCalibrationTimeoutRunnable, 15000);
            }
            break;
        case 4:
            if (sendCrankLengthSetRequest(220 + calibrationData)) {
                // Attempt started set a 15 sec timeout
                antPlusMan.service.mIncomingHandler.postDelayed(mCalibrationTimeoutRunnable, 15000);
            }
            break;
        case 22:
            if (sendLightModeControlRequest(calibrationData)) {
                antPlusMan.service.mIncomingHandler.postDelayed(mCalibrationTimeoutRunnable, 15000);
            }
            break;
        default:
            if (sendCalibrationRequest()) {
                // Attempt started set a 15 sec timeout
                antPlusMan.service.mIncomingHandler.postDelayed(mCalibrationTimeoutRunnable, 15000);
            }
            break;
        }
    }

    /**
     *
     * Requests the remote device perform calibration.
     *
     * @return true if the calibration command was successfully submitted, false otherwise.
     */
    @Override
    public boolean sendCalibrationRequest() {
        boolean success = false;
        if (mBluetoothGatt != null) {
            // The cycling power service is looked up on the live GATT object. success means the
            // one-byte command was queued, not that the device accepted it; acceptance is known
            // only from the control-point response.
            BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString("00001818-0000-1000-8000-00805f9b34fb"));
            if (service != null) {
                BluetoothGattCharacteristic charac = service.getCharacteristic(cyclingPowerControlPointUuid);
                if ((charac != null)) {
                    success = true;
                    boolean ret = charac.setValue(new byte[] { 0x0c });
                    logger.info("Queing CYCLING_POWER_CONTROL_POINT write '{}' res :{}", mName, ret);
                    queueWriteCharacteristic(this, charac);
                } else {
                    logger.error("Failed to get characteristic for calibration");
                }
            } else {
                logger.error("Failed to get service for calibration");
            }

        }
        // A failure is reported at once as a CALIBRATION_EVENT when broadcasts were requested.
        // Otherwise calibrationPending becomes 1 for the timeout runnable to check.
        if (!success && (calibrationBroadcast)) {
            // If calibration Broadcast event

            Intent intent = new Intent("com.welmelio.android.IpAntMan.event.CALIBRATION_EVENT");
            intent.putExtra("result", false).putExtra("result_code", (short) 0).putExtra("bd_id", mDbId);

            mContext.sendBroadcast(intent);

            calibrationPending = 0;
        } else {
            calibrationPending = 1;
        }
        return success;
    }

    /**
     * Set crank length request
     *
     * Requests the remote device set the crank length.
     *
     * @param crankLength - the value written as a 16 bit word
     */
    public boolean sendCrankLengthSetRequest(int crankLength) {
        boolean success = false;
        if (mBluetoothGatt != null) {
            BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString("00001818-0000-1000-8000-00805f9b34fb"));
            if (service != null) {
                BluetoothGattCharacteristic charac = service.getCharacteristic(cyclingPowerControlPointUuid);
                if ((charac != null)) {
                    success = true;
                    getExtraStringParam("MANUFACTURER_NAME");
                    int v = 0x04;

                    // The write holds opcode 4 followed by the length as a little-endian 16 bit
                    // word, so 230 gives bytes 04 E6 00. Failure reporting and calibrationPending
                    // work as in sendCalibrationRequest.
                    byte[] set_crank = new byte[3];
                    set_crank[0] = (byte) v;
                    set_crank[1] = (byte) (crankLength & 0xFF);
                    set_crank[2] = (byte) ((crankLength >> 8) & 0xFF);

                    boolean ret = charac.setValue(set_crank);
                    logger.info("Queing CYCLING_POWER_CONTROL_POINT write '{}' res :{} raw :{}", mName, ret, dumpCharacteristic(charac));
                    queueWriteCharacteristic(this, charac);
                } else {
                    logger.error("Failed to get characteristic for calibration");
                }
            } else {
                logger.error("Failed to get service for calibration");
            }

        }
        if (!success && (calibrationBroadcast)) {
            // If calibration Broadcast event

            Intent intent = new Intent("com.welmelio.android.IpAntMan.event.CALIBRATION_EVENT");
            intent.putExtra("result", false).putExtra("result_code", (short) 0).putExtra("bd_id", mDbId);

            mContext.sendBroadcast(intent);

            calibrationPending = 0;
        } else {
            calibrationPending = 1;
        }
        return success;
    }

    /**
     * Get crank length request
     *
     * Requests the remote device get the crank length.
     */
    public boolean sendCrankLengthGetRequest() {
        boolean success = false;
        if (mBluetoothGatt != null) {
            logger.info("get crank length request for '{}'", mName);
            BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString("00001818-0000-1000-8000-00805f9b34fb"));
            if (service != null) {
                BluetoothGattCharacteristic charac = service.getCharacteristic(cyclingPowerControlPointUuid);
                if ((charac != null)) {
                    success = true;
                    // Opcode 5 on its own asks for the crank length. The reply is decoded in
                    // broadcastUpdate's control-point branch under request 5.
                    byte[] get_crank = { (byte) 0x5 };
                    boolean ret = charac.setValue(get_crank);
                    logger.info("Queing CYCLING_POWER_CONTROL_POINT write '{}' res :{}", mName, ret);
                    queueWriteCharacteristic(this, charac);
                } else {
                    logger.error("Failed to get characteristic for calibration");
                }
            } else {
                logger.error("Failed to get service for calibration");
            }

        }
        if (!success && (calibrationBroadcast)) {
            // If calibration Broadcast event

            Intent intent = new Intent("com.welmelio.android.IpAntMan.event.CALIBRATION_EVENT");
            intent.putExtra("result", false).putExtra("result_code", (short) 0).putExtra("bd_id", mDbId);

            mContext.sendBroadcast(intent);

            calibrationPending = 0;
        } else {
            calibrationPending = 1;
        }
        return success;
    }

    /**
     *
     * Requests the remote light switch to the mode given in the top 6 bits of the value.
     *
     */
    public boolean sendLightModeControlRequest(int lightMode) {
        int actualLightMode = 0;
        // The mode index sits in the top 6 bits, and indexes 0 to 5 map to device modes 0, 1, 5,
        // 7, 8 and 63, so 2 << 26 selects index 2 and mode 5. Indexes 6 to 63 are refused.
        lightMode = (lightMode >> 26) & 0x3F;
        if ((lightMode >= 0) && (lightMode < 6)) {
            actualLightMode = new int[] { 0, 1, 5, 7, 8, 63 }[lightMode];
        } else {
            logger.error("sendLightModeControlRequest mode out of range {}", lightMode);
            return false;
        }
        return sendLightModeControlRequestMapped(actualLightMode);
    }

    /**
     * Writes the mode byte to the light state characteristic of the light service and returns
     * whether the write was queued. broadcastUpdate also calls it to restore the last-on mode.
     */
    public boolean sendLightModeControlRequestMapped(int lightMode) {
        boolean success = false;
        if (mBluetoothGatt != null) {
            BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString("71261000-3692-ae93-e711-472ba41689c9"));
            if (service != null) {
                BluetoothGattCharacteristic charac = service.getCharacteristic(flareLightStateUuid);
                if ((charac != null)) {
                    success = true;
                    boolean ret = charac.setValue(new byte[] { (byte) lightMode });
                    logger.info("Queing BT_FLARE_LIGHT_STATE write '{}' res :{} mode :{}", mName, ret, lightMode);
                    queueWriteCharacteristic(this, charac);
                } else {
                    logger.error("Failed to get characteristic for sendLightModeControlRequestMapped");
                }
            } else {
                logger.error("Failed to get service for sendLightModeControlRequestMapped");
            }
        }
        return success;
    }

    /**
     *
     * Requests the Mi band activate HR collection
     *
     */
    public boolean sendMiBandHrControlRequest(boolean mode) {
        boolean success = false;
        if (mBluetoothGatt != null) {
            BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"));
            if (service != null) {
                BluetoothGattCharacteristic charac = service.getCharacteristic(heartRateControlPointUuid);
                if ((charac != null)) {
                    success = true;
                    // Three bytes are written: 0x15, then 1 when mode is true or 2 when it is
                    // false, then 0.
                    byte[] hr_control = { (byte) 0x15, (byte) 0x01, (byte) 0x00 };
                    hr_control[0] = (byte) 0x15;
                    hr_control[2] = (byte) 0x00;
                    if (mode) {
                        hr_control[1] = (byte) 0x01;
                    } else {
                        hr_control[1] = (byte) 0x02;
                    }

                    boolean ret = charac.setValue(hr_control);
                    logger.info("Queing HEART_RATE_CONTROL_POINT write '{}' res :{}", mName, ret);
                    queueWriteCharacteristic(this, charac);
                } else {
                    logger.error("Failed to get characteristic for sendMiBandHrControlRequest");
                }
            } else {
                logger.error("Failed to get service for sendMiBandHrControlRequest");
            }
        }
        return success;
    }

    /**
     * Sends out a NEW_SENSOR_EVENT for each data type seen from a combined device, otherwise the super version.
     */
    @Override
    public void sendSensorEvent() {

        // Nothing is sent while mUri is null. For a combined device (type 127), one
        // NEW_SENSOR_EVENT goes out for each seen data type among heart rate, power, speed and
        // cadence, foot pod, environment and core temperature; other seen bits get no event here.
        // Any other type uses the inherited single event.
        if (mUri == null) { // we will have already logged a warning.
        } else {
            if (mType == 127) {
                appCount++;
                if ((mSeenMask & 1) != 0) {
                    Intent serviceIntent = new Intent("com.welmelio.android.IpAntMan.note.NEW_SENSOR_EVENT");
                    serviceIntent.putExtra("uri", mUri.toString()).putExtra("channel", channelNumber).putExtra("bd_id", mDbId)
                            .putExtra("type", 120);
                    mContext.sendBroadcast(serviceIntent);

                    logger.info("sendSensorEvent dbid :{}  channel :{} type :{} HR", mDbId, channelNumber, 120);

                    // A real heart rate source closes the app's local heart rate channel if one is
                    // open.
                    if (antPlusMan.localHrOpen) {
                        logger.info("Have real HR so shutting local down");
                        antPlusMan.closeLocalHr();
                    }
                }
                if ((mSeenMask & 8) != 0) {
                    Intent serviceIntent = new Intent("com.welmelio.android.IpAntMan.note.NEW_SENSOR_EVENT");
                    serviceIntent.putExtra("uri", mUri.toString()).putExtra("channel", channelNumber).putExtra("bd_id", mDbId)
                            .putExtra("type", 11);
                    mContext.sendBroadcast(serviceIntent);

                    logger.info("sendSensorEvent dbid :{}  channel :{} type :{} Power", mDbId, channelNumber, 11);

                }
                if ((mSeenMask & 2) != 0) {
                    Intent serviceIntent = new Intent("com.welmelio.android.IpAntMan.note.NEW_SENSOR_EVENT");
                    serviceIntent.putExtra("uri", mUri.toString()).putExtra("channel", channelNumber).putExtra("bd_id", mDbId)
                            .putExtra("type", 121);
                    mContext.sendBroadcast(serviceIntent);

                    logger.info("sendSensorEvent dbid :{}  channel :{} type :{} Bike SC", mDbId, channelNumber, 121);
                }
                if ((mSeenMask & 4) != 0) {
                    Intent serviceIntent = new Intent("com.welmelio.android.IpAntMan.note.NEW_SENSOR_EVENT");
                    serviceIntent.putExtra("uri", mUri.toString()).putExtra("channel", channelNumber).putExtra("bd_id", mDbId)
                            .putExtra("type", 124);
                    mContext.sendBroadcast(serviceIntent);

                    logger.info("sendSensorEvent dbid :{}  channel :{} type :{} Footpod", mDbId, channelNumber, 124);
                }
                if ((mSeenMask & 0x10) != 0) {
                    Intent serviceIntent = new Intent("com.welmelio.android.IpAntMan.note.NEW_SENSOR_EVENT");
                    serviceIntent.putExtra("uri", mUri.toString()).putExtra("channel", channelNumber).putExtra("bd_id", mDbId)
                            .putExtra("type", 25);
                    mContext.sendBroadcast(serviceIntent);

                    logger.info("sendSensorEvent dbid :{}  channel :{} type :{} Environment", mDbId, channelNumber, 25);
                }
                if ((mSeenMask & 0x400) != 0) {
                    Intent serviceIntent = new Intent("com.welmelio.android.IpAntMan.note.NEW_SENSOR_EVENT");
                    serviceIntent.putExtra("uri", mUri.toString()).putExtra("channel", channelNumber).putExtra("bd_id", mDbId)
                            .putExtra("type", 1);
                    mContext.sendBroadcast(serviceIntent);

                    logger.info("sendSensorEvent dbid :{}  channel :{} type :{} Core Temperature", mDbId, channelNumber, 1);
                }
            } else {
                // do super version
                super.sendSensorEvent();
            }
        }
    }

    /**
     * Announces one newly seen data type. The bit-to-type table matches getAntTypeFromMask for
     * single bits, but an unknown mask gives 0 instead of 127. appCount is incremented once per
     * event.
     */
    protected void sendSensorEvent(int mask) {
        int type;

        if (mUri == null) { // we will have already logged a warning.
        } else {

            switch (mask) {
            case 1:
                type = 120;
                if (antPlusMan.localHrOpen) {
                    logger.info("Have real HR so shutting local down");
                    antPlusMan.closeLocalHr();
                }
                break;
            case 2:
                type = 121;
                break;
            case 4:
                type = 124;
                break;
            case 8:
                type = 11;
                break;
            case 16:
                type = 25;
                break;
            case 32:
                type = 126;
                break;
            case 64:
                type = 123;
                break;
            case 128:
                type = 122;
                break;
            case 256:
                type = 30;
                break;
            case 512:
                type = 40;
                break;
            case 1024:
                type = 1;
                break;
            case 2048:
                type = 35;
                break;
            default:
                type = 0;
                break;

            }
            // broadcast state update
            appCount++;
            Intent serviceIntent = new Intent("com.welmelio.android.IpAntMan.note.NEW_SENSOR_EVENT");
            serviceIntent.putExtra("uri", mUri.toString()).putExtra("channel", channelNumber).putExtra("bd_id", mDbId).putExtra("type", type);
            mContext.sendBroadcast(serviceIntent);

            logger.info("sendSensorEvent dbid :{}  channel :{} mType :{} {} sending :{} {}", mDbId, channelNumber, mType, getTypeString(mType), type,
                    getTypeString(type));
        }
    }

    /**
     * SEARCHING is set whenever connect returns true, including the queued case where the
     * connection has not started yet.
     */
    public void startSensor() {

        if (!connect()) {
            logger.error("startSensor BTLE connect failed.");
        } else {
            setmChannelState(SensorBase.ChannelStates.SEARCHING);
        }
    }

    /** The HR event broadcast amount generator */
    protected AmountGenerator heartRateAmountGenerator = null;

    /** buffers to pass up to 4 RR values up to others in a ANT like way. */
    protected int rrBuffer1[] = { 0 };
    protected int rrBuffer2[] = { 0, 0 };
    protected int rrBuffer3[] = { 0, 0, 0 };
    protected int rrBuffer4[] = { 0, 0, 0, 0 };

    /** The last revolution counts received */
    protected long lastSpeedRevs = -1;
    /**
     * -1 means no baseline yet. The power branch also reads these fields to tell whether a CSC
     * sensor on this object has reported.
     */
    protected int lastCadenceRevs = -1;

    /** The time values received with the last counts. */
    protected int lastSpeedTime = -1;
    protected int lastCadenceTime = -1;

    /**
     * elapsedRealtime of the last running-dynamics check; it is 0 until the first foot pod event
     * that carries dynamics.
     */
    protected long lastRunningTime = 0;

    /** The last foot pod distance received */
    protected long lastFootPodDistance = 0;

    /** The filtering for the foot pod event rate */
    protected AmountGenerator strideAmountGenerator = null;

    /** The distance generated from the foot pod speed */
    protected DistanceGenerator distanceGenerator = null;

    /** track last running dynamic */
    protected int groundContactTime = -1;
    /**
     * Values stored from the running-dynamics characteristic and sent with the next foot pod
     * event. The -1 values and the very negative stiffness mark fields not yet received, and the
     * form, stiffness and air fields are added only when they pass their thresholds.
     */
    protected float verticalOscillation = -1;
    protected float formPower = -1;
    protected float legSpringStiffness = -100000000;
    protected float airPower = -1;

    /** bike cadence generator */
    protected AmountGenerator powerCadenceGenerator;

    /** The last wheel and crank revolution counts from the power meter */
    protected long lastPowerSpeedRevs = -1;
    protected int lastPowerCadenceRevs = -1;

    /** The last wheel and crank time values from the power meter */
    protected int lastPowerSpeedTime = -1;
    protected int lastPowerCrankTime = -1;

    /** power accumulation */
    protected int accumulatedPower = -1;
    protected long lastPowerTime = -1;
    /**
     * 1, or 2 when AntPlusManApplication.doublePower is set at initialize; every BIKE_POWER amount
     * is multiplied by it.
     */
    protected int powerMultiplier = 1;

    /** Storage for cycling profile feature flags */
    protected int featureFlags = -1;
    /**
     * Raw location code from the last sensor location read, -1 until then.
     */
    protected int sensorLocationValue = -1;

    /**
     * radarCount is the number of nonzero targets last reported. The three arrays have 8 slots
     * each after initialize and go into every BIKE_RADAR intent. radarIdleCount paces repeat
     * events while nothing changes.
     */
    public int radarCount = 0;
    public int radarThreats[] = null;
    public float radarSpeeds[] = null;
    public float radarRanges[] = null;
    public int radarIdleCount = 32;

    /** Last core temperature quality 0-4, -1 when not present. */
    public int coreTempQuality = -1;
    /** Last temperatures in °C */
    public float skinTemp = -1.0f;
    public float coreTemp = -1.0f;

    /** The last set light mode */
    public int lightMode = -1;
    /**
     * Mode ids in discovery order, and their names. Both are created on the first mode-name
     * characteristic in checkGattServices and are null until then, which getBtLightModeString
     * checks.
     */
    public ArrayList<Integer> modeIds = null;
    public HashMap<Integer, String> modeNames = null;

    /**
     * 1 while a control-point request is waiting for its response, 0 otherwise. Both the response
     * handler and the timeout runnable clear it under the instance lock.
     */
    protected int calibrationPending = 0;

    /**
     * Attempt count, type and value recorded by the last startCalibration call.
     */
    protected int mCalibrationAttempts = 4;
    protected int mCalibrationType = 0;
    protected int mCalibrationValue = 0;

    /**
     * Posted 15 s after a calibration request is queued. If calibrationPending is still set, it
     * clears it and, when broadcasts were requested, reports a failed CALIBRATION_EVENT with code
     * 0.
     */
    Runnable mCalibrationTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // No calibration response arrived in time so report a failure
            logger.info("calibration timeout check final");
            synchronized (BtleSensorBase.this) {
                if (calibrationPending != 0) {
                    logger.info("calibration timeout FAILING");
                    calibrationPending = 0;
                    if (calibrationBroadcast) {
                        Intent serviceIntent = new Intent("com.welmelio.android.IpAntMan.event.CALIBRATION_EVENT");
                        serviceIntent.putExtra("result", false).putExtra("result_code", (short) 0).putExtra("bd_id", mDbId);
                        mContext.sendBroadcast(serviceIntent);
                    }
                }
            }
        }
    };

    /** Battery level characteristic, read again every 20 updates */
    protected BluetoothGattCharacteristic batteryCharacteristic = null;
    /**
     * Counts down once per value received. At zero, broadcastUpdate queues a battery read and
     * refills it to 20.
     */
    protected int mBatteryReadCountdown = 20;

    /**
     * Drops the request with a warning when there is no adapter or the device has no GATT object.
     * Otherwise it appends the request and posts a queue check, so the read starts on the handler
     * thread after earlier work is done.
     */
    public static synchronized void queueReadCharacteristic(BtleSensorBase ipBLEDevice, BluetoothGattCharacteristic characteristic) {

        if ((mBluetoothAdapter == null) || (ipBLEDevice.mBluetoothGatt == null)) {
            logger.warn("IpSensorMan", "BluetoothAdapter not initialized");
            return;
        }
        characteristicReadQueue.add(Pair.create(ipBLEDevice, characteristic));
        logger.trace("readCharacteristic adding to que :{}", characteristicReadQueue.size());
        ScheduleCheckQueuedRequests();
    }

    /**
     * Works like queueReadCharacteristic, but checkQueuedRequests serves writes before any read.
     * The value must already be set on the characteristic, because the queue sends whatever value
     * the object holds when its turn comes.
     */
    public static synchronized void queueWriteCharacteristic(BtleSensorBase ipBLEDevice, BluetoothGattCharacteristic characteristic) {

        if ((mBluetoothAdapter == null) || (ipBLEDevice.mBluetoothGatt == null)) {
            logger.warn("IpSensorMan", "BluetoothAdapter not initialized");
            return;
        }
        characteristicWriteQueue.add(Pair.create(ipBLEDevice, characteristic));
        logger.trace("writeCharacteristic adding to que :{}", characteristicWriteQueue.size());
        ScheduleCheckQueuedRequests();
    }

    /**
     * Unlike the characteristic methods, this does not check the adapter or the GATT object. A
     * request whose device has no GATT object when its turn comes is dropped in
     * checkQueuedRequests.
     */
    public static synchronized void readGattDescriptor(BtleSensorBase ipBLEDevice, BluetoothGattDescriptor descriptor) {

        descriptorReadQueue.add(Pair.create(ipBLEDevice, descriptor));
        logger.trace("ReadGattDescriptor adding to que :{}", descriptorReadQueue.size());
        ScheduleCheckQueuedRequests();
    }

    /**
     * The descriptor value must be set before queuing. Descriptor writes go out ahead of every
     * other kind of request.
     */
    public static synchronized void writeGattDescriptor(BtleSensorBase ipBLEDevice, BluetoothGattDescriptor descriptor) {

        descriptorWriteQueue.add(Pair.create(ipBLEDevice, descriptor));
        logger.trace("writeGattDescriptor adding to que :{}", descriptorWriteQueue.size());
        ScheduleCheckQueuedRequests();
    }

    /**
     * A single shared runnable, so every schedule posts the same object. Each run handles whatever
     * is queued at that moment.
     */
    static Runnable checkQueuedRequestsRunnable = new Runnable() {
        @Override
        public void run() {
            checkQueuedRequests();
        }
    };

    /**
     * Posts the check instead of calling it, so it runs later on the handler of appContext, after
     * the caller has returned.
     */
    private static void ScheduleCheckQueuedRequests() {
        ((MainService) appContext).mHandler.post(checkQueuedRequestsRunnable);
    }

    /**
     * Enables local delivery, then queues a write of the client configuration descriptor (0x2902)
     * with the indication value, or with the disable value, without reading it first. A refused
     * local enable is only logged, and the descriptor is still written.
     */
    public void setCharacteristicIndication(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) {
            logger.warn("BluetoothAdapter not initialized");
            return;
        }
        boolean ok;
        ok = false;
        try {
            ok = mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        } catch (SecurityException e) {
            logger.error("mBluetoothGatt.setCharacteristicNotification error", e);
        }
        if (!ok) {
            logger.error("setCharacteristicIndication init failed enable :{}", enabled);
        }

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (descriptor != null) {
            if (enabled) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                logger.trace("setCharacteristicIndication '{}' About to write descriptor.", mName);
                writeGattDescriptor(this, descriptor);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                logger.trace("setCharacteristicIndication '{}' About to write descriptor.", mName);
                writeGattDescriptor(this, descriptor);
            }
        } else {
            logger.error("setCharacteristicIndication descriptor null enable :{}", enabled);
        }
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled If true, enable notification. False otherwise.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) {
            logger.warn("BluetoothAdapter not initialized");
            return;
        }
        boolean ok;
        ok = false;
        try {
            ok = mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        } catch (SecurityException e) {
            logger.error("mBluetoothGatt.setCharacteristicNotification error", e);
        }
        if (!ok) {
            logger.error("setCharacteristicNotification init failed enable :{}", enabled);
        }

        // Enabling reads the descriptor first and lets onDescriptorRead write the
        // enable-notification value, so turning notifications on takes two queued operations.
        // Disabling writes the disable value directly.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (descriptor != null) {
            if (enabled) {
                logger.trace("setCharacteristicNotification '{}' About to read descriptor.", mName);
                readGattDescriptor(this, descriptor);
                // we now setup notification in onDescriptorRead.
            } else {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                logger.trace("setCharacteristicNotification '{}' About to write descriptor.", mName);
                writeGattDescriptor(this, descriptor);
            }
        } else {
            logger.error("setCharacteristicNotification descriptor null enable :{}", enabled);
        }
    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This should be invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) {
            return null;
        }

        return mBluetoothGatt.getServices();
    }

    /**
     * Records the discovered services, sets up notifications and reads for the known characteristics and updates the sensor type.
     */
    private void checkGattServices(List<BluetoothGattService> services) {
        if (services == null) {
            return;
        }
        logger.debug("checkGattServices {} services", services.size());
        mGattServices = services;
        // Cleared so that broadcastUpdate stops polling a battery characteristic from an earlier
        // discovery until one is found again below.
        batteryCharacteristic = null;
        for (BluetoothGattService service : services) {
            String serviceUuid = service.getUuid().toString();
            String serviceName = SampleGattAttributes.lookup(serviceUuid, "Unknowen Service");
            logger.info("S {} : {} ", serviceName, serviceUuid);
            // Service UUIDs set bits in mServiceMask, which is only ever added to. The bits match
            // those that broadcastUpdate sets in mSeenMask for the same data; the heart rate
            // service 0x180d, for instance, sets 0x1.
            if (serviceUuid.equals("0000180d-0000-1000-8000-00805f9b34fb")) {
                mServiceMask |= 0x1;
            }
            // The cycling speed and cadence service adds no mask bit.
            serviceUuid.equals("00001816-0000-1000-8000-00805f9b34fb");
            if (serviceUuid.equals("00001814-0000-1000-8000-00805f9b34fb")) {
                mServiceMask |= 0x4;
            }
            if (serviceUuid.equals("00001818-0000-1000-8000-00805f9b34fb")) {
                mServiceMask |= 0x8;
            }
            if (serviceUuid.equals("961f0001-d2d6-43e3-a417-3bb8217e0e01")) {
                mServiceMask |= 0x20;
            }
            if (serviceUuid.equals("6a4e3200-667b-11e3-949a-0800200c9a66")) {
                mServiceMask |= 0x200;
            }
            if (serviceUuid.equals("00002100-5b1e-4347-b07c-97b514dae121")) {
                mServiceMask |= 0x400;
            }
            if (serviceUuid.equals("0000ffe0-0000-1000-8000-00805f9b34fb")) {
                mServiceMask |= 0x10;
            }
            if (serviceUuid.equals("71261000-3692-ae93-e711-472ba41689c9")) {
                mServiceMask |= 0x800;
            }
            // Each known characteristic has its setup queued as it is found: notifications for
            // streaming data, indications for the power control point and the temperature
            // measurement, and single reads for the feature, location, battery and device
            // information values. The order in which the queued requests go out is decided later
            // by checkQueuedRequests.
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                String charUuid = characteristic.getUuid().toString();
                String charName = SampleGattAttributes.lookup(charUuid, "Unknowen Characteristic");
                logger.trace("  C {} : {} ", charName, charUuid);
                boolean handled = false;
                if (charUuid.equals("00002a37-0000-1000-8000-00805f9b34fb")) {
                    logger.info("Starting to look for HR data");
                    setCharacteristicNotification(characteristic, true);
                    handled = true;
                }
                if (charUuid.equals("00002a39-0000-1000-8000-00805f9b34fb")) {
                    logger.info("Got HEART_RATE_CONTROL_POINT");
                    hrControlPointSupported = true;
                    handled = true;
                }
                if (charUuid.equals("00002a5b-0000-1000-8000-00805f9b34fb")) {
                    logger.info("Starting to look for CSC data");
                    setCharacteristicNotification(characteristic, true);
                    handled = true;
                }
                if (charUuid.equals("00002a53-0000-1000-8000-00805f9b34fb")) {
                    logger.info("Starting to look for RSC data");
                    setCharacteristicNotification(characteristic, true);
                    handled = true;
                }
                if (charUuid.equals("7e78aa19-72cd-d3b8-a81f-5b7e589bea0f")) {
                    logger.info("Starting to look for Stryd RD data");
                    setCharacteristicNotification(characteristic, true);
                    handled = true;
                }
                if (charUuid.equals("00002a63-0000-1000-8000-00805f9b34fb")) {
                    logger.info("Starting to look for POWER data");
                    setCharacteristicNotification(characteristic, true);
                    handled = true;
                }
                if (charUuid.equals("00002a66-0000-1000-8000-00805f9b34fb")) {
                    logger.info("Seen CYCLING_POWER_CONTROL_POINT so calibration may be possible");
                    setCharacteristicIndication(characteristic, true);
                    handled = true;
                }
                if (charUuid.equals("00002a65-0000-1000-8000-00805f9b34fb")) {
                    logger.info("Reading CYCLING_POWER_FEATURE");
                    queueReadCharacteristic(this, characteristic);
                    handled = true;
                }
                if (charUuid.equals("00002a5d-0000-1000-8000-00805f9b34fb")) {
                    logger.info("Reading SENSOR_LOCATION");
                    queueReadCharacteristic(this, characteristic);
                    handled = true;
                }
                if (charUuid.equals("00002a1c-0000-1000-8000-00805f9b34fb")) {
                    logger.info("Starting to look for TEMPERATURE data");
                    setCharacteristicIndication(characteristic, true);
                    handled = true;
                }
                if (charUuid.equals("f000aa02-0451-4000-b000-000000000000")) {
                    logger.info("Starting to look for TI TEMPERATURE data");
                    // This characteristic is written with 1 instead of being subscribed, and it
                    // also adds the temperature bit 0x10 to the service mask.
                    characteristic.setValue(new byte[] { 1 });
                    queueWriteCharacteristic(this, characteristic);
                    mServiceMask |= 0x10;
                    handled = true;
                }
                if (charUuid.equals("f000aa01-0451-4000-b000-000000000000")) {
                    logger.info("Starting to look for TI Temperature data");
                    setCharacteristicNotification(characteristic, true);
                    handled = true;
                }
                if (charUuid.equals("961f0005-d2d6-43e3-a417-3bb8217e0e01")) {
                    logger.info("Starting to look for wind data");
                    setCharacteristicNotification(characteristic, true);
                    handled = true;
                }
                if (charUuid.equals("6a4e3203-667b-11e3-949a-0800200c9a66")) {
                    logger.info("Starting to look for bike radar data");
                    setCharacteristicNotification(characteristic, true);
                    handled = true;
                }
                if (charUuid.equals("00002101-5b1e-4347-b07c-97b514dae121")) {
                    logger.info("Starting to look for core temp data");
                    setCharacteristicNotification(characteristic, true);
                    handled = true;
                }
                if (charUuid.equals("0000fff3-0000-1000-8000-00805f9b34fb")) {
                    logger.info("Starting to look for temp hydro data");
                    setCharacteristicNotification(characteristic, true);
                    handled = true;
                }
                if (charUuid.equals("71261001-3692-ae93-e711-472ba41689c9")) {
                    logger.info("Starting to look for Bontreger Flare light state. One forced read.");
                    // The light state is read once and also subscribed, so the current mode
                    // arrives without waiting for a change.
                    queueReadCharacteristic(this, characteristic);
                    setCharacteristicNotification(characteristic, true);
                    handled = true;
                }
                if (charUuid.equals("00002a19-0000-1000-8000-00805f9b34fb")) {
                    logger.info("Going to read Battery Level");
                    // Kept for the periodic battery reads in broadcastUpdate.
                    batteryCharacteristic = characteristic;
                    queueReadCharacteristic(this, characteristic);
                    handled = true;
                }
                if (charUuid.equals("00002a29-0000-1000-8000-00805f9b34fb")) {
                    logger.info("Going to read MANUFACTURER NAME");
                    queueReadCharacteristic(this, characteristic);
                    handled = true;
                }
                if (charUuid.equals("00002a24-0000-1000-8000-00805f9b34fb")) {
                    logger.info("Going to read MODEL NUMBER");
                    queueReadCharacteristic(this, characteristic);
                    handled = true;
                }
                if (charUuid.equals("00002a25-0000-1000-8000-00805f9b34fb")) {
                    logger.info("Going to read SERIAL NUMBER");
                    queueReadCharacteristic(this, characteristic);
                    handled = true;
                }
                if (charUuid.equals("00002a27-0000-1000-8000-00805f9b34fb")) {
                    logger.info("Going to read HARDWARE REVISION");
                    queueReadCharacteristic(this, characteristic);
                    handled = true;
                }
                if (charUuid.equals("00002a26-0000-1000-8000-00805f9b34fb")) {
                    logger.info("Going to read FIRMWARE REVISION");
                    queueReadCharacteristic(this, characteristic);
                    handled = true;
                }
                if (charUuid.equals("00002a28-0000-1000-8000-00805f9b34fb")) {
                    logger.info("Going to read SOFTWARE REVISION");
                    queueReadCharacteristic(this, characteristic);
                    handled = true;
                }
                if (!handled) {
                    // Flare mode name characteristics carry the mode id in characters 6 and 7.
                    StringBuilder builder = new StringBuilder(charUuid);
                    builder.setCharAt(6, '0');
                    builder.setCharAt(7, '0');
                    String alteredUuid = builder.toString();
                    logger.info("Original '{}' altered '{}'", charUuid, alteredUuid);
                    if (alteredUuid.equals("71261100-3692-ae93-e711-472ba41689c9")) {
                        if (modeIds == null) {
                            modeIds = new ArrayList<Integer>(10);
                            modeNames = new HashMap<Integer, String>(10);
                        }
                        // The mode id is the byte at bits 32 to 39 of the high half, the same two
                        // hex characters zeroed above, so a UUID starting 71261105 gives id 5 and
                        // default name index 2, "Low". Ids 0, 1, 5, 7, 8 and 63 have their own
                        // default names, and any other id falls back to "Off" until its real name
                        // is read.
                        int modeId = (int) (characteristic.getUuid().getMostSignificantBits() >> 32) & 0xff;
                        modeIds.add(modeId);
                        int nameIndex = 5;
                        if (modeId == 0) {
                            nameIndex = 0;
                        } else if (modeId == 1) {
                            nameIndex = 1;
                        } else if (modeId == 5) {
                            nameIndex = 2;
                        } else if (modeId == 7) {
                            nameIndex = 3;
                        } else if (modeId == 8) {
                            nameIndex = 4;
                        } else if (modeId != 63) {
                            nameIndex = 0;
                        }
                        String[] defaultModeNames = { "Off", "High", "Low", "Day Flash", "All Day Flash", "Night Flash" };
                        modeNames.put(modeId, defaultModeNames[nameIndex]);
                        logger.info("Going to read BT_FLARE_MODE_NAME {} mode id {}", charUuid, modeId);
                        queueReadCharacteristic(this, characteristic);
                        // 16380 is 0x3FFC, the value that the mode-name branch of broadcastUpdate
                        // packs for six modes and light mode 0. It is stored only while
                        // isDefmExtraInt() is false.
                        if (!isDefmExtraInt()) {
                            setmExtraInt(16380);
                            doSave();
                        }
                        handled = true;
                    }
                }
                if (!handled) {
                    logger.info("??  C {} : {} ", charName, charUuid);
                }
            }
        }
        // The type comes from the discovered services, so a device is typed as soon as discovery
        // ends; heart rate plus battery gives mask 0x1 and type 120. A zero mask, such as a speed
        // and cadence service alone, which adds no bit, leaves typing to updateBtleTypes once data
        // arrives. On a type change the sensor is looked up by its ids, loaded if it is known, and
        // saved.
        int antType = getAntTypeFromMask(mServiceMask);
        if ((antType != 0) && (antType != mType)) {
            mType = (byte) antType;
            mTransType = 0;
            logger.info("new type for btle sensor. DevId :{}  Type :{}", mDevId, mType);
            if (setUriFromIds()) {
                logger.debug("Found sensor in db");
                LoadFromUri();
                doAnalitic("Found_Sensor");
            } else {
                logger.info("new sensor");
                doAnalitic("New_Sensor");
            }
            SaveToUri();
        }
    }

    /**
     * Called from the connection callback and schedules no check itself. That callback posts one
     * after clearing transactionActive.
     */
    protected static synchronized void addServiceDiscoveryRequest(BtleSensorBase ipBLEDevice) {
        serviceDiscoveryQueue.add(ipBLEDevice);
        logger.trace("addServiceDiscoveryRequest adding to que :{}", serviceDiscoveryQueue.size());
    }

    /**
     * Drops all shared queues, the busy flag and the adapter. After this, checkQueuedRequests
     * returns at once until staticInit builds the queues again.
     */
    public static void staticClear() {

        serviceDiscoveryQueue = null;
        connectQueue = null;

        descriptorReadQueue = null;
        descriptorWriteQueue = null;
        characteristicReadQueue = null;
        characteristicWriteQueue = null;
        transactionActive = false;
        mBluetoothAdapter = null;

    }

    protected static void staticInit() {
        // The service discovery queue flags initialization.
        if (serviceDiscoveryQueue == null) {
            // Every instance calls staticInit from initialize, and only the first call after
            // staticClear builds the queues and picks up the application's adapter.
            serviceDiscoveryQueue = new LinkedList<BtleSensorBase>();
            connectQueue = new LinkedList<Pair<BtleSensorBase, BluetoothDevice>>();

            descriptorReadQueue = new LinkedList<Pair<BtleSensorBase, BluetoothGattDescriptor>>();
            descriptorWriteQueue = new LinkedList<Pair<BtleSensorBase, BluetoothGattDescriptor>>();
            characteristicReadQueue = new LinkedList<Pair<BtleSensorBase, BluetoothGattCharacteristic>>();
            characteristicWriteQueue = new LinkedList<Pair<BtleSensorBase, BluetoothGattCharacteristic>>();
            transactionActive = false;
            mBluetoothAdapter = AntPlusManApplication.sBluetoothAdapter;
        }

    }

    /**
     * initialize runs after the base constructor and after this class's field initializers, so the
     * values it sets are the ones that stand.
     */
    public BtleSensorBase(Context context, Uri uri) {
        super(context, uri);

        initialize();

    }

    /**
     * Resets the per-device parsing state, sets up logging and makes sure the shared queues exist.
     * It returns false only when no adapter is available, after everything else has already been
     * reset.
     */
    public boolean initialize() {
        staticInit();

        mLogWriter = null;

        // Each enabled log flag points mLogWriter at the same shared writer and writes one header
        // row, so several flags give several header rows in the order below.
        if ((AntPlusMan.logWriter != null) && (AntPlusManApplication.logBtlePower)) {
            mLogWriter = AntPlusMan.logWriter;
            mLogWriter.format("what,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s\n", "power_time", "power", "power_balance",
                    "acc_torque", "max_force", "min_force", "max_torque", "min_torque", "max_angle", "min_angle", "top_dead_angle",
                    "bottom_dead_angle", "acc_energy", "wheel_revs", "wheel_time", "crank_revs", "crank_time");
        }
        if ((AntPlusMan.logWriter != null) && (AntPlusManApplication.logBtleWind)) {
            mLogWriter = AntPlusMan.logWriter;
            mLogWriter.format("what,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s\n", "wind_speed_ms", "temp", "humidity", "pressure", "wind_raw",
                    "value_0", "value_1", "value_2", "value_3", "value_4", "value_5", "value_6");
        }
        if ((AntPlusMan.logWriter != null) && (AntPlusManApplication.logBtleRsc)) {
            mLogWriter = AntPlusMan.logWriter;
            mLogWriter.format("what,%s,%s,%s,%s,%s,%s,%s\n", "flag", "speed", "cadence", "stride_length", "distance", "gen_dist", "amount");
        }

        if ((AntPlusMan.logWriter != null) && (AntPlusManApplication.logBtleHr)) {
            mLogWriter = AntPlusMan.logWriter;
            mLogWriter.format("what,%s,%s,%s,%s,%s\n", "flag", "heartRate", "energy", "amount", "mLastGoodTime");
        }

        if ((AntPlusMan.logWriter != null) && (AntPlusManApplication.logBtleCsc)) {
            mLogWriter = AntPlusMan.logWriter;
            mLogWriter.format("what,%s,%s,%s,%s,%s\n", "flag", "wheel_revs", "wheel_time", "crank_revs", "crank_time");
        }
        if ((AntPlusMan.logWriter != null) && (AntPlusManApplication.logBtleCoreTemp)) {
            mLogWriter = AntPlusMan.logWriter;
            mLogWriter.format("what,%s,%s,%s,%s,%s,%s\n", "time", "flag", "core_temp", "skin_temp", "core_reserved", "quality");
        }
        if ((AntPlusMan.logWriter != null) && (AntPlusManApplication.logBtleRadar)) {
            mLogWriter = AntPlusMan.logWriter;
            mLogWriter.format("what,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s\n", "timestamp", "byte_0", "threat count",
                    "t0_dis", "t0_spd", "t0_xxx", "t1_dis", "t1_spd", "t1_xxx", "t2_dis", "t2_spd", "t2_xxx", "t3_dis", "t3_spd",
                    "t3_xxx", "t4_dis", "t4_spd", "t4_xxx", "t5_dis", "t5_spd", "t5_xxx");
        }

        // The first instance's context becomes the one that every queue check is posted to.
        if (appContext == null) {
            appContext = mContext;
        }
        mDisconnecting = false;

        mServiceMask = 0;
        mSeenMask = 0;
        connected = false;
        mGattServices = null;
        heartRateAmountGenerator = new AmountGenerator();

        lastSpeedRevs = -1;
        lastCadenceRevs = -1;
        lastSpeedTime = -1;
        lastCadenceTime = -1;

        lastFootPodDistance = -1;
        lastRunningTime = 0;
        strideAmountGenerator = new AmountGenerator();
        distanceGenerator = new DistanceGenerator();

        powerCadenceGenerator = new AmountGenerator();
        lastPowerSpeedRevs = -1;
        lastPowerCadenceRevs = -1;
        lastPowerSpeedTime = -1;
        lastPowerCrankTime = -1;
        accumulatedPower = -1;
        lastPowerTime = -1;
        hrControlPointSupported = false;

        miBandHrRequested = false;

        calibrationPending = 0;
        mCalibrationAttempts = 4;
        mCalibrationType = 0;

        powerMultiplier = 1;
        // Doubles every power amount sent in BIKE_POWER events.
        if (AntPlusManApplication.doublePower) {
            powerMultiplier = 2;
        }

        radarCount = 0;
        radarIdleCount = 32;
        // Eight slots each, which caps the number of targets taken from one radar value.
        radarThreats = new int[8];
        radarSpeeds = new float[8];
        radarRanges = new float[8];
        for (int i = 0; i < 8; i++) {
            radarThreats[i] = 0;
            radarSpeeds[i] = 0;
            radarRanges[i] = 0;
        }
        lightMode = -1;
        modeIds = null;
        modeNames = null;

        if (mBluetoothAdapter == null) {
            logger.error("Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }
}
