/*
 * Holds the Bluetooth LE names this app knows in one static class: UUID strings for services and
 * characteristics, a display name for each, a set of scan filters, and names for GATT status
 * codes. Two private maps are filled by static initializers when the class is first loaded. No
 * shown code writes to them after that, so every read through lookup or getErrorString sees the
 * finished tables. getScanFilterList turns some of the service constants into ScanFilter objects
 * for a scan. lookup and getErrorString turn UUIDs and status ints from a device into readable
 * text; lookup falls back to the caller's default and getErrorString to an empty string.
 */
package com.welmelio.android.ipantman.btle;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Maps GATT service and characteristic UUIDs to readable names, and GATT status codes to their names.
 */
@SuppressWarnings("SpellCheckingInspection")
public class SampleGattAttributes {
    /**
     * Keys are the lower-case UUID strings exactly as written in the constants and literals of
     * this class, so a lookup only hits text in that same form. The field is declared above the
     * static block that fills it, and Java runs static initializers in textual order, so the map
     * already exists when the puts run. If two puts share a key, the later put replaces the
     * earlier name.
     */
    private static HashMap<String, String> uuidToName = new HashMap<String, String>();
    // Services.
    public static final String HEART_RATE_SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
    /**
     * Gets a name in lookup but is not one of the filters built by getScanFilterList, so a scan
     * built from that list does not match on this service.
     */
    public static final String DEVICE_INFO_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";
    public static final String CYCLING_SPEED_AND_CADENCE_SERVICE = "00001816-0000-1000-8000-00805f9b34fb";
    public static final String RUNNING_SPEED_AND_CADENCE_SERVICE = "00001814-0000-1000-8000-00805f9b34fb";
    public static final String CYCLING_POWER_SERVICE = "00001818-0000-1000-8000-00805f9b34fb";

    /**
     * Vendor services from here on use full 128-bit UUIDs rather than the base form.
     * getScanFilterList parses these strings with ParcelUuid.fromString, which throws
     * IllegalArgumentException on a malformed string, so a typo here fails at scan setup and not
     * at compile time.
     */
    public static final String WEATHERMETER_SERVICE = "961f0001-d2d6-43e3-a417-3bb8217e0e01";
    public static final String RADAR_SERVICE = "6a4e3200-667b-11e3-949a-0800200c9a66";
    public static final String STRYD_SERVICE = "7e78aa18-72cd-d3b8-a81f-5b7e589bea0f";

    public static final String TI_IR_TEMPERATURE_SERVICE = "f000aa00-0451-4000-b000-000000000000";
    public static final String TI_HUMIDITY_SERVICE = "f000aa20-0451-4000-b000-000000000000";
    /**
     * Listed with the TI constants but written in the base form with short id 0xFFE0.
     * TI_SIMPLE_KEYS_STATE and TI_TEMP_HYDRO_DATA use the same form.
     */
    public static final String TI_TEMP_HYDRO_SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";

    public static final String BT_FLARE_SERVICE = "71261000-3692-ae93-e711-472ba41689c9";

    public static final String ENVIRONMENTAL_SERVICE = "0000181a-0000-1000-8000-00805f9b34fb";

    /**
     * The continuous glucose, pulse oxygen and fitness machine services get names in lookup but no
     * scan filter. Of this group, only the environmental service above is scanned for.
     */
    public static final String CONTINOUS_GLUCOSE_SERVICE = "0000181f-0000-1000-8000-00805f9b34fb";

    public static final String PULSE_OXYGEN_SERVICE = "00001822-0000-1000-8000-00805f9b34fb";

    public static final String FITNESS_MACHINE_SERVICE = "00001826-0000-1000-8000-00805f9b34fb";

    /**
     * A vendor 128-bit UUID whose data characteristic, CORE_TEMPERATURE_DATA, differs only in the
     * first field: 00002101 against 00002100.
     */
    public static final String CORE_TEMPERATURE_SERVICE = "00002100-5b1e-4347-b07c-97b514dae121";

    /**
     * Each TI sensor characteristic adds to its service id in the first field. Service f000aa00
     * has data aa01 and config aa02, accelerometer aa10 has aa11 to aa13, and humidity and test
     * follow the same pattern.
     */
    public static final String TI_IR_TEMPERATURE_DATA = "f000aa01-0451-4000-b000-000000000000";
    public static final String TI_IR_TEMPERATURE_CONFIG = "f000aa02-0451-4000-b000-000000000000";

