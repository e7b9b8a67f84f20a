package com.welmelio.android.ipantman.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.welmelio.android.ipantman.MainService;
import com.welmelio.android.ipantmanapi.IpAntManApi;

import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSensorManagerTest {

    private static final String MAC = "00:11:22:33:44:55";

    /** A 60-byte Zephyr HxM frame with the given beat count and 1/1024 s time stamp. */
    private static byte[] zephyrFrame(int count, int time) {
        byte[] frame = new byte[60];
        frame[0] = 0x02;
        frame[1] = 0x26;
        frame[2] = 0x37;
        frame[12] = 72;
        frame[13] = (byte) count;
        frame[14] = (byte) time;
        frame[15] = (byte) (time >> 8);
        frame[58] = SensorUtils.getCrc8(frame, 3, 0x37);
        frame[59] = 0x03;
        return frame;
    }

    @Test
    public void realignsTheStreamAndHandsFramesToTheParser() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        MainService service = Robolectric.setupService(MainService.class);
        ContentValues values = new ContentValues();
        values.put("name", "HxM");
        values.put("type", 120);
        Uri row = service.getContentResolver().insert(IpAntManApi.CONTENT_URI, values);
        ZephyrMessageParser parser = new ZephyrMessageParser(service, row);
        BluetoothSensorManager manager = new BluetoothSensorManager(service, parser, MAC);
        manager.startSensor();
        assertTrue(manager.isChannelOpen());
        assertFalse(manager.isChannelActive());

        // Robolectric hands out one socket for the device, the one the manager connected.
        BluetoothSocket socket = service.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        // Two stray bytes, the second a frame end marker, come before the first frame.
        feeder.write(new byte[] { 0x55, 0x03 });
        feeder.write(zephyrFrame(10, 1000));
        feeder.write(zephyrFrame(11, 2024));
        feeder.flush();

        Intent hr = null;
        for (int i = 0; i < 100 && hr == null; i++) {
            Thread.sleep(50);
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            for (Intent intent : sent) {
                if ("com.welmelio.android.IpAntMan.event.HR".equals(intent.getAction())) {
                    hr = intent;
                }
            }
        }
        assertEquals(1, hr.getIntExtra("count", 0));
        assertEquals(1024, hr.getIntExtra("time", 0));
        assertEquals(72, hr.getIntExtra("amount", 0));
        assertEquals((int) ContentUris.parseId(row), hr.getIntExtra("bd_id", 0));
        assertTrue(manager.isChannelActive());

        manager.stopSensor();
        assertFalse(manager.isChannelOpen());
    }
}
