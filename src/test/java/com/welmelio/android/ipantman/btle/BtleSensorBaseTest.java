/*
 * Drives MainService's BLE path against Robolectric's Bluetooth shadows. A row stored for a MAC is
 * opened with a START_SENSOR_TYPE intent, and the shadow device connects offering the given
 * services. Notifications pushed by send() then come out as broadcasts and row updates. Later
 * defers connection, discovery, read and write answers onto the main looper, so each step needs
 * idle() before checking results. BtleDecodersTest reuses the static helpers here. Each test
 * starts the service first and sends the kill intent after.
 */
package com.welmelio.android.ipantman.btle;

import static com.welmelio.android.ipantman.ServiceClient.lastBroadcast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.welmelio.android.ipantman.MainService;
import com.welmelio.android.ipantmanapi.IpAntManApi;
import com.welmelio.android.ipantmanapi.SensorBase;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
public class BtleSensorBaseTest {

    /**
     * The row's MAC; the tests look the shadow device up by it to reach the GATT connection the
     * service opened.
     */
    private static final String MAC = "C0:FF:EE:00:12:37";
    private static final UUID HR_SERVICE = UUID.fromString(SampleGattAttributes.HEART_RATE_SERVICE);
    /**
     * The standard Client Characteristic Configuration descriptor, through which notifications and
     * indications are switched on.
     */
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context app = RuntimeEnvironment.getApplication();
    private MainService service;

    private void startService() {
        service = startBleService();
    }

    /** A BLE-capable phone with Bluetooth on, and the service started by a client. */
    static MainService startBleService() {
        Context app = RuntimeEnvironment.getApplication();
        // The BLE feature, the connect and scan permissions and an enabled adapter all have to be
        // set before the service starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        MainService service = Robolectric.setupService(MainService.class);
        // A REGISTER_ANT from a named client is the start a client sends before asking for
        // sensors.
        service.onStartCommand(new Intent("com.welmelio.android.IpAntMan.action.REGISTER_ANT").putExtra("name", "test"), 0, 1);
        return service;
    }

    /** The GATT queues are static: a kill, as a client sends it, clears them for the next test. */
    @After
    public void killService() {
        service.onStartCommand(new Intent("com.welmelio.android.IpAntMan.action.KILL_SERVICE"), 0, 9);
    }

    /**
     * Runs every task posted to the main looper, including GATT answers Later posts while earlier
     * tasks run, until the queue is empty.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storedHeartRateStrapConnectsLearnsItsTypeAndSendsHr() {
        startService();
        // As U9 stores a BLE device picked from the list: type 0 until GATT tells.
        SensorBase row = storedRow(service, "Strap", MAC, (short) 0x1237);
        Uri uri = row.getmUri();

        BluetoothGattService hrService = new BluetoothGattService(HR_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = characteristic(hrService, BtleSensorBase.heartRateMeasurementUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        // Discovery alone sets the row's type to 120 and state to TRACKING; no data has arrived
        // yet.
        BluetoothGatt gatt = open(service, row, hrService);
        // Service discovery found the HR service, so the row is now a heart-rate sensor and the
        // notification was switched on through the client configuration descriptor.
        assertRow(uri, 120, "TRACKING");
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        // Heart Rate Measurement: flags 0x10 (8-bit HR, RR present), 72 bpm, RR 853/1024 s.
        send(gatt, measurement, 0x10, 72, 0x55, 0x03);
        Intent hr = lastBroadcast("com.welmelio.android.IpAntMan.event.HR");
        assertNotNull(hr);
        assertEquals(72, hr.getIntExtra("amount", 0));
        assertEquals(1, hr.getIntExtra("count", 0));
        assertEquals(60 * 1024 / 72, hr.getIntExtra("time", 0));
        assertEquals(853, hr.getIntArrayExtra("rr")[0]);
        assertEquals(row.getmDbId(), hr.getIntExtra("bd_id", 0));
        Intent found = lastBroadcast("com.welmelio.android.IpAntMan.note.NEW_SENSOR_EVENT");
        assertEquals(120, found.getIntExtra("type", 0));
        // The announcement carries the row's own uri, so assertRow also confirms that no second
        // row was made.
        assertEquals(uri.toString(), found.getStringExtra("uri"));
        assertRow(uri, 120, "TRACKING");
    }

    @Test
    public void searchAddsAScannedHeartRateStrapAsANewRowAndConnects() {
        startService();
        // U5 "Search for all sensors".
        service.onStartCommand(new Intent("com.welmelio.android.IpAntMan.action.START_SENSOR_TYPE")
                .putExtra("device_type", 0).putExtra("device_id", 0x04000000), 0, 2);
        idle();

        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("Polar H10");
        // An advertisement with the complete list of 16-bit service UUIDs: 0x180D.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(new byte[] { 3, 3, 0x0D, 0x18 }), -60, 0);
        ShadowBluetoothLeScanner.ScanParams scan = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0);
        assertTrue(scan.scanFilters().stream().anyMatch(filter -> filter.matches(result)));
        // The same result is delivered twice; the single row asserted below shows the duplicate is
        // ignored.
        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        // The clock is advanced 200 ms rather than a plain idle, so work delayed after the scan
        // result also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        Cursor cursor = app.getContentResolver().query(IpAntManApi.CONTENT_URI, SensorBase.PROJECTION, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Polar H10", cursor.getString(1));
        assertEquals(0, cursor.getInt(2));
        // A scanned device's dev id is the MAC's hashCode cut to a short, and its type starts at
        // 0.
        assertEquals((short) MAC.hashCode(), cursor.getShort(4));
        assertEquals("SEARCHING", cursor.getString(14));
        assertTrue(cursor.getString(17).contains("bt_mac_address=" + MAC));
        cursor.close();
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void aDeviceWhoseServiceDiscoveryFailsToStartIsClosedAndConnectedAgain() {
        startService();
        SensorBase row = storedRow(service, "Strap", MAC, (short) 0x1237);
        // With no services offered, Robolectric's discoverServices() returns false.
        BluetoothGatt gatt = open(service, row);
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(2, shadowOf(gatt.getDevice()).getBluetoothGatts().size());
    }

    /** A stored BLE row as U9 keeps a device picked from the list: type 0 until GATT tells. */
    static SensorBase storedRow(MainService service, String name, String mac, short devId) {
        // Builds the row in memory and saves it with SaveToUri, so it exists in the provider with
        // a URI and database id. The device_type of 0 and the CLOSED state leave discovery to set
        // type and state.
        SensorBase row = new SensorBase(service);
        row.setmName(name);
        row.setBtMacAddress(mac);
        row.setBtle(0);
        row.setmDevId(devId);
        row.setmChannelState(SensorBase.ChannelStates.CLOSED);
        row.SaveToUri();
        return row;
    }

