/*
 * Robolectric tests that save SensorBase records, find them again by content Uri or by type and
 * device id, and read the stored columns back through the content resolver. The storedSensor
 * helper saves a sensor with only a type and a device id, which is all the lookup tests need. The
 * round-trip test gives every setter a value near the edge of its Java type, so it checks sign
 * handling and formatting as well as storage.
 */
package com.welmelio.android.ipantmanapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SensorBaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private SensorBase storedSensor(short type, short devId) {
        SensorBase sensor = new SensorBase(context);
        sensor.setmType(type);
        sensor.setmDevId(devId);
        sensor.SaveToUri();
        return sensor;
    }

    @Test
    public void newSensorIsSavedAndLoadedBackWithAllColumnsAndExtras() {
        SensorBase sensor = new SensorBase(context);
        sensor.setmName("Chest strap");
        sensor.setmType((short) 120);
        sensor.setmTransType((byte) 0x81);
        // 40000 does not fit a short, so the cast stores -25536 (40000 - 65536). getIntDevId below
        // must give 40000 back, so the id is read as unsigned.
        sensor.setmDevId((short) 40000);
        // 90061 seconds is 86400 + 3600 + 60 + 1, which the battery time string must show as 1d
        // 01:01:01.
        sensor.setmBatTime(90061);
        sensor.setmManId((short) 1);
        sensor.setmModelNo((short) 2);
        sensor.setmHwVe((byte) 200);
        sensor.setmSwVe((byte) 3);
        sensor.setmSN(-2);
        sensor.setmBatVolt(2.75f);
        sensor.setmBatState(SensorBase.BatteryState.LOW);
        sensor.setmPairFlags(1);
        sensor.setmExtraInt(16380);
        sensor.setmQualitySession(99.5f);
        sensor.setmQualityRecent(100.0f);
        sensor.setmChannelState(SensorBase.ChannelStates.TRACKING);
        sensor.setBtMacAddress("00:11:22:33:44:55");
        sensor.setBtDecodeType("Polar");
        sensor.setBtle(0);
        sensor.setExtraStringParam("slope", "10");
        // When the same key is set twice, the later value, 12, must be the one read back.
        sensor.setExtraStringParam("slope", "12");
        // Saving a new sensor must give it a Uri and a positive database id, and the load below
        // depends on both.
        sensor.SaveToUri();
        assertTrue(sensor.getmDbId() > 0);

        SensorBase loaded = new SensorBase(context, sensor.getmUri());
        // Closing twice must do no harm. Every getter below runs after close, so the constructor
        // must copy all values out of the row it read.
        loaded.close();
        loaded.close();
        assertEquals(sensor.getmDbId(), loaded.getmDbId());
        assertEquals("Chest strap", loaded.getmName());
        assertEquals(120, loaded.getmType());
        assertEquals("Heart Rate", loaded.getmTypeString());
        assertEquals((byte) 0x81, loaded.getmTransType());
        assertEquals(40000, loaded.getIntDevId());
        assertEquals("1d 01:01:01", loaded.GetBatTimeString());
        assertEquals(1, loaded.getmManId());
        assertEquals(2, loaded.getmModelNo());
        assertEquals((byte) 200, loaded.getmHwVe());
        assertEquals(3, loaded.getmSwVe());
        assertEquals(-2, loaded.getmSN());
        assertEquals(2.75f, loaded.getmBatVolt(), 0.0f);
        assertEquals(SensorBase.BatteryState.LOW, loaded.getmBatState());
        assertEquals(1, loaded.getmPairFlags());
        assertEquals(16380, loaded.getmExtraInt());
        assertEquals(99.5f, loaded.getmQualitySession(), 0.0f);
        assertEquals(100.0f, loaded.getmQualityRecent(), 0.0f);
        assertEquals(SensorBase.ChannelStates.TRACKING, loaded.getmChannelState());
        assertTrue(loaded.isBt());
        assertTrue(loaded.isBtle());
        // A BTLE type of 0 still makes isBtle true, so zero counts as a BTLE type.
        assertEquals(0, loaded.getBtleType());
        assertEquals("00:11:22:33:44:55", loaded.getBtMacAddress());
        assertEquals("Polar", loaded.getBtDecodeType());
        assertEquals("12", loaded.getExtraStringParam("slope"));
        assertNull(loaded.getExtraStringParam("crank_length"));
        assertEquals(4, loaded.getmExtraString().split("\n").length);
    }

    @Test
    public void setUriFromIdsFindsStoredSensorByTypeAndDeviceId() {
        // The two sensors share device id 40000 and differ only in type, so the search must match
        // both fields to find the type 120 one.
        storedSensor((short) 11, (short) 40000);
        SensorBase stored = storedSensor((short) 120, (short) 40000);

        SensorBase search = new SensorBase(context);
        search.setmType((short) 120);
        search.setmDevId((short) 40000);
        assertTrue(search.setUriFromIds());
        assertEquals(stored.getmUri(), search.getmUri());
        assertEquals(stored.getmDbId(), search.getmDbId());

        SensorBase unknown = new SensorBase(context);
        unknown.setmType((short) 120);
        unknown.setmDevId((short) 7);
        // No stored sensor has device id 7, so the lookup must report failure and leave the Uri
        // null.
        assertFalse(unknown.setUriFromIds());
        assertNull(unknown.getmUri());
    }

    @Test
    public void channelStateChangeReachesStateString() {
        Uri uri = storedSensor((short) 11, (short) 5).getmUri();
        SensorBase sensor = new SensorBase(context, uri);
        // The state is changed on a sensor opened from its Uri, with no save afterwards, so the
        // setter itself must write to the stored row.
        sensor.setmChannelState(SensorBase.ChannelStates.SEARCHING);

        Cursor cursor = context.getContentResolver().query(uri, SensorBase.PROJECTION, null, null, null);
        assertTrue(cursor.moveToFirst());
        // Column 14 of PROJECTION holds the channel state as the enum constant's name.
        assertEquals("SEARCHING", cursor.getString(14));
        cursor.close();
        sensor.close();
    }
}
