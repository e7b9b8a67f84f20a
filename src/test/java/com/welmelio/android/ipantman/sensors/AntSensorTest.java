package com.welmelio.android.ipantman.sensors;

import static com.welmelio.android.ipantman.ServiceClient.idle;
import static com.welmelio.android.ipantman.ServiceClient.lastBroadcast;
import static com.welmelio.android.ipantman.ServiceClient.opened;
import static com.welmelio.android.ipantman.ServiceClient.page;
import static com.welmelio.android.ipantman.ServiceClient.storeRow;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dsi.ant.message.fromant.MessageFromAntType;
import com.welmelio.android.ipantman.AntPlusMan;
import com.welmelio.android.ipantman.AntPlusManApplication;
import com.welmelio.android.ipantman.MainService;
import com.welmelio.android.ipantman.ServiceClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Opens sensors the way AntPlusMan does for a client's START_SENSOR_TYPE and plays the radio or plugin to them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AntSensorTest {

    protected MainService service;
    /** The service's ANT manager, bound to the stand-in ANT radio service. */
    protected AntPlusMan manager;

    @Before
    public void bindAnt() {
        service = Robolectric.buildService(MainService.class).create().get();
        manager = new AntPlusMan(service, null);
        // Every test starts from a manager that has run its startup, so start() can assert that
        // startSensorType accepts the request.
        manager.startupMachine();
        idle(0);
    }

    @After
    public void restoreSettings() {
        // These settings are static fields, so one turned on in a test would carry into later
        // tests. All of them go back to false after each test.
        AntPlusManApplication.pluginsEnabled = false;
        AntPlusManApplication.pluginsInstalled = false;
        AntPlusManApplication.useFecPlugin = false;
        AntPlusManApplication.useFootPodPlugin = false;
        AntPlusManApplication.sUseVideoControl = false;
        AntPlusManApplication.radarKeepOn = false;
        AntPlusManApplication.lightOffOnClose = false;
    }

    /**
     * A client's START_SENSOR_TYPE for a sensor found before (stored with this type and device
     * number): the request is kept, the scan opens the sensor on a channel, or asks the plugin.
     */
    protected <T extends SensorBaseChannel> T start(int type, int devId) {
        // The row must exist before the request, because the sensor is started by the type and
        // device number it was stored with.
        storeRow(type, devId);
        assertTrue(manager.startSensorType(type, devId));
        return opened(manager, type);
    }

    /** One data page as the radio delivers it on the sensor's channel. */
    protected static void play(SensorBaseChannel sensor, int... page) {
        page(sensor.antChannel, sensor.getmChannel(), page);
    }

    /** The radio reports the acknowledged message sent on the sensor's channel as delivered. */
    protected static void txCompleted(SensorBaseChannel sensor) {
        ServiceClient.play(sensor.antChannel, MessageFromAntType.CHANNEL_EVENT, 0x40, sensor.getmChannel(), 1, 0x05);
    }

    /** The last acknowledged message sent on the sensor's channel. */
    protected static byte[] lastSent(SensorBaseChannel sensor) {
        // With nothing sent yet, the index is -1 and the call fails, so use this only after a
        // send.
        return sensor.antChannel.acknowledgedDataSent.get(sensor.antChannel.acknowledgedDataSent.size() - 1);
    }

    protected static Intent last(String action) {
        return lastBroadcast(action);
    }
}
