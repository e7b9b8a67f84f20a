/*
 * Opens SensorEditor on a power-meter row inserted through the content provider and checks how its
 * fields are shown. It also checks that a change stored elsewhere reaches the open screen once the
 * main looper idles, and that pausing writes the edited name back. An intent with any action other
 * than the edit action makes the editor finish at once.
 */
package com.welmelio.android.ipantman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welmelio.android.ipantmanapi.IpAntManApi;
import com.welmelio.android.ipantmanapi.SensorBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The sensor editor screen (job U23). */
@RunWith(RobolectricTestRunner.class)
public class SensorEditorTest {
    private static final String EDIT = "com.welmelio.android.IpAntMan.ACTION.SENSOR_EDIT";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Inserts a row with type 11, transmission type 5, device number 40000 and serial -1; the
     * returned Uri is the one the editor is opened on.
     */
    private Uri storedPowerMeter() {
        ContentValues v = new ContentValues();
        v.put("name", "Power");
        v.put("type", 11);
        v.put("t_type", 5);
        v.put("dev_id", 40000);
        v.put("man_id", 1);
        v.put("model_no", 1);
        v.put("sn", -1);
        return app.getContentResolver().insert(IpAntManApi.CONTENT_URI, v);
    }

    /**
     * EditText is a TextView, so the same cast reads both the editable name and the plain fields.
     */
    private static String text(SensorEditor e, int id) {
        return ((TextView) e.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheStoredFieldsFollowsChangesAndSavesTheNewNameOnPause() {
        Uri uri = storedPowerMeter();
        ActivityController<SensorEditor> controller = Robolectric.buildActivity(SensorEditor.class, new Intent(EDIT, uri)).setup();
        SensorEditor e = controller.get();
        assertEquals("Power", text(e, R.id.name_edittext));
        assertEquals("40000", text(e, R.id.devid_text));
        assertEquals(e.getString(R.string.pref_connection_type_value_ant), text(e, R.id.devconnectiontype_text));
        assertEquals("5", text(e, R.id.transtype_text));
        assertEquals("11", text(e, R.id.typenumber_text));
        assertEquals("1 GARMIN", text(e, R.id.manid_text));
        assertEquals("1 HRM1", text(e, R.id.modelno_text));
        // The stored serial -1 is shown as its unsigned 32-bit value, 2^32 - 1 = 4294967295.
        assertEquals("4294967295", text(e, R.id.serialno_text));
        assertEquals(View.VISIBLE, e.findViewById(R.id.serialno_row).getVisibility());
        assertEquals(View.GONE, e.findViewById(R.id.hwver_row).getVisibility());

        // A change stored by someone else shows while the screen is open.
        ContentValues renamed = new ContentValues();
        renamed.put("name", "Crank");
        app.getContentResolver().update(uri, renamed, null, null);
        // The screen follows the row only after the main looper runs the change notification,
        // hence the idle before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Crank", text(e, R.id.name_edittext));

        ((EditText) e.findViewById(R.id.name_edittext)).setText("Left crank");
        // Pausing stores the text typed in the name field, and a fresh SensorBase reads it back
        // from the provider.
        controller.pause();
        assertEquals("Left crank", new SensorBase(app, uri).getmName());
    }

    @Test
    public void anyOtherActionClosesTheEditor() {
        Uri uri = storedPowerMeter();
        SensorEditor e = Robolectric.buildActivity(SensorEditor.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        assertTrue(e.isFinishing());
    }
}
