package com.welmelio.android.ipantman.bt;

import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;

import com.welmelio.android.ipantman.MainService;
import com.welmelio.android.ipantmanapi.SensorBase;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects one classic Bluetooth sensor over an RFCOMM serial port socket, reads its stream on a
 * thread of its own and passes each frame to the sensor's parser. The watchdog of SensorManager
 * sets the connection up again when it fails or drops.
 */
public class BluetoothSensorManager extends SensorManager {

    private static final Logger LOG = LoggerFactory.getLogger(BluetoothSensorManager.class);

    /** Serial port profile. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final MainService service;
    private final BtSensorBase sensor;
    private final String btMacAddress;
    /** Socket of the current attempt; a reader whose socket was replaced or closed ends quietly. */
    private volatile BluetoothSocket socket;
    /** Clients have heard of the sensor since its first frame. */
    private boolean announced;

    public BluetoothSensorManager(MainService service, BtSensorBase sensor, String btMacAddress) {
        this.service = service;
        this.sensor = sensor;
        this.btMacAddress = btMacAddress;
    }

    @Override
    protected synchronized void setUpChannel() {
        // Closing first makes the previous reader's blocking call fail. Because socket no longer
        // equals its own, that reader ends without resetting the new attempt's state.
        closeSocket();
        setSensorState(SensorState.CONNECTING);
        sensor.setmChannelState(SensorBase.ChannelStates.SEARCHING);
        try {
            // Only creates the socket; connect blocks, so it runs on the reader thread, outside
            // this lock.
            final BluetoothSocket s = service.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(btMacAddress)
                    .createRfcommSocketToServiceRecord(SPP_UUID);
            // Assigned before the thread starts, so the reader's socket == s check sees its own
            // attempt.
            socket = s;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    readFrames(s);
                }
            }, "BT " + btMacAddress).start();
        } catch (IOException | SecurityException e) {
            LOG.warn("setUpChannel {} '{}' failed", btMacAddress, sensor.getmName(), e);
            setSensorState(SensorState.DISCONNECTED);
        }
    }

    @Override
    protected synchronized void tearDownChannel() {
        closeSocket();
        sensor.setmChannelState(SensorBase.ChannelStates.CLOSED);
    }

    private void closeSocket() {
        BluetoothSocket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                LOG.debug("closeSocket {}", btMacAddress, e);
            }
        }
    }

    private void readFrames(BluetoothSocket s) {
        try {
            s.connect();
            setSensorState(SensorState.CONNECTED);
            LOG.info("connected {} '{}'", btMacAddress, sensor.getmName());
            InputStream in = s.getInputStream();
            // count is how many bytes the buffer holds; each read appends after them.
            byte[] buffer = new byte[sensor.getFrameSize()];
            int count = 0;
            int n;
            // read returns -1 at end of stream, which ends the loop like a failed connection.
            while ((n = in.read(buffer, count, buffer.length - count)) >= 0) {
                count = takeFrames(buffer, count + n);
            }
        } catch (IOException | SecurityException e) {
            LOG.info("connection to {} '{}' ended: {}", btMacAddress, sensor.getmName(), e.toString());
        }
        // The compare and close run under the same lock as setUpChannel and tearDownChannel, so a
        // new attempt cannot slip in between them.
        synchronized (this) {
            // Lost the link: the watchdog sets it up again, so the sensor counts as searching.
            if (socket == s) {
                closeSocket();
                setSensorState(SensorState.DISCONNECTED);
                sensor.setmChannelState(SensorBase.ChannelStates.SEARCHING);
            }
        }
    }

    /**
     * Passes the frame at the start of buffer to the parser and returns how many bytes remain.
     * The bytes read so far start a frame once there are getMinFrameSize of them and isValid takes
     * them; the frame runs up to the next frame's start, or to the last byte read. A full buffer
     * that is not valid moves to the start findNextAlignment gives, dropping at least one byte
     * (Zephyr's points at the end byte before a frame), or is emptied when it finds none.
     * One frame is passed a read: a parser times a frame by when it gets it, so a second frame
     * passed at the same moment would count no time and be dropped; it waits for the next read.
     */
    int takeFrames(byte[] buffer, int count) {
        while (count >= sensor.getMinFrameSize()) {
            if (sensor.isValid(Arrays.copyOf(buffer, count))) {
                int next = nextAlignment(buffer, sensor.getMinFrameSize(), count);
                // Example: min size 4, 10 bytes held, nextAlignment gives 2, so the next frame
                // starts at 6 and this frame is bytes 0-5.
                int end = next < 0 ? count : Math.min(sensor.getMinFrameSize() + next, count);
                if (sensor.getmChannelState() != SensorBase.ChannelStates.TRACKING) {
                    sensor.setmChannelState(SensorBase.ChannelStates.TRACKING);
                }
                sensor.parseBuffer(Arrays.copyOf(buffer, end));
                // Set once per manager; a reconnect does not announce the sensor again.
                if (!announced) {
                    announced = true;
                    sendSensorEvent();
                }
                return drop(buffer, end, count);
            }
            // A partial buffer that is not yet valid waits for more bytes.
            if (count < buffer.length) {
                break;
            }
            int start = nextAlignment(buffer, 0, count);
            // At least one byte is dropped, since a start of 0 would test the same bytes forever.
            count = drop(buffer, start < 0 ? count : Math.max(start, 1), count);
        }
        return count;
    }

    /** Moves the bytes read after the first n to the start of buffer and returns how many remain. */
    private static int drop(byte[] buffer, int n, int count) {
        System.arraycopy(buffer, n, buffer, 0, count - n);
        return count - n;
    }

    /**
     * findNextAlignment over the bytes read from index from on. They are followed by
     * getMinFrameSize zero bytes, since a parser only looks where a whole header fits.
     */
    private int nextAlignment(byte[] buffer, int from, int count) {
        return sensor.findNextAlignment(Arrays.copyOf(Arrays.copyOfRange(buffer, from, count), count - from + sensor.getMinFrameSize()));
    }

    public int getmDbId() {
        return sensor.getmDbId();
    }

    public short getmType() {
        return sensor.getmType();
    }

    public short getmDevId() {
        return sensor.getmDevId();
    }

    public String getmName() {
        return sensor.getmName();
    }

    public int getmPairFlags() {
        return sensor.getmPairFlags();
    }

    public boolean isChannelOpen() {
        return sensor.isChannelOpen();
    }

    public boolean isChannelActive() {
        return sensor.isChannelActive();
    }

    public void sendSensorEvent() {
        sensor.sendSensorEvent();
    }
}
