/*
 * Lists the stored sensors from the content provider and drives a background service through
 * explicit intents to register, search, open, close and calibrate them. A cursor loader supplies
 * the rows, filtered by the own and other sensor checkboxes. The adapter subclass fills in device
 * ids and type icons, and a broadcast receiver, registered only between onResume and onPause,
 * writes live readings into the visible rows. Service state is kept in a few flags: serviceStarted
 * is set when registration is requested, serviceReady is set when the ANT_READY note arrives, and
 * one pendingIntent holds the single command to send once ready. The flags and calibration results
 * are saved in onSaveInstanceState and read back in onCreate and onActivityCreated under the same
 * keys, while Bluetooth sensors are added through picker activities matched by request code.
 */
package com.welmelio.android.ipantman.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.StaleDataException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelio.android.ipantman.ActivityInterfaces;
import com.welmelio.android.ipantman.AntPlusManApplication;
import com.welmelio.android.ipantman.IpAntManActivity;
import com.welmelio.android.ipantman.R;
import com.welmelio.android.ipantman.SensorEditor;
import com.welmelio.android.ipantman.SettingsActivity;
import com.welmelio.android.ipantman.bt.DeviceListActivity;
import com.welmelio.android.ipantman.btle.BtleDeviceListActivity;
import com.welmelio.android.ipantmanapi.IpAntManApi;
import com.welmelio.android.ipantmanapi.SensorBase;
import com.welmelio.android.utils.AnaliticsWrapper;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Implements the item-click, loader and checkbox callbacks itself, so the list, the loader manager
 * and both checkboxes all call back into this one instance. The host activity must implement
 * ActivityInterfaces.ActivityInterface, and wherever a menu checks permissions the activity is
 * cast to IpAntManActivity.
 */
