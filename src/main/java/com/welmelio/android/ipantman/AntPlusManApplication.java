/*
 * Keeps app-wide state in public statics, so any class can read it without a reference to the
 * Application. onCreate stores the instance, fills the device facts from PackageManager and the
 * Bluetooth service, then copies the user's choices out of two preference files.
 * loadUserPreferences is public and can run again later to refresh the choices, and each such call
 * overwrites every user-choice static. GetNewTempFile is static but reads the stored instance, so
 * it works only after onCreate has run.
 */
package com.welmelio.android.ipantman;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds what the device has (set by initSensorTypes) and what the user chose (set by
 * loadUserPreferences from the SettingsActivity preferences) in statics that the service, the
 * sensors and the screens read.
 */
public class AntPlusManApplication extends Application {

    private static final Logger logger = LoggerFactory.getLogger(AntPlusManApplication.class);

    /**
     * Set in onCreate and read only by GetNewTempFile; it stays null until the platform creates
     * the Application.
     */
    private static AntPlusManApplication instance;

    // Device facts, from initSensorTypes.
    public static boolean sHasAnt = false;
    public static boolean haveAntRadioService = false;
    public static boolean sHasAntUsbHostPackage = false;
    public static boolean sHasUsbHost = false;
    public static boolean sHaveBlootooth = false;
    public static boolean sHaveBtle = false;
    public static boolean pluginsInstalled = false;
    /**
     * Stays null when the device offers no Bluetooth system service (see initSensorTypes).
     */
    public static BluetoothAdapter sBluetoothAdapter = null;
    // Nothing in the app sets these, so they keep their defaults.
    public static int sAntInterfaceVersion = 0;
    public static boolean sBtleNeedsCheck = false;
    public static boolean sBtleCheckFailed = false;
    public static boolean sServiceError = false;

    // Run state, written by the service and the screens.
    public static boolean sServiceRunning = false;
    public static boolean sShuttingDown = false;
    /**
     * Not a stored preference: loadUserPreferences recomputes it on each call from two other
     * choices, so setting it elsewhere lasts only until the next reload.
     */
    public static boolean sRequireScanPermissions = false;
    /**
     * Both list filters start true; loadUserPreferences replaces them from the separate
     * "IpSensorManPrefs" file.
     */
    public static boolean sOwnSensors = true;
    public static boolean sOtherSensors = true;

    // User choices, from loadUserPreferences.
    public static boolean selectedBtOnly = false;
    public static boolean sAntEnabled = true;
    public static boolean sBtleEnabled = true;
    public static boolean sToggleBluetooth = false;
    public static boolean sBtleScanOnRequest = false;
    public static boolean sUniqueBtleNames = false;
    /**
     * Read as text by getInt, so a stored entry that is not a whole number leaves 5.
     */
    public static int sRetryTime = 5;
    public static boolean sUseVideoControl = false;

    public static boolean pluginsEnabled = false;
    public static boolean sUseSpeedPlugin = false;
    public static boolean sUseCadencePlugin = false;
    public static boolean sUseSpeedCadencePlugin = false;
    public static boolean useEnvironmentPlugin = false;
    public static boolean useFootPodPlugin = false;
    public static boolean useVideoControlPlugin = false;
    public static boolean useFecPlugin = false;

    public static boolean sInvertSpeedCadence = false;
    public static boolean sTacxCadenceBugWorkaround = false;
    public static boolean sTacxSCBugWorkaround = false;
    public static boolean sMageneGeminiSpeedWorkaround = false;
    public static boolean amountGenEnabled = false;
    public static int runningDynamicsSetting = 0;
    public static int rdSessionId = 0;
    public static boolean radarKeepOn = false;
    public static boolean radarOffOnClose = false;
    public static boolean lightNetworkEnabled = false;
    public static boolean lightOffOnClose = false;
    public static boolean lightRestoreLastMode = false;
    public static boolean filterPowerCadence = false;
    public static boolean doublePower = false;
    public static boolean useInstantaneousCadence = false;

    public static boolean providerReadEnabled = true;
    public static boolean providerWriteEnabled = false;

