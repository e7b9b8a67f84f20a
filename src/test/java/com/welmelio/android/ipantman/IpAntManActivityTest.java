/*
 * Drives the launcher activity under Robolectric the way a user would. Rows are seeded straight
 * into the sensor provider, then the activity is built and the main looper idled so its list
 * loader delivers. Menu items, long-press context items, dialogs and broadcasts are then fired at
 * it. Results are read from the rows and views on screen, from the service intents the activity
 * starts (taken one at a time, oldest first, with nextService), and from the dialogs, toasts and
 * activity results it leaves. Most actions are followed by idle() so that posted main-looper work,
 * such as loader results and broadcast delivery, has run before the asserts.
 */
package com.welmelio.android.ipantman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welmelio.android.ipantman.bt.DeviceListActivity;
import com.welmelio.android.ipantman.btle.BtleDeviceListActivity;
import com.welmelio.android.ipantman.ui.DialogsFragment;
import com.welmelio.android.ipantmanapi.IpAntManApi;
import com.welmelio.android.ipantmanapi.SensorBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The launcher screen (jobs U1-U21), driven through its menus, dialogs and list rows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // room for every row
public class IpAntManActivityTest {
    /**
     * Prefix of every action, event and note string compared in these tests.
     */
    private static final String A = "com.welmelio.android.IpAntMan.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The list's CursorLoader then loads on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // This static flag is shared by every test in the process. Clearing it makes each test
        // start with the service seen as stopped, which the menu test needs for the stop item to
        // be hidden at first.
        AntPlusManApplication.sServiceRunning = false;
    }

    /**
     * Inserts a sensor row through the provider and returns its URI, whose last segment is the id
     * the activity sends as bd_id. As the filter and pick-mode tests show, pairFlags 0 marks a row
     * as own and 1 as other. dev_id is always 4321, which the open-sensor test expects back as
     * device_id.
     */
    private Uri row(String name, int type, int pairFlags, String state, String extra, int extraInt) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("type", type);
        v.put("dev_id", 4321);
        v.put("pair_flags", pairFlags);
        v.put("state_string", state);
        v.put("extra_string", extra);
        v.put("extra_int", extraInt);
        return app.getContentResolver().insert(IpAntManApi.CONTENT_URI, v);
    }

    private IpAntManActivity launch(Intent intent) {
        // setup() takes the activity through create, start, resume and visible; the idle
        // afterwards lets the list loader's cursor reach the list.
        IpAntManActivity a = Robolectric.buildActivity(IpAntManActivity.class, intent).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        // Runs every task already due on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextService() {
        // Robolectric returns the oldest started service intent not yet taken and removes it, or
        // null when none is left. Callers must therefore read intents in start order and throw
        // away the ones they do not check.
        return shadowOf(app).getNextStartedService();
    }

    private static ListView list(Activity a) {
        return a.findViewById(android.R.id.list);
    }

    private void menu(Activity a, int id) {
        // Clicks the item as if picked from the options menu, then idles so any dialog or service
        // start it causes has happened.
        shadowOf(a).clickMenuItem(id);
        idle();
    }

    private static boolean visible(Activity a, int id) {
        // A fresh menu is created and prepared the way the framework does it, so the visibility
        // read back reflects the activity's current state.
        Menu menu = new RoboMenu(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu.findItem(id).isVisible();
    }

    /** Long-presses a list row and returns the ids of the context menu items offered. */
    private static List<Integer> longPress(Activity a, int position) {
        // The context menu is read back from the latest alert dialog, whose adapter items are the
        // MenuItems, so the returned ids keep the order in which the menu offers them.
        list(a).showContextMenuForChild(list(a).getChildAt(position));
        idle();
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            ids.add(((MenuItem) items.getItem(i)).getItemId());
        }
        return ids;
    }

    /** Long-presses a row and picks the context item with this id. */
    private static void contextItem(Activity a, int position, int id) {
        // indexOf turns the item id into a list position; the id must be one of those offered for
        // this row.
        clickListItem(longPress(a, position).indexOf(id));
    }

    private static void clickListItem(int index) {
        // Acts on whichever alert dialog was shown last, either a context menu or a list dialog
        // the activity opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    /** Types into a number dialog found by its tag and presses its positive button. */
    private static void enter(IpAntManActivity a, String tag, String expectedDefault, String text) {
        // The dialog is found by its fragment tag. The prefilled text is asserted before it is
        // replaced, so each call also checks the default the activity computed.
        DialogsFragment dialog = (DialogsFragment) a.getFragmentManager().findFragmentByTag(tag);
        assertEquals(expectedDefault, dialog.inputView.getText().toString());
        dialog.inputView.setText(text);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void assertCalibrate(int bdId, int calType, int value) {
        // Takes the next service intent and checks that it is a CALIBRATE_SENSOR with the given
        // row id, calibration type and value. bd_id and value default to -1, so a missing extra
        // fails wherever a non-negative number is expected.
        Intent cal = nextService();
        assertEquals(A + "action.CALIBRATE_SENSOR", cal.getAction());
        assertEquals(bdId, cal.getIntExtra("bd_id", -1));
        assertEquals(calType, cal.getIntExtra("cal_type", 0));
        assertEquals(value, cal.getIntExtra("value", -1));
    }

    private static int id(Uri uri) {
        // The row URI's last segment is the same number the activity uses as bd_id.
        return Integer.parseInt(uri.getLastPathSegment());
    }

    @Test
    public void listShowsStoredSensorsFilteredByOwnAndOtherAndOpensTheEditor() {
        Uri own = row("Own HR", 120, 0, "CLOSED", "", 0);
        row("Other power", 11, 1, "CLOSED", "", 0);
        IpAntManActivity a = launch(new Intent());
        // Both the own and the other row are listed at first.
        assertEquals(2, list(a).getCount());

        // Unchecking hides the pair_flags 1 row and stores false under sOtherSensors in the
        // IpSensorManPrefs preferences.
        a.sensorFragment.otherSensorsCheckBox.performClick();
        idle();
        assertEquals(1, list(a).getCount());
        assertEquals("Own HR", ((TextView) list(a).getChildAt(0).findViewById(R.id.row_name)).getText().toString());
        assertFalse(app.getSharedPreferences("IpSensorManPrefs", 0).getBoolean("sOtherSensors", true));
        // An HR event whose bd_id is the own row's id updates that row's value view to "72 bpm".
        a.sendBroadcast(new Intent(A + "event.HR").putExtra("amount", 72).putExtra("bd_id", id(own)));
        idle();
        assertEquals("72 bpm", ((TextView) list(a).getChildAt(0).findViewById(R.id.dev_value)).getText().toString());

        // In normal mode a tap opens SensorEditor with the tapped row's URI as data.
        list(a).performItemClick(list(a).getChildAt(0), 0, list(a).getItemIdAtPosition(0));
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(A + "ACTION.SENSOR_EDIT", edit.getAction());
        assertEquals(own, edit.getData());
        assertEquals(SensorEditor.class.getName(), edit.getComponent().getClassName());
    }

    @Test
    public void menuStartsStopsAndKillsTheService() {
        IpAntManActivity a = launch(new Intent());
        // Before the service runs only start is shown; after starting, the two items swap.
        assertFalse(visible(a, R.id.menu_stop_service));
        menu(a, R.id.menu_start_service);
        assertFalse(visible(a, R.id.menu_start_service));
        assertTrue(visible(a, R.id.menu_stop_service));
        // Starting registers with the service under the app name and the API version 0x11400.
        Intent register = nextService();
        assertEquals(A + "action.REGISTER_ANT", register.getAction());
        assertEquals(a.getString(R.string.app_name), register.getStringExtra("name"));
        assertEquals(0x11400, register.getIntExtra("api_version", 0));

        menu(a, R.id.menu_stop_service);
        // Stopping unregisters under the same name.
        Intent unregister = nextService();
        assertEquals(A + "action.UNREGISTER_ANT", unregister.getAction());
        assertEquals(a.getString(R.string.app_name), unregister.getStringExtra("name"));

        menu(a, R.id.menu_kill_service);
        // Kill asks for confirmation first; KILL_SERVICE is sent only after the positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(A + "action.KILL_SERVICE", nextService().getAction());
    }

    @Test
    public void searchWaitsForAntReadyThenAsksForEverySensor() {
        IpAntManActivity a = launch(new Intent());
        menu(a, R.id.menu_search);
        // Search first registers with the service, then sends nothing more until ANT_READY, while
        // the progress bar shows.
        assertEquals(A + "action.REGISTER_ANT", nextService().getAction());
        assertNull(nextService());
        assertEquals(View.VISIBLE, a.sensorFragment.progressBar.getVisibility());

        a.sendBroadcast(new Intent(A + "note.ANT_READY"));
        idle();
        // ANT_READY releases the held search as START_SENSOR_TYPE with device_type 0 and device_id
        // 0x04000000.
        Intent search = nextService();
        assertEquals(A + "action.START_SENSOR_TYPE", search.getAction());
        assertEquals(0, search.getIntExtra("device_type", -1));
        assertEquals(0x04000000, search.getIntExtra("device_id", -1));

        // The first running-dynamics HRM found while searching is asked to enable it.
        a.sendBroadcast(new Intent(A + "event.HRM_CAPS").putExtra("rd_capable", true).putExtra("bd_id", 7));
        idle();
        // This is the same request that the heart-rate context item 21 sends: type 51, value 0.
        assertCalibrate(7, 51, 0);

        a.sendBroadcast(new Intent(A + "note.SEARCH_ENDED"));
        idle();
        // SEARCH_ENDED makes the bar INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, a.sensorFragment.progressBar.getVisibility());
    }

    @Test
    public void addAntSensorByTypeAndDeviceNumber() {
        IpAntManActivity a = launch(new Intent());
        menu(a, R.id.menu_add_ant);
        // The sensor type list offers 18 entries.
        assertEquals(18, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
        clickListItem(2); // Heart rate
        // The id dialog suggests 12345. Entering 0 is refused with a toast made of "0 " and the
        // invalid-id text, and no editor is started.
        enter(a, "DIALOG_GET_ANT_DEVICE_ID", "12345", "0");
        assertEquals("0 " + a.getString(R.string.invalid_device_id), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        menu(a, R.id.menu_add_ant);
        clickListItem(2);
        // 40000 is accepted, and the editor opens on the new row.
        enter(a, "DIALOG_GET_ANT_DEVICE_ID", "12345", "40000");
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(A + "ACTION.SENSOR_EDIT", edit.getAction());
        // The stored row has the heart-rate name, type 120, transmission type 1, and 40000 in the
        // low 16 bits of dev_id.
        SensorBase stored = new SensorBase(app, edit.getData());
        assertEquals(a.getString(R.string.sensor_heart_rate), stored.getmName());
        assertEquals(120, stored.getmType());
        assertEquals(40000, stored.getmDevId() & 0xffff);
        assertEquals(1, stored.getmTransType());
        // Idling lets the list reload, so the new row shows its device number as "40000".
        idle();
        assertEquals("40000", ((TextView) list(a).getChildAt(0).findViewById(R.id.row_dev_id)).getText().toString());
    }

    @Test
    public void addBluetoothAndBleSensorsPickedFromTheDeviceLists() {
        // The activity starts with the Bluetooth scan, connect and notification permissions
        // granted and the application's adapter switched on.
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT",
                "android.permission.POST_NOTIFICATIONS");
        shadowOf(AntPlusManApplication.sBluetoothAdapter).setEnabled(true);
        IpAntManActivity a = launch(new Intent());

        menu(a, R.id.menu_add_bt);
        // The add-Bluetooth item opens DeviceListActivity for a result; receiveResult hands back
        // the picked address, name and type.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(DeviceListActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, "00:11:22:33:44:55")
                .putExtra(DeviceListActivity.EXTRA_DEVICE_NAME, "Polar H7")
                .putExtra(DeviceListActivity.EXTRA_DEVICE_TYPE, "BT"));
        idle();
        clickListItem(0); // dialog 11, first protocol style
        // The new row is found by its MAC address. It keeps the device name, is typed 120, and
        // uses the "Polar" decode style chosen in the dialog.
        SensorBase bt = new SensorBase(app,
                ContentUris.withAppendedId(IpAntManApi.CONTENT_URI, a.sensorFragment.findIdForBtMacAddress("00:11:22:33:44:55")));
        assertEquals("Polar H7", bt.getmName());
        assertEquals(120, bt.getmType());
        assertEquals("Polar", bt.getBtDecodeType());
        assertEquals(A + "action.REGISTER_ANT", nextService().getAction()); // the new sensor is opened

        menu(a, R.id.menu_add_bt_le);
        // The BLE picker is a separate activity. Its result is stored at once, with no style
        // dialog, as a BTLE row of type 0.
        pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(BtleDeviceListActivity.class.getName(), pick.getComponent().getClassName());
        Intent result = new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, "AA:BB:CC:DD:EE:FF")
                .putExtra(DeviceListActivity.EXTRA_DEVICE_NAME, "Stryd").putExtra(DeviceListActivity.EXTRA_DEVICE_TYPE, "BTLE");
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, result);
        idle();
        SensorBase ble = new SensorBase(app,
                ContentUris.withAppendedId(IpAntManApi.CONTENT_URI, a.sensorFragment.findIdForBtMacAddress("AA:BB:CC:DD:EE:FF")));
        assertTrue(ble.isBtle());
        assertEquals(0, ble.getmType());

        // The same device again is not added twice.
        menu(a, R.id.menu_add_bt_le);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        idle();
        // The repeat is reported by toast, and the list keeps its two rows.
        assertEquals(a.getString(R.string.toast_sensor_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(2, list(a).getCount());
    }

    @Test
    public void pickModeListsOwnSensorsAndReturnsTheTappedRow() {
        Uri own = row("Own", 120, 0, "CLOSED", "", 0);
        row("Other", 11, 1, "CLOSED", "", 0);
        // With the SENSOR_PICK action only own rows are listed, and the own-sensors checkbox is
        // removed from the layout.
        IpAntManActivity a = launch(new Intent(A + "ACTION.SENSOR_PICK"));
        assertEquals(1, list(a).getCount());
        assertEquals(View.GONE, a.sensorFragment.ownSensorsCheckBox.getVisibility());

        // In pick mode a tap finishes the activity with RESULT_OK and the row URI instead of
        // opening the editor.
        list(a).performItemClick(list(a).getChildAt(0), 0, list(a).getItemIdAtPosition(0));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(own, shadowOf(a).getResultIntent().getData());
    }

    @Test
    public void rowContextMenuOpensClosesAndDeletes() {
        Uri closed = row("Speed", 123, 0, "CLOSED", "", 0);
        Uri tracking = row("Cadence", 122, 0, "TRACKING", "", 0);
        IpAntManActivity a = launch(new Intent());
        // As the asserts show, position 0 holds the TRACKING row although it was inserted second.
        // The CLOSED row offers items 1 and 3, and the tracking row offers only 4.
        assertEquals(Arrays.asList(1, 3), longPress(a, 1));
        contextItem(a, 1, 3); // open: starts the service, then asks for the sensor once it is ready
        assertEquals(A + "action.REGISTER_ANT", nextService().getAction());
        // ANT_READY releases the open request, which carries the stored type 123 and dev_id 4321.
        a.sendBroadcast(new Intent(A + "note.ANT_READY"));
        idle();
        Intent open = nextService();
        assertEquals(A + "action.START_SENSOR_TYPE", open.getAction());
        assertEquals(123, open.getIntExtra("device_type", 0));
        assertEquals(4321, open.getIntExtra("device_id", 0));

        assertEquals(Arrays.asList(4), longPress(a, 0));
        contextItem(a, 0, 4);
        // Closing sends CLOSE_SENSOR with the tracking row's id as bd_id.
        Intent close = nextService();
        assertEquals(A + "action.CLOSE_SENSOR", close.getAction());
        assertEquals(id(tracking), close.getIntExtra("bd_id", 0));

        // Item 1 deletes the closed row from the provider, not just from the list.
        contextItem(a, 1, 1);
        assertEquals(1, list(a).getCount());
        assertEquals(0, app.getContentResolver().query(closed, SensorBase.PROJECTION, null, null, null).getCount());
    }

    @Test
    public void powerMeterAndTrainerItemsSendCalibrationRequests() {
        // extra_string holds newline-separated key=value pairs; slope, crank_length and
        // maximumResistance show up below as dialog defaults.
        Uri fec = row("Trainer", 17, 0, "TRACKING", "maximumResistance=300", 0);
        Uri power = row("Power", 11, 0, "TRACKING", "auto_zero_status=1\nslope=200\ncrank_length=172.5", 0);
        IpAntManActivity a = launch(new Intent());
        // Starts the service and throws away its REGISTER_ANT, so the next intents read are the
        // calibration requests.
        menu(a, R.id.menu_start_service);
        nextService();

        // The power row, inserted last, sits at position 0 and offers these six items in this
        // order.
        assertEquals(Arrays.asList(4, 5, 6, 8, 9, 10), longPress(a, 0));
        contextItem(a, 0, 5);
        Intent calibrate = nextService();
        assertEquals(A + "action.CALIBRATE_SENSOR", calibrate.getAction());
        assertEquals(0, calibrate.getIntExtra("cal_type", 0));
        // Dialog 13 shows the measurements and the result; no dialog 2 pops up over it.
        a.sendBroadcast(new Intent(A + "event.CALIBRATION_MEASURE_EVENT").putExtra("count", 1).putExtra("type", 3)
                .putExtra("summary", "Torque 1.5 Nm"));
        a.sendBroadcast(new Intent(A + "event.CALIBRATION_EVENT").putExtra("result", true).putExtra("result_code", (short) 12));
        idle();
        // With both broadcasts handled, the measure dialog shows the summary plus a newline, the
        // finished text and result code 12.
        View measure = a.getFragmentManager().findFragmentByTag("DIALOG_CALIBRATION_MEASURE").getView();
        assertEquals("Torque 1.5 Nm\n", ((TextView) measure.findViewById(R.id.cal_show_result_measures)).getText().toString());
        assertEquals(a.getString(R.string.finished), ((TextView) measure.findViewById(R.id.cal_show_result_message)).getText().toString());
        assertEquals("12", ((TextView) measure.findViewById(R.id.cal_show_result_code)).getText().toString());
        // Closing the dialog clears the way for the next context item.
        measure.findViewById(R.id.button_ok).performClick();
        idle();

        contextItem(a, 0, 6);
        // Item 6 sends type 1 with value 1.
        assertCalibrate(id(power), 1, 1);
        contextItem(a, 0, 8);
        // The slope dialog is prefilled with 200 from extra_string; the typed 250 becomes the
        // value of type 2.
        enter(a, "DIALOG_SET_SLOPE", "200", "250");
        assertCalibrate(id(power), 2, 250);
        contextItem(a, 0, 9);
        assertCalibrate(id(power), 3, 0xff02ff01); // page 2 subpage 1: crank parameters
        contextItem(a, 0, 10);
        // The crank dialog is prefilled from crank_length; the entered 172.5 goes out as the
        // integer 125 with type 4.
        enter(a, "DIALOG_SET_CRANK_LENGTH", "172.5", "172.5");
        assertCalibrate(id(power), 4, 125);

        // The trainer row offers items 4, 5, 12 and 13.
        assertEquals(Arrays.asList(4, 5, 12, 13), longPress(a, 1));
        contextItem(a, 1, 12);
        // Item 12 sends type 5 with value -1.
        assertCalibrate(id(fec), 5, -1);
        contextItem(a, 1, 13);
        // The target power dialog is prefilled with 300 from maximumResistance. It sends
        // SET_RESISTANCE, style 2, with 250 as a float instead of a calibration request.
        enter(a, "DIALOG_SET_TARGET_POWER", "300", "250");
        Intent resistance = nextService();
        assertEquals(A + "action.SET_RESISTANCE", resistance.getAction());
        assertEquals(2, resistance.getIntExtra("style", 0));
        assertEquals(250f, resistance.getFloatExtra("value", 0), 0);
    }

    @Test
    public void suspensionLightRadarAndHeartRateItemsSendCalibrationRequests() {
        Uri hr = row("HR", 120, 0, "TRACKING", "", 0);
        Uri radar = row("Radar", 40, 0, "TRACKING", "", 0);
        // light: beam and auto capable, 2 modes, standard modes 1 and 2
        Uri light = row("Light", 35, 0, "TRACKING", "", 0x060B);
        // suspension: every capability, fork and shock both at damping 5
        Uri suspension = row("Fork", 116, 0, "TRACKING", "", 0xFFFF0505);
        // Rows land in reverse insertion order: suspension at 0, light at 1, radar at 2, heart
        // rate at 3.
        IpAntManActivity a = launch(new Intent());
        menu(a, R.id.menu_start_service);
        nextService();

        contextItem(a, 0, 11);
        View settings = a.getFragmentManager().findFragmentByTag("DIALOG_SUSPENSION_SETTING").getView();
        settings.findViewById(R.id.fork_auto_check).performClick(); // linked: both go to auto
        settings.findViewById(R.id.button_apply).performClick();
        idle();
        // 0x8585 is two bytes of 0x85, each the stored 0x05 plus 0x80, once fork and shock are
        // both set to auto.
        assertCalibrate(id(suspension), 10, 0x8585);

        // The light row offers these six items in this order.
        assertEquals(Arrays.asList(4, 17, 22, 14, 15, 16), longPress(a, 1));
        contextItem(a, 1, 17);
        // For the stored 0x060B the mode list has 7 entries; picking index 5 sends type 22 with
        // 0x0403F000.
        assertEquals(7, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
        clickListItem(5); // first standard mode
        assertCalibrate(id(light), 22, 0x0403F000);
        contextItem(a, 1, 22);
        // The level dialog has no default; 50 is sent with type 24.
        enter(a, "DIALOG_SET_LIGHT_LEVEL", "", "50");
        assertCalibrate(id(light), 24, 50);
        contextItem(a, 1, 14);
        // Items 14, 15 and 16 send fixed values: type 20 with 512, type 21 with 257, and type 21
        // with 0.
        assertCalibrate(id(light), 20, 512);
        contextItem(a, 1, 15);
        assertCalibrate(id(light), 21, 257);
        contextItem(a, 1, 16);
        assertCalibrate(id(light), 21, 0);

        contextItem(a, 2, 18);
        // The radar item sends type 30 with value 0.
        assertCalibrate(id(radar), 30, 0);

        contextItem(a, 3, 20);
        clickListItem(3); // Swimming
        // Picking index 3 from the heart-rate list sends type 50 with value 5.
        assertCalibrate(id(hr), 50, 5);
        contextItem(a, 3, 21);
        assertCalibrate(id(hr), 51, 0);
    }

    @Test
    public void calibrationEventsShowResultDialogs() {
        IpAntManActivity a = launch(new Intent());
        // On success the dialog uses the ok title and puts result_string into the ok message.
        a.sendBroadcast(new Intent(A + "event.CALIBRATION_EVENT").putExtra("result", true).putExtra("result_string", "offset 12"));
        idle();
        AlertDialog ok = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.calibration_ok_title), shadowOf(ok).getTitle().toString());
        assertEquals(a.getString(R.string.calibration_ok_msg, "offset 12"), shadowOf(ok).getMessage().toString());

        // On failure the short result_code -1 is shown as "65535", that is, read as an unsigned
        // 16-bit number.
        a.sendBroadcast(new Intent(A + "event.CALIBRATION_EVENT").putExtra("result", false).putExtra("result_code", (short) -1));
        idle();
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.calibration_failed_title), shadowOf(failed).getTitle().toString());
        assertEquals(a.getString(R.string.calibration_failed_msg, "65535"), shadowOf(failed).getMessage().toString());
    }

    @Test
    public void missingAntRadioServiceDialogBluetoothOnlyIsRemembered() {
        // With ANT reported present but its radio service absent, launching shows a dialog whose
        // positive button offers to get the service.
        AntPlusManApplication.sHasAnt = true;
        AntPlusManApplication.haveAntRadioService = false;
        IpAntManActivity a = launch(new Intent());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.get_ant_radio_service), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The negative button sets selectedBtOnly, stores pref_bt_only as true in the default
        // preferences, and leaves the activity open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(AntPlusManApplication.selectedBtOnly);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(a.getString(R.string.pref_bt_only), false));
        assertFalse(a.isFinishing());
    }
}
