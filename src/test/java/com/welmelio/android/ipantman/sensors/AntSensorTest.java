package com.welmelio.android.ipantman.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.welmelio.android.ipantman.AntPlusMan;
import com.welmelio.android.ipantman.AntPlusManApplication;
import com.welmelio.android.ipantman.MainService;
import com.welmelio.android.ipantmanapi.IpAntManApi;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        manager.startupMachine();
        idle(0);
    }

    @After
    public void restoreSettings() {
        AntPlusManApplication.pluginsEnabled = false;
        AntPlusManApplication.pluginsInstalled = false;
        AntPlusManApplication.wantPlugin = false;
        AntPlusManApplication.footPodEnabled = false;
        AntPlusManApplication.sUseVideoControl = false;
    }

    /**
     * A client's START_SENSOR_TYPE for a sensor found before (stored with this type and device
     * number): the request is kept, the scan opens the sensor on a channel, or asks the plugin.
     */
    @SuppressWarnings("unchecked")
    protected <T extends SensorBaseChannel> T start(int type, int devId) {
        ContentValues row = new ContentValues();
        row.put("name", "sensor");
        row.put("type", type);
        row.put("dev_id", devId);
        row.put("pair_flags", 0);
        service.getContentResolver().insert(IpAntManApi.CONTENT_URI, row);
        assertTrue(manager.startSensorType(type, devId));
        for (SensorBaseChannel sbc : manager.getmChannels()) {
            if ((sbc != null) && ((sbc.getmType() & 0xff) == type)) {
                return (T) sbc;
            }
        }
        throw new AssertionError("no sensor opened");
    }

    /** One data page as the radio delivers it: message 0x4E with the channel number then 8 bytes. */
    protected static void play(SensorBaseChannel sensor, int... page) {
        byte[] content = new byte[9];
        content[0] = sensor.getmChannel();
        for (int i = 0; i < 8; i++) {
            content[i + 1] = (byte) page[i];
        }
        sensor.antChannel.eventHandler.onReceiveMessage(MessageFromAntType.BROADCAST_DATA, new AntMessageParcel(0x4E, content));
    }

    /** The plugin grants the pending access request with the given connection. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected static <P extends AntPluginPcc> P grant(P pcc, int deviceNumber) {
        pcc.antDeviceNumber = deviceNumber;
        ((AntPluginPcc.IPluginAccessResultReceiver) PccReleaseHandle.last.resultReceiver).onResultReceived(pcc, RequestAccessResult.SUCCESS,
                DeviceState.TRACKING);
        return pcc;
    }

    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Broadcasts with this action sent so far. */
    protected static List<Intent> sent(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).toList();
    }

    protected static Intent last(String action) {
        List<Intent> list = sent(action);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    protected static void assertBytes(int[] expected, byte[] actual) {
        assertEquals(expected.length, actual.length);
        for (int i = 0; i < expected.length; i++) {
            assertEquals("byte " + i, (byte) expected[i], actual[i]);
        }
    }
}