public class SensorFragment extends Fragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>,
        CompoundButton.OnCheckedChangeListener {
    /**
     * Lets SimpleCursorAdapter bind the mapped columns, then patches three child views of each row
     * from the cursor's current row: the live value, the device id and the type icon.
     */
    class MySimpleCursorAdapter extends SimpleCursorAdapter {

        /**
         * Kept for resource lookups when choosing the type icon.
         */
        Context context = null;

        /**
         * onCreateView passes a null cursor here, so rows appear only after onLoadFinished swaps
         * in the loader's cursor.
         */
        public MySimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
            log.trace( "MySimpleCursorAdapter constructor");
            this.context = context;
        }

        /**
         * Relies on super.getView leaving the cursor on this row, so the later getString and
         * getInt calls read the same sensor. If the binding or the state read throws
         * IllegalStateException, the adapter drops its cursor with swapCursor(null), and the list
         * has no rows until the loader delivers a new cursor.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout row = null;
            // Stays empty when there is no cursor, and an empty state causes the value text below
            // to be cleared.
            String current_state = "";
            try {
                log.trace( "getView position {}", position);
                // The row layout needs a RelativeLayout root, because the loop below scans only
                // its direct children by id.
                row = (RelativeLayout) super.getView(position, convertView, parent);
            } catch (IllegalStateException e) {
                log.error( "getView bad cursor getting supper view",e);
                // After swapping in null, getCursor returns null, so the state read below is
                // skipped.
                cursorAdapter.swapCursor(null);
            }
            try {
                log.trace( "getView getting cursor.");
                Cursor c = getCursor();
                if (c!=null){
                    // Column 14 holds the channel state text that decides whether the live value
                    // is kept.
                    current_state = c.getString(14);
                }
            } catch (IllegalStateException e) {
                log.error( "getView bad cursor getting state",e);
                cursorAdapter.swapCursor(null);
            }
            if (row!=null) {
                int len = row.getChildCount();
                // Only a TRACKING or SECONDARY sensor keeps the live value the broadcast receiver
                // wrote. Any other state, including the empty default, resets the value to a dash
                // whenever the row is bound or recycled.
                boolean clear_value = !(current_state.equals("TRACKING") ||current_state.equals("SECONDARY"));
                for (int idx = 0; idx < len; idx++) {
                    if ((clear_value) && (row.getChildAt(idx).getId() == R.id.dev_value)) {
                        ((TextView) row.getChildAt(idx)).setText("-");
                    }
                    if (row.getChildAt(idx).getId() == R.id.row_dev_id) {
                        // Column 4, dev_id, is stored as a signed short: shown as 0-65535, as the editor does.
                        ((TextView) row.getChildAt(idx)).setText("" + (getCursor().getInt(4) & 0xffff));
                    }
                    if (row.getChildAt(idx).getId() == R.id.type_icon) {
                        // Column 17 is the extras text. A sensor counts as Bluetooth when that
                        // text has a line whose key is bt_mac_address and whose value is not
                        // empty.
                        final LinkedHashMap<String, String> map = getExtrasMapFromString(getCursor().getString(17));
                        boolean have_bt = true;
                        if(map.get("bt_mac_address")==null){
                            have_bt = false;
                        } else if (map.get("bt_mac_address").length()==0){
                            have_bt = false;
                        }
                        ImageView typeImage = (ImageView)row.getChildAt(idx);
                        Drawable icon = null;
                        // This default is kept only for type 120 with a Bluetooth address. Every
                        // other listed type picks its own drawable, and unlisted types clear the
                        // image.
                        if (!have_bt){
                            icon = context.getResources().getDrawable(R.drawable.ic_ant_logo);
                        } else {
                            icon = context.getResources().getDrawable(R.drawable.ic_bt_hr);
                        }
                        // Column 2 is the sensor type. Each case picks a drawable depending on
                        // have_bt, except 127, which always gets ic_bt_hr.
                        int type = getCursor().getInt(2);
                        switch (type) {
                            case 120:
                                if (!have_bt){
                                    icon = context.getResources().getDrawable(R.drawable.ic_hr);
                                }
                                break;
                            case 11:
                                if (!have_bt){
                                    icon = context.getResources().getDrawable(R.drawable.ic_power);
                                } else {
                                    icon = context.getResources().getDrawable(R.drawable.ic_bt_power);
                                }
                                break;
                            case 122:
                                if (!have_bt){
                                    icon = context.getResources().getDrawable(R.drawable.ic_bike_cadence);
                                } else {
                                    icon = context.getResources().getDrawable(R.drawable.ic_bt_bike_cadence);
                                }
                                break;
                            case 121:
                                if (!have_bt){
                                    icon = context.getResources().getDrawable(R.drawable.ic_spd_cad);
                                } else {
                                    icon = context.getResources().getDrawable(R.drawable.ic_bt_bike_cadence);
                                }
                                break;
                            case 127:
                                icon = context.getResources().getDrawable(R.drawable.ic_bt_hr);
                                break;
                            case 123:
                                if (!have_bt){
                                    icon = context.getResources().getDrawable(R.drawable.ic_spd);
                                } else {
                                    icon = context.getResources().getDrawable(R.drawable.ic_bt_spd);
                                }
                                break;
                            default:
                                icon = null;
                                break;
                        }
                        typeImage.setImageDrawable(icon);
                    }
                }
            } else {
                // Reached only when super.getView threw; the null row is returned to the list
                // unchanged.
                log.error( "getView bad layout !!");
            }
            return row;
        }

    }

    /**
     * Shared SLF4J logger for the fragment and its inner adapter and receiver.
     */
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(SensorFragment.class);

    protected boolean serviceStarted = false; // tracks if service has been requested to start
    protected boolean serviceReady = false; // tracks if the server is ready
    protected boolean searching = false; // tracks if we are searching for any devices
    protected boolean beanSearching = false; // tracks if we are searching just for HRM's.
    protected Intent pendingIntent = null; // holds an intent to send once the service is ready.

    /**
     * Decides whether a CALIBRATION_EVENT broadcast opens the OK or failed dialog. Each context
     * action sets it just before asking the service, so the most recent request decides. It
     * defaults to true and is saved and restored with the other state.
     */
    protected boolean displayCalResult = true;

    /**
     * Address, name and derived id of the picked Bluetooth device. They are written in
     * onActivityResult and read later by finalAddBtSensor or finalAddBtleSensor, so the dialog
     * step between those calls depends on these fields still holding the same device.
     */
    private String btMacAddress = null;
    private String btName = null;
    private short btDevId = 0;

    /**
     * Last calibration result from the service, with the code kept as an unsigned 16-bit value.
     * Both are carried across recreation through the saved state bundle.
     */
    public int calibrationCode = 0;
    public String calibrationMessage = "";

    /**
     * Filter checkboxes whose checked state mirrors the application-wide sOwnSensors and
     * sOtherSensors flags.
     */
    public CheckBox ownSensorsCheckBox = null;
    public CheckBox otherSensorsCheckBox = null;
    /**
     * Shown while a search runs or a command waits in pendingIntent; setButtonState sets its
     * visibility.
     */
    public ProgressBar progressBar = null;

    /**
     * False while setButtonState copies the stored flags into the checkboxes, so onCheckedChanged
     * does not restart the loader for those programmatic changes.
     */
    public boolean checkListenersActive = false;

    /**
     * Activity callback used to show dialogs by numeric id. It is set in onAttach and is null
     * after onDetach.
     */
    private ActivityInterfaces.ActivityInterface activityInterface;
    // holds a reference to the activity.
    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        log.trace( "onAttach()");
        try {
            // Fails at attach time with a ClassCastException naming the activity if it does not
            // implement the callback interface, since every dialog request goes through it.
            activityInterface = (ActivityInterfaces.ActivityInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }

    }


    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onDetach()
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so this fragment no longer holds the detached activity.
        activityInterface = null;
        log.trace( "onDetach()");
    }

    private void addBtSensor(){
        log.info("addBtSensor()");
        // Launch the DeviceListActivity to see devices and do scan
        Intent serverIntent = new Intent(getActivity(), DeviceListActivity.class);
        // Request code 2 sends the picker's result to the shared device branch in
        // onActivityResult.
        startActivityForResult(serverIntent, 2);
    }

    private void addBtleSensor(){
        log.info("addBtleSensor()");
        // Launch the BtleDeviceListActivity to see devices and do scan
        Intent serverIntent = new Intent(getActivity(), BtleDeviceListActivity.class);
        // Request code 3 gets the same result handling as code 2. The picker's reported device
        // type then decides whether a style dialog follows.
        startActivityForResult(serverIntent, 3);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Repeats the restore and reconciliation done in onCreate, using the bundle keys that
        // onSaveInstanceState writes.
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            serviceStarted = savedInstanceState.getBoolean("mServiceStarted", false);
            serviceReady = savedInstanceState.getBoolean("mServiceReady", false);
            searching = savedInstanceState.getBoolean("mSearching", false);
            beanSearching = savedInstanceState.getBoolean("mBeanSearching", false);
            pendingIntent = savedInstanceState.getParcelable("mPendingIntent");
            calibrationCode = savedInstanceState.getInt("mCalibrationCode", 0);
            calibrationMessage = savedInstanceState.getString("mCalibrationMsg");
            displayCalResult = savedInstanceState.getBoolean("mDisplayCalResult", true);
            log.info( "onActivityCreated got saved state mServiceStarted :{}", serviceStarted);
        } else {
            log.info( "onActivityCreated no saved state");
        }

        // If the application reports the service running but this fragment has not registered, it
        // registers now with REGISTER_ANT so the two agree.
        if ((!serviceStarted) && (AntPlusManApplication.sServiceRunning)) {
            log.info( "onActivityCreated ServiceRunning so we will connect.");
            startService();
        }

        // A saved started flag is out of date when the service is no longer running or has flagged
        // an error. In that case every flag and both calibration fields go back to their
        // fresh-start values.
        if ((serviceStarted) && ((!AntPlusManApplication.sServiceRunning) || AntPlusManApplication.sServiceError)) {
            log.warn( "onActivityCreated mServiceStarted but not sServiceRunning. Back to service stopped state.");
            serviceStarted = false;
            serviceReady = false;
            searching = false;
            beanSearching = false;
            pendingIntent = null;
            calibrationCode = 0;
            calibrationMessage = "";
            displayCalResult = true;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 0 and 1 come from the Bluetooth enable prompt in onOptionsItemSelected,
        // and 2 and 3 come from the two picker activities.
        log.info( "onActivityResult :{} req_code :{}", resultCode, requestCode);

        switch (requestCode) {
            case 0:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now on, so the classic picker opens directly, as the menu item
                    // would.
                    addBtSensor();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    log.debug("BT not enabled");
                    Toast.makeText(getActivity(), R.string.toast_bt_not_enabled,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now on, so the LE picker opens directly.
                    addBtleSensor();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    log.debug("BT not enabled");
                    Toast.makeText(getActivity(), R.string.toast_bt_not_enabled,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case 3:
            case 2:
                // Both pickers return their results under the DeviceListActivity extra keys. A
                // cancelled picker returns another result code, and nothing happens.
                if (resultCode == Activity.RESULT_OK) {
                    btMacAddress = data.getExtras()
                            .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    btName = data.getExtras()
                            .getString(DeviceListActivity.EXTRA_DEVICE_NAME);
                    String style = data.getExtras()
                            .getString(DeviceListActivity.EXTRA_DEVICE_TYPE);
                    // The 16-bit device id is the address's hash truncated to a short, with zero
                    // bumped to 1. Example: a hash of 0x12340000 truncates to 0 and becomes 1,
                    // while 0x0001FFFF truncates to -1 and is shown elsewhere as 65535 through &
                    // 0xffff.
                    btDevId = (short) btMacAddress.hashCode();
                    if (btDevId == 0) {
                        btDevId++;
                    }
                    log.info("onActivityResult type:{} name:{} address:{} dev-id:{}", style, btName, btMacAddress, btDevId);
                    // findIdForBtMacAddress returns 0 both for no match and for two or more
                    // matches, so only a single existing row stops the add.
                    long rowId = findIdForBtMacAddress(btMacAddress);
                    // Only a classic "BT" result shows dialog 11, and it saves nothing here. Any
                    // other type goes straight to finalAddBtleSensor(true), which saves and opens
                    // it.
                    if (rowId == 0) {
                        // did not find a matching one so we will add it.
                        if (style.equals("BT")) {
                            // We also need to ask for style.
                            activityInterface.myShowDialog(11, 0L, null);
                        } else {
                            finalAddBtleSensor(true);
                        }
                    } else {
                        log.info("Already got sensor.");
                        Toast.makeText(getActivity(), R.string.toast_sensor_exists,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:
                log.warn( "onActivityResult unrecognised request :{}", requestCode);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Updates the matching application flag, then writes both flags together under sOwnSensors
        // and sOtherSensors in IpSensorManPrefs, even when only one box changed.
        if (button == ownSensorsCheckBox) {
            AntPlusManApplication.sOwnSensors = isChecked;
            log.trace( "onCheckedChanged mOwnSensors isChecked() {} isChecked {}",
                    ownSensorsCheckBox.isChecked(), isChecked);
        }
        if (button == otherSensorsCheckBox) {
            AntPlusManApplication.sOtherSensors = isChecked;
            log.trace( "onCheckedChanged mOtherSensors isChecked() {} isChecked {}",
                    otherSensorsCheckBox.isChecked(), isChecked);
        }
        // Save changes in shared preference
        SharedPreferences preferences = getActivity().getSharedPreferences("IpSensorManPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putBoolean("sOwnSensors", AntPlusManApplication.sOwnSensors);
        preferencesEditor.putBoolean("sOtherSensors", AntPlusManApplication.sOtherSensors);
        // commit writes synchronously, so the preferences are stored before the loader is
        // restarted.
        preferencesEditor.commit();
        // onCreateLoader reads the flags when it builds the selection, so restarting loader 0
        // re-queries with the new filter. This is skipped during setButtonState's own setChecked
        // calls.
        if (checkListenersActive) {
            getLoaderManager().restartLoader(0, null, SensorFragment.this);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Uses two handles to the pressed row. info.id builds the content URI used by SensorBase
        // and by delete, and info.position moves the shared cursor to read the dev id, type and
        // database id.
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            log.error( "bad menuInfo", e);
            AnaliticsWrapper.caughtExceptionHandeler(e, "IpAntManActivity", "onContextItemSelected bad menuInfo", null);
            return false;
        }
        // Without a loaded cursor no action runs, and the method returns false.
        if (cursor != null) {

            Uri uri = ContentUris.withAppendedId(getActivity().getIntent().getData(), info.id);

            SensorBase sensor = new SensorBase(getActivity(), uri);

            try {
                // This moves the same cursor that the adapter and forceAllClosed use.
                cursor.moveToPosition(info.position);
            } catch (CursorIndexOutOfBoundsException e) {
                log.error( "onContextItemSelected CursorIndexOutOfBoundsException");
                return false;
            }

            // The dev id is read back as an unsigned 16-bit value; for example, a stored -2
            // becomes 65534.
            int devid = cursor.getInt(4) & 0xffff;
            int type = cursor.getInt(2);
            int db_id = cursor.getInt(0);
            // The Bluetooth LE flag comes from the SensorBase record rather than from the cursor.
            boolean isBtle = sensor.isBtle();
            sensor.close();

            // The item ids match those added in onCreateContextMenu; an unknown id falls through
            // to return false.
            switch (item.getItemId()) {
                case 1: { // delete
                    // Item 1 is only offered for CLOSED or OFFLINE rows, and deletes by row URI.
                    getActivity().getContentResolver().delete(uri, null, null);
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.clear();
                    params.put("id", "" + info.id);
                    AnaliticsWrapper.logEvent("IpAntManActivity_MENU_ITEM_DELETE", params);
                    return true;
                }
                case 3: { // open
                        // A Bluetooth LE sensor needs scan permission before it opens. A missing
                        // notification permission is only logged, and the open still goes ahead.
                        if (isBtle && !((IpAntManActivity) getActivity()).CheckScanPermissions()){
                            return false;
                        }
                        if (!((IpAntManActivity) getActivity()).CheckPostNotificationPermissions()) {
                            log.info("MENU_ITEM_OPEN we don't have post notifications permission.");
                        }
                    // The open may be queued in pendingIntent instead of sent if the service is
                    // not ready yet.
                    OpenSensor(type, devid);
                    return true;
                }
                case 4: { // close
                    // Service commands are explicit intents to MainService that carry the sensor's
                    // database id under the extra key bd_id.
                    Intent intent = new Intent("com.welmelio.android.IpAntMan.action.CLOSE_SENSOR");
                    intent.setClassName("com.welmelio.android.ipantman", "com.welmelio.android.ipantman.MainService");
                    intent.putExtra("bd_id", db_id);
                    getActivity().startService(intent);
                    return true;
                }
                case 5: { // calibrate
                    log.info("Asking service to Calibrate.");
                    Intent intent = new Intent("com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR");
                    intent.setClassName("com.welmelio.android.ipantman", "com.welmelio.android.ipantman.MainService");
                    intent.putExtra("bd_id", db_id);
                    getActivity().startService(intent);
                    // This calibration hides the receiver's result dialogs and shows dialog 13 for
                    // this row instead.
                    displayCalResult = false;
                    activityInterface.myShowDialog(13, info.id, null);
                    return true;
                }
                case 6: {
                    log.info("Asking service to set auto zero.");
                    // Items 6 and 7 both send cal_type 1 and differ only in value, 1 or 0. Which
                    // one appears depends on the stored auto_zero_status.
                    Intent intent = new Intent("com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR");
                    intent.setClassName("com.welmelio.android.ipantman", "com.welmelio.android.ipantman.MainService");
                    intent.putExtra("bd_id", db_id);
                    intent.putExtra("cal_type", 1);
                    intent.putExtra("value", 1);
                    displayCalResult = true;
                    getActivity().startService(intent);
                    return true;
                }
                case 7: {
                    log.info("Asking service to set auto zero.");
                    Intent intent = new Intent("com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR");
                    intent.setClassName("com.welmelio.android.ipantman", "com.welmelio.android.ipantman.MainService");
                    intent.putExtra("bd_id", db_id);
                    intent.putExtra("cal_type", 1);
                    intent.putExtra("value", 0);
                    displayCalResult = true;
                    getActivity().startService(intent);
                    return true;
                }
                case 8: { // set slope
                    // The dialog opens only when the stored slope parses as an integer other than
                    // -1. Example: "120" opens dialog 8 with "120", while "abc" or a missing value
                    // gives -1, and the item does nothing but still returns true.
                    String slopeValue = sensor.getExtraStringParam("slope");
                    int slopeInt = -1;
                    if (slopeValue != null) {
                        try {
                            slopeInt = Integer.parseInt(slopeValue);
                        } catch (NumberFormatException e) {
                            slopeInt = -1;
                        }
                    } else {
                        slopeInt = -1;
                    }
                    if (slopeInt != -1) {
                        displayCalResult = true;
                        activityInterface.myShowDialog(8, db_id, "" + slopeInt);
                    }
                    return true;
                }
                case 9: { // get crank length
                    log.info("Asking service to get crank length.");
                    displayCalResult = true;
                    Intent intent = new Intent("com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR");
                    intent.setClassName("com.welmelio.android.ipantman", "com.welmelio.android.ipantman.MainService");
                    intent.putExtra("bd_id", db_id);
                    // cal_type 3 with a fixed int value, passed to the service unchanged; the
                    // result dialog is shown.
                    intent.putExtra("cal_type", 3);
                    intent.putExtra("value", 0xff02ff01);
                    getActivity().startService(intent);
                    return true;
                }
                case 10: { // send crank length
                    // Uses the same guard as slope, but with a float. Example: "172.5" opens
                    // dialog 7 with "172.5", and a value that is missing or fails to parse gives
                    // -1 and no dialog.
                    String crankValue = sensor.getExtraStringParam("crank_length");
                    float crankFloat = -1;
                    if (crankValue != null) {
                        try {
                            crankFloat = Float.parseFloat(crankValue);
                        } catch (NumberFormatException e) {
                            crankFloat = -1;
                        }
                    } else {
                        crankFloat = -1;
                    }
                    if (crankFloat != -1) {
                        displayCalResult = true;
                        activityInterface.myShowDialog(7, db_id, "" + crankFloat);
                    }
                    return true;
                }
                case 11: {
                    // Dialogs 6 and 13 get the list row id info.id, while the other dialogs here
                    // get db_id read from cursor column 0.
                    activityInterface.myShowDialog(6, info.id, null);
                    return true;
                }
                case 12: { // spin down
                    log.info("Asking service to spin down calibrate.");
                    Intent intent = new Intent("com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR");
                    intent.setClassName("com.welmelio.android.ipantman", "com.welmelio.android.ipantman.MainService");
                    intent.putExtra("bd_id", db_id);
                    // cal_type 5 with no value extra; the result dialog is shown.
                    intent.putExtra("cal_type", 5);
                    displayCalResult = true;
                    getActivity().startService(intent);
                    return true;
                }
                case 13: { // maximum resistance
                    // Unlike slope and crank length, this dialog always opens, and a missing or
                    // unparsable value falls back to 1000.
                    String maximumValue = sensor.getExtraStringParam("maximumResistance");
                    int maximumInt = 1000;
                    if (maximumValue != null) {
                        try {
                            maximumInt = Integer.parseInt(maximumValue);
                        } catch (NumberFormatException e) {
                            maximumInt = 1000;
                        }
                    }
                    activityInterface.myShowDialog(12, db_id, "" + maximumInt);
                    return true;
                }
                case 14: {
                    log.info("Asking service to disconnect lights.");
                    Intent lightIntent = new Intent("com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR");
                    lightIntent.setClassName("com.welmelio.android.ipantman", "com.welmelio.android.ipantman.MainService");
                    lightIntent.putExtra("bd_id", db_id);
                    // The three light items send cal_type 20 or 21 with fixed values and all hide
                    // the calibration result dialogs.
                    lightIntent.putExtra("cal_type", 20);
                    lightIntent.putExtra("value", 512);
                    displayCalResult = false;
                    getActivity().startService(lightIntent);
                    return true;
                }
                case 15: {
                    log.info("Asking service to disconnect lights.");
                    Intent lightIntent = new Intent("com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR");
                    lightIntent.setClassName("com.welmelio.android.ipantman", "com.welmelio.android.ipantman.MainService");
                    lightIntent.putExtra("bd_id", db_id);
                    lightIntent.putExtra("cal_type", 21);
                    lightIntent.putExtra("value", 257);
                    displayCalResult = false;
                    getActivity().startService(lightIntent);
                    return true;
                }
                case 16: {
                    log.info("Asking service to disconnect lights.");
                    Intent lightIntent = new Intent("com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR");
                    lightIntent.setClassName("com.welmelio.android.ipantman", "com.welmelio.android.ipantman.MainService");
                    lightIntent.putExtra("bd_id", db_id);
                    lightIntent.putExtra("cal_type", 21);
                    lightIntent.putExtra("value", 0);
                    displayCalResult = false;
                    getActivity().startService(lightIntent);
                    return true;
                }
                case 17: {
                    // Dialog 14 gets the sensor's extra int as a decimal string.
                    activityInterface.myShowDialog(14, db_id, "" + sensor.getmExtraInt());
                    return true;
                }
                case 18: { // radar off
                    log.info("Asking service to set radar off.");
                    Intent intent = new Intent("com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR");
                    intent.setClassName("com.welmelio.android.ipantman", "com.welmelio.android.ipantman.MainService");
                    intent.putExtra("bd_id", db_id);
                    // cal_type 30 with value 0; the result dialog is hidden.
                    intent.putExtra("cal_type", 30);
                    intent.putExtra("value", 0);
                    displayCalResult = false;
                    getActivity().startService(intent);
                    return true;
                }
                case 19: {
                    activityInterface.myShowDialog(15, db_id, null);
                    return true;
                }
                case 20: {
                    activityInterface.myShowDialog(16, db_id, null);
                    return true;
                }
                case 21: { // enable running dynamics
                    log.info("Asking service to enable running dynamics.");
                    Intent intent = new Intent("com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR");
                    intent.setClassName("com.welmelio.android.ipantman", "com.welmelio.android.ipantman.MainService");
                    intent.putExtra("bd_id", db_id);
                    // cal_type 51 with value 0 is the same request the receiver sends on its own
                    // for a capable sensor on an HRM_CAPS broadcast.
                    intent.putExtra("cal_type", 51);
                    intent.putExtra("value", 0);
                    displayCalResult = false;
                    getActivity().startService(intent);
                    return true;
                }
                case 22:{
                    activityInterface.myShowDialog(17, db_id, null);
                    return true;
                }
            }

        } else {
            // Reached when no cursor has been loaded, or one was dropped after an error.
            log.error( "mCursor null can not do action.");
        }
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log.info( "onCreated initLoader called.");
        // Loader 0 starts before the flags are restored, and its results arrive later in
        // onLoadFinished. onCreateLoader reads the activity's intent when it runs.
        getLoaderManager().initLoader(0, null, this);

        // A fresh fragment starts with every flag cleared and calibration results shown. Otherwise
        // the values saved by onSaveInstanceState are read back.
        if (savedInstanceState == null) {
            serviceStarted = false;
            serviceReady = false;
            searching = false;
            beanSearching = false;
            pendingIntent = null;
            calibrationCode = 0;
            calibrationMessage = "";
            displayCalResult = true;
            log.info( "onCreate no saved state");
        } else {
            serviceStarted = savedInstanceState.getBoolean("mServiceStarted", false);
            serviceReady = savedInstanceState.getBoolean("mServiceReady", false);
            searching = savedInstanceState.getBoolean("mSearching", false);
            beanSearching = savedInstanceState.getBoolean("mBeanSearching", false);
            pendingIntent = savedInstanceState.getParcelable("mPendingIntent");
            calibrationCode = savedInstanceState.getInt("mCalibrationCode", 0);
            calibrationMessage = savedInstanceState.getString("mCalibrationMsg");
            displayCalResult = savedInstanceState.getBoolean("mDisplayCalResult", true);
            log.info( "onCreate got saved state mServiceStarted :{}", serviceStarted);
        }

        // Same reconciliation as in onActivityCreated: register if the application says the
        // service runs, or reset a started state that is out of date.
        if ((!serviceStarted) && (AntPlusManApplication.sServiceRunning)) {
            log.info( "onCreate ServiceRunning so we will connect.");
            startService();
        }

        if ((serviceStarted) && ((!AntPlusManApplication.sServiceRunning) || AntPlusManApplication.sServiceError)) {
            log.warn( "onCreate mServiceStarted but not sServiceRunning. Back to service stopped state.");
            serviceStarted = false;
            serviceReady = false;
            searching = false;
            beanSearching = false;
            pendingIntent = null;
            calibrationCode = 0;
            calibrationMessage = "";
            displayCalResult = true;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu,
     *      android.view.MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // R.menu.sensor_list must contain every item id that onPrepareOptionsMenu looks up with
        // findItem.
        inflater.inflate(R.menu.sensor_list, menu);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int,
     * android.os.Bundle)
     */
    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // The id i is unused, since this fragment only ever creates loader 0.
        log.info( "onCreateLoader() i {}", i);
        Intent intent = getActivity().getIntent();

        // Defaults the activity's intent data to the provider's content URI. onItemClick,
        // onContextItemSelected and forceAllClosed then append row ids to that same URI.
        if (intent.getData() == null) {
            intent.setData(IpAntManApi.CONTENT_URI);
        }
        String selection = null;

        // Outside pick mode, checking only own gives pair_flags=0 and checking only other gives
        // pair_flags=1. Checking neither gives a value that matches no row, so the list is empty.
        // Checking both leaves the selection null, so every row shows. Pick mode always shows
        // pair_flags=0 rows.
        if (!"com.welmelio.android.IpAntMan.ACTION.SENSOR_PICK".equals(intent.getAction())) {
            if (AntPlusManApplication.sOwnSensors != AntPlusManApplication.sOtherSensors) {
                if (AntPlusManApplication.sOwnSensors) {
                    selection = "(pair_flags=0)";
                } else {
                    selection = "(pair_flags=1)";
                }
            } else if (!AntPlusManApplication.sOwnSensors) {
                // none of this will return zero records!
                selection = "(pair_flags=99999)";
            }
        } else {
            selection = "(pair_flags=0)";
        }

        log.trace(  "onCreateLoader() end");

        // Rows come newest first by _id. The numeric column indexes used throughout this class
        // rely on the column order of SensorBase.PROJECTION.
        return new android.support.v4.content.CursorLoader(getActivity(), intent.getData(), SensorBase.PROJECTION, selection, null, "_id DESC");
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onCreateContextMenu(android.view.ContextMenu,
     *      android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The options depend on the row's state text in column 14 and its type in column 2, plus
        // the sensor's stored extras for type 11. The ids added here are the cases that
        // onContextItemSelected handles.
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            log.error( "bad menuInfo", e);
            AnaliticsWrapper.caughtExceptionHandeler(e, "IpAntManActivity", "onCreateContextMenu", null);
            return;
        }

        // getItem returns the adapter's cursor moved to this position, or null when the adapter
        // has no cursor.
        Cursor acursor = (Cursor) cursorAdapter.getItem(info.position);
        if (acursor == null) {
            // For some reason the requested item isn't available, do nothing
            log.error( "Cursor null for position :{}", info.position);
            return;
        }
        String DevName = acursor.getString(1);
        String Status = acursor.getString(14);
        log.info( "onCreateContextMenu position :{} {} {} mServiceStarted :{}", info.position, DevName, Status,
                serviceStarted);
        // Set the context menu header
        menu.setHeaderTitle(DevName);
        boolean isClosed = false;
        // CLOSED and OFFLINE count as closed, so those rows can be deleted or opened. SECONDARY
        // can be opened but not deleted, and any other state, such as TRACKING, gets neither.
        if ("CLOSED".equals(Status) || "OFFLINE".equals(Status)) {
            isClosed = true;
        }
        boolean isSecondary = "SECONDARY".equals(Status);

        if (isClosed) {
            menu.add(Menu.NONE, 1, Menu.NONE, R.string.ctx_delete);
        }

        if (isClosed || isSecondary) {
            menu.add(Menu.NONE, 3, Menu.NONE, R.string.ctx_open);
        }

        // Every command item needs a started service, and a closed row gets nothing more.
        if (serviceStarted) {
            if (!isClosed) {
                menu.add(Menu.NONE, 4, Menu.NONE, R.string.ctx_close);
            }
            if (!isClosed || isSecondary) {
                // The type 11 block needs TRACKING state. It reads extras from a SensorBase opened
                // on the row id and closes it at the end of the block.
                if ((acursor.getShort(2) == 11)&&(acursor.getString(14).equals(""+ SensorBase.ChannelStates.TRACKING))) {
                menu.add(Menu.NONE, 5, Menu.NONE, R.string.ctx_calibrate);
                    SensorBase sensor = new SensorBase(getActivity(), ContentUris.withAppendedId(IpAntManApi.CONTENT_URI, acursor.getInt(0)));
                    String autoZeroValue = sensor.getExtraStringParam("auto_zero_status");
                    int autoZeroInt = 0xff;
                    if (autoZeroValue != null) {
                        try {
                            autoZeroInt = Integer.parseInt(autoZeroValue);
                        } catch (NumberFormatException e) {
                            autoZeroInt = 0xff;
                        }
                    } else {
                        autoZeroInt = 0xff;
                    }
                    // An auto_zero_status of 1 adds item 6 and 3 adds item 7. Any other or missing
                    // value adds neither.
                    if (autoZeroInt == 1) {
                        menu.add(Menu.NONE, 6, Menu.NONE, R.string.ctx_auto_zero_on);
                    } else if (autoZeroInt == 3) {
                        menu.add(Menu.NONE, 7, Menu.NONE, R.string.ctx_auto_zero_off);
                    }
                    {
                        String slopeValue = sensor.getExtraStringParam("slope");
                        int slopeInt = -1;
                        if (slopeValue != null) {
                            try {
                                slopeInt = Integer.parseInt(slopeValue);
                            } catch (NumberFormatException e) {
                                slopeInt = -1;
                            }
                        } else {
                            slopeInt = -1;
                        }
                        // The slope item is offered only when the stored slope parses, using the
                        // same rule as case 8 in onContextItemSelected.
                        if (slopeInt != -1) {
                            menu.add(Menu.NONE, 8, Menu.NONE, R.string.ctx_set_slope);
                        }
                    }
                    // Getting the crank length is always offered here, but setting it needs a
                    // stored value that parses as a float.
                    menu.add(Menu.NONE, 9, Menu.NONE, R.string.ctx_get_crank_length);
                    {
                        String crankValue = sensor.getExtraStringParam("crank_length");
                        float crankFloat = -1;
                        if (crankValue != null) {
                            try {
                                crankFloat = Float.parseFloat(crankValue);
                            } catch (NumberFormatException e) {
                                crankFloat = -1;
                            }
                        } else {
                            crankFloat = -1;
                        }
                        if (crankFloat != -1) {
                            menu.add(Menu.NONE, 10, Menu.NONE, R.string.ctx_set_crank_length);
                        }
                    }
                    sensor.close();
                } else  if ((acursor.getShort(2) == 116)&&(acursor.getString(14).equals(""+ SensorBase.ChannelStates.TRACKING))){
                    menu.add(Menu.NONE, 11, Menu.NONE, R.string.ctx_suspension_settings);
                } else if ((acursor.getShort(2) == 17)&&(acursor.getString(14).equals(""+ SensorBase.ChannelStates.TRACKING))) {
                    menu.add(Menu.NONE, 5, Menu.NONE, R.string.ctx_calibrate);
                    menu.add(Menu.NONE, 12, Menu.NONE, R.string.ctx_spin_down);
                    menu.add(Menu.NONE, 13, Menu.NONE, R.string.ctx_set_target_power);
                } else if (acursor.getShort(2) == 35) {
                    menu.add(Menu.NONE, 17, Menu.NONE, R.string.ctx_set_light_state);
                    menu.add(Menu.NONE, 22, Menu.NONE, R.string.ctx_set_light_level);
                    menu.add(Menu.NONE, 14, Menu.NONE, R.string.ctx_light_disconnect);
                    if (!isSecondary) {
                        menu.add(Menu.NONE, 15, Menu.NONE, R.string.ctx_light_connect_main);
                        menu.add(Menu.NONE, 16, Menu.NONE, R.string.ctx_light_connect_secondary);
                    }
                } else if ((acursor.getShort(2) == 40)&&(acursor.getString(14).equals(""+ SensorBase.ChannelStates.TRACKING))){
                    menu.add(Menu.NONE, 18, Menu.NONE, R.string.ctx_radar_off);
                } else if ((acursor.getShort(2) == 120)&&(acursor.getString(14).equals(""+ SensorBase.ChannelStates.TRACKING))){
                    menu.add(Menu.NONE, 20, Menu.NONE, R.string.ctx_set_sports_mode);
                    menu.add(Menu.NONE, 21, Menu.NONE, R.string.ctx_enable_running_dynamics);
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        log.trace( "onCreateView()");

        // The adapter built next pairs the from and to arrays by index, so "_id" goes to
        // R.id.db_id_value and "dev_id" to R.id.row_dev_id. setValueInList later finds rows by the
        // text of that db_id_value view.
        view = inflater.inflate(R.layout.fragment_sensor_list, container, false);

        // Adapter mapping the sensor columns to the row views.
        cursorAdapter = new MySimpleCursorAdapter(getActivity(), // Current context
                                                                // Layout file to use for each row of the ListView
                R.layout.sensor_list_row,
                null, // null for cursor because the CursorLoader does this asynchronously
                new String[] {"name", "_id", "type_string", "dev_id", "state_string", "quality_session",
                        "extra_string"}, // Column names to map to layout
                new int[] {R.id.row_name, R.id.db_id_value, R.id.row_type, R.id.row_dev_id,
                        R.id.row_state, R.id.row_quality, R.id.row_extras} // IDs of Views to map the cursor's columns to
                );

        // Sets the ListView's adapter to be the cursor adapter that was just created.
        mListView = (AbsListView) view.findViewById(android.R.id.list);

        mListView.setEmptyView(view.findViewById(android.R.id.empty));
        mListView.setAdapter(cursorAdapter);
        // Set the item click listener to be the current object.
        mListView.setOnItemClickListener(this);
        // Registering the fragment as the context menu listener sends long presses to
        // onCreateContextMenu and the chosen item to onContextItemSelected.
        mListView.setOnCreateContextMenuListener(this);

        ownSensorsCheckBox = (CheckBox) view.findViewById(R.id.own_sensors);
        otherSensorsCheckBox = (CheckBox) view.findViewById(R.id.other_sensors);

        // Listeners are attached before setButtonState sets the checks. checkListenersActive keeps
        // those first settings from restarting the loader, though they still write the
        // preferences.
        ownSensorsCheckBox.setOnCheckedChangeListener(SensorFragment.this);
        otherSensorsCheckBox.setOnCheckedChangeListener(SensorFragment.this);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        setHasOptionsMenu(true);
        // Keeps this instance and its fields, including the Bluetooth device fields that the
        // bundle does not store, across configuration changes.
        setRetainInstance(true);

        // Must come after the progress bar and both checkboxes are found, because setButtonState
        // uses all three.
        setButtonState();

        log.trace( "onCreateView() exiting");

        return view;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        log.info( "SensorFragment::onDestroy()");
        // If this fragment registered with the service, it sends UNREGISTER_ANT with the same app
        // name that startService used.
        if (serviceStarted) {
            Intent intent = new Intent("com.welmelio.android.IpAntMan.action.UNREGISTER_ANT");
            intent.setClassName("com.welmelio.android.ipantman", "com.welmelio.android.ipantman.MainService");
            intent.putExtra("name", getString(R.string.app_name));
            getActivity().startService(intent);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView,
     *      android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aId) {

        // aId is the row's _id, appended to the data URI that onCreateLoader set. In pick mode
        // that URI is returned as the result and the activity finishes; otherwise the sensor opens
        // in SensorEditor.
        Uri data = ContentUris.withAppendedId(getActivity().getIntent().getData(), aId);

        if ("com.welmelio.android.IpAntMan.ACTION.SENSOR_PICK".equals(getActivity().getIntent().getAction())) {
            log.info( "Pick :" + data);
            HashMap<String, String> params = new HashMap<String, String>();
            params.clear();
            params.put("id", "" + aId);
            AnaliticsWrapper.logEvent("IpAntManActivity_ACTION_SENSOR_PICK", params);
            getActivity().setResult(Activity.RESULT_OK, (new Intent()).setData(data));
            getActivity().finish();
        } else {
            Intent intent = new Intent("com.welmelio.android.IpAntMan.ACTION.SENSOR_EDIT", data);
            intent.setClass(getActivity(), SensorEditor.class);
            startActivity(intent);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.
     * Loader)
     */
    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> cursorLoader) {
        log.info( "onLoaderReset called");
        // Both the field and the adapter let go of the old cursor, because the loader is about to
        // make it unusable.
        cursor = null;
        cursorAdapter.swapCursor(null);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that return early skip setButtonState. The others refresh the progress bar and
        // menu first, and startIntent then holds the one service intent to send for this click.
        log.trace( "onOptionsItemSelected :{}", item.getTitle());

        Intent startIntent = null;
        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.menu_start_service:
                if (!((IpAntManActivity) getActivity()).CheckPostNotificationPermissions()) {
                    log.info("menu_start_service we don't have post notifications permission.");
                }

                startService();
                break;
            case R.id.menu_stop_service:
                // The flags are cleared before the UNREGISTER_ANT intent is sent at the end; the
                // calibration fields stay as they are.
                intent = new Intent("com.welmelio.android.IpAntMan.action.UNREGISTER_ANT");
                intent.setClassName("com.welmelio.android.ipantman", "com.welmelio.android.ipantman.MainService");
                intent.putExtra("name", getString(R.string.app_name));
                serviceStarted = false;
                serviceReady = false;
                searching = false;
                beanSearching = false;
                pendingIntent = null;
                startIntent = intent;
                break;
            // Both add items share this path. If Bluetooth is off, the enable prompt opens with
            // request code 0 for classic or 1 for LE, and onActivityResult then opens the picker.
            // If it is on, the picker opens once scan permissions are granted. If no enable
            // activity exists, a toast appears and the method returns false.
            case R.id.menu_add_bt:
            case R.id.menu_add_bt_le:
                // Launch the DeviceListActivity to see devices and do scan
                if (!AntPlusManApplication.sBluetoothAdapter.isEnabled()) {
                    // Bluetooth is switched off so ask to enable it
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    try {
                        if (item.getItemId() == R.id.menu_add_bt) {
                            // classic Bluetooth
                            startActivityForResult(enableIntent, 0);
                        } else {
                            // Bluetooth le
                            startActivityForResult(enableIntent, 1);
                        }
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getActivity(), R.string.toast_bt_enable_unavailable, Toast.LENGTH_LONG).show();
                        log.error( "Error ACTION_REQUEST_ENABLE.", e);
                        return false;
                    }
                } else {
                    if (item.getItemId() == R.id.menu_add_bt) {
                        if (((IpAntManActivity) getActivity()).CheckScanPermissions()) {
                            addBtSensor();
                        }
                    } else {
                        if (((IpAntManActivity) getActivity()).CheckScanPermissions()) {
                            addBtleSensor();
                        }
                    }
                }
                return true;
            case R.id.menu_search: {
                // Scan permission is enforced only when the application's sRequireScanPermissions
                // flag asks for it.
                if (AntPlusManApplication.sRequireScanPermissions) {
                    if (!((IpAntManActivity) getActivity()).CheckScanPermissions()){
                        return false;
                    }
                }
                if (!((IpAntManActivity) getActivity()).CheckPostNotificationPermissions()) {
                    log.info("menu_search we don't have post notifications permission.");
                }
                // beanSearching lets the HRM_CAPS handler act once, on the first capable sensor
                // found during this search.
                searching = true;
                beanSearching = true;
                intent = new Intent("com.welmelio.android.IpAntMan.action.START_SENSOR_TYPE");
                intent.setClassName("com.welmelio.android.ipantman", "com.welmelio.android.ipantman.MainService");
                intent.putExtra("device_type", 0);
                // Sends device_type 0 with device_id 64 << 20, which is 67108864; the service
                // interprets both values.
                intent.putExtra("device_id", 64 << 20);
                // Until ANT_READY arrives, the intent waits in pendingIntent, replacing anything
                // already there, and registration starts if it has not been requested yet.
                // Otherwise startIntent sends it after setButtonState.
                if (!serviceReady) {
                    pendingIntent = intent;
                    intent = null;
                    if (!serviceStarted) {
                        log.trace( "Starting service ready for search");
                        startService();
                    } else {
                        log.trace(  "service already starting search scheduled.");
                    }
                }
                startIntent = intent;
                break;
            }
            case R.id.context_menu_search_geo: {
                // Works like the search above, but with device_type 0x80 and without setting
                // beanSearching.
                searching = true;
                intent = new Intent("com.welmelio.android.IpAntMan.action.START_SENSOR_TYPE");
                intent.setClassName("com.welmelio.android.ipantman", "com.welmelio.android.ipantman.MainService");
                intent.putExtra("device_type", 0x80); // Geonaute 128 = 0x80
                intent.putExtra("device_id", 64 << 20);
                if (!serviceReady) {
                    pendingIntent = intent;
                    intent = null;
                    if (!serviceStarted) {
                        log.trace(  "Starting service ready for geonaute search");
                        startService();
                    } else {
                        log.trace(  "service already starting search scheduled.");
                    }
                }
                startIntent = intent;
                break;
            }
            case R.id.menu_settings:
                startActivity(new Intent().setClass(getActivity(), SettingsActivity.class));
                break;
            case R.id.menu_add_ant:
                activityInterface.myShowDialog(9, 0L, null);
                break;
            case R.id.menu_kill_service:
                // forceAllClosed runs here because serviceStarted was just cleared. It marks every
                // row that is not CLOSED as CLOSED in the provider.
                serviceStarted = false;
                serviceReady = false;
                searching = false;
                beanSearching = false;
                pendingIntent = null;
                activityInterface.myShowDialog(1, 0L, null);
                forceAllClosed();
                break;
            default:
                return false;
        }

        // Set disable/enable as needed

        setButtonState();

        // The command is sent last, after the menu and progress bar reflect the new flags.
        if (startIntent != null) {
            getActivity().startService(startIntent);
        }

        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        log.info( "onPause()");

        // Pairs with registerReceiver in onResume, so live values and service notes are handled
        // only while the fragment is resumed.
        getActivity().unregisterReceiver(statusReceiver);

    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Searching, adding and showing a queued command exclude each other, so while either is in
        // progress the search item is hidden and the add items are disabled.
        boolean searchable = ((pendingIntent == null) && (!searching));

        // Start and stop swap on serviceStarted. The two add items are shown according to device
        // capability but enabled only while searchable.
        menu.findItem(R.id.menu_start_service).setVisible(!serviceStarted).setEnabled(!serviceStarted);
        menu.findItem(R.id.menu_stop_service).setVisible(serviceStarted).setEnabled(serviceStarted);
        menu.findItem(R.id.menu_search).setVisible(searchable).setEnabled(searchable);
        menu.findItem(R.id.context_menu_search_geo).setVisible(AntPlusManApplication.sHasAnt).setEnabled(AntPlusManApplication.sHasAnt);
        menu.findItem(R.id.menu_add_ant).setVisible(AntPlusManApplication.sHasAnt).setEnabled(AntPlusManApplication.sHasAnt);
        menu.findItem(R.id.menu_add_bt_le).setVisible(AntPlusManApplication.sHaveBtle).setEnabled(searchable);
        menu.findItem(R.id.menu_add_bt).setVisible(AntPlusManApplication.sHaveBlootooth).setEnabled(searchable);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        log.info( "onResume()");

        // Restore preferences
        AntPlusManApplication application = (AntPlusManApplication) getActivity().getApplication();
        // Preferences are reloaded before setButtonState below copies sOwnSensors and
        // sOtherSensors into the checkboxes.
        application.loadUserPreferences();

        // Log the configuration
        HashMap<String, String> params = new HashMap<String, String>();
        int count = 0;
        params.clear();
        params.put("sHasAnt", "" + AntPlusManApplication.sHasAnt);
        int len;
        if (cursor != null) {
            // A cursor that is already closed cannot be read, so it is dropped from both the field
            // and the adapter.
            if (cursor.isClosed()) {
                log.error( "SensorFragment onResume mCursor.isClosed() Cursor {}", cursor);
                cursor = null;
                cursorAdapter.swapCursor(null);
            } else {
                len = cursor.getCount();

                try {
                    // Logs the state text from column 13 of at most the first 8 rows, as sensor_0
                    // to sensor_7. The count then reported is the cursor's full row count, set
                    // after the loop even if reading failed.
                    if (cursor.moveToFirst()) {
                        do {
                            String state = cursor.getString(13);
                            params.put("sensor_" + count, state);
                            count++;

                        } while (cursor.moveToNext() && (count < 8));
                    }
                } catch (IllegalStateException e) {
                    log.error( "SensorFragment onResume IllegalStateException Cursor {}", cursor,e);
                    cursor = null;
                    cursorAdapter.swapCursor(null);
                } catch (StaleDataException e) {
                    log.error( "SensorFragment onResume StaleDataException Cursor {}", cursor,e);
                    cursor = null;
                    cursorAdapter.swapCursor(null);
                }
                count = len;
            }
        }
        params.put("count", "" + count);
        AnaliticsWrapper.logEvent("IpAntManActivity_onResume", params);

        params.clear();
        params.put("sHasAnt", "" + AntPlusManApplication.sHasAnt);
        params.put("sHasUsbHost", "" + AntPlusManApplication.sHasUsbHost);
        params.put("MANUFACTURER", "" + Build.MANUFACTURER);
        params.put("PRODUCT", "" + Build.PRODUCT);
        params.put("MODEL", "" + Build.MODEL);
        params.put("SDK_VERSION", "" + Build.VERSION.SDK_INT);
        params.put("sHasAntUsbHostPackage", "" + AntPlusManApplication.sHasAntUsbHostPackage);
        params.put("sHaveBlootooth", "" + AntPlusManApplication.sHaveBlootooth);
        params.put("sHaveBtle", "" + AntPlusManApplication.sHaveBtle);
        AnaliticsWrapper.logEvent("IpAntManActivity_onResume_device", params);

        // Register for events
        IntentFilter itFilter = new IntentFilter();
        // The 26 actions added here match the 26 cases in the receiver's switch, and an action
        // left out of this filter is never delivered to it.
        itFilter.addAction("com.welmelio.android.IpAntMan.event.BIKE_SPEED");
        itFilter.addAction("com.welmelio.android.IpAntMan.event.BIKE_POWER");
        itFilter.addAction("com.welmelio.android.IpAntMan.event.BIKE_CADENCE");

        itFilter.addAction("com.welmelio.android.IpAntMan.event.HR");
        itFilter.addAction("com.welmelio.android.IpAntMan.event.HRM_CAPS");
        itFilter.addAction("com.welmelio.android.IpAntMan.event.TEMPERATURE");

        itFilter.addAction("com.welmelio.android.IpAntMan.event.FOOT_POD");

        itFilter.addAction("com.welmelio.android.IpAntMan.note.ANT_READY");
        itFilter.addAction("com.welmelio.android.IpAntMan.note.ANT_NOT_READY");
        itFilter.addAction("com.welmelio.android.IpAntMan.note.BATTERY_CRITICAL_EVENT");
        itFilter.addAction("com.welmelio.android.IpAntMan.note.RX_TIMEOUT_EVENT");
        itFilter.addAction("com.welmelio.android.IpAntMan.note.NEW_SENSOR_EVENT");
        itFilter.addAction("com.welmelio.android.IpAntMan.note.SEARCH_ENDED");

        itFilter.addAction("com.welmelio.android.IpAntMan.event.CALIBRATION_EVENT");

        itFilter.addAction("com.welmelio.android.IpAntMan.event.MUSCLE_OXYGEN");

        itFilter.addAction("com.welmelio.android.IpAntMan.event.SUSPENSION");
        itFilter.addAction("com.welmelio.android.IpAntMan.event.SHIFTING");
        itFilter.addAction("com.welmelio.android.IpAntMan.event.GENERIC_CONTROL");
        itFilter.addAction("com.welmelio.android.IpAntMan.event.WIND_SPEED");
        itFilter.addAction("com.welmelio.android.IpAntMan.event.DROPPER");

        itFilter.addAction("com.welmelio.android.IpAntMan.event.BIKE_RADAR");
        itFilter.addAction("com.welmelio.android.IpAntMan.event.BIKE_RADAR_STATE");

        itFilter.addAction("com.welmelio.android.IpAntMan.event.BIKE_LIGHT");

        itFilter.addAction("com.welmelio.android.IpAntMan.event.RUNNING_DYNAMICS");

        itFilter.addAction("com.welmelio.android.IpAntMan.event.TP_EVENT");
        itFilter.addAction("com.welmelio.android.IpAntMan.event.CORE_TEMP_EVENT");

        // Registering here and unregistering in onPause keeps exactly one registration while the
        // fragment is resumed.
        getActivity().registerReceiver(statusReceiver, itFilter);

        // Runs after the preferences reload, so the checkboxes and menu reflect the current flags.
        setButtonState();

        // With no ANT but USB host support, dialog 4 is shown until the user has chosen Bluetooth
        // only (its negative button).
        if (!AntPlusManApplication.sHasAnt) {
            if (AntPlusManApplication.sHasUsbHost) {
                log.debug( "no ant but usb host");
                if (!AntPlusManApplication.selectedBtOnly) {
                    activityInterface.myShowDialog(4, 0L, null);
                }
            } else {
                log.debug( "no ant Bt only");
            }
        }

        // Make sure we have no open channels.
        forceAllClosed();

        if ("com.welmelio.android.IpAntMan.ACTION.SENSOR_PICK".equals(this.getActivity().getIntent().getAction())) {
            // Remove the checkboxes if we are picking.
            log.info( "ACTION_SENSOR_PICK remove the checkboxes");
            // In pick mode the loader already limits rows to pair_flags=0, so the filter boxes
            // have no effect and are hidden.
            ownSensorsCheckBox.setVisibility(View.GONE);
            otherSensorsCheckBox.setVisibility(View.GONE);
        }

        log.trace( "onResume() done.");

    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        log.info( "onSaveInstanceState() mServiceStarted: {}",
                serviceStarted);

        // The keys must match the ones read in onCreate and onActivityCreated. pendingIntent is
        // stored as a Parcelable, so a queued command survives recreation.
        out.putBoolean("mServiceStarted", serviceStarted);
        out.putBoolean("mServiceReady", serviceReady);
        out.putBoolean("mSearching", searching);
        out.putBoolean("mBeanSearching", beanSearching);

        out.putInt("mCalibrationCode", calibrationCode);
        out.putString("mCalibrationMsg", calibrationMessage);

        out.putParcelable("mPendingIntent", pendingIntent);

        out.putBoolean("mDisplayCalResult", displayCalResult);

        super.onSaveInstanceState(out);
    }

    public void setButtonState() {
        // The progress bar follows the same two conditions that make searchable false in
        // onPrepareOptionsMenu.
        if (searching || (pendingIntent!=null)) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }

        // Force a refresh of the options as we may of changed them.
        getActivity().invalidateOptionsMenu();
        checkListenersActive = false;
        ownSensorsCheckBox.setChecked(AntPlusManApplication.sOwnSensors);
        otherSensorsCheckBox.setChecked(AntPlusManApplication.sOtherSensors);
        checkListenersActive = true;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished
     */
    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor newCursor) {
        // swapCursor hands the adapter the new cursor without closing the old one, which the
        // loader owns. The field is kept in step, so context actions, onResume and forceAllClosed
        // read the same rows. A null result clears the field but leaves the adapter on its
        // previous cursor.
        if (newCursor != null) {
            cursor = newCursor;
            log.trace( "onLoadFinished Cursor size :{} mCursor {}",cursor.getCount(), cursor);
            cursorAdapter.swapCursor(newCursor);
        } else {
            // Failed to load the cursor.
            log.error( "onLoadFinished returned a null Cursor!");
            cursor = null;
        }
    }

    /**
     * Mark every sensor that is not closed as closed, if the service has not been started.
     */
    public void forceAllClosed() {
        // Runs only when a cursor exists and the service is not started. Each row whose column 14
        // state is not CLOSED, including OFFLINE and SECONDARY, gets state_string set to CLOSED
        // through the provider, with a change notice on that row's URI. It walks the shared
        // cursor, leaving it past the last row.
        if ((cursor != null)&&(!serviceStarted)) {
            log.info(  "Doing forceAllClosed()");
            try {
                if (cursor.moveToFirst()) {
                    do {
                        String state = cursor.getString(14);
                        long rowId = cursor.getLong(0);
                        if (!state.equals("CLOSED")) {
                            Uri sensorUri = ContentUris.withAppendedId(getActivity().getIntent().getData(),
                                    rowId);
                            ContentValues updateValues = new ContentValues();
                            updateValues.put("state_string", "CLOSED");
                            getActivity().getContentResolver().update(sensorUri, updateValues, null, null);
                            getActivity().getContentResolver().notifyChange(sensorUri, null);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (IllegalStateException e) {
                log.error( "SensorFragment forceAllClosed bad Cursor");
                cursor = null;
                cursorAdapter.swapCursor(null);
            }
        }
    }

    /**
     * Split a newline separated list of key=value pairs into a map.
     */
    private LinkedHashMap<String, String> getExtrasMapFromString(final String anExtrasString) {
        // Splits each line on "=" and keeps it only if that gives at least two pieces, key first.
        // Example: "a=1\nb\nc=2=3" gives {a=1, c=2}: "b" is dropped and text after a second "=" is
        // lost. "k=" splits into one piece and is dropped. A repeated key keeps its first position
        // but takes the later value, and null input gives an empty map.
        final LinkedHashMap<String, String> extrasMap = new LinkedHashMap<>();

        // Translate the extra's string to a map
        final String seperator = "=";
        extrasMap.clear();
        if (anExtrasString != null) {
            // The string that is received MUST include \n newline character(s) to split, otherwise it will all be considered one massive line.
            final String[] extrasArray = anExtrasString.split("\n");
            for (String s : extrasArray) {
                final String[] entry = s.split(seperator);
                if (entry.length >= 2) {
                    extrasMap.put(entry[0], entry[1]);
                }
            }
        }
        return extrasMap;
    }

    /**
     * Set display value for a list element with the given database id.
     *
     * @param dbId the sensor's database id (bd_id)
     * @param TextToReplace the text
     */
    private void setValueInList(final int dbId, final String TextToReplace) {
        // getChildAt works on the views the list currently has attached, so rows scrolled out of
        // view return null and are skipped, and their value is not kept. A row matches when its
        // db_id_value text equals dbId in decimal, and only its first dev_value child is updated
        // before returning.
        int len = mListView.getCount();
        for (int k = 0; k < len; k++) {
            RelativeLayout row = (RelativeLayout) mListView.getChildAt(k);
            if (row != null) {
                int rowLen = row.getChildCount();
                for (int idx = 0; idx < rowLen; idx++) {
                    if (row.getChildAt(idx).getId() == R.id.db_id_value) {
                        if (((TextView) row.getChildAt(idx)).getText().equals("" + dbId)) {
                            // found the row with the id
                            for (int idx2 = 0; idx2 < rowLen; idx2++) {
                                if (row.getChildAt(idx2).getId() == R.id.dev_value) {

                                    log.trace(  "setValueInList index :{} '{}'", k, TextToReplace);
                                    ((TextView) row.getChildAt(idx2)).setText(TextToReplace);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
        log.debug( "Failed to find setValueInList dbid :{} Value :", dbId, TextToReplace);

    }
    public static SensorFragment newInstance() {

        // Creates the fragment with a plain constructor and sets no arguments bundle.
        return new SensorFragment();
    }

    /**
     * Ask the service to register this client.
     */
    private void startService() {
        // Sets serviceStarted before sending, so OpenSensor and the search items do not register
        // again while waiting for ANT_READY. serviceReady stays false until that note arrives.
        Intent intent = new Intent("com.welmelio.android.IpAntMan.action.REGISTER_ANT");
        intent.setClassName("com.welmelio.android.ipantman", "com.welmelio.android.ipantman.MainService");

        intent.putExtra("name", getString(R.string.app_name));
        intent.putExtra("api_version", 0x00011400);

        serviceStarted = true;
        getActivity().startService(intent);
    }

    /**
     * @param type The ant+ type
     * @param devId The ant+ device id
     */
    public void OpenSensor(final int type, final int devId) {
        // Sends START_SENSOR_TYPE at once when the service is ready. Otherwise it becomes the
        // single pendingIntent, replacing any queued search or earlier open, registration starts
        // if needed, and ANT_READY later sends it.
        Intent intent = new Intent("com.welmelio.android.IpAntMan.action.START_SENSOR_TYPE");
        intent.setClassName("com.welmelio.android.ipantman", "com.welmelio.android.ipantman.MainService");
        intent.putExtra("device_type", type);
        intent.putExtra("device_id", devId);
        if (!serviceReady) {
            pendingIntent = intent;
            intent = null;
            if (!serviceStarted) {
                log.trace( "Starting service ready for open");
                startService();
            } else {
                log.trace(  "service already starting open scheduled.");
            }
        }
        if (intent != null) {
            getActivity().startService(intent);
        }
    }

    /**
     * Do the noise needed to start the sony performance assistant.
     */
    public void doSonyPerfAssitant() {
        // Launches a fixed external activity by explicit component name. Any exception, such as
        // the activity not being installed, is logged, and the call returns normally.
        log.info("doSonyPerfAssitant");
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.sonyericsson.appenabler",
                "com.sonyericsson.appenabler.AppEnablerActivity"));
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            startActivity(intent);
        } catch (Exception e) {
            log.error( "Failed to start Sony Performance Assistant.", e);

        }
    }

    /**
     * After the type dialog method to finalise creating and maybe opening the sensor
     *
     * @param style_index The style string index
     * @param openit if the sensor should be open.
     */
    public void finalAddBtSensor(final int style_index, final boolean openit) {
        // create sensors and start it.
        SensorBase sensor = new SensorBase(getActivity());
        // Uses the btName, btMacAddress and btDevId left by onActivityResult, so it must follow
        // that result for the same device. The row is saved CLOSED with pair flags 0, type 120 and
        // full quality. style_index must be a valid index into R.array.bt_hr_types, whose string
        // becomes the decode type.
        sensor.setmName(btName);
        sensor.setBtMacAddress(btMacAddress);
        sensor.setmDevId(btDevId);
        sensor.setmType((short) 120);
        sensor.setmQualityRecent(100.0f);
        sensor.setmQualitySession(100.0f);
        sensor.setmPairFlags(0);
        final String styleArray[] = getResources().getStringArray(R.array.bt_hr_types);
        final String style = styleArray[style_index];
        sensor.setBtDecodeType(style);
        sensor.setmChannelState(SensorBase.ChannelStates.CLOSED);
        sensor.SaveToUri();
        log.info( "finalAddBtSensor name :" + btName + " address :" + btMacAddress
                + " made up dev_id :" + btDevId);
        if (openit) {
            // Opens with the id as unsigned; for example, a btDevId of -1 opens device 65535.
            OpenSensor(sensor.getmType(), sensor.getmDevId() & 0xffff);
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.clear();
        params.put("mNewBtName", "" + btName);
        params.put("style", "" + style);
        params.put("mNewBtAddress", "" + btMacAddress);
        params.put("mNewBtDevId", "" + btDevId);
        AnaliticsWrapper.logEvent("IpAntManActivity_finalAddBtSensor", params);
    }

    /**
     * After the type dialog method to finalise creating and maybe opening the sensor
     *
     * @param openit if the sensor should be open.
     */
    public void finalAddBtleSensor(final boolean openit) {
        // create sensors and start it.
        SensorBase sensor = new SensorBase(getActivity());
        // Same as finalAddBtSensor, except that it calls setBtle(0), uses type 0 and sets no
        // decode style. onActivityResult calls it with openit true.
        sensor.setmName(btName);
        sensor.setBtMacAddress(btMacAddress);
        sensor.setBtle(0);
        sensor.setmDevId(btDevId);
        sensor.setmType((short) 0);
        sensor.setmQualityRecent(100.0f);
        sensor.setmQualitySession(100.0f);
        sensor.setmPairFlags(0);
        sensor.setmChannelState(SensorBase.ChannelStates.CLOSED);
        sensor.SaveToUri();
        log.info( "finalAddBtleSensor name :" + btName + " address :" + btMacAddress
                + " made up dev_id :" + btDevId);
        if (openit) {
            OpenSensor(sensor.getmType(), sensor.getmDevId() & 0xffff);
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.clear();
        params.put("mNewBtName", "" + btName);
        params.put("style", "BTLE");
        params.put("mNewBtAddress", "" + btMacAddress);
        params.put("mNewBtDevId", "" + btDevId);
        AnaliticsWrapper.logEvent("IpAntManActivity_finalAddBtSensor", params);
    }

    /**
     * Find the row id of the sensor with the given Bluetooth MAC address.
     *
     * @return the row id, or 0 unless exactly one sensor matches.
     */
    public long findIdForBtMacAddress(String aBtMacAddress) {
        // Matches the address anywhere in the extras text with LIKE, newest first. Exactly one
        // match returns its _id, while no match, several matches or a null cursor return 0, which
        // callers treat as not found. The cursor is closed on every non-null path.
        long retval = 0;
        ContentResolver resolver = getActivity().getContentResolver();

        String where = "(extra_string LIKE ?)";
        Cursor dbcursor = resolver.query(IpAntManApi.CONTENT_URI, SensorBase.PROJECTION,
                where, new String[] {"%" + aBtMacAddress + "%"}, "_id DESC");
        if (dbcursor != null) {
            int count = dbcursor.getCount();
            if (count == 1) {
                dbcursor.moveToFirst();
                retval = dbcursor.getLong(0);
                log.debug( "findIdForBtMacAddress found bt_mac :" + aBtMacAddress);
            } else {
                log.debug( "findIdForBtMacAddress found count " + count
                        + " looking for bt_mac :" + aBtMacAddress);
            }
            dbcursor.close();
        } else {
            log.debug( "findIdForBtMacAddress null cursor looking for bt_mac :"
                    + aBtMacAddress);
        }

        return retval;
    }
    // Cursor adapter for controlling ListView results.
    private MySimpleCursorAdapter cursorAdapter;
    // The listview used to display the sensors.
    private AbsListView mListView;
    // The cursor use to populate the list view.
    protected Cursor cursor = null;
    /** Receives the note and event broadcasts from the service. */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Dispatches on the action string. Each reading is formatted and written into the row
            // for its bd_id through setValueInList, and notes update the service flags and
            // buttons. A missing bd_id defaults to 0, which matches no row id shown.
            final String action = intent.getAction();
            switch (action) {
                case "com.welmelio.android.IpAntMan.event.BIKE_SPEED": {
                    final int delta = intent.getIntExtra("count", 0);
                    final int timestamp = intent.getIntExtra("time", 0);
                    final int source = intent.getIntExtra("bd_id", 0);
                    // A zero time would divide by zero, so the event is dropped. Example: count 2
                    // over time 1024 gives 2 * 2119.68 / 1024 = 4.14, shown as "4.1 m/s".
                    if (timestamp == 0) {
                        break;
                    }
                    // 2119.68 = 2.07 m * 1024
                    final float speed = delta * 2119.68f / timestamp;
                    setValueInList(source, String.format("%2.1f m/s", speed));
                    break;
                }
                case "com.welmelio.android.IpAntMan.event.BIKE_RADAR_STATE": {
                    final int state = intent.getIntExtra("error_code", -1);
                    final int db_id = intent.getIntExtra("bd_id", 0);
                    String text = "";
                    // Codes 0 and 1 map to their strings. Any other code, including the -1
                    // default, writes an empty value.
                    if (state == 0) {
                        text = getString(R.string.radar_state_0);
                    } else if (state == 1) {
                        text = getString(R.string.radar_state_1);
                    }
                    setValueInList(db_id, "" + text);
                    break;
                }
                case "com.welmelio.android.IpAntMan.event.BIKE_RADAR": {
                    final int count = intent.getIntExtra("count", 0);
                    final int db_id = intent.getIntExtra("bd_id", 0);
                    setValueInList(db_id, "" + count);
                    break;
                }
                case "com.welmelio.android.IpAntMan.event.BIKE_CADENCE": {
                    final int delta = intent.getIntExtra("count", 0);
                    final int timestamp = intent.getIntExtra("time", 0);
                    final int source = intent.getIntExtra("bd_id", 0);
                    if (timestamp == 0) {
                        break;
                    }
                    // Integer arithmetic truncates: count 1 over time 1024 gives 61440 / 1024 = 60
                    // rpm, and count 1 over time 1000 gives 61 rpm.
                    final int rpm = (delta * 60 * 1024) / timestamp;
                    setValueInList(source, "" + rpm + " rpm");
                    break;
                }
                case "com.welmelio.android.IpAntMan.event.BIKE_POWER": {
                    final int power = intent.getIntExtra("amount", 0);
                    final int count = intent.getIntExtra("count", 0);
                    final int source = intent.getIntExtra("bd_id", 0);
                    // A zero count would divide by zero, so the event is dropped. Example: amount
                    // 650 with count 3 shows 216 Watts after integer truncation.
                    if (count == 0) {
                        break;
                    }
                    final int watts = power / count;
                    setValueInList(source, "" + watts + " Watts");
                    break;
                }
                case "com.welmelio.android.IpAntMan.event.HR": {
                    final int currentHR = intent.getIntExtra("amount", 0);

                    final int source = intent.getIntExtra("bd_id", 0);

                    setValueInList(source, "" + currentHR + " bpm");
                    break;
                }
                case "com.welmelio.android.IpAntMan.event.TEMPERATURE": {
                    // An absent amount shows the -999 default as it is.
                    final float currentTemp = intent.getFloatExtra("amount", -999f);
                    final int source = intent.getIntExtra("bd_id", 0);

                    setValueInList(source, "" + currentTemp + "\u00b0C");
                    break;
                }
                case "com.welmelio.android.IpAntMan.event.CALIBRATION_EVENT": {
                    final String msg = "";
                    final int source = intent.getIntExtra("bd_id", 0);
                    // The short result code is widened without its sign, so a code of -1 is stored
                    // as 65535.
                    int code = intent.getShortExtra("result_code", (short) 0 ) & 0xffff;
                    if (intent.hasExtra("result_string")) {
                        // msg is empty, so the stored message is the result_string text alone, or
                        // empty when that extra is absent.
                        calibrationMessage = msg + intent.getCharSequenceExtra("result_string");
                    } else {
                        calibrationMessage = msg;
                    }
                    calibrationCode = code;
                    final boolean result = intent.getBooleanExtra("result", false);
                    log.info( "recieved CALIBRATION_EVENT result :{} code :{} ID :{} msg :{}",  result, calibrationCode, source, calibrationMessage);
                    // When the last request set displayCalResult to false, the result is only
                    // stored and logged. Otherwise dialog 2 or 3 shows the message text, or the
                    // numeric code when the text is empty.
                    if (displayCalResult) {
                        if (result) {
                            // answer OK
                            String message;
                            if (calibrationMessage.length() > 0) {
                                message = getString(R.string.calibration_ok_msg, calibrationMessage);
                            } else {
                                message = getString(R.string.calibration_ok_msg, Integer.toString(calibrationCode));
                            }
                            activityInterface.myShowDialog(2, 0L, message);
                        } else {
                            // answer failed
                            String message;
                            if (calibrationMessage.length() > 0) {
                                message = getString(R.string.calibration_failed_msg, calibrationMessage);
                            } else {
                                message = getString(R.string.calibration_failed_msg, String.valueOf(calibrationCode));
                            }
                            activityInterface.myShowDialog(3, 0L, message);
                        }
                    }
                    break;
                }
                case "com.welmelio.android.IpAntMan.event.FOOT_POD": {
                    final float speed = intent.getFloatExtra("amount", 0);
                    final int source = intent.getIntExtra("bd_id", 0);

                    setValueInList(source, "" + speed + " m/s");
                    break;
                }
                case "com.welmelio.android.IpAntMan.event.TP_EVENT": {
                    final float pressure = intent.getFloatExtra("amount", 0);
                    final int source = intent.getIntExtra("bd_id", 0);
                    // Example: an amount of 196.133 divided by 98.0665 shows about 2.0 bar.
                    final float bar = pressure / 98.0665f;

                    setValueInList(source, "" + bar + " bar");
                    log.trace(  "{} TP_EVENT seen pressure :{} = {} bar :",
                            source, pressure, bar);
                    break;
                }
                case "com.welmelio.android.IpAntMan.event.CORE_TEMP_EVENT": {
                    final float coretemp = intent.getFloatExtra("core_temp", 0);
                    final int source = intent.getIntExtra("bd_id", 0);

                    setValueInList(source, coretemp + "\u00b0C");
                    log.trace(  "{} CORE_TEMP_EVENT seen CORE_TEMP :{} \u00b0C :",
                            source, coretemp);
                    break;
                }
                case "com.welmelio.android.IpAntMan.event.MUSCLE_OXYGEN": {
                    final float oxygenValue = intent.getFloatExtra("amount", -1);
                    final float percentage = intent.getFloatExtra("percent", -1);
                    final boolean error = intent.getBooleanExtra("error", false);

                    final int source = intent.getIntExtra("bd_id", 0);

                    // The error flag overrides the reading. Example: amount 12.3 and percent 67.8
                    // show "12.30 g/dl 67.8%".
                    if (error) {
                        setValueInList(source, "Ambient light too high");
                    } else {
                        String msg = String.format("%4.2f g/dl %3.1f%%", oxygenValue, percentage);
                        setValueInList(source, msg);
                    }
                    break;
                }

                case "com.welmelio.android.IpAntMan.event.GENERIC_CONTROL": {
                    final int command = intent.getIntExtra("command", 0);
                    final int db_id = intent.getIntExtra("bd_id", 0);
                    String action_string = "";
                    // Known command codes become words, so 36 gives "lap", while an unlisted code
                    // such as 7 is shown as its number.
                    switch (command) {
                        case 0:
                            action_string = "up";
                            break;
                        case 1:
                            action_string = "down";
                            break;
                        case 2:
                            action_string = "select";
                            break;
                        case 3:
                            action_string = "back";
                            break;
                        case 4:
                            action_string = "home";
                            break;

                        case 5:
                            action_string = "left";
                            break;
                        case 6:
                            action_string = "right";
                            break;

                        case 32:
                            action_string = "start";
                            break;
                        case 33:
                            action_string = "stop";
                            break;
                        case 34:
                            action_string = "reset";
                            break;
                        case 35:
                            action_string = "length";
                            break;
                        case 36:
                            action_string = "lap";
                            break;

                        default:
                            action_string = "" + command;
                            break;
                    }

                    final String text = String.format("%s", action_string);
                    log.trace(  "GENERIC_CONTROL_EVENT dbid {} String '{}'", db_id, text);
                    setValueInList(db_id, text);
                    break;
                }
                case "com.welmelio.android.IpAntMan.event.RUNNING_DYNAMICS": {
                    final int db_id = intent.getIntExtra("bd_id", 0);
                    final int count = intent.getIntExtra("count", 0);
                    final float cadence = intent.getFloatExtra("cadance", 0f);
                    final float vertical_oscillation = intent.getFloatExtra("vertical_oscillation", 0f);
                    final int ground_contact_time = intent.getIntExtra("ground_contact_time", 0);
                    final float stance_time = intent.getFloatExtra("stance_time", 0f);
                    final boolean walking = intent.getBooleanExtra("walking", false);
                    final float ground_contact_balance = intent.getFloatExtra("ground_contact_balance", 0f);
                    final float vertical_ratio = intent.getFloatExtra("vertical_ratio", 0f);
                    final int step_length = intent.getIntExtra("step_length", 0);

                    // Only cadence is shown, so 172.0 gives "172.0spm"; the other extras are read
                    // for the trace log only.
                    final String text = cadence + "spm";
                    log.trace(  "{} RUNNING_DYNAMICS_EVENT seen count: {} cadence: {} "
                            + "vert_osc: {} gct: {} st: {} walking: {} gcb: {} vr: {} sl: {}",
                            db_id, count, cadence, vertical_oscillation, ground_contact_time,
                            stance_time, walking, ground_contact_balance, vertical_ratio,
                            step_length);
                    setValueInList(db_id, text);
                    break;
                }
                case "com.welmelio.android.IpAntMan.event.SUSPENSION": {
                    final int position = intent.getIntExtra("position", 0);
                    final float percent = intent.getFloatExtra("percent", -1);
                    final boolean auto = intent.getBooleanExtra("auto", false);

                    final int db_id = intent.getIntExtra("bd_id", 0);
                    String text_position = "";
                    String text_auto = "";
                    if (auto) {
                        text_auto = getString(R.string.suspension_auto);
                    }

                    // Position 0 picks the fork text, 1 the shock text, and any other value the
                    // combined text. Example: position 1, percent 42.6 and auto true give the
                    // shock text, "-> 43", then the suspension_auto text.
                    text_position = getString(R.string.suspension_both);
                    if (position == 0) {
                        text_position = getString(R.string.fork);
                    } else if (position == 1) {
                        text_position = getString(R.string.shock);
                    }

                    final String text = String.format("%s -> %.0f %s", text_position, percent, text_auto);
                    setValueInList(db_id, text);
                    break;
                }
                case "com.welmelio.android.IpAntMan.event.SHIFTING": {
                    final int position = intent.getIntExtra("position", 0);
                    final int db_id = intent.getIntExtra("bd_id", 0);

                    // Bits 5 to 7 give the front value and bits 0 to 4 the rear. Example: position
                    // 75, binary 0100 1011, shows "front: 2 rear: 11".
                    final String msg = String.format("front: %s rear: %s", (position >> 5 & 0x07), (position & 0x001f));
                    setValueInList(db_id, msg);
                    break;
                }
                case "com.welmelio.android.IpAntMan.event.WIND_SPEED": {
                    final float wind = intent.getFloatExtra("amount", 0f);
                    final int source = intent.getIntExtra("bd_id", 0);
                    setValueInList(source, "" + wind + " m/s");
                    break;
                }
                case "com.welmelio.android.IpAntMan.event.DROPPER": {
                    final boolean locked = intent.getBooleanExtra("locked", false);
                    final int count = intent.getIntExtra("count", -1);
                    final int source = intent.getIntExtra("bd_id", 0);
                    // Example: count 3 with locked true shows "3L", and a missing count shows -1.
                    setValueInList(source, "" + count + (locked ? "L" : "U"));
                    break;
                }
                case "com.welmelio.android.IpAntMan.event.BIKE_LIGHT": {
                    final String text  = intent.getStringExtra("state_string");
                    final int db_id = intent.getIntExtra("bd_id", 0);
                    // A missing state_string writes an empty value.
                    final String state = text!=null ? text : "";
                    log.trace(  "{} BIKE_LIGHT_EVENT seen state :'{}'",
                            db_id, state);
                    setValueInList(db_id, state);
                    break;
                }
                case "com.welmelio.android.IpAntMan.event.HRM_CAPS": {
                    final boolean rd_feature_supported = intent.getBooleanExtra("rd_capable", false);
                    final int db_id = intent.getIntExtra("bd_id", 0);
                    // While beanSearching is set, the first capable sensor is sent cal_type 51
                    // with value 0 and dialogs hidden. The flag is then cleared, so later ones are
                    // ignored until the next search.
                    if (rd_feature_supported) {
                        // If we are searching for HRM's lets open this one.
                        if (beanSearching) {
                            log.info( "Found an RD capable HRM and searching so try and open it.");
                            Intent intent_cal = new Intent("com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR");
                            intent_cal.setClassName("com.welmelio.android.ipantman", "com.welmelio.android.ipantman.MainService");
                            intent_cal.putExtra("cal_type", 51);
                            intent_cal.putExtra("value", 0);
                            intent_cal.putExtra("bd_id", db_id);
                            displayCalResult = false;
                            getActivity().startService(intent_cal);
                            beanSearching = false;
                        } else {
                            log.info( "Found an RD capable HRM not searching though so ignore.");
                        }
                    }
                    break;
                }
                case "com.welmelio.android.IpAntMan.note.BATTERY_CRITICAL_EVENT": {

                    final String uri = intent.getStringExtra("uri");
                    log.info( "recieved BATTERY_CRITICAL_EVENT :" + uri);
                    break;
                }
                case "com.welmelio.android.IpAntMan.note.NEW_SENSOR_EVENT": {

                    final String uri = intent.getStringExtra("uri");
                    log.info( "recieved NEW_SENSOR_EVENT :" + uri);
                    // Only refreshes the progress bar, checkboxes and menu.
                    setButtonState();
                    break;
                }
                case "com.welmelio.android.IpAntMan.note.SEARCH_ENDED": {

                    final String uri = intent.getStringExtra("uri");
                    log.info( "recieved SEARCH_ENDED_EVENT :" + uri);
                    // Clears searching and any queued command, which brings back the search item
                    // and re-enables the add items.
                    searching = false;
                    pendingIntent = null;
                    setButtonState();
                    break;
                }
                case "com.welmelio.android.IpAntMan.note.RX_TIMEOUT_EVENT": {
                    final String uri = intent.getStringExtra("uri");
                    log.debug( "recieved RX_TIMEOUT_EVENT :" + uri);
                    break;
                }
                case "com.welmelio.android.IpAntMan.note.ANT_READY": {
                    log.info( "recieved ANT_READY");
                    // Any queued command is sent exactly once and then cleared.
                    serviceReady = true;
                    if (pendingIntent != null) {
                        log.info( "doing pending intent {}", pendingIntent);
                        getActivity().startService(pendingIntent);
                        pendingIntent = null;
                    }
                    setButtonState();
                    break;
                }
                case "com.welmelio.android.IpAntMan.note.ANT_NOT_READY": {
                    final String error_string = intent.getStringExtra("error");
                    log.warn( "recieved ANT_NOT_READY :{}", error_string);
                    // Returns to the stopped state and unregisters, then shows the error text in a
                    // toast. One exact error string instead launches the external activity through
                    // the helper above.
                    serviceStarted = false;
                    serviceReady = false;
                    searching = false;
                    beanSearching = false;
                    pendingIntent = null;
                    setButtonState();
                    Intent intent_ant = new Intent("com.welmelio.android.IpAntMan.action.UNREGISTER_ANT");
                    intent_ant.setClassName("com.welmelio.android.ipantman", "com.welmelio.android.ipantman.MainService");
                    intent_ant.putExtra("name", getString(R.string.app_name));
                    getActivity().startService(intent_ant);
                    if ("Check Sony Performance Assitant".equals(error_string)) {
                        doSonyPerfAssitant();
                    } else {
                        Toast.makeText(getActivity(), error_string, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                default:
                    // Reached only for actions outside the registered filter's set.
                    log.warn( "Service Broadcast reciver unknowen action :" + action);
                    break;
            }
        }
    };
}