    /**
     * Holds the same string as BOTNRAGER_FLARE_LIGHT_STATE. Both constants therefore reach the one
     * map entry, which is put under that other name.
     */
    public static final String BT_FLARE_LIGHT_STATE = "71261001-3692-ae93-e711-472ba41689c9";
    public static final String BT_FLARE_MODE_NAME = "71261100-3692-ae93-e711-472ba41689c9";

    /**
     * Heart rate characteristics are short ids 0x2A37 to 0x2A39 in the base form, and each has its
     * own name in the map.
     */
    public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
    public static final String BODY_SENSOR_LOCATION = "00002a38-0000-1000-8000-00805f9b34fb";
    public static final String HEART_RATE_CONTROL_POINT = "00002a39-0000-1000-8000-00805f9b34fb";

    public static final String CYCLING_SPEED_AND_CADENCE_MEASUREMENT = "00002a5b-0000-1000-8000-00805f9b34fb";
    public static final String CYCLING_SPEED_AND_CADENCE_FEATURE = "00002a5c-0000-1000-8000-00805f9b34fb";
    public static final String SPEED_AND_CADENCE_SENSOR_LOCATION = "00002a5d-0000-1000-8000-00805f9b34fb";
    /**
     * This control point is short id 0x2A55, apart from the 0x2A5B to 0x2A5D run above it. Don't
     * assume the group is contiguous when adding neighbours.
     */
    public static final String SPEED_AND_CADENCE_CONTROL_POINT = "00002a55-0000-1000-8000-00805f9b34fb";

    public static final String RUNNING_SPEED_AND_CADENCE_MEASUREMENT = "00002a53-0000-1000-8000-00805f9b34fb";
    public static final String RUNNING_SPEED_AND_CADENCE_FEATURE = "00002a54-0000-1000-8000-00805f9b34fb";

    public static final String CYCLING_POWER_MEASUREMENT = "00002a63-0000-1000-8000-00805f9b34fb";
    public static final String CYCLING_POWER_FEATURE = "00002a65-0000-1000-8000-00805f9b34fb";
    /**
     * Short id 0x2A64 falls between measurement 0x2A63 and feature 0x2A65 in value, although it is
     * declared after both.
     */
    public static final String CYCLING_POWER_VECTOR = "00002a64-0000-1000-8000-00805f9b34fb";
    public static final String CYCLING_POWER_CONTROL_POINT = "00002a66-0000-1000-8000-00805f9b34fb";

    /**
     * The four Stages characteristics share every field after the first. Each one is a separate
     * map key with its own name.
     */
    public static final String STAGES_FIRMWARE = "a026ee01-0a7d-4ab3-97fa-f1500f9feb8b";
    public static final String STAGES_FIRMWARE_CONTROL_POINT = "a026e002-0a7d-4ab3-97fa-f1500f9feb8b";
    public static final String STAGES_FIRMWARE_DEBUG = "a026e004-0a7d-4ab3-97fa-f1500f9feb8b";
    public static final String STAGES_POWER_METER_WAHOO_CONTROL_POINT = "a026e005-0a7d-4ab3-97fa-f1500f9feb8b";


    public static final String TI_ACCELOROMETER_DATA = "f000aa11-0451-4000-b000-000000000000";
    public static final String TI_ACCELOROMETER_CONFIG = "f000aa12-0451-4000-b000-000000000000";
    public static final String TI_ACCELOROMETER_PERIOD = "f000aa13-0451-4000-b000-000000000000";
    public static final String TI_HUMIDITY_DATA = "f000aa21-0451-4000-b000-000000000000";
    public static final String TI_HUMIDITY_CONFIG = "f000aa22-0451-4000-b000-000000000000";
    public static final String TI_SIMPLE_KEYS_STATE = "0000ffe1-0000-1000-8000-00805f9b34fb";

    public static final String TI_TEST_DATA = "f000aa61-0451-4000-b000-000000000000";
    public static final String TI_TEST_CONFIG = "f000aa62-0451-4000-b000-000000000000";

    public static final String CORE_TEMPERATURE_DATA = "00002101-5b1e-4347-b07c-97b514dae121";

    public static final String TI_TEMP_HYDRO_DATA = "0000fff3-0000-1000-8000-00805f9b34fb";

    public static final String GARMIN_VARIA_RADAR_DATA = "6a4e3203-667b-11e3-949a-0800200c9a66";

    /**
     * Same value as BT_FLARE_LIGHT_STATE. This constant is the one used as the map key, so lookup
     * of either returns Bt Flare Light State.
     */
    public static final String BOTNRAGER_FLARE_LIGHT_STATE ="71261001-3692-ae93-e711-472ba41689c9";

