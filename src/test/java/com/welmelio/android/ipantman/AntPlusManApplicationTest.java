/*
 * Robolectric tests for the application's startup helpers. One test sets platform features and
 * installed packages, runs initSensorTypes and checks the static capability flags it derives. The
 * others check that loadUserPreferences reads both preference stores and that GetNewTempFile
 * creates an empty file. The flags are static fields, so each assertion reads what the latest
 * initSensorTypes or loadUserPreferences call set.
 */
package com.welmelio.android.ipantman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AntPlusManApplicationTest {

    /**
     * The Robolectric application cast to the app's own class, so its instance helpers can be
     * called directly.
     */
    private final AntPlusManApplication app = (AntPlusManApplication) RuntimeEnvironment.getApplication();

    @Test
    public void initSensorTypesReadsTheDeviceFromThePlatform() {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        pm.setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        // With this feature off, the test expects haveAntRadioService to stay false.
        pm.setSystemFeature("com.dsi.ant.antradio_library", false);
        install(pm, "com.dsi.ant.plugins.antplus");
        app.initSensorTypes();
        assertTrue(AntPlusManApplication.sHaveBtle);
        assertTrue(AntPlusManApplication.sHasUsbHost);
        assertTrue(AntPlusManApplication.pluginsInstalled);
        assertFalse(AntPlusManApplication.haveAntRadioService);
        // USB host alone is no ANT; with the ANT USB service installed it is.
        assertFalse(AntPlusManApplication.sHasAnt);
        // Installing a package changes nothing until initSensorTypes runs again, which is why it
        // is called a second time.
        install(pm, "com.dsi.ant.usbservice");
        app.initSensorTypes();
        assertTrue(AntPlusManApplication.sHasAnt);
        assertNotNull(AntPlusManApplication.sBluetoothAdapter);
        // The adapter must be the one the Bluetooth system service hands out, not just any
        // adapter.
        assertEquals(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter(),
                AntPlusManApplication.sBluetoothAdapter);
    }

    @Test
    public void loadUserPreferencesReadsTheChoicesTheScreensStore() {
        // As IpAntManActivity stores "Bluetooth only" and SensorFragment the list filters.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_bt_only), true).commit();
        // A private preference file separate from the default one; sOtherSensors is never written,
        // so its true value is what loadUserPreferences reads for a missing key.
        app.getSharedPreferences("IpSensorManPrefs", 0).edit().putBoolean("sOwnSensors", false).commit();
        app.loadUserPreferences();
        assertTrue(AntPlusManApplication.selectedBtOnly);
        assertFalse(AntPlusManApplication.sOwnSensors);
        assertTrue(AntPlusManApplication.sOtherSensors);
    }

    @Test
    public void getNewTempFileCreatesANewFileInTheExternalFilesFolder() {
        // The file name starts with the second argument and ends with the first.
        File file = AntPlusManApplication.GetNewTempFile(".csv", "log");
        assertTrue(file.isFile());
        assertEquals(app.getExternalFilesDir(null), file.getParentFile());
        assertTrue(file.getName().startsWith("log") && file.getName().endsWith(".csv"));
        assertEquals(0, file.length());
    }

    /**
     * Registers a PackageInfo that carries only a package name.
     */
    private static void install(ShadowPackageManager pm, String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        pm.installPackage(info);
    }
}
