/*
 * Plays raw pages to shifting, dropper, suspension and tyre pressure sensors started through the
 * base class, and calls the generic or video control receivers handed over with the plugin access
 * request kept in PccReleaseHandle.last. Each test reads the broadcast EVENT intents. The video
 * test also reads the last call the app made on the plugin.
 */
package com.welmelio.android.ipantman.sensors;

import static com.welmelio.android.ipantman.ServiceClient.EVENT;
import static com.welmelio.android.ipantman.ServiceClient.FLAGS;
import static com.welmelio.android.ipantman.ServiceClient.grant;
import static com.welmelio.android.ipantman.ServiceClient.sent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dsi.ant.plugins.antplus.pcc.controls.AntPlusGenericControllableDevicePcc;
import com.dsi.ant.plugins.antplus.pcc.controls.AntPlusVideoControllableDevicePcc;
import com.dsi.ant.plugins.antplus.pcc.controls.defines.AudioVideoCommandNumber;
import com.dsi.ant.plugins.antplus.pcc.controls.defines.CommandStatus;
import com.dsi.ant.plugins.antplus.pcc.controls.defines.GenericCommandNumber;
import com.dsi.ant.plugins.antplus.pcc.controls.defines.VideoDeviceState;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.welmelio.android.ipantman.AntPlusManApplication;

import org.junit.Test;

public class OtherSensorsTest extends AntSensorTest {

    @Test
    public void shiftingPage1GivesGearAndRangeOncePerSequence() {
        SensorShifting shifting = start(34, 0x3001);
        // front 2 rear 7 of front 2 rear 11
        play(shifting, 0x01, 3, 0xFF, 2 << 5 | 7, 2 << 5 | 11, 0, 0, 0);
        // This repeats sequence 3 and adds no second broadcast.
        play(shifting, 0x01, 3, 0xFF, 2 << 5 | 7, 2 << 5 | 11, 0, 0, 0);
        assertEquals(1, sent(EVENT + "SHIFTING").size());
        Intent event = last(EVENT + "SHIFTING");
        // Bytes 3 and 4 come through unchanged, with the front gear in bits 5–7 and the rear gear
        // below.
        assertEquals(2 << 5 | 7, event.getIntExtra("position", 0));
        assertEquals(2 << 5 | 11, event.getIntExtra("range", 0));
        assertEquals(0, event.getIntExtra("error", -1));
        assertEquals(shifting.getmDbId(), event.getIntExtra("bd_id", -1));
    }

    @Test
    public void dropperPage1GivesCountLockAndDelay() {
        SensorDropper dropper = start(115, 0x3002);
        // count 300, delay 5 with rollover, locked
        play(dropper, 0x01, 0xFF, 0xFF, 0xFF, 0x2C, 0x01, 0x85, 0x80);
        Intent event = last(EVENT + "DROPPER");
        // Count 0x012C = 300 comes from bytes 4–5. 0x85 holds delay 5 in its low bits with the top
        // bit set, and 0x80 in byte 7 reads as locked.
        assertEquals(300, event.getIntExtra("count", 0));
        assertTrue(event.getBooleanExtra("locked", false));
        assertEquals(5, event.getIntExtra("delay", 0));
    }

    @Test
    public void suspensionPage16GivesDampingForBothAndStoresIt() {
        SensorSuspension suspension = start(116, 0x3003);
        // fork and shock, damping 40, not auto
        play(suspension, 0x10, 2, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 40);
        Intent event = last(EVENT + "SUSPENSION");
        assertEquals(2, event.getIntExtra("position", 0));
        assertEquals(40f, event.getFloatExtra("percent", 0), 0.001f);
        assertFalse(event.getBooleanExtra("auto", true));
        // Damping 40 (0x28) is stored in both low bytes, with 0xFFFF above.
        assertEquals(0xFFFF2828, suspension.getmExtraInt());
    }

    @Test
    public void tyrePressurePage1GivesTheRawPressureInTenths() {
        SensorTyrePressure tyre = start(48, 0x3004);
        play(tyre, 0x01, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x92, 0x09);
        Intent event = last(EVENT + "TP_EVENT");
        // Bytes 6–7 little-endian give 0x0992 = 2450 tenths, which is 245.0.
        assertEquals(245.0f, event.getFloatExtra("amount", 0), 0.001f);
        assertEquals(0, event.getIntExtra("index", -1));
        assertEquals(tyre.getmDbId(), event.getIntExtra("bd_id", -1));
    }

    @Test
    public void genericControlPluginCommandIsBroadcast() {
        // Without video control, the access request carries a generic command receiver.
        start(16, 1);
        PccReleaseHandle<?> request = PccReleaseHandle.last;
        grant(new AntPlusGenericControllableDevicePcc(), 1);
        CommandStatus status = ((AntPlusGenericControllableDevicePcc.IGenericCommandReceiver) request.extras[0]).onNewGenericCommand(0, FLAGS, 1234, 1, 5,
                GenericCommandNumber.LAP);
        // LAP is broadcast as command 36.
        assertEquals(CommandStatus.PASS, status);
        assertEquals(36, last(EVENT + "GENERIC_CONTROL").getIntExtra("command", 0));
    }

    @Test
    public void videoControlPluginCommandIsBroadcastAndItsStatusEchoed() {
        // This makes the access request carry a video command receiver.
        AntPlusManApplication.sUseVideoControl = true;
        start(16, 1);
        PccReleaseHandle<?> request = PccReleaseHandle.last;
        AntPlusVideoControllableDevicePcc pcc = grant(new AntPlusVideoControllableDevicePcc(), 1);
        ((AntPlusVideoControllableDevicePcc.IVideoCommandReceiver) request.extras[0]).onNewVideoCommand(0, FLAGS, 1234, 1, AudioVideoCommandNumber.VOLUME_UP, 0);
        assertEquals(3, last(EVENT + "GENERIC_CONTROL").getIntExtra("command", 0));
        // VOLUME_UP is broadcast as command 3, and the status is echoed through updateVideoStatus
        // as the last plugin call.
        assertArrayEquals(new Object[] { "updateVideoStatus", 1, true, 0xffff, 0, VideoDeviceState.STOP }, pcc.requests.get(pcc.requests.size() - 1));
    }
}