    public static final String STRYD_RUNNING_DYNAMICS_MEASUREMENT ="7e78aa19-72cd-d3b8-a81f-5b7e589bea0f";

    /**
     * GAP characteristics are short ids 0x2A00 to 0x2A04, and the GATT Service Changed
     * characteristic is 0x2A05, all in the base form.
     */
    public static final String APEARENCE = "00002a01-0000-1000-8000-00805f9b34fb";
    public static final String DEVICE_NAME = "00002a00-0000-1000-8000-00805f9b34fb";
    public static final String PERIPHERAL_PRIVACY_FLAG = "00002a02-0000-1000-8000-00805f9b34fb";
    public static final String RECONECTION_ADDRESS = "00002a03-0000-1000-8000-00805f9b34fb";
    public static final String PREFERED_CONNECTION_PARAMS = "00002a04-0000-1000-8000-00805f9b34fb";
    public static final String SERVICE_CHANGED = "00002a05-0000-1000-8000-00805f9b34fb";

    /**
     * Same text as the Battery Service literal put in the name map, so lookup on this constant
     * finds that entry even though the constant itself is never used as a key.
     */
    public static final String BATTERY_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb";
    public static final String BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";

    /**
     * Device information characteristics are short ids 0x2A23 to 0x2A2A plus 0x2A50. Each one is
     * named in the static block below.
     */
    public static final String DEVICE_INFORMATION_MANFACTURER_NAME = "00002a29-0000-1000-8000-00805f9b34fb";
    public static final String DEVICE_INFORMATION_MODEL_NUMBER = "00002a24-0000-1000-8000-00805f9b34fb";
    public static final String DEVICE_INFORMATION_SERIAL_NUMBER = "00002a25-0000-1000-8000-00805f9b34fb";
    public static final String DEVICE_INFORMATION_HARDWARE_REVISION = "00002a27-0000-1000-8000-00805f9b34fb";
    public static final String DEVICE_INFORMATION_FIRMWARE_REVISION = "00002a26-0000-1000-8000-00805f9b34fb";
    public static final String DEVICE_INFORMATION_SOFTWARE_REVISION = "00002a28-0000-1000-8000-00805f9b34fb";
    public static final String DEVICE_INFORMATION_SYSTEM_ID= "00002a23-0000-1000-8000-00805f9b34fb";
    public static final String DEVICE_INFORMATION_REGULATORY_CERT = "00002a2a-0000-1000-8000-00805f9b34fb";
    public static final String DEVICE_INFORMATION_PNP_ID = "00002a50-0000-1000-8000-00805f9b34fb";

    /**
     * Shares the weathermeter vendor UUID except in the first field: 961f0005 against the
     * service's 961f0001.
     */
    public static final String WEATHERTER_WIND_DATA = "961f0005-d2d6-43e3-a417-3bb8217e0e01";
    /**
     * Temperature measurement in the base form, short id 0x2A1C. It has a name in the map but
     * belongs to no service constant here.
     */
    public static final String TEMPERATURE_MEASUREMENT = "00002a1c-0000-1000-8000-00805f9b34fb";

    /**
     * Builds one ScanFilter per listed service, each matching only on an advertised service UUID.
     * Android treats a list of scan filters as alternatives: a device advertising any one of these
     * twelve services passes, and one advertising none of them is filtered out. A new ArrayList is
     * created on each call, so a caller can change the returned list without affecting later
     * calls.
     */
    public static List<ScanFilter> getScanFilterList() {
        // A capacity of 16 covers the twelve filters added below, so the list never has to grow
        // while it is being filled.
        ArrayList<ScanFilter> ret = new ArrayList<>(16);

        // One builder is reused for every filter. Each build() takes the builder's current
        // settings into a new ScanFilter, and the only setting ever made is the service UUID. Each
        // setServiceUuid call therefore replaces the previous UUID, and the filters differ in that
        // field alone.
        ScanFilter.Builder builder = new ScanFilter.Builder();
        // Each filter must be added right after its own setServiceUuid. Moving a set without its
        // add would drop that service and leave the next filter duplicating a neighbour.
        builder.setServiceUuid(ParcelUuid.fromString(HEART_RATE_SERVICE));
        ret.add(builder.build());

        builder.setServiceUuid(ParcelUuid.fromString(CYCLING_SPEED_AND_CADENCE_SERVICE));
        ret.add(builder.build());

        builder.setServiceUuid(ParcelUuid.fromString(RUNNING_SPEED_AND_CADENCE_SERVICE));
        ret.add(builder.build());

        builder.setServiceUuid(ParcelUuid.fromString(CYCLING_POWER_SERVICE));
        ret.add(builder.build());

        builder.setServiceUuid(ParcelUuid.fromString(WEATHERMETER_SERVICE));
        ret.add(builder.build());

        builder.setServiceUuid(ParcelUuid.fromString(TI_IR_TEMPERATURE_SERVICE));
        ret.add(builder.build());

        builder.setServiceUuid(ParcelUuid.fromString(TI_TEMP_HYDRO_SERVICE));
        ret.add(builder.build());

        builder.setServiceUuid(ParcelUuid.fromString(STRYD_SERVICE));
        ret.add(builder.build());

        builder.setServiceUuid(ParcelUuid.fromString(RADAR_SERVICE));
        ret.add(builder.build());

        builder.setServiceUuid(ParcelUuid.fromString(CORE_TEMPERATURE_SERVICE));
        ret.add(builder.build());

        builder.setServiceUuid(ParcelUuid.fromString(ENVIRONMENTAL_SERVICE));
        ret.add(builder.build());


        builder.setServiceUuid(ParcelUuid.fromString(BT_FLARE_SERVICE));
        ret.add(builder.build());

        // Holds twelve filters, one per service set above, in the order they were added.
        return ret;
    }