    /** A characteristic with its client configuration descriptor, added to the service. */
    static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        // Both read and write permissions are set so the app can read values and write
        // configuration.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattDescriptor ccc = new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        // The descriptor starts disabled; after open() the last written bytes show which enable
        // value the app chose.
        ccc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        characteristic.addDescriptor(ccc);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** U12 "Open" on the row; the device connects offering these services. */
    static BluetoothGatt open(MainService service, SensorBase row, BluetoothGattService... services) {
        service.onStartCommand(new Intent("com.welmelio.android.IpAntMan.action.START_SENSOR_TYPE")
                .putExtra("device_type", 0).putExtra("device_id", row.getmDevId() & 0xffff), 0, 2);
        idle();

        BluetoothDevice device = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter()
                .getRemoteDevice(row.getBtMacAddress());
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Exactly one GATT must have been opened for the MAC; a second one would mean a reconnect
        // during start.
        assertEquals(1, gatts.size());
        BluetoothGatt gatt = gatts.get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        for (BluetoothGattService gattService : services) {
            shadowGatt.addDiscoverableService(gattService);
            // Each characteristic is allowed to notify, or else the shadow refuses the app's
            // setCharacteristicNotification.
            gattService.getCharacteristics().forEach(shadowGatt::allowCharacteristicNotification);
        }
        // The wrapper must be set before the connection change, or discovery answers would reach
        // the app inside its own discoverServices call.
        shadowGatt.setGattCallback(new Later(shadowGatt.getGattCallback()));

        // Connecting starts the app's chain of discovery, descriptor writes and reads; idle() runs
        // it to the end.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        return gatt;
    }

    /** The device sends a notification (or indication) with this value. */
    static void send(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // The int values become bytes, so 0xF4 is stored as -12 and the decoder sees the raw
            // byte.
            value[i] = (byte) bytes[i];
        }
        // The value is set on the characteristic as well as passed, so a decoder reading either
        // one sees the same bytes.
        characteristic.setValue(value);
        ((Later) shadowOf(gatt).getGattCallback()).app.onCharacteristicChanged(gatt, characteristic, value);
        idle();
    }

    /**
     * Robolectric answers a GATT request inside the call; the Bluetooth stack answers later, from
     * its own thread. This hands the answers to the app's callback after the request returned.
     */
    private static class Later extends BluetoothGattCallback {
        /**
         * The app's own callback. send() calls its onCharacteristicChanged directly, so
         * notifications are not deferred. Callbacks not overridden in this class fall to
         * BluetoothGattCallback's empty defaults and never reach the app.
         */
        private final BluetoothGattCallback app;
        /**
         * Posting to the main looper queues each answer behind the current task, so it runs only
         * on the next idle().
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        Later(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            handler.post(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handler.post(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> app.onDescriptorRead(gatt, descriptor, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> app.onCharacteristicRead(gatt, characteristic, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> app.onCharacteristicWrite(gatt, characteristic, status));
        }
    }

    private void assertRow(Uri uri, int type, String state) {
        // The table must hold exactly one row, so an update that inserted a duplicate would fail
        // here.
        Cursor cursor = app.getContentResolver().query(IpAntManApi.CONTENT_URI, SensorBase.PROJECTION, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
        cursor = app.getContentResolver().query(uri, SensorBase.PROJECTION, null, null, null);
        assertTrue(cursor.moveToFirst());
        // Column 2 is the type and column 14 the channel state name, per SensorBase.PROJECTION.
        assertEquals(type, cursor.getInt(2));
        assertEquals(state, cursor.getString(14));
        cursor.close();
    }
}
