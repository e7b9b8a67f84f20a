/*
 * Drives MainService through onStartCommand with the intents a client sends, then checks its
 * foreground notification, its broadcasts, the sensor rows in the content provider and the
 * channels its manager took from the channel provider. The main looper only moves when a test
 * calls idle, so delayed stops happen only when a test idles long enough. startHrm plays a full
 * heart-rate discovery on the first channel, and several tests build on the strap and database row
 * it leaves.
 */
package com.welmelio.android.ipantman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.welmelio.android.ipantman.sensors.SensorRunningDynamics;
import com.welmelio.android.ipantmanapi.IpAntManApi;
import com.welmelio.android.ipantmanapi.SensorBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service driven with the intents a client app sends; the ANT radio is the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest extends ServiceClient {

    private String rowState(int dbId) {
        // Looks the row up by its _id and reads column 14 of SensorBase.PROJECTION, the text the
        // tests compare with TRACKING and CLOSED; a missing row fails the assertTrue instead of
        // returning null.
        Cursor cursor = app.getContentResolver().query(IpAntManApi.CONTENT_URI, SensorBase.PROJECTION, "_id=?", new String[] { "" + dbId }, null);
        assertTrue(cursor.moveToFirst());
        String state = cursor.getString(14);
        cursor.close();
        return state;
    }

    /** Starts a heart-rate search and plays strap 0xC234 on the channel it opens. */
    private AntChannel startHrm() {
        register(0);
        // Type 120 with device id 0 starts a search, which is why the first page below makes the
        // service request the channel id exactly once.
        send(action("START_SENSOR_TYPE").putExtra("device_type", 120).putExtra("device_id", 0));
        AntChannel channel = channel(0);
        // HR page 0: event time 1000/1024 s, beat count 10, 60 bpm.
        page(channel, 0, 0x00, 0, 0, 0, 0xE8, 0x03, 10, 60);
        assertEquals(1, channel.channelIdRequests);
        // Channel id reply for channel 0: the bytes 0x34, 0xC2 read little-endian give device
        // number 0xC234, followed by type 120 and transmission type 1.
        play(channel, MessageFromAntType.CHANNEL_ID, 0x51, 0, 0x34, 0xC2, 120, 1);
        // One beat 1024/1024 s later.
        page(channel, 0, 0x00, 0, 0, 0, 0xE8, 0x07, 11, 60);
        return channel;
    }

    @Test
    public void registerStartsAntAndUnregisterOfTheLastClientStopsTheService() {
        register(0);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Active :1", shadowOf(notification).getContentText());
        assertTrue(service.mAntPlusMan.ismAntReady());
        assertNotNull(lastBroadcast("com.welmelio.android.IpAntMan.note.ANT_READY"));

        send(action("UNREGISTER_ANT").putExtra("name", "client"));
        // Stopping happens in two stages: after 1800 ms the manager is gone and foreground has
        // ended but the service still runs, and it stops itself only within the next 300 ms.
        idle(1800);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(service.mAntPlusMan);
        assertFalse(shadowOf(service).isStoppedBySelf());
        idle(300);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aClientRegisteringAfterBluetoothCameOnGetsAntReady() {
        // A BLE phone with no ANT radio and Bluetooth off when the first client registers.
        shadowOf(app.getPackageManager()).setSystemFeature("com.dsi.ant.antradio_library", false);
        // Overrides the ANT-radio, no-BLE features that the @Before method sets for every test.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(false);
        register(0);
        // The user turns Bluetooth on.
        shadowOf(adapter).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // idle(0) delivers the state-change broadcast to the service before the second client
        // registers.
        idle(0);
        // Clearing the recorded broadcasts means any ANT_READY found next can only come from the
        // second registration.
        shadowOf(app).clearBroadcastIntents();
        send(action("REGISTER_ANT").putExtra("name", "second"));
        assertNotNull(lastBroadcast("com.welmelio.android.IpAntMan.note.ANT_READY"));
    }

    @Test
    public void killStopsAntAtOnceAndTheServiceAfterItsDelay() {
        AntChannel channel = startHrm();
        send(action("KILL_SERVICE"));
        // Unlike an unregister, KILL_SERVICE ends foreground and releases the open channel at
        // once, before any idling.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(channel.released);
        assertFalse(shadowOf(service).isStoppedBySelf());
        idle(2100);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aClientRegisteringBeforeTheStopGetsAntAgain() {
        register(0);
        send(action("KILL_SERVICE"));
        shadowOf(app).clearBroadcastIntents();
        // This registration arrives inside the stop delay, so after 2100 ms the service has
        // neither stopped nor left foreground, and it has a channel provider again.
        send(action("REGISTER_ANT").putExtra("name", "client"));
        idle(2100);
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertFalse(shadowOf(service).isForegroundStopped());
        assertNotNull(service.mAntPlusMan.channelProvider);
        assertNotNull(lastBroadcast("com.welmelio.android.IpAntMan.note.ANT_READY"));
    }

    @Test
    public void startSensorTypeSearchesFindsAHeartRateStrapAndBroadcastsIt() {
        AntChannel channel = startHrm();
        assertTrue(channel.open);
        assertEquals(120, channel.channelId.getDeviceType());
        assertEquals(8070, channel.period);
        assertEquals(57, channel.rfFrequency);

        Intent found = lastBroadcast("com.welmelio.android.IpAntMan.note.NEW_SENSOR_EVENT");
        assertNotNull(found);
        assertEquals(120, found.getIntExtra("type", 0));
        // The database id from the discovery broadcast ties the HR event and the stored row to the
        // same sensor.
        int dbId = found.getIntExtra("bd_id", 0);
        Intent hr = lastBroadcast("com.welmelio.android.IpAntMan.event.HR");
        assertNotNull(hr);
        assertEquals(1, hr.getIntExtra("count", 0));
        assertEquals(1024, hr.getIntExtra("time", 0));
        assertEquals(60, hr.getIntExtra("amount", 0));
        assertEquals(dbId, hr.getIntExtra("bd_id", 0));
        assertArrayEquals(new int[] { 1024 }, hr.getIntArrayExtra("rr"));
        assertEquals("TRACKING", rowState(dbId));
    }

    @Test
    public void aSearchingPodAskedForOnANewRadioChannelIsReopenedThere() {
        register(0);
        // start stores a row for pod 0x8001 of type 30 first, so the returned sensor is the one
        // the manager opened for that row.
        SensorRunningDynamics rd = start(30, 0x8001);
        // The same pod on RF channel 66 (bits 8-14 of the type): its search moves, no second channel opens.
        send(action("START_SENSOR_TYPE").putExtra("device_type", (66 << 8) | 30).putExtra("device_id", 0x8001));
        assertEquals(66, rd.getRadioFreq());
        assertEquals(1, service.mAntPlusMan.channelProvider.channels.size());
    }

    @Test
    public void closeSensorClosesItsChannel() {
        AntChannel channel = startHrm();
        int dbId = lastBroadcast("com.welmelio.android.IpAntMan.note.NEW_SENSOR_EVENT").getIntExtra("bd_id", 0);
        // Closing by database id closes the channel and marks the row CLOSED; the release to the
        // provider is checked only after the radio's close event.
        send(action("CLOSE_SENSOR").putExtra("bd_id", dbId));
        assertFalse(channel.open);
        assertEquals("CLOSED", rowState(dbId));
        // The radio confirms the close; the channel goes back to the provider.
        play(channel, MessageFromAntType.CHANNEL_EVENT, 0x40, 0, 1, 0x07);
        assertTrue(channel.released);
    }

    @Test
    public void startAllKnownOfATypeResendsAnActiveStrapWithoutASecondChannel() {
        startHrm();
        // Clearing first ensures the NEW_SENSOR_EVENT found is a fresh one for the strap that is
        // already tracking.
        shadowOf(app).clearBroadcastIntents();
        send(action("START_SENSOR_TYPE").putExtra("device_type", 120).putExtra("device_id", 0x10000000));
        assertNotNull(lastBroadcast("com.welmelio.android.IpAntMan.note.NEW_SENSOR_EVENT"));
        assertEquals(1, service.mAntPlusMan.channelProvider.channels.size());
    }

    @Test
    public void calibrateWithNoMatchingSensorEchoesAFailure() {
        register(0);
        // No sensor has database id 42, so the service answers with a CALIBRATION_EVENT carrying
        // result false and the same bd_id.
        send(action("CALIBRATE_SENSOR").putExtra("bd_id", 42).putExtra("cal_type", 0));
        Intent echo = lastBroadcast("com.welmelio.android.IpAntMan.event.CALIBRATION_EVENT");
        assertNotNull(echo);
        assertFalse(echo.getBooleanExtra("result", true));
        assertEquals(42, echo.getIntExtra("bd_id", 0));
    }
}