    /**
     * Maps GATT status ints to name strings. The keys cover 0x00 to 0x11 and 0x80 to 0x8e, with
     * nothing in between. Lint's advice to use SparseArray is suppressed, so each key is boxed to
     * Integer.
     */
    @SuppressLint("UseSparseArrays")
    private static HashMap<Integer, String> gattErrorNames = new HashMap<>();
    static {
        // Written in a static block placed after the field, so the map exists before these puts
        // run. Every key appears once, so each status has exactly one name.
        gattErrorNames.put(0x00, "GATT_SUCCESS");
        gattErrorNames.put(0x01, "GATT_INVALID_HANDLE");
        gattErrorNames.put(0x02, "GATT_READ_NOT_PERMIT");
        gattErrorNames.put(0x03, "GATT_WRITE_NOT_PERMIT");
        gattErrorNames.put(0x04, "GATT_INVALID_PDU");
        gattErrorNames.put(0x05, "GATT_INSUF_AUTHENTICATION");
        gattErrorNames.put(0x06, "GATT_REQ_NOT_SUPPORTED");
        gattErrorNames.put(0x07, "GATT_INVALID_OFFSET");
        gattErrorNames.put(0x08, "GATT_INSUF_AUTHORIZATION");
        gattErrorNames.put(0x09, "GATT_PREPARE_Q_FULL");
        gattErrorNames.put(0x0a, "GATT_NOT_FOUND");
        gattErrorNames.put(0x0b, "GATT_NOT_LONG");
        gattErrorNames.put(0x0c, "GATT_INSUF_KEY_SIZE");
        gattErrorNames.put(0x0d, "GATT_INVALID_ATTR_LEN");
        gattErrorNames.put(0x0e, "GATT_ERR_UNLIKELY");
        gattErrorNames.put(0x0f, "GATT_INSUF_ENCRYPTION");
        gattErrorNames.put(0x10, "GATT_UNSUPPORT_GRP_TYPE");
        gattErrorNames.put(0x11, "GATT_INSUF_RESOURCE");
        // Put out of numeric order, before 0x80. This has no effect, because a HashMap keeps no
        // insertion order and lookup is by key.
        gattErrorNames.put(0x87, "GATT_ILLEGAL_PARAMETER");
        gattErrorNames.put(0x80, "GATT_NO_RESOURCES"); // 0x80
        gattErrorNames.put(0x81, "GATT_INTERNAL_ERROR"); // 0x81
        gattErrorNames.put(0x82, "GATT_WRONG_STATE"); // 0x82
        gattErrorNames.put(0x83, "GATT_DB_FULL"); // 0x83
        gattErrorNames.put(0x84, "GATT_BUSY"); // 0x84
        gattErrorNames.put(0x85, "GATT_ERROR"); // 0x85
        gattErrorNames.put(0x86, "GATT_CMD_STARTED"); // 0x86
        gattErrorNames.put(0x88, "GATT_PENDING"); // 0x88
        gattErrorNames.put(0x89, "GATT_AUTH_FAIL"); // 0x89
        gattErrorNames.put(0x8a, "GATT_MORE"); // 0x8a
        gattErrorNames.put(0x8b, "GATT_INVALID_CFG"); // 0x8b
        gattErrorNames.put(0x8c, "GATT_SERVICE_STARTED"); // 0x8c
        gattErrorNames.put(0x8d, "GATT_ENCRYPED_NO_MITM"); // 0x8d
        gattErrorNames.put(0x8e, "GATT_NOT_ENCRYPTED"); // 0x8e
    }

