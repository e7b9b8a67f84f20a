/*
 * Runs the app's main screen. It hosts the sensor list fragment, asks for runtime permissions, and
 * opens numbered dialogs through myShowDialog. The dialogs report back through myDialogButton and
 * myDialogList, which check the user's input and either start MainService with an intent or save a
 * new sensor record. Adding an ANT sensor takes three steps: list dialog 9 picks a row,
 * myDialogList opens dialog 10 for the device id, and myDialogButton then calls addAntSensorFinal,
 * which opens SensorEditor. The light-state rows built in myShowDialog case 14 must follow the
 * same order that myDialogList case 14 uses to decode the chosen row.
 */
package com.welmelio.android.ipantman;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.dsi.ant.StoreDownloader;
import com.welmelio.android.ipantman.sensors.LightState;
import com.welmelio.android.ipantman.sensors.SensorBaseChannel;
import com.welmelio.android.ipantman.ui.CalibrationMeasurmentFragment;
import com.welmelio.android.ipantman.ui.DialogsFragment;
import com.welmelio.android.ipantman.ui.SensorFragment;
import com.welmelio.android.ipantman.ui.SuspensionSettingsFragment;
import com.welmelio.android.ipantmanapi.SensorBase;
import com.welmelio.android.utils.AnaliticsWrapper;
import com.welmelio.android.utils.SharedPreferencesCompat;

import java.util.HashMap;

import android.support.v7.app.AppCompatActivity;
import android.support.v4.content.ContextCompat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as the callback target for the dialog fragments it opens. It receives their button
 * presses and list selections, keyed by the same integer id it passed to myShowDialog.
 */