    public static boolean sLogToFile = false;
    public static boolean sDebugLogging = false;
    public static boolean logBtHr = false;
    public static boolean sLogSpeed = false;
    public static boolean sLogCadence = false;
    public static boolean logCoreTemp = false;
    public static boolean logDropper = false;
    public static boolean logEnvironment = false;
    public static boolean logRunningDynamics = false;
    public static boolean logShifting = false;
    public static boolean footPodDebug = false;
    public static boolean genericControlDebug = false;
    public static boolean muscleOxygenDebug = false;
    public static boolean logVideoControl = false;
    public static boolean logTyrePressure = false;
    public static boolean logSuspension = false;
    public static boolean logFec = false;
    public static boolean logPower = false;
    public static boolean logRadar = false;
    public static boolean logLight = false;
    public static boolean logHrm = false;
    public static boolean logBtleHr = false;
    public static boolean logBtleCsc = false;
    public static boolean logBtleRsc = false;
    public static boolean logBtleStryd = false;
    public static boolean logBtlePower = false;
    public static boolean logBtleWind = false;
    public static boolean logBtleCoreTemp = false;
    public static boolean logBtleRadar = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before the two loaders run, so that GetNewTempFile can reach the external files
        // folder from then on.
        instance = this;
        // The launcher screen reads the device facts before the service has started.
        initSensorTypes();
        // The two loaders fill separate groups of statics and neither reads the other's, so their
        // order is free.
        loadUserPreferences();
    }

    /**
     * Reads what the device has from the platform.
     */
    public void initSensorTypes() {
        PackageManager pm = getPackageManager();
        // Each feature check asks the platform, so these reflect the hardware and system, not
        // whether Bluetooth is switched on.
        sHaveBlootooth = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
        sHaveBtle = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        sHasUsbHost = pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST);
        // These three are package lookups by name; a package that is installed but disabled still
        // counts, since only NameNotFoundException makes isInstalled false.
        haveAntRadioService = isInstalled(pm, "com.dsi.ant.service.socket");
        sHasAntUsbHostPackage = isInstalled(pm, "com.dsi.ant.usbservice");
        pluginsInstalled = isInstalled(pm, "com.dsi.ant.plugins.antplus");
        // ANT is built in, or comes from a USB stick through the ANT USB service.
        sHasAnt = pm.hasSystemFeature("com.dsi.ant.antradio_library") || (sHasUsbHost && sHasAntUsbHostPackage);
        // The cast is safe for the BLUETOOTH_SERVICE name, but the call may return null, which the
        // next line turns into a null adapter.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        sBluetoothAdapter = (bluetoothManager != null) ? bluetoothManager.getAdapter() : null;
        logger.info("initSensorTypes sHasAnt :{} sHaveBtle :{} sHasUsbHost :{}", sHasAnt, sHaveBtle, sHasUsbHost);
    }

    private static boolean isInstalled(PackageManager pm, String packageName) {
        try {
            // Flags 0 asks for no extra package details; the call is made only for whether it
            // throws.
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Reads the user's choices; the keys are those of res/xml/preferences.xml.
     */
    public void loadUserPreferences() {
        // The same file the SettingsActivity screen writes, so values set there are seen on the
        // next call.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Each key name comes from a string resource, and each default passed here equals the
        // field's initial value, so a key that was never saved gives the same value as at first
        // start, even on a repeat call.
        selectedBtOnly = prefs.getBoolean(getString(R.string.pref_bt_only), false);
        sAntEnabled = prefs.getBoolean(getString(R.string.pref_ant_enabled), true);
        sBtleEnabled = prefs.getBoolean(getString(R.string.pref_btle_enabled), true);
        sToggleBluetooth = prefs.getBoolean(getString(R.string.pref_toggle_bluetooth), false);
        sBtleScanOnRequest = prefs.getBoolean(getString(R.string.pref_btle_scan_on_request), false);
        sUniqueBtleNames = prefs.getBoolean(getString(R.string.pref_unique_btle_names), false);
        // Number settings go through getInt rather than getInt of SharedPreferences, since they
        // are saved as strings.
        sRetryTime = getInt(prefs, R.string.pref_retry_minutes, 5);
        sUseVideoControl = prefs.getBoolean(getString(R.string.pref_use_video_control), false);
        // A search scans for BLE sensors only with these two set (AntPlusMan.doStartScanning).
        sRequireScanPermissions = sBtleEnabled && sBtleScanOnRequest;

        // Plugin choices are read as set; nothing here checks them against pluginsInstalled.
        pluginsEnabled = prefs.getBoolean(getString(R.string.pref_plugins_enabled), false);
        sUseSpeedPlugin = prefs.getBoolean(getString(R.string.pref_plugin_speed), false);
        sUseCadencePlugin = prefs.getBoolean(getString(R.string.pref_plugin_cadence), false);
        sUseSpeedCadencePlugin = prefs.getBoolean(getString(R.string.pref_plugin_speed_cadence), false);
        useEnvironmentPlugin = prefs.getBoolean(getString(R.string.pref_plugin_environment), false);
        useFootPodPlugin = prefs.getBoolean(getString(R.string.pref_plugin_foot_pod), false);
        useVideoControlPlugin = prefs.getBoolean(getString(R.string.pref_plugin_video_control), false);
        useFecPlugin = prefs.getBoolean(getString(R.string.pref_plugin_fec), false);

        sInvertSpeedCadence = prefs.getBoolean(getString(R.string.pref_invert_speed_cadence), false);
        sTacxCadenceBugWorkaround = prefs.getBoolean(getString(R.string.pref_tacx_cadence_workaround), false);
        sTacxSCBugWorkaround = prefs.getBoolean(getString(R.string.pref_tacx_speed_workaround), false);
        sMageneGeminiSpeedWorkaround = prefs.getBoolean(getString(R.string.pref_magene_speed_workaround), false);
        amountGenEnabled = prefs.getBoolean(getString(R.string.pref_hr_amount_generator), false);
        // Also saved as text; an unreadable entry falls back to 0.
        runningDynamicsSetting = getInt(prefs, R.string.pref_running_dynamics_setting, 0);
        rdSessionId = getInt(prefs, R.string.pref_rd_session_id, 0);
        radarKeepOn = prefs.getBoolean(getString(R.string.pref_radar_keep_on), false);
        radarOffOnClose = prefs.getBoolean(getString(R.string.pref_radar_off_on_close), false);
        lightNetworkEnabled = prefs.getBoolean(getString(R.string.pref_light_network), false);
        lightOffOnClose = prefs.getBoolean(getString(R.string.pref_light_off_on_close), false);
        lightRestoreLastMode = prefs.getBoolean(getString(R.string.pref_light_restore_mode), false);
        filterPowerCadence = prefs.getBoolean(getString(R.string.pref_filter_power_cadence), false);
        doublePower = prefs.getBoolean(getString(R.string.pref_double_power), false);
        useInstantaneousCadence = prefs.getBoolean(getString(R.string.pref_instantaneous_cadence), false);

        // Reading through the provider defaults to on, while writing defaults to off.
        providerReadEnabled = prefs.getBoolean(getString(R.string.pref_provider_read), true);
        providerWriteEnabled = prefs.getBoolean(getString(R.string.pref_provider_write), false);

        // Log switches, all off unless the user turned them on.
        sLogToFile = prefs.getBoolean(getString(R.string.pref_log_to_file), false);
        sDebugLogging = prefs.getBoolean(getString(R.string.pref_log_debug), false);
        logBtHr = prefs.getBoolean(getString(R.string.pref_log_bt_hr), false);
        sLogSpeed = prefs.getBoolean(getString(R.string.pref_log_speed), false);
        sLogCadence = prefs.getBoolean(getString(R.string.pref_log_cadence), false);
        logCoreTemp = prefs.getBoolean(getString(R.string.pref_log_core_temp), false);
        logDropper = prefs.getBoolean(getString(R.string.pref_log_dropper), false);
        logEnvironment = prefs.getBoolean(getString(R.string.pref_log_environment), false);
        logRunningDynamics = prefs.getBoolean(getString(R.string.pref_log_running_dynamics), false);
        logShifting = prefs.getBoolean(getString(R.string.pref_log_shifting), false);
        footPodDebug = prefs.getBoolean(getString(R.string.pref_log_foot_pod), false);
        genericControlDebug = prefs.getBoolean(getString(R.string.pref_log_generic_control), false);
        muscleOxygenDebug = prefs.getBoolean(getString(R.string.pref_log_muscle_oxygen), false);
        logVideoControl = prefs.getBoolean(getString(R.string.pref_log_video_control), false);
        logTyrePressure = prefs.getBoolean(getString(R.string.pref_log_tyre_pressure), false);
        logSuspension = prefs.getBoolean(getString(R.string.pref_log_suspension), false);
        logFec = prefs.getBoolean(getString(R.string.pref_log_fec), false);
        logPower = prefs.getBoolean(getString(R.string.pref_log_power), false);
        logRadar = prefs.getBoolean(getString(R.string.pref_log_radar), false);
        logLight = prefs.getBoolean(getString(R.string.pref_log_light), false);
        logHrm = prefs.getBoolean(getString(R.string.pref_log_hrm), false);
        logBtleHr = prefs.getBoolean(getString(R.string.pref_log_btle_hr), false);
        logBtleCsc = prefs.getBoolean(getString(R.string.pref_log_btle_csc), false);
        logBtleRsc = prefs.getBoolean(getString(R.string.pref_log_btle_rsc), false);
        logBtleStryd = prefs.getBoolean(getString(R.string.pref_log_btle_stryd), false);
        logBtlePower = prefs.getBoolean(getString(R.string.pref_log_btle_power), false);
        logBtleWind = prefs.getBoolean(getString(R.string.pref_log_btle_wind), false);
        logBtleCoreTemp = prefs.getBoolean(getString(R.string.pref_log_btle_core_temp), false);
        logBtleRadar = prefs.getBoolean(getString(R.string.pref_log_btle_radar), false);

        // The list filters are kept by SensorFragment in their own file.
        SharedPreferences listPrefs = getSharedPreferences("IpSensorManPrefs", Context.MODE_PRIVATE);
        // In this file the keys are the literal field names rather than resource strings.
        sOwnSensors = listPrefs.getBoolean("sOwnSensors", true);
        sOtherSensors = listPrefs.getBoolean("sOtherSensors", true);
    }

    // Number settings are stored as text by EditTextPreference; an empty entry keeps the default.
    private int getInt(SharedPreferences prefs, int keyId, int defaultValue) {
        try {
            // The default is turned into text so that a missing key parses back to it. For
            // example, a stored "12" gives 12, a missing key gives defaultValue, and "" or " 7"
            // (with a space) throws NumberFormatException and gives defaultValue, since parseInt
            // does not trim.
            return Integer.parseInt(prefs.getString(getString(keyId), "" + defaultValue));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Creates a new empty file (prefix + time + ext) in the app's external files folder, the
     * folder IpSensorManStorageProvider serves.
     *
     * @return the file, or null when it could not be created.
     */
    public static File GetNewTempFile(String ext, String prefix) {
        // getExternalFilesDir returns null when shared storage is not available, and then no file
        // is made.
        File dir = instance.getExternalFilesDir(null);
        if (dir == null) {
            return null;
        }
        // The name is prefix, then an 8-digit date, an underscore, a 6-digit time, an underscore
        // and 3 digits of milliseconds, then ext; Locale.US keeps the digits ASCII whatever the
        // device language.
        File file = new File(dir, prefix + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ext);
        try {
            // createNewFile returns false when the name already exists, for example from two calls
            // with the same prefix and ext in the same millisecond, and that case also returns
            // null.
            return file.createNewFile() ? file : null;
        } catch (IOException e) {
            // The path is logged with the exception so the failing folder can be seen in the log.
            logger.error("GetNewTempFile :{}", file.getPath(), e);
            return null;
        }
    }
}
