package com.welmelio.android.ipantman;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.welmelio.android.ipantman.sensors.SensorBaseChannel;
import com.welmelio.android.ipantmanapi.IpAntManApi;

import java.time.Duration;
import java.util.EnumSet;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * A client app of the service on a phone with an ANT radio (the stand-in): the intents it sends, the broadcasts it gets
 * back, and what the radio or plugin plays to the sensors. Service tests extend it; the static helpers serve the others.
 */
public abstract class ServiceClient {

    /**
     * Action prefixes for the service's data events and its status notes.
     */
    public static final String EVENT = "com.welmelio.android.IpAntMan.event.";
    public static final String NOTE = "com.welmelio.android.IpAntMan.note.";
    /**
     * An empty flag set, passed with every plugin callback that the tests play.
     */
    public static final EnumSet<EventFlag> FLAGS = EnumSet.noneOf(EventFlag.class);

    protected final Application app = RuntimeEnvironment.getApplication();
    protected ServiceController<MainService> controller;
    protected MainService service;

    @Before
    public void antRadioOnly() {
        // A phone with a built-in ANT radio and no BLE; plugin mode is off by default.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.setSystemFeature("com.dsi.ant.antradio_library", true);
        pm.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // As on a device, unbinding calls no onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    protected static Intent action(String name) {
        Intent intent = new Intent("com.welmelio.android.IpAntMan.action." + name);
        // The explicit component makes the intent target the service itself.
        intent.setClassName("com.welmelio.android.ipantman", "com.welmelio.android.ipantman.MainService");
        return intent;
    }

    protected void send(Intent intent) {
        // Calls onStartCommand on the same service instance with start id 1 every time, then runs
        // the work it posted.
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    protected void register(int flags) {
        // The service is created by its first REGISTER_ANT, with the flags as an extra. The
        // controller is kept so that tests can destroy the service.
        controller = Robolectric.buildService(MainService.class, action("REGISTER_ANT").putExtra("name", "client").putExtra("flags", flags));
        service = controller.create().startCommand(0, 1).get();
        idle(0);
    }

    /** START_SENSOR_TYPE for a sensor found before (a stored row with this type and number); returns the sensor opened for it. */
    protected <T extends SensorBaseChannel> T start(int type, int devId) {
        // The row is stored first, so the request refers to a sensor that is already known.
        storeRow(type, devId);
        send(action("START_SENSOR_TYPE").putExtra("device_type", type).putExtra("device_id", devId));
        return opened(service.mAntPlusMan, type);
    }

    protected AntChannel channel(int index) {
        // Channels are listed in the order the provider handed them out.
        return service.mAntPlusMan.channelProvider.channels.get(index);
    }

    /** A sensor found before: a stored row with this type and device number. */
    public static void storeRow(int type, int devId) {
        ContentValues row = new ContentValues();
        row.put("name", "sensor");
        row.put("type", type);
        row.put("dev_id", devId);
        row.put("pair_flags", 0);
        RuntimeEnvironment.getApplication().getContentResolver().insert(IpAntManApi.CONTENT_URI, row);
    }

    /** The sensor the manager opened for this type. */
    @SuppressWarnings("unchecked")
    public static <T extends SensorBaseChannel> T opened(AntPlusMan manager, int type) {
        for (SensorBaseChannel sbc : manager.getmChannels()) {
            // Only the low 8 bits of the type are compared, so higher bits such as the RF channel
            // in bits 8 to 14 are ignored. With two sensors of one type, the first one listed
            // wins.
            if ((sbc != null) && ((sbc.getmType() & 0xff) == type)) {
                return (T) sbc;
            }
        }
        throw new AssertionError("no sensor opened");
    }

    public static void idle(long ms) {
        // Advances the main looper clock by ms and runs every task due by then. idle(0) runs only
        // the tasks due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Broadcasts with this action sent so far. */
    public static List<Intent> sent(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).toList();
    }

    public static Intent lastBroadcast(String action) {
        List<Intent> list = sent(action);
        // Returns null when no broadcast has this action.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** A message from the radio on the channel. */
    public static void play(AntChannel channel, MessageFromAntType type, int id, int... content) {
        byte[] bytes = new byte[content.length];
        for (int i = 0; i < content.length; i++) {
            // Casting keeps the low 8 bits, so 0xE8 fits a signed byte and 0x1FF would become
            // 0xFF.
            bytes[i] = (byte) content[i];
        }
        channel.eventHandler.onReceiveMessage(type, new AntMessageParcel(id, bytes));
    }

    /** One data page: message 0x4E with the channel number then 8 bytes. */
    public static void page(AntChannel channel, int chNum, int... page) {
        // The page must hold at least 8 values. Extra values are ignored, and fewer values throw
        // from arraycopy.
        int[] content = new int[9];
        content[0] = chNum;
        System.arraycopy(page, 0, content, 1, 8);
        play(channel, MessageFromAntType.BROADCAST_DATA, 0x4E, content);
    }

    /** The plugin grants the pending access request with the given connection. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <P extends AntPluginPcc> P grant(P pcc, int deviceNumber) {
        // The device number is set before the result, so the sensor sees it while handling the
        // grant. Only the latest access request is answered.
        pcc.antDeviceNumber = deviceNumber;
        ((AntPluginPcc.IPluginAccessResultReceiver) PccReleaseHandle.last.resultReceiver).onResultReceived(pcc, RequestAccessResult.SUCCESS,
                DeviceState.TRACKING);
        return pcc;
    }

    public static void assertBytes(int[] expected, byte[] actual) {
        assertEquals(expected.length, actual.length);
        for (int i = 0; i < expected.length; i++) {
            // The expected value is cast to byte, so 0xFF matches the signed -1.
            assertEquals("byte " + i, (byte) expected[i], actual[i]);
        }
    }
}