    /**
     * Returns the name for a status, or an empty string when the code is not in the table, so a
     * caller can log or concatenate the result without a null check. For example, status 133,
     * which is 0x85, gives GATT_ERROR, while 0x12, 0x7f or any negative status gives an empty
     * string.
     */
    public static String getErrorString(int status) {
        String ret = gattErrorNames.get(status);
        // Every stored name is a non-null literal, so null here means only that the key is absent.
        if (ret == null) {
            ret = "";
        }
        return ret;
    }


    static {
        // Services.
        uuidToName.put(HEART_RATE_SERVICE, "Heart Rate Service");
        // Constants and raw string literals are mixed as keys. A raw literal must match a
        // constant's text character for character, since the map compares strings, not UUID
        // values.
        uuidToName.put(DEVICE_INFO_SERVICE, "Device Information Service");
        // Cycling S&C
        uuidToName.put(CYCLING_SPEED_AND_CADENCE_SERVICE, "Cycling SC Service");
        // Running S&C
        uuidToName.put(RUNNING_SPEED_AND_CADENCE_SERVICE, "Running SC Service");
        // Cycling Power
        uuidToName.put(CYCLING_POWER_SERVICE, "Cycling Power Service");

        // 00001811-0000-1000-8000-00805f9b34fb
        uuidToName.put("00001811-0000-1000-8000-00805f9b34fb", "Alert Notificastion Service");
        // 00001810-0000-1000-8000-00805f9b34fb
        uuidToName.put("00001810-0000-1000-8000-00805f9b34fb", "Blood Pressure Service");
        // 00001802-0000-1000-8000-00805f9b34fb
        uuidToName.put("00001802-0000-1000-8000-00805f9b34fb", "Immediate Alert Service");
        // 00001808-0000-1000-8000-00805f9b34fb
        uuidToName.put("00001808-0000-1000-8000-00805f9b34fb", "Glucose Service");
        // 00001809-0000-1000-8000-00805f9b34fb
        uuidToName.put("00001809-0000-1000-8000-00805f9b34fb", "Health Thermometer Service");
        // 0000180f-0000-1000-8000-00805f9b34fb
        uuidToName.put("0000180f-0000-1000-8000-00805f9b34fb", "Battery Service");
        // 00001812-0000-1000-8000-00805f9b34fb
        uuidToName.put("00001812-0000-1000-8000-00805f9b34fb", "Human Interface Device");
        // 00001813-0000-1000-8000-00805f9b34fb
        uuidToName.put("00001813-0000-1000-8000-00805f9b34fb", "Scan Parameters");
        // 00001819-0000-1000-8000-00805f9b34fb
        uuidToName.put("00001819-0000-1000-8000-00805f9b34fb", "Location & Nav Service");
        // 0000180e-0000-1000-8000-00805f9b34fb
        uuidToName.put("0000180e-0000-1000-8000-00805f9b34fb", "Phone Alert Status Service");
        // 00001803-0000-1000-8000-00805f9b34fb
        uuidToName.put("00001803-0000-1000-8000-00805f9b34fb", "Link Loss");
        // 00001804-0000-1000-8000-00805f9b34fb
        uuidToName.put("00001804-0000-1000-8000-00805f9b34fb", "Tx Power");
        // 00001805-0000-1000-8000-00805f9b34fb
        uuidToName.put("00001805-0000-1000-8000-00805f9b34fb", "Current Time Service");
        // 00001807-0000-1000-8000-00805f9b34fb
        uuidToName.put("00001807-0000-1000-8000-00805f9b34fb", "Next Dst Change Service");
        // 00001806-0000-1000-8000-00805f9b34fb
        uuidToName.put("00001806-0000-1000-8000-00805f9b34fb", "Reference Time Service");
        // 00001800-0000-1000-8000-00805f9b34fb
        uuidToName.put("00001800-0000-1000-8000-00805f9b34fb", "GAP");
        // 00001801-0000-1000-8000-00805f9b34fb
        uuidToName.put("00001801-0000-1000-8000-00805f9b34fb", "GATT");

        // Weather meter
        uuidToName.put(WEATHERMETER_SERVICE, "Weathermeter Service");

        // Radar
        uuidToName.put(RADAR_SERVICE, "Radar Service");

        // Stryd
        uuidToName.put(STRYD_SERVICE, "Stryd Service");

        // These four services are named for lookup even though only the environmental service is
        // among the scan filters.
        uuidToName.put(ENVIRONMENTAL_SERVICE, "Environmental Service");
        uuidToName.put(CONTINOUS_GLUCOSE_SERVICE, "Continuous Glucose Service");
        uuidToName.put(PULSE_OXYGEN_SERVICE, "Pulse Oxygen Service");
        uuidToName.put(FITNESS_MACHINE_SERVICE, "Fitness Machine Service");

        // Core temperature is named at both levels, service here and data characteristic further
        // down, so lookup can label either.
        uuidToName.put(CORE_TEMPERATURE_SERVICE, "Core Temperature Service");
        // 0000ffe0-0000-1000-8000-00805f9b34fb
        uuidToName.put(TI_TEMP_HYDRO_SERVICE, "Temp Hydro Service");
        // 71261000-3692-ae93-e711-472ba41689c9
        uuidToName.put(BT_FLARE_SERVICE, "Bontrager Flare Service");

        // Characteristics.
        // 00002a37-0000-1000-8000-00805f9b34fb
        uuidToName.put(HEART_RATE_MEASUREMENT, "Heart Rate Measurement");

        // Body sensor location and the heart rate control point join the measurement entry, giving
        // all three heart rate characteristics a name.
        uuidToName.put(BODY_SENSOR_LOCATION, "Body Sensor Location");
        uuidToName.put(HEART_RATE_CONTROL_POINT, "Heart Rate Control Point");

        // The names are free text shown as written. Only the UUID keys matter for matching, so
        // changing a name changes just what lookup returns.
        uuidToName.put(CYCLING_SPEED_AND_CADENCE_MEASUREMENT, "Cyceling SC Measurment");
        uuidToName.put(CYCLING_SPEED_AND_CADENCE_FEATURE, "Cyceling SC Feature");
        // Short id 0x2A5D is given the generic name Sensor Location, so a caller sees no hint of
        // cycling in the returned text.
        uuidToName.put(SPEED_AND_CADENCE_SENSOR_LOCATION, "Sensor Location");
        uuidToName.put(SPEED_AND_CADENCE_CONTROL_POINT, "SC Control Point");

        // Running speed and cadence has only measurement and feature entries here. Any other
        // characteristic of that service falls back to the caller's default.
        uuidToName.put(RUNNING_SPEED_AND_CADENCE_MEASUREMENT, "Running SC Measurment");
        uuidToName.put(RUNNING_SPEED_AND_CADENCE_FEATURE, "Running SC Feature");

        // All four cycling power characteristics are named, including the vector 0x2A64 and the
        // control point 0x2A66.
        uuidToName.put(CYCLING_POWER_MEASUREMENT, "Cyceling Power Measurment");
        uuidToName.put(CYCLING_POWER_FEATURE, "Cyceling Power Feature");
        uuidToName.put(CYCLING_POWER_VECTOR, "Cyceling Power Vector");
        uuidToName.put(CYCLING_POWER_CONTROL_POINT, "Cyceling Power Control Point");

        // A base-form characteristic with no service constant of its own. It is named here so it
        // resolves wherever it appears.
        uuidToName.put(TEMPERATURE_MEASUREMENT, "Temperature Measurment");

        // GAP
        // 0x2A00
        uuidToName.put(DEVICE_NAME, "Device Name");
        // 0x2A01
        uuidToName.put(APEARENCE, "Apearence");
        // 0x2A02
        uuidToName.put(PERIPHERAL_PRIVACY_FLAG, "peripheral privacy flag");
        // 0x2A03
        uuidToName.put(RECONECTION_ADDRESS, "Reconection address");
        // 0x2A04
        uuidToName.put(PREFERED_CONNECTION_PARAMS, "Peripheral prefered connection parameters");

        // GATT
        // 0x2a05
        uuidToName.put(SERVICE_CHANGED, "Service Changed");

        // Battery
        // 0x2a19
        uuidToName.put(BATTERY_LEVEL, "Battery Level");
        //Device service
        // 0x2a29
        uuidToName.put(DEVICE_INFORMATION_MANFACTURER_NAME, "Manufacturer Name String");
        // 0x2a24
        uuidToName.put(DEVICE_INFORMATION_MODEL_NUMBER, "Model Number String");
        // 0x2a25
        uuidToName.put(DEVICE_INFORMATION_SERIAL_NUMBER, "Serial Number String");
        // 0x2a27
        uuidToName.put(DEVICE_INFORMATION_HARDWARE_REVISION, "Hardware revision String");
        // 0x2A26
        uuidToName.put(DEVICE_INFORMATION_FIRMWARE_REVISION, "Firmware revision String");
        // 0x2A28
        uuidToName.put(DEVICE_INFORMATION_SOFTWARE_REVISION, "Software revision String");

        //// Stryd Data.
        // 7e78aa19-72cd-d3b8-a81f-5b7e589bea0f
        uuidToName.put(STRYD_RUNNING_DYNAMICS_MEASUREMENT, "Stryd Running Dynamics Measurement");

        // Named under the radar service UUID family: the same string as RADAR_SERVICE except 3203
        // in place of 3200 in the first field.
        uuidToName.put(GARMIN_VARIA_RADAR_DATA, "Garmin Varia Radar Data");
        // Pairs with the Core Temperature Service entry above, so both the service and its data
        // characteristic resolve.
        uuidToName.put(CORE_TEMPERATURE_DATA, "Core Temperature Data");
        //0000fff3-0000-1000-8000-00805f9b34fb
        uuidToName.put(TI_TEMP_HYDRO_DATA, "Temp Hydro Data");
        // 71261001-3692-ae93-e711-472ba41689c9
        uuidToName.put(BOTNRAGER_FLARE_LIGHT_STATE, "Bt Flare Light State");
        // 71261100-3692-ae93-e711-472ba41689c9
        uuidToName.put(BT_FLARE_MODE_NAME, "Bt Flare Mode Name");


        // 00002a23-0000-1000-8000-00805f9b34fb 	System ID
        uuidToName.put(DEVICE_INFORMATION_SYSTEM_ID, "System Id");
        // 00002a2a-0000-1000-8000-00805f9b34fb 	IEEE 11073-20601 Regulatory Certification Data List
        uuidToName.put(DEVICE_INFORMATION_REGULATORY_CERT, "Regulatory Certification Data List");
        // 00002a50-0000-1000-8000-00805f9b34fb 	PnP ID
        uuidToName.put(DEVICE_INFORMATION_PNP_ID, "PnP Id");

        // temp  f000aa00-0451-4000-b000-000000000000
        uuidToName.put(TI_IR_TEMPERATURE_SERVICE, "TI_IR_TEMPERATURE_SERVICE");
        // accell
        uuidToName.put("f000aa10-0451-4000-b000-000000000000", "TI_ACCELOROMETER_SERVICE");
        // hum
        uuidToName.put(TI_HUMIDITY_SERVICE, "TI_HUMIDITY_SERVICE");
        // mag
        uuidToName.put("f000aa30-0451-4000-b000-000000000000", "TI_MAGNETOMETER_SERVICE");
        // ba
        uuidToName.put("f000aa40-0451-4000-b000-000000000000", "TI_BAROMETER_SERVICE");
        // gyro
        uuidToName.put("f000aa50-0451-4000-b000-000000000000", "TI_GYROSCOPE_SERVICE");
        // test
        uuidToName.put("f000aa60-0451-4000-b000-000000000000", "TI_TEST_SERVICE");
        // conection control
        uuidToName.put("f000ccc0-0451-4000-b000-000000000000", "TI_CONNECTION_CONTROL_SERVICE");
        // OAD
        uuidToName.put("f000ffc0-0451-4000-b000-000000000000", "TI_OAD_SERVICE");

        //// TI Temperature Sensor
        // f000aa01-0451-4000-b000-000000000000
        uuidToName.put(TI_IR_TEMPERATURE_DATA, "TI_IR_TEMPERATURE_DATA");
        // f000aa02-0451-4000-b000-000000000000
        uuidToName.put(TI_IR_TEMPERATURE_CONFIG, "TI_IR_TEMPERATURE_CONFIG");
        //// TI Accelerometer Sensor
        // f000aa11-0451-4000-b000-000000000000
        uuidToName.put(TI_ACCELOROMETER_DATA, "TI_ACCELOROMETER_DATA");
        // f000aa12-0451-4000-b000-000000000000
        uuidToName.put(TI_ACCELOROMETER_CONFIG, "TI_ACCELOROMETER_CONFIG");
        // f000aa13-0451-4000-b000-000000000000
        uuidToName.put(TI_ACCELOROMETER_PERIOD, "TI_ACCELOROMETER_PERIOD");
        //// TI Humidity Sensor
        // f000aa21-0451-4000-b000-000000000000
        uuidToName.put(TI_HUMIDITY_DATA, "TI_HUMIDITY_DATA");
        // f000aa22-0451-4000-b000-000000000000
        uuidToName.put(TI_HUMIDITY_CONFIG, "TI_HUMIDITY_CONFIG");
        //// TI Magnetometer Sensor
        // f000aa31-0451-4000-b000-000000000000
        uuidToName.put("f000aa31-0451-4000-b000-000000000000", "TI_MAGNETOMETER_DATA");
        // f000aa32-0451-4000-b000-000000000000
        uuidToName.put("f000aa32-0451-4000-b000-000000000000", "TI_MAGNETOMETER_CONFIG");
        // f000aa33-0451-4000-b000-000000000000
        uuidToName.put("f000aa33-0451-4000-b000-000000000000", "TI_MAGNETOMETER_PERIOD");

        //// TI Barometric Pressure Sensor
        // f000aa41-0451-4000-b000-000000000000
        uuidToName.put("f000aa41-0451-4000-b000-000000000000", "TI_BAROMETER_DATA");
        // f000aa42-0451-4000-b000-000000000000
        uuidToName.put("f000aa42-0451-4000-b000-000000000000", "TI_BAROMETER_CONFIG");
        // f000aa43-0451-4000-b000-000000000000
        uuidToName.put("f000aa43-0451-4000-b000-000000000000", "TI_BAROMETER_CALIBRATION");

        //// TI Gyroscope Sensor
        // f000aa51-0451-4000-b000-000000000000
        uuidToName.put("f000aa51-0451-4000-b000-000000000000", "TI_GYROSCOPE_DATA");
        // f000aa52-0451-4000-b000-000000000000
        uuidToName.put("f000aa52-0451-4000-b000-000000000000", "TI_GYROSCOPE_CONFIG");

        // Keypress
        // 0xffe1
        uuidToName.put(TI_SIMPLE_KEYS_STATE, "TI_SIMPLE_KEYS_STATE");
        //// TI Test
        // f000aa61-0451-4000-b000-000000000000
        uuidToName.put(TI_TEST_DATA, "TI_TEST_DATA");
        // f000aa62-0451-4000-b000-000000000000
        uuidToName.put(TI_TEST_CONFIG, "TI_TEST_CONFIG");

        // TI Connection Control
        // f000ccc1-0451-4000-b000-000000000000
        uuidToName.put("f000ccc1-0451-4000-b000-000000000000", "TI_CONNECTION_PARAMETERS");
        // f000ccc2-0451-4000-b000-000000000000
        uuidToName.put("f000ccc2-0451-4000-b000-000000000000", "TI_CONNECTION_REQUEST_PARAMETERS");
        // f000ccc3-0451-4000-b000-000000000000
        uuidToName.put("f000ccc3-0451-4000-b000-000000000000", "TI_CONNECTION_DISCONNECT_REQUEST");

        // TI OAD
        // f000ffc1-0451-4000-b000-000000000000
        uuidToName.put("f000ffc1-0451-4000-b000-000000000000", "TI_OAD_IMAGE_IDENTIFY");
        // f000ffc2-0451-4000-b000-000000000000
        uuidToName.put("f000ffc2-0451-4000-b000-000000000000", "TI_OAD_IMAGE_BLOCK");

        // a026ee01-0a7d-4ab3-97fa-f1500f9feb8b
        uuidToName.put(STAGES_FIRMWARE, "STAGES FIRMWARE");
        // a026e002-0a7d-4ab3-97fa-f1500f9feb8b
        uuidToName.put(STAGES_FIRMWARE_CONTROL_POINT, "STAGES FIRMWARE_CONTROL_POINT");
        // a026e004-0a7d-4ab3-97fa-f1500f9feb8b
        uuidToName.put(STAGES_FIRMWARE_DEBUG, "STAGES FIRMWARE_DEBUG");
        // a026e005-0a7d-4ab3-97fa-f1500f9feb8b
        uuidToName.put(STAGES_POWER_METER_WAHOO_CONTROL_POINT, "STAGES CYC_POWER_METER_WAHOO_CONTROL_POINT");

        // 961f0005-d2d6-43e3-a417-3bb8217e0e01
        uuidToName.put(WEATHERTER_WIND_DATA, "WEATHERMETER_WIND_DATA");

    }


    /**
     * Looks up a UUID string by exact, case-sensitive match and returns defaultName, which may
     * itself be null, when the string is not a key. A null uuid is accepted, since HashMap.get
     * treats null as a key that is not present here, so it also yields defaultName. Example:
     * lookup(HEART_RATE_MEASUREMENT, "Unknown") returns Heart Rate Measurement, while the same
     * UUID in upper case returns Unknown.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = uuidToName.get(uuid);
        // No put stores a null name, so a null result can only mean a missing key, and only then
        // is the caller's default used.
        return name == null ? defaultName : name;
    }
}
