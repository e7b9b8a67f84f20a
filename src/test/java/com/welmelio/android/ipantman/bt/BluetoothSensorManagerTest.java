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
import android.os.SystemClock;

import com.welmelio.android.ipantman.MainService;
import com.welmelio.android.ipantmanapi.IpAntManApi;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSensorManagerTest {

    /**
     * The manager connects to this address, and start() looks up the same device to find its
     * socket.
     */
    private static final String MAC = "00:11:22:33:44:55";

    /** A 60-byte Zephyr HxM frame with the given beat count and 1/1024 s time stamp. */
    private static byte[] zephyrFrame(int count, int time) {
        // Layout as built here: a 3-byte header, heart rate at 12, beat count at 13, and time
        // little-endian at 14-15. For example, 1000 gives 0xE8, 0x03.
        byte[] frame = new byte[60];
        frame[0] = 0x02;
        frame[1] = 0x26;
        frame[2] = 0x37;
        frame[12] = 72;
        // Only the low 8 bits of count and the low 16 bits of time are kept.
        frame[13] = (byte) count;
        frame[14] = (byte) time;
        frame[15] = (byte) (time >> 8);
        // The CRC covers 0x37 (55) bytes from index 3, that is 3 to 57, so it lands at 58 just
        // before the end byte.
        frame[58] = SensorUtils.getCrc8(frame, 3, 0x37);
        frame[59] = 0x03;
        return frame;
    }

    private MainService service;
    private Uri row;

    /** Starts the manager and returns the feeder of the socket it connected. */
    private OutputStream start(BluetoothSensorManager manager) throws Exception {
        manager.startSensor();
        assertTrue(manager.isChannelOpen());
        // Open but not active: the channel only becomes active once a frame has been parsed.
        assertFalse(manager.isChannelActive());
        // Robolectric hands out one socket for the device, the one the manager connected.
        BluetoothSocket socket = service.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // Bytes written to this feeder show up on the input stream that the manager's reader
        // thread reads.
        return shadowOf(socket).getInputStreamFeeder();
    }

    /** A stored heart-rate row (type 120) on a running service. */
    @Before
    public void storeRow() {
        // The permission is granted before the service is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        service = Robolectric.setupService(MainService.class);
        ContentValues values = new ContentValues();
        values.put("name", "HRM");
        values.put("type", 120);
        row = service.getContentResolver().insert(IpAntManApi.CONTENT_URI, values);
    }

    /** Waits for the reader thread to send broadcasts of this action, and returns them. */
    private static List<Intent> await(String action, int count) throws InterruptedException {
        List<Intent> found = new ArrayList<>();
        for (int i = 0; i < 100 && found.size() < count; i++) {
            Thread.sleep(50);
            found.clear();
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if (action.equals(intent.getAction())) {
                    found.add(intent);
                }
            }
        }
        return found;
    }

    @Test
    public void realignsTheStreamAndHandsFramesToTheParser() throws Exception {
        BluetoothSensorManager manager = new BluetoothSensorManager(service, new ZephyrMessageParser(service, row), MAC);
        OutputStream feeder = start(manager);
        // Two stray bytes, the second a frame end marker, come before the first frame.
        feeder.write(new byte[] { 0x55, 0x03 });
        // The first frame only sets baselines. The second adds 11 - 10 = 1 beat in 2024 - 1000 =
        // 1024 ticks, hence count 1 and time 1024 below.
        feeder.write(zephyrFrame(10, 1000));
        feeder.write(zephyrFrame(11, 2024));
        feeder.flush();

        Intent hr = await("com.welmelio.android.IpAntMan.event.HR", 1).get(0);
        assertEquals(1, hr.getIntExtra("count", 0));
        assertEquals(1024, hr.getIntExtra("time", 0));
        assertEquals(72, hr.getIntExtra("amount", 0));
        // bd_id is the row id taken from the inserted row's URI.
        assertEquals((int) ContentUris.parseId(row), hr.getIntExtra("bd_id", 0));
        assertTrue(manager.isChannelActive());
        // The strap is announced once, when it first tracks.
        List<Intent> found = await("com.welmelio.android.IpAntMan.note.NEW_SENSOR_EVENT", 1);
        assertEquals(1, found.size());
        assertEquals((int) ContentUris.parseId(row), found.get(0).getIntExtra("bd_id", 0));

        // Stopping closes the channel, which the next line checks.
        manager.stopSensor();
        assertFalse(manager.isChannelOpen());
    }

    @Test
    public void cutsPolarFramesOneAtATimeAndKeepsAGoodFrameBehindACorruptOne() throws Exception {
        PolarMessageParser parser = new PolarMessageParser(service, row);
        OutputStream feeder = start(new BluetoothSensorManager(service, parser, MAC));
        // Each frame reads: FE, length 08, its complement F7, a sequence byte, the status F1, the
        // rate (0x55 = 85, 0x5A = 90, 0x5C = 92, 0x5E = 94), then two more bytes.
        int[][] reads = {
                // The first frame only sets the parser's baselines.
                { 0xFE, 0x08, 0xF7, 0x03, 0xF1, 0x50, 0x02, 0x00 },
                // A corrupt frame (F6 is no complement of 08), then a good one at 85 bpm.
                { 0xFE, 0x08, 0xF6, 0x03, 0xF1, 0x50, 0x02, 0x00, 0xFE, 0x08, 0xF7, 0x04, 0xF1, 0x55, 0x02, 0xC2 },
                // Two frames in one read, 90 and 92 bpm; the second is passed on with the next read.
                { 0xFE, 0x08, 0xF7, 0x06, 0xF1, 0x5A, 0x02, 0x9B, 0xFE, 0x08, 0xF7, 0x07, 0xF1, 0x5C, 0x02, 0x8C },
                { 0xFE, 0x08, 0xF7, 0x08, 0xF1, 0x5E, 0x02, 0x80 } };
        // The 94 bpm frame of the last read is held back, waiting for a later read, so only three
        // HR events reach the list.
        for (int k = 0; k < reads.length; k++) {
            byte[] bytes = new byte[reads[k].length];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) reads[k][i];
            }
            // This moves the clock on 2 s before every read, so frames never arrive at the same
            // instant.
            SystemClock.sleep(2000);
            feeder.write(bytes);
            feeder.flush();
            // The first frame is taken once the strap is announced; each later read gives one HR event.
            await(k == 0 ? "com.welmelio.android.IpAntMan.note.NEW_SENSOR_EVENT" : "com.welmelio.android.IpAntMan.event.HR", Math.max(k, 1));
        }
        List<Integer> rates = new ArrayList<>();
        for (Intent hr : await("com.welmelio.android.IpAntMan.event.HR", 3)) {
            rates.add(hr.getIntExtra("amount", 0));
        }
        assertEquals(Arrays.asList(85, 90, 92), rates);
        // The status byte F1 carries 15 in its high nibble.
        assertEquals(15f, parser.lastValue, 0f);
    }
}