public class IpAntManActivity extends AppCompatActivity implements
                ActivityInterfaces.ActivityInterface {
    private static final Logger log = LoggerFactory.getLogger(IpAntManActivity.class);

    /**
     * Maps a row of the sports-mode list (dialog 16) to the value sent with cal_type 50. For
     * example, row 3 sends 5 and row 0 sends 0.
     */
    int[] sportsModes = { 0, 1, 2, 5 };

    /**
     * Returns true only if notifications may already be posted. If the permission is not yet
     * granted, it starts an asynchronous request with code 4 and returns false at once. The answer
     * arrives later in onRequestPermissionsResult, so a caller that gets false must check again
     * later. The rationale check only logs and never shows an explanation.
     */
    public boolean CheckPostNotificationPermissions() {
        boolean havePermissions = false;
        // Below API 33 (TIRAMISU) this is not a runtime permission, so it counts as held.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if ((ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED)) {
                havePermissions = true;
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                "android.permission.POST_NOTIFICATIONS")) {
                    log.info("POST_NOTIFICATIONS Requesting permission multiple times.  should explain.");
                }
                log.info("Requesting permission for POST_NOTIFICATIONS");

                ActivityCompat.requestPermissions(this,
                                new String[]{"android.permission.POST_NOTIFICATIONS"}, 4);
            }
        } else {
            havePermissions = true;
        }
        return havePermissions;
    }

    /**
     * Returns true only if the permissions needed to scan are already held. Otherwise it starts a
     * request with code 1 and returns false. Before Android 12 (S) it needs fine location. From S
     * onward it needs both BLUETOOTH_SCAN and BLUETOOTH_CONNECT.
     */
    public boolean CheckScanPermissions() {
        boolean havePermissions = false;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
            if ( (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION")
                    == PackageManager.PERMISSION_GRANTED)) {
                havePermissions = true;
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        "android.permission.ACCESS_FINE_LOCATION")) {
                    log.info("ACCESS_FINE_LOCATION Requesting permission multiple times.  should explain.");
                }
                log.info("Requesting permission for ACCESS_FINE_LOCATION");

                ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
            }
        } else {
            // If either Bluetooth permission is missing, both are requested together. The
            // rationale check looks only at BLUETOOTH_SCAN.
            if ( (ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED) ||
                    (ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED)
                )
            {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        "android.permission.BLUETOOTH_SCAN")) {
                    log.info("BLUETOOTH_SCAN Requesting permission multiple times.  should explain.");
                }
                log.info("Requesting permission for BLUETOOTH_SCAN, BLUETOOTH_CONNECT");

                ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH_SCAN",
                        "android.permission.BLUETOOTH_CONNECT"}, 1);
            } else {
                havePermissions = true;
            }
        }
        return havePermissions;
    }


        /**
         * Set in onCreate, either to the fragment restored with the activity or to a newly added
         * one. myDialogList case 11 uses it to finish adding a Bluetooth sensor.
         */
        protected SensorFragment sensorFragment;
        /**
         * Holds this activity and is set in onCreate. The bluetooth-only branch of myDialogButton
         * uses it as the Context for preferences.
         */
        protected IpAntManActivity activity;
        // name string ids, one per entry of sensorTypes
        static final int[] sensorNameResIds = { R.string.sensor_generic_control,
                R.string.sensor_bike_power, R.string.sensor_heart_rate,
                R.string.sensor_bike_cadence, R.string.sensor_bike_speed,
                R.string.sensor_bike_speed_cadence, R.string.sensor_environment,
                R.string.sensor_stride, R.string.sensor_muscle_oxygen, R.string.suspension,
                R.string.sensor_bike_light, R.string.sensor_fitness_equipment,
                R.string.sensor_shifting, R.string.sensor_dropper, R.string.sensor_bike_radar,
                R.string.sensor_running_dynamics, R.string.sensor_tyre_pressure,
                R.string.sensor_core_temperature };
        /**
         * Sensor type codes, index-aligned with sensorNameResIds. Dialog 9 lists the names in this
         * order, and myDialogList reads the chosen row back as an index into this array.
         * Reordering one array means reordering the other, or a row will add the wrong type.
         */
        static final int[] sensorTypes = { 16, 11, 120, 122, 123, 121, 25, 124, 31, 116,
                35, 17, 34, 115, 40, 30, 48, 1 };

        /**
         * Creates and saves a sensor record for the given type and device id, then opens
         * SensorEditor on it. The name comes from the resource whose index matches the type in
         * sensorTypes. If no type matches, no name is set. The transmission type comes from the
         * switch below.
         */
        protected void addAntSensorFinal(int ant_type, int dev_id) {
            SensorBaseChannel sensor = new SensorBaseChannel(this);
            // Callers pass ids from 1 to 0xFFFF, so ids above 0x7FFF become negative shorts. For
            // example, 40000 is stored as -25536. The log masks the value with 0xffff so it prints
            // 40000 again.
            sensor.setmDevId((short) dev_id);
            sensor.setmType((byte) ant_type);
            // The loop does not break, so the last match would win. Each type appears once in
            // sensorTypes, so at most one name is set.
            for (int i = 0; i < sensorTypes.length; i++) {
                if (sensorTypes[i] == ant_type)
                    sensor.setmName(getString(sensorNameResIds[i]));
            }
            // Types 120, 121, 122, 123, 124 and 30 fall to the default and get 0x01. Every other
            // entry of sensorTypes is listed here and gets 0x05. A new type added to sensorTypes
            // gets 0x01 unless it is also added to this list.
            switch (ant_type) {
                case 11:
                case 25:
                case 31:
                case 16:
                case 34:
                case 35:
                case 17:
                case 116:
                case 40:
                case 48:
                case 1:
                case 115:
                    sensor.setmTransType((byte) 0x05);
                    break;
                default:
                    sensor.setmTransType((byte) 0x01);
                    break;
            }

            // Saves and closes the record before its URI is read for the editor intent below.
            sensor.doSave();
            sensor.close();
            log.info("addAntSensorFinal type {}, DevId : {}", sensor.getmTypeString(),
                    0xffff & sensor.getmDevId());
            // The analytics event carries the device id and type as decimal strings.
            HashMap<String, String> keys = new HashMap<String, String>();
            keys.clear();
            keys.put("dev_id", "" + dev_id);
            keys.put("type", "" + ant_type);
            AnaliticsWrapper.logEvent("IpAntManActivity_Manual_add_sensor", keys);

            // setClass makes the intent explicit, so only SensorEditor receives the URI of the new
            // record.
            Intent edit_intent = new Intent("com.welmelio.android.IpAntMan.ACTION.SENSOR_EDIT",
                    sensor.getmUri());
            edit_intent.setClass(this, SensorEditor.class);
            startActivity(edit_intent);
        }

        /**
         * Dispatches first on the button pressed, then on the dialog id. The neutral button only
         * dismisses. The negative button of dialogs 4 and 5 (the no-ANT dialogs) picks
         * bluetooth-only mode, and every other negative only dismisses. Any other button, in
         * practice the positive one, runs the per-id action. The input dialogs parse their text
         * field, check its range, then either start MainService or show a toast. Every branch
         * dismisses the dialog.
         */
        @Override
        public void myDialogButton(int id, DialogFragment dialog, DialogInterface dialog_interface,
                                   int button_id, long data, Bundle state) {

            switch (button_id) {
                case Dialog.BUTTON_NEUTRAL:
                    dialog.dismiss();
                    break;
                case Dialog.BUTTON_NEGATIVE:
                    switch (id) {
                        case 4:
                        case 5: {
                            dialog.dismiss();

                            // Sets the static flag before saving it, so the running process sees
                            // it at once. onCreate reads it to skip the ANT radio service dialog.
                            AntPlusManApplication.selectedBtOnly = true;
                            SharedPreferences.Editor prefs_editor = PreferenceManager.getDefaultSharedPreferences(activity)
                                    .edit();
                            prefs_editor.putBoolean(activity.getString(R.string.pref_bt_only), AntPlusManApplication.selectedBtOnly);
                            SharedPreferencesCompat.apply(prefs_editor);
                        }
                        break;
                        default:
                            dialog.dismiss();
                            break;
                    }
                    break;
                // Handles the positive button, and any other button id, per dialog.
                default:
                    switch (id) {
                        // Dialog 1 asks MainService to stop itself through the KILL_SERVICE
                        // action.
                        case 1: {
                            dialog.dismiss();
                            log.info("Kill ANT Service.");
                            // Call Service to kill it self.
                            Intent serviceIntent = new Intent(this, MainService.class);
                            serviceIntent.setAction("com.welmelio.android.IpAntMan.action.KILL_SERVICE");
                            startService(serviceIntent);
                        }
                        break;
                        case 10: {
                            log.info("Set Device Id.");
                            // The cast holds because myShowDialog builds dialog 10 as a
                            // DialogsFragment with an input field.
                            String userInput = ((DialogsFragment) dialog).inputView.getText().toString();
                            boolean usableInput = false;
                            int dev_id = 0;
                            try {
                                // Accepts 1 to 0xFFFF. For example, "12345" passes, while "0" and
                                // "65536" fail. Text that is not an integer throws, is logged, and
                                // leads to the invalid-id toast.
                                dev_id = Integer.valueOf(userInput);
                                if ((dev_id > 0) && (dev_id < 0x10000)) {
                                    usableInput = true;
                                }
                            } catch (NumberFormatException e) {
                                log.error("addAntSensorDevId NumberFormatException input :" + userInput, e);
                                dev_id = 0;
                            }
                            if (usableInput) {
                                // For dialog 10, data is the sensor type that myDialogList passed
                                // as id_extra when it opened the dialog.
                                addAntSensorFinal((int) data, dev_id);
                            } else {
                                Toast.makeText(this, userInput + " " + getString(R.string.invalid_device_id), Toast.LENGTH_LONG)
                                        .show();
                            }
                            dialog.dismiss();
                        }
                 break;
                        case 4: {
                            dialog.dismiss();
                            log.info("getting ANT USB Service.");
                            // After handing off to StoreDownloader for the ANT USB service, the
                            // activity finishes.
                            StoreDownloader.getAntUsbService(this);
                            myFinish();
                        }
                 break;
                        case 5: {
                            dialog.dismiss();
                            log.info("getting ANT radio Service.");
                            // As in case 4, but for the ANT radio service. The activity then
                            // finishes.
                            StoreDownloader.getAntRadioService(this);
                            myFinish();
                        }
                 break;
                        case 7: {
                            log.info("Set Crank Length.");
                            // Float.valueOf accepts decimal input such as "172.5". Text that is
                            // not a number throws, is logged, and leads to the invalid crank
                            // length toast.
                            String userInput = ((DialogsFragment) dialog).inputView.getText().toString();
                            boolean usableInput = false;
                            float length_metric = 0;
                            int set_value = -1;
                            try {
                                length_metric = Float.valueOf(userInput);
                                if ((length_metric >= 110) && (length_metric < 237)) {
                                    usableInput = true;
                                    // Accepted lengths run from 110 up to but not including 237,
                                    // so the value fits the byte below 0xFE (236.5 gives 253).
                                    // They are sent in half units above 110, with any fraction
                                    // truncated; for example, 172.5 gives (172.5-110)*2 = 125, and
                                    // 110 gives 0. An entry of 0 is accepted separately and sends
                                    // 0xFE.
                                    set_value = (int) ((length_metric - 110f) * 2f);
                                }
                                // Zero lies outside the 110 range above, so the two checks never
                                // both apply.
                                if (length_metric == 0) {
                                    usableInput = true;
                                    set_value = 0xFE;
                                }
                            } catch (NumberFormatException e) {
                                log.error("setCrankLength NumberFormatException input :" + userInput, e);
                                set_value = -1;
                                usableInput = false;
                            }
                            if (usableInput) {
                                log.info(
                                        "About to try and set crank length user value :{} set value :{}",
                                        userInput, set_value);
                                // Sends the encoded crank length to MainService as cal_type 4.
                                // bd_id is the sensor id that the dialog carried in data.
                                Intent calibrateIntent = new Intent(
                                        "com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR");
                                calibrateIntent.setClassName("com.welmelio.android.ipantman",
                                        "com.welmelio.android.ipantman.MainService");
                                calibrateIntent.putExtra("bd_id", (int) data);
                                calibrateIntent.putExtra("cal_type", 4);
                                calibrateIntent.putExtra("value", set_value);
                                startService(calibrateIntent);
                            } else {
                                Toast.makeText(getApplicationContext(),
                                                userInput + " " + getString(R.string.crank_length_invalid), Toast.LENGTH_LONG)
                                        .show();
                            }
                            dialog.dismiss();
                        }
                 break;
                        case 8: {
                            log.info("Set Crank Slope.");
                            String userInput = ((DialogsFragment) dialog).inputView.getText().toString();
                            boolean usableInput = false;
                            int set_value = 0;
                            try {
                                set_value = Integer.valueOf(userInput);
                                // Accepts whole numbers from 100 to 500 inclusive and sends them
                                // unchanged as cal_type 2. Decimal input such as "150.5" fails to
                                // parse.
                                if ((set_value >= 100) && (set_value <= 500)) {
                                    usableInput = true;
                                }
                            } catch (NumberFormatException e) {
                                log.error("setSlope NumberFormatException input :" + userInput, e);
                                set_value = 0;
                            }
                            if (usableInput) {
                                log.info("About to try and set slope :{}", userInput);
                                Intent calibrateIntent = new Intent(
                                        "com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR");
                                calibrateIntent.setClassName("com.welmelio.android.ipantman",
                                        "com.welmelio.android.ipantman.MainService");
                                calibrateIntent.putExtra("bd_id", (int) data);
                                calibrateIntent.putExtra("cal_type", 2);
                                calibrateIntent.putExtra("value", set_value);
                                startService(calibrateIntent);
                            } else {
                                Toast.makeText(getApplicationContext(),
                                                userInput + " " + getString(R.string.slope_invalid), Toast.LENGTH_LONG)
                                        .show();
                            }
                            dialog.dismiss();
                        }
                 break;
                        case 12: {
                            log.info("Set power.");
                            String userInput = ((DialogsFragment) dialog).inputView.getText().toString();
                            boolean usableInput = false;
                            int set_value = 0;
                            try {
                                set_value = Integer.valueOf(userInput);
                                // Accepts 1 to 599. This value goes to MainService with the
                                // SET_RESISTANCE action and style 2, as a float, not through
                                // CALIBRATE_SENSOR. The error toast reports 600 as the limit.
                                if ((set_value > 0) && (set_value < 600)) {
                                    usableInput = true;
                                }
                            } catch (NumberFormatException e) {
                                log.error("set power NumberFormatException input :" + userInput, e);
                                set_value = 0;
                            }
                            if (usableInput) {
                                log.info("About to try and set power :{}", userInput);
                                Intent setIntent = new Intent(
                                        "com.welmelio.android.IpAntMan.action.SET_RESISTANCE");
                                setIntent.setClassName("com.welmelio.android.ipantman",
                                        "com.welmelio.android.ipantman.MainService");
                                setIntent.putExtra("bd_id", (int) data);
                                setIntent.putExtra("style", 2);
                                setIntent.putExtra("value", (float) set_value);
                                startService(setIntent);
                            } else {
                                Toast.makeText(this, userInput + " " + getString(R.string.value_out_of_range, 600), Toast.LENGTH_LONG).show();
                            }
                            dialog.dismiss();
                        }
                 break;
                        case 17: {
                            log.info("Set Light Level.");
                            String userInput = ((DialogsFragment) dialog).inputView.getText().toString();
                            boolean usableInput = false;
                            int set_value = -1;
                            try {
                                int level = Integer.valueOf(userInput);
                                // Accepts 0 to 100 inclusive and sends the level as cal_type 24.
                                // Any other value leaves set_value at -1 and shows a toast.
                                if ((level >= 0) && (level <= 100)) {
                                    set_value = level;
                                    usableInput = true;
                                }
                            } catch (NumberFormatException e) {
                                log.error("setLightLevel NumberFormatException input :" + userInput, e);
                                set_value = -1;
                            }
                            if (usableInput) {
                                log.info(
                                        "About to try and set light level user value :{} set value :{}",
                                        userInput, set_value);
                                Intent calibrateIntent = new Intent(
                                        "com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR");
                                calibrateIntent.setClassName("com.welmelio.android.ipantman",
                                        "com.welmelio.android.ipantman.MainService");
                                calibrateIntent.putExtra("bd_id", (int) data);
                                calibrateIntent.putExtra("cal_type", 24);
                                calibrateIntent.putExtra("value", set_value);
                                startService(calibrateIntent);
                            } else {
                                Toast.makeText(getApplicationContext(),
                                                userInput + " " + getString(R.string.light_level_invalid), Toast.LENGTH_LONG)
                                        .show();
                            }
                            dialog.dismiss();
                        }
                 break;
                        case 15: {
                            log.info("Get page.");
                            String userInput = ((DialogsFragment) dialog).inputView.getText().toString();
                            boolean usableInput = false;
                            int req_page = 0;

                            try {
                                req_page = Integer.valueOf(userInput);
                                // Accepts 1 to 0xFFFFFF (16777215), the largest value that fits in
                                // the three low bytes.
                                if ((req_page > 0) && (req_page <= 0xFFFFFF)) {
                                    usableInput = true;
                                }
                            } catch (NumberFormatException e) {
                                log.error("get page NumberFormatException input :" + userInput, e);
                                req_page = 0;
                            }
                            if (usableInput) {
                                log.info("About to try and get page :{}", userInput);
                                Intent calibrateIntent = new Intent(
                                        "com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR");
                                calibrateIntent.setClassName("com.welmelio.android.ipantman",
                                        "com.welmelio.android.ipantman.MainService");
                                calibrateIntent.putExtra("bd_id", (int) data);
                                calibrateIntent.putExtra("cal_type", 3);

                                // pack the requested page into the value, unused bytes filled with 0xFF
                                if (req_page<0x100) {
                                    // A page below 256 moves into bits 16 to 23, and every other
                                    // byte is 0xFF. For example, page 5 gives 0x00050000 |
                                    // 0xFF00FFFF = 0xFF05FFFF.
                                    req_page = (req_page<<16) | 0xFF00FFFF;
                                } else if (req_page<0x1000000) {
                                    // A larger page keeps its three low bytes and gets 0xFF in the
                                    // top byte. For example, 0x1234 gives 0xFF001234. The range
                                    // check above means every page that reaches here takes one of
                                    // these two branches.
                                    req_page = 0xFF000000 | req_page;
                                }
                                calibrateIntent.putExtra("value", req_page);
                                startService(calibrateIntent);
                            } else {
                                // The toast reports 0xffffff, printed as 16777215, as the limit.
                                Toast.makeText(this, userInput + " " + getString(R.string.value_out_of_range, 0xffffff), Toast.LENGTH_LONG)
                                        .show();
                            }
                            dialog.dismiss();
                        }
                 break;
                        default:
                            dialog.dismiss();
                            break;
                    }
                    break;
            }
        }

        /**
         * Handles a row chosen in a list dialog, where list_id is the zero-based row. Ids 16, 14
         * and 11 are the sports-mode, light-state and Bluetooth heart-rate type lists. Any other
         * id is treated as the add-ANT-device list from dialog 9.
         */
        @Override
        public void myDialogList(int id, DialogFragment dialog, DialogInterface dialog_interface,
                                 int list_id, long data, Bundle state) {
            switch (id) {
                case 16: {
                    dialog.dismiss();
                    log.info("DIALOG_SET_SPORTS_MODE state : {}", list_id);
                    // The row indexes sportsModes. For example, row 3 sends 5.
                    int sportsMode = sportsModes[list_id];
                    Intent calibrateIntent = new Intent(
                            "com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR");
                    calibrateIntent.putExtra("bd_id", (int) data);
                    calibrateIntent.putExtra("cal_type", 50);
                    calibrateIntent.putExtra("value", sportsMode);
                    // Sets report_error to false for the sports-mode command.
                    calibrateIntent.putExtra("report_error", false);
                    calibrateIntent.setClassName("com.welmelio.android.ipantman",
                            "com.welmelio.android.ipantman.MainService");
                    calibrateIntent.putExtra("bd_id", (int) data);
                    startService(calibrateIntent);
                }
                    break;
                case 14: {
                    dialog.dismiss();
                    log.info("DIALOG_SET_LIGHT_STATE state : {}", list_id);

                    // Builds the sensor's URI by appending the id in data to this activity's
                    // intent data URI. It then reads the record's extra int, which LightState
                    // unpacks as the light's capabilities. This relies on the activity having been
                    // started with a data URI.
                    Uri uri = ContentUris
                            .withAppendedId(getIntent().getData(), data);
                    SensorBase sensor = new SensorBase(this, uri);
                    int extra = sensor.getmExtraInt();
                    sensor.close();
                    LightState lightState = new LightState(this);
                    lightState.setPackedCapsState(extra);
                    int modes_count = lightState.getModesInt();
                    // A count of 63 is the case in which myShowDialog case 14 lists only the flare
                    // mode names. The row index is then sent as the mode itself.
                    if (modes_count == 63) {
                        log.info("About to try and set light state flare mode :{} ", list_id);
                        Intent flareIntent = new Intent(
                                "com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR");
                        flareIntent.putExtra("bd_id", (int) data);
                        flareIntent.putExtra("cal_type", 22);
                        // The flare row goes into bits 26 and up. For example, row 2 gives
                        // 0x08000000.
                        flareIntent.putExtra("value", list_id << 26);
                        flareIntent.putExtra("report_error", false);
                        flareIntent.setClassName("com.welmelio.android.ipantman",
                                "com.welmelio.android.ipantman.MainService");
                        startService(flareIntent);
                    } else {
                        // Decodes the row using the layout built in myShowDialog case 14. That
                        // layout is Off, then low and high beam if the light is beam capable, then
                        // auto on and auto off if auto capable, then the standard modes, then the
                        // custom modes.
                        int standard_modes = lightState.getStandardModes();
                        boolean beamCapable = lightState.isBeamCapable();
                        boolean autoCapable = lightState.isAutoCapable();
                        // true once the index matched one of the fixed entries before the modes
                        boolean selected = false;
                        boolean off = false;
                        int beam;
                        int autolight;
                        int mode = 0;
                        int ant_light_type = 15;
                        int mode_offset;

                        // first entry is always Off
                        if (list_id == 0) {
                            selected = true;
                            off = true;
                        }
                        // then in fixed positions high, low if they exist
                        if (lightState.isBeamCapable() == beamCapable && beamCapable) {
                            // Row 1 (low beam label) gives beam 2 and row 2 (high beam label)
                            // gives beam 3. Any other row gives 0. Without beam capability, beam
                            // is fixed at 2 and only Off comes before the next group.
                            beam = 0;
                            if (list_id == 1) {
                                beam = 2;
                                selected = true;
                            }

                            if (list_id == 2) {
                                beam = 3;
                                selected = true;
                            }
                            // mode_offset counts the rows before the next group: three with beams
                            // (Off, low, high) and one without.
                            mode_offset = 3;
                        } else {
                            beam = 2;
                            mode_offset = 1;
                        }
                        // Defaults to 3 unless an auto row is chosen. The row at mode_offset (auto
                        // on label) gives 1 and the next row (auto off label) gives 2. The offset
                        // then moves past both rows.
                        autolight = 3;
                        if (autoCapable)
                        {
                            if (list_id == mode_offset) {
                                autolight = 1;
                                selected = true;
                            }
                            mode_offset++;
                            if (list_id == mode_offset) {
                                autolight = 2;
                                selected = true;
                            }
                            mode_offset++;
                        }
                        // now one of the preset modes
                        if (!selected && (modes_count != 0)) {
                            // Standard rows map through getModeFromIndex, and custom rows count
                            // down from 63. For example, with beams, auto and 4 standard modes,
                            // mode_offset is 5. Row 6 gives getModeFromIndex(1), row 9 gives 63,
                            // and row 10 gives 62. With zero modes the single "on" row leaves mode
                            // at 0.
                            if (list_id < (standard_modes + mode_offset)) {
                                mode = lightState.getModeFromIndex(list_id - (mode_offset));
                            } else {
                                mode = 63 - (list_id - (standard_modes + mode_offset));
                            }
                        }

                        log.info(
                                "About to try and set light state mode :{} off :{} beam :{} auto :{} light_type :{}",
                                mode, off, beam, autolight, ant_light_type);
                        int packed_type;
                        // Bits 0 and 1 hold 1 for off, otherwise the beam value. Bits 2 to 7 hold
                        // the mode.
                        if (off) {
                            packed_type = 1;
                        } else {
                            packed_type = beam;
                        }
                        packed_type |= mode << 2;
                        // Puts the type byte in bits 24 to 31 and autolight in bits 16 to 23, with
                        // 0xF000 fixed. For example, beam 2, mode 5 and autolight 3 give a type of
                        // 2 | 20 = 0x16, and a value of 0x16000000 | 0x00030000 | 0xF000 =
                        // 0x1603F000.
                        int packed_set_state = packed_type << 24 | 0xf000 | autolight << 16;
                        Intent calibrateIntent = new Intent(
                                "com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR");
                        calibrateIntent.putExtra("bd_id", (int) data);
                        calibrateIntent.putExtra("cal_type", 22);
                        calibrateIntent.putExtra("value", packed_set_state);
                        calibrateIntent.putExtra("report_error", false);
                        calibrateIntent.setClassName("com.welmelio.android.ipantman",
                                "com.welmelio.android.ipantman.MainService");
                        startService(calibrateIntent);
                    }
                }
                    break;
                case 11:
                    dialog.dismiss();
                    // Passes the chosen Bluetooth heart-rate type row to the sensor fragment,
                    // which finishes adding the sensor.
                    sensorFragment.finalAddBtSensor(list_id, true);
                    break;
                default: {
                    dialog.dismiss();
                    // The row indexes sensorTypes and sensorNameResIds, which dialog 9 listed in
                    // the same order. Every type except 16 opens dialog 10 to ask for a device id.
                    // The type goes as id_extra and "12345" as the dialog's data string.
                    int ant_type = sensorTypes[list_id];
                    log.info("DIALOG_ADD_ANT_DEVICE type : {} '{}'", ant_type, getString(sensorNameResIds[list_id]));
                    // type 16 is added straight away with device id 1.
                    if (ant_type == 16) {
                        addAntSensorFinal(ant_type, 1);
                    }
                    else
                        myShowDialog(10, ant_type, "12345");
                }
                 break;
            }
        }

        /**
         * Wraps finish() with a debug log. The store-download branches call it after leaving for
         * the store.
         */
        public void myFinish() {
            log.debug("myFinish()");
            finish();
        }

        /**
         * Builds the dialog for an id and shows it under a fixed tag. Input dialogs (7, 8, 10, 12,
         * 15, 17) take data and a hint and have OK and cancel buttons. List dialogs (9, 11, 14,
         * 16) take an item array. Dialogs 6 and 13 use their own fragments, and an unknown id is
         * only logged. id_extra is the value that later comes back as data in the dialog
         * callbacks.
         */
        @Override
        public void myShowDialog(int id, long id_extra, String data) {
            log.info("myShowDialog id :{}", id);

            switch (id) {
                case 1: {
                    showDialog(DialogsFragment.newInstance(id, id_extra,
                                    R.string.kill_title, R.string.kill_message, null,
                                    null, 0, R.string.kill_positive,
                                    R.string.kill_negative, 0, null),
                            "DIALOG_DO_KILL_ID");
                }
                break;
                case 2: {
                    showDialog(DialogsFragment.newInstance(id, id_extra,
                                    R.string.calibration_ok_title, 0, data,
                                    null, 0, R.string.ok,
                                    0, 0, null),
                            "DIALOG_CALLIBRATION_SUCCESS");
                }
                break;
                case 3: {
                    showDialog(DialogsFragment.newInstance(id, id_extra,
                                    R.string.calibration_failed_title, 0, data,
                                    null, 0, R.string.ok,
                                    0, 0, null),
                            "DIALOG_CALLIBRATION_FAIL");
                }
                break;
                case 6: {
                    showDialog(SuspensionSettingsFragment.newInstance(id_extra), "DIALOG_SUSPENSION_SETTING");
                }
                break;
                case 13: {
                    showDialog(CalibrationMeasurmentFragment.newInstance(id_extra), "DIALOG_CALIBRATION_MEASURE");
                }
                break;
                case 10: {
                    showDialog(DialogsFragment.newInstance(id, id_extra,
                                    R.string.device_id_title, R.string.device_id_message, null,
                                    data, R.string.device_id_hint, R.string.ok,
                                    R.string.cancel, 0, null),
                            "DIALOG_GET_ANT_DEVICE_ID");
                }
                break;
                case 9: {
                    // Builds the names in sensorTypes order, so the chosen row maps straight back
                    // to a type in myDialogList.
                    String[] items = new String[sensorTypes.length];
                    for (int i = 0; i < items.length; i++) {
                        items[i] = getString(sensorNameResIds[i]);
                    }
                    showDialog(DialogsFragment.newInstance(id, id_extra,
                                    R.string.select_sensor_type, 0, null, null, 0, 0, 0, 0,
                                    items),
                            "DIALOG_ADD_ANT_DEVICE");
                }
                break;
                case 11: {
                    showDialog(DialogsFragment.newInstance(id, id_extra,
                                    R.string.select_sensor_type, 0, null, null, 0, 0, 0, 0,
                                    getResources().getStringArray(R.array.bt_hr_types)),
                            "DIALOG_GET_BT_HR_TYPE");
                }
                break;
                case 4: {
                    showDialog(DialogsFragment.newInstance(id, id_extra,
                                    R.string.no_ant_usb_title, R.string.no_ant_usb_message, null,
                                    null, 0, R.string.get_ant_usb_service,
                                    R.string.bluetooth_only, 0, null),
                            "NO_ANT_USB_HOST_DIALOG");
                }
                break;
                case 5: {
                    showDialog(DialogsFragment.newInstance(id, id_extra,
                                    R.string.no_ant_radio_title, R.string.no_ant_radio_message, null,
                                    null, 0, R.string.get_ant_radio_service,
                                    R.string.bluetooth_only, 0, null),
                            "NO_ANT_RADIO_SERVICE_DIALOG");
                }
                break;
                case 7: {
                    showDialog(DialogsFragment.newInstance(id, id_extra,
                                    R.string.crank_length_title, R.string.crank_length_message, null,
                                    data, R.string.crank_length_hint, R.string.ok,
                                    R.string.cancel, 0, null),
                            "DIALOG_SET_CRANK_LENGTH");
                }
                break;
                case 12: {
                    showDialog(DialogsFragment.newInstance(id, id_extra,
                                    R.string.target_power_title, R.string.target_power_message, null,
                                    data, R.string.target_power_hint, R.string.ok,
                                    R.string.cancel, 0, null),
                            "DIALOG_SET_TARGET_POWER");
                }
                break;
                case 8: {
                    showDialog(DialogsFragment.newInstance(id, id_extra,
                                    R.string.slope_title, R.string.slope_message, null,
                                    data, R.string.slope_hint, R.string.ok,
                                    R.string.cancel, 0, null),
                            "DIALOG_SET_SLOPE");
                }
                break;
                case 17: {
                    showDialog(DialogsFragment.newInstance(id, id_extra,
                                    R.string.light_level_title, R.string.light_level_message, null,
                                    data, R.string.light_level_hint, R.string.ok,
                                    R.string.cancel, 0, null),
                            "DIALOG_SET_LIGHT_LEVEL");
                }
                break;
                case 15: {
                    showDialog(DialogsFragment.newInstance(id, id_extra,
                                    R.string.get_page_title, R.string.get_page_message, null,
                                    data, R.string.get_page_hint, R.string.ok,
                                    R.string.cancel, 0, null),
                            "DIALOG_GET_PAGE");
                }
                break;
                case 14: {
                    // data must be the light's packed capabilities as a decimal integer string.
                    // Integer.valueOf throws NumberFormatException otherwise.
                    int extra = Integer.valueOf(data);
                    LightState lightState = new LightState(this);
                    lightState.setPackedCapsState(extra);
                    String[] items;
                    int array_size = 0;
                    int array_offset = 0;

                    int modes_count = lightState.getModesInt();
                    int standard_modes = lightState.getStandardModes();
                    int flare_modes = modes_count - standard_modes;
                    boolean beamCapable = lightState.isBeamCapable();
                    boolean autoCapable = lightState.isAutoCapable();
                    // Works out the row count before filling the rows. The flare case gets 6 rows.
                    // Otherwise the count is 1 for Off, plus 2 for beams, plus 2 for auto, plus 1
                    // "on" row when there are no modes, plus modes_count. For example, beams, auto
                    // and 6 modes give 11 rows.
                    if (modes_count == 63) {
                        array_size = 6;
                    } else {
                        array_size = 1; // Off
                        if (beamCapable) {
                            array_size += 2;
                        }
                        if (autoCapable) {
                            array_size += 2;
                        }
                        // A light that reports no modes still gets a single "on" row, so there is
                        // always something to turn on.
                        if (modes_count == 0) {
                            array_size++;
                        }
                        array_size += modes_count;
                    }
                    items = new String[array_size];

                    if (modes_count == 63) {
                        // flare modes
                        String[] flaremodes = getResources().getStringArray(R.array.light_flare_modes);
                        log.info("Flare modes : stand_mode.lenght {} ma.length {}", modes_count,
                                flaremodes.length, array_size);
                        for (int i = 0; i < flaremodes.length; i++) {
                            log.info("Adding flare mode index {} '{}'", i, flaremodes[i]);
                            items[array_offset++] = flaremodes[i];
                        }
                    } else {
                        // standard modes.
                        items[array_offset++] = getString(R.string.light_off);
                        if (beamCapable) {
                            items[array_offset++] = getString(R.string.light_low_beam);
                            items[array_offset++] = getString(R.string.light_high_beam);
                        }
                        if (autoCapable) {
                            items[array_offset++] = getString(R.string.light_auto_on);
                            items[array_offset++] = getString(R.string.light_auto_off);
                        }
                        if (modes_count == 0) {
                            items[array_offset++] = getString(R.string.light_on);
                        } else {
                            String[] stand_mode = lightState.getModesStringArray();
                            log.info("modes :{} standard_modes :{} stand_mode.lenght {} ma.length {}",
                                    modes_count,
                                    standard_modes, stand_mode.length, array_size);
                            // standard modes
                            for (int i = 0; i < standard_modes; i++) {
                                log.info("Adding  standard mode index {} '{}'", i, stand_mode[i]);
                                items[array_offset++] = stand_mode[i];
                            }
                            // The remaining modes_count - standard_modes rows are labelled custom
                            // 1, 2 and so on. myDialogList maps the first of them to mode 63.
                            for (int i = 0; i < flare_modes; i++) {
                                items[array_offset++] = getString(R.string.light_custom_mode, i + 1);
                            }
                        }
                    }

                    showDialog(DialogsFragment.newInstance(id, id_extra,
                                    R.string.ctx_set_light_state, 0, null, null, 0, 0, 0, 0,
                                    items),
                            "DIALOG_SET_LIGHT_STATE");
                }
                break;
                case 16: {
                    showDialog(DialogsFragment.newInstance(id, id_extra,
                                    R.string.sports_mode_title, 0, null, null, 0, 0, 0, 0,
                                    getResources().getStringArray(R.array.hrm_sports_modes)),
                            "DIALOG_SET_SPORTS_MODE");

                }
                break;
                default:
                    log.error("unknown myShowDialog request :{}", id);
                    break;
            }
        }

        /**
         * Sets up the activity. If ActivityHelper.shouldExit() is true after start(100,100), it
         * returns before the layout is set, so sensorFragment stays null for this instance.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            log.info("onCreate() Pid:" + android.os.Process.myPid());
            // Needed before any dialog callback, which reads activity for preferences.
            activity = this;


            ActivityHelper.start(100,100);
            if (ActivityHelper.shouldExit())
                return;

            setContentView(R.layout.activity_main);

            setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);

            // Offers the ANT radio service dialog only if the user has not chosen bluetooth-only,
            // the device has ANT, and the radio service is missing. Choosing bluetooth-only in
            // that dialog sets the flag that skips this check.
            if ( (!AntPlusManApplication.selectedBtOnly) && AntPlusManApplication.sHasAnt
                    && !AntPlusManApplication.haveAntRadioService) {
                log.info("Doing ANT radio Service dialog.");
                log.trace("sSelectedBtOnly :{} sHasAnt :{} sHaveAntRadioService :{}", AntPlusManApplication.selectedBtOnly, AntPlusManApplication.sHasAnt, AntPlusManApplication.haveAntRadioService);
                myShowDialog(5, 0L, null);
            }

            // Reuses the fragment restored after recreation, so the container never gets a second
            // SensorFragment.
            sensorFragment = (SensorFragment) getSupportFragmentManager().findFragmentById(R.id.main_fragment);
            if (sensorFragment == null) {
                sensorFragment = SensorFragment.newInstance();
                getSupportFragmentManager().beginTransaction().add(R.id.main_fragment, sensorFragment).commit();
            } else {
                log.info("onCreate() got m_list_fragment already.");
            }
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            log.trace("onCreateOptionsMenu");
            // Menu building and item handling are left to ActivityHelper, and the menu is always
            // shown.
            ActivityHelper.createOptionsMenu(menu);
            return true;
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            log.debug("onDestroy()");
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            log.trace("onOptionsItemSelected :{}", item.getTitle());
            // Returns whatever ActivityHelper reports, so an unhandled item returns its result
            // unchanged.
            return ActivityHelper.optionsItemSelected(item);
        }

        @Override
        protected void onPause() {
            super.onPause();
            log.debug("onPause()");
        }

        /**
         * Only logs the outcome and never retries. Each code checks the first result, and an empty
         * result array, as from a cancelled request, is logged as a failure.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode,
                                               String[] permissions, int[] grantResults) {
            // Request code 1 is shared by the location request and the Bluetooth scan/connect
            // request, and only grantResults[0] is examined.
            switch (requestCode) {
                case 1: {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        log.info("Got permission for ACCESS_FINE_LOCATION or BLUETOOTH_SCAN");
                    } else {
                        log.info("Failed to get permission for ACCESS_FINE_LOCATION or BLUETOOTH_SCAN");
                    }
                    break;
                }
                case 2: {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        log.info("Got permission for WRITE_EXTERNAL_STORAGE");
                    } else {
                        log.info("Failed to get permission for WRITE_EXTERNAL_STORAGE");
                    }
                    break;
                }
                case 3: {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        log.info("Got permission for BODY_SENSORS");
                    } else {
                        log.info("Failed to get permission for BODY_SENSORS");
                    }
                    break;
                }
                // Code 4 is the one CheckPostNotificationPermissions uses.
                case 4: {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        log.info("Got permission for POST_NOTIFICATIONS");
                    } else {
                        log.info("Failed to get permission for POST_NOTIFICATIONS");
                    }
                }
            }
        }

        @Override
        protected void onResume() {
            super.onResume();
            log.debug("onResume()");
        }

        @Override
        protected void onStart() {
            super.onStart();
            // The analytics session starts in onStart and ends in onStop, so it covers the time
            // the activity is visible.
            AnaliticsWrapper.onStartSession(this);
        }

        @Override
        protected void onStop() {
            super.onStop();
            AnaliticsWrapper.onEndSession(this);
        }

        /**
         * Shows a dialog under a tag. An existing fragment with the same tag is removed in the
         * same transaction, so repeated calls replace the old dialog rather than stacking copies.
         * The transaction also goes on the back stack. DialogFragment.show commits it, and an
         * IllegalStateException, as when called after state is saved, is only logged and the
         * dialog does not appear.
         */
        void showDialog(DialogFragment dialog, String tag) {

            log.info("About to showDialog :{}", tag);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            try {
                dialog.show(ft, tag);
            } catch (IllegalStateException e) {
                log.error("showDialog IllegalStateException tag :{}", tag, e);
            }
        }
    }
