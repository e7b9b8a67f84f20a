/*
 * Mirrors one ant_sensor row through the content resolver. A sensor either starts blank (InitBase)
 * or is built from a row uri and loaded at once; LoadFromUri copies the columns into fields,
 * SaveToUri inserts or updates all of them, and SaveStateToUri, SaveNameToUri and setmChannelState
 * write subsets. The partial writes do nothing until mUri is set by SaveToUri or setUriFromIds.
 * Setters only change memory, so a change reaches the row only through one of these save calls.
 * The extra_string column is read and rewritten as key=value lines by the extra string helpers,
 * which also hold the Bluetooth settings.
 */
package com.welmelio.android.ipantmanapi;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-memory copy of one row of the ant_sensor table served by DbProvider. It loads the row from
 * mUri, writes it back, and keeps the extra string as newline separated key=value pairs.
 */
public class SensorBase {

    private static final Logger log = LoggerFactory.getLogger(SensorBase.class);

    /**
     * Channel state, stored by name in state_string.
     */
    public enum ChannelStates {
        /**
         * Rows store these by name, so renaming a constant makes old rows match nothing, and
         * LoadFromUri then keeps the state it already had.
         */
        CLOSED, SEARCHING, TRACKING, RE_SEARCHING, OFFLINE, SECONDARY
    }

    /**
     * Battery state, stored by ordinal in bat_state. Only the first five are levels.
     */
    public enum BatteryState {
        /**
         * Rows store the ordinal, so reordering or inserting constants changes what stored rows
         * mean; for example a stored 3 loads as LOW.
         */
        NEW, GOOD, OK, LOW, CRITICAL, CHARGING, UNKNOWEN
    }

    /**
     * The ant_sensor columns in DbProvider's order.
     */
    public static final String[] PROJECTION = { "_id", "name", "type", "t_type", "dev_id", "bat_time", "man_id", "model_no", "hw_ve", "sw_ve", "sn",
            "bat_volt", "bat_state", "type_string", "state_string", "pair_flags", "extra_int", "extra_string", "quality_session", "quality_recent" };
    /**
     * Same array object as PROJECTION, not a copy, so writing into either one changes both.
     */
    public static final String[] SENSOR_PROJECTION = PROJECTION;

    /**
     * Every load and save goes through this context's content resolver.
     */
    protected Context mContext;
    /** The row, null until the sensor is saved or found. */
    protected Uri mUri;
    /** Cursor of the last load, kept for observers. */
    protected Cursor mCursor;
    /**
     * The row _id, 0 until the sensor is stored; it is kept equal to the last path segment of
     * mUri.
     */
    protected int mDbId;
    protected String mName;
    /** Device type; bit 0x80 is the pairing bit. */
    protected short mType;
    protected byte mTransType;
    protected short mDevId;
    /** Battery operating time in seconds. */
    protected int mBatTime;
    protected short mManId;
    protected short mModelNo;
    protected byte mHwVe;
    protected byte mSwVe;
    protected int mSN;
    protected float mBatVoltage;
    protected BatteryState mBatState;
    protected int mPairFlags;
    protected int mExtraInt;
    protected String mExtraString;
    protected float mQualitySession;
    /** Stored as quality_recent. */
    protected float mQuality;
    protected ChannelStates mChannelState;
    /** 0 lets the channel switch to the longest search once data is seen. */
    protected int mSearchTimeout;

    /**
     * Builds a blank sensor with no database access; it is stored only by a later SaveToUri.
     */
    public SensorBase(Context context) {
        mContext = context;
        InitBase();
    }

    /**
     * When the uri has no row, LoadFromUri only logs a warning: the fields keep the InitBase
     * defaults while mUri and mDbId still point at the uri.
     */
    public SensorBase(Context context, Uri uri) {
        this(context);
        mUri = uri;
        mDbId = (int) ContentUris.parseId(uri);
        LoadFromUri();
    }

    /**
     * Also clears mUri, so calling this on a stored sensor detaches it and the next SaveToUri
     * inserts a new row; mContext and mCursor are left as they are.
     */
    public void InitBase() {
        mUri = null;
        mDbId = 0;
        mName = "";
        mType = 0;
        mTransType = 0;
        mDevId = 0;
        mBatTime = 0;
        mManId = 0;
        mModelNo = 0;
        mHwVe = 0;
        mSwVe = 0;
        mSN = 0;
        mBatVoltage = 0.0f;
        mBatState = BatteryState.UNKNOWEN;
        mPairFlags = 0;
        mExtraInt = 0;
        mExtraString = "";
        mQualitySession = 0.0f;
        mQuality = 0.0f;
        mChannelState = ChannelStates.CLOSED;
        mSearchTimeout = 0;
    }

    /**
     * Reads every column of mUri's row. The cursor is kept for getmCursor() until the next load
     * or close.
     */
    public void LoadFromUri() {
        // The earlier cursor is closed before it is replaced, so repeated loads hold only one
        // cursor open.
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = mContext.getContentResolver().query(mUri, PROJECTION, null, null, null);
        // A null or empty cursor leaves every field unchanged.
        if ((mCursor != null) && mCursor.moveToFirst()) {
            mDbId = mCursor.getInt(0);
            mName = mCursor.getString(1);
            mType = mCursor.getShort(2);
            // The cast keeps only the low 8 bits, so a stored 200 reads back as -56.
            mTransType = (byte) mCursor.getInt(3);
            mDevId = mCursor.getShort(4);
            mBatTime = mCursor.getInt(5);
            mManId = mCursor.getShort(6);
            mModelNo = mCursor.getShort(7);
            mHwVe = (byte) mCursor.getInt(8);
            mSwVe = (byte) mCursor.getInt(9);
            mSN = mCursor.getInt(10);
            mBatVoltage = mCursor.getFloat(11);
            int bState = mCursor.getInt(12);
            // Out-of-range ordinals fall back to UNKNOWEN: 2 gives OK, while 7 or -1 give
            // UNKNOWEN.
            mBatState = (bState >= 0 && bState < BatteryState.values().length) ? BatteryState.values()[bState] : BatteryState.UNKNOWEN;
            // type_string (13) follows mType; a state_string that names no state leaves the state as it is.
            for (ChannelStates state : ChannelStates.values()) {
                // A null state_string equals no name, so it also leaves the state unchanged.
                if (state.name().equals(mCursor.getString(14))) {
                    mChannelState = state;
                }
            }
            mPairFlags = mCursor.getInt(15);
            mExtraInt = mCursor.getInt(16);
            mExtraString = mCursor.getString(17);
            mQualitySession = mCursor.getFloat(18);
            mQuality = mCursor.getFloat(19);
        } else {
            log.warn("LoadFromUri no row for :{}", mUri);
        }
    }

    /**
     * The columns that change while a sensor runs.
     */
    protected ContentValues getStateValues() {
        // Leaves out name, type, t_type, dev_id, type_string and pair_flags, so SaveStateToUri
        // never touches a sensor's identity columns.
        ContentValues values = new ContentValues();
        values.put("bat_time", mBatTime);
        values.put("man_id", mManId);
        values.put("model_no", mModelNo);
        values.put("hw_ve", mHwVe);
        values.put("sw_ve", mSwVe);
        values.put("sn", mSN);
        values.put("bat_volt", mBatVoltage);
        values.put("bat_state", mBatState.ordinal());
        values.put("state_string", mChannelState.name());
        values.put("extra_int", mExtraInt);
        values.put("extra_string", mExtraString);
        values.put("quality_session", mQualitySession);
        values.put("quality_recent", mQuality);
        return values;
    }

    /**
     * Writes every column: inserts a new row when there is no uri yet, otherwise updates it.
     */
    public void SaveToUri() {
        // Starts from the state columns and adds the identity ones; type_string is computed from
        // mType at save time, so it follows any type change.
        ContentValues values = getStateValues();
        values.put("name", mName);
        values.put("type", mType);
        values.put("t_type", mTransType);
        values.put("dev_id", mDevId);
        values.put("type_string", getmTypeString());
        values.put("pair_flags", mPairFlags);
        if (mUri == null) {
            // If the insert returns null, mUri stays null and the next SaveToUri tries another
            // insert.
            mUri = mContext.getContentResolver().insert(IpAntManApi.CONTENT_URI, values);
            if (mUri != null) {
                mDbId = (int) ContentUris.parseId(mUri);
            }
            log.info("SaveToUri new sensor :{}", mUri);
        } else {
            // The update targets the row uri alone, with no selection.
            mContext.getContentResolver().update(mUri, values, null, null);
        }
    }

    /**
     * Writes the state columns of a stored sensor; does nothing before it is stored.
     */
    public void SaveStateToUri() {
        // State set before the first SaveToUri therefore reaches the row only through that
        // SaveToUri.
        if (mUri != null) {
            mContext.getContentResolver().update(mUri, getStateValues(), null, null);
        }
    }

    /**
     * Writes only the name column, and only for a stored sensor.
     */
    public void SaveNameToUri() {
        if (mUri != null) {
            ContentValues values = new ContentValues();
            values.put("name", mName);
            mContext.getContentResolver().update(mUri, values, null, null);
        }
    }

    /**
     * Finds the stored sensor with this type and device id and takes its uri.
     *
     * @return true if found; otherwise mUri is left as it is.
     */
    public boolean setUriFromIds() {
        // Only mUri and mDbId change; the fields are not read from the match, so call LoadFromUri
        // to get them. The cursor is closed here, not kept.
        boolean found = false;
        // Type is matched as its low byte read unsigned, which for a type in 0..255 is the number
        // SaveToUri stored; sorting by _id descending makes the newest of several matching rows
        // win.
        Cursor cursor = mContext.getContentResolver().query(IpAntManApi.CONTENT_URI, PROJECTION, "((type=?) AND (dev_id=?))",
                new String[] { "" + (mType & 0xff), "" + mDevId }, "_id DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                mDbId = cursor.getInt(0);
                mUri = ContentUris.withAppendedId(IpAntManApi.CONTENT_URI, mDbId);
                found = true;
            }
            cursor.close();
        }
        return found;
    }

    /**
     * Releases the cursor; the fields stay readable.
     */
    public void close() {
        // Nulling the field keeps a second close or a later LoadFromUri from closing the same
        // cursor twice.
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }

    /**
     * Returns the value after the first '=' of the first line whose key matches, so the value may
     * itself hold '=': with "a=1\nb=x=y", key b gives "x=y". Lines without '=' or starting with it
     * are skipped; a missing key gives null and "key=" gives "".
     */
    public String getExtraStringParam(String key) {
        for (String line : mExtraString.split("\n")) {
            int idx = line.indexOf('=');
            if ((idx > 0) && line.substring(0, idx).equals(key)) {
                return line.substring(idx + 1);
            }
        }
        return null;
    }

    /**
     * Sets or replaces key; a null value removes it. The row is written by the next save.
     */
    public void setExtraStringParam(String key, String value) {
        // Drops empty lines and every line for the key, so duplicates collapse into one, then
        // appends the new pair at the end: "a=1\nb=2" with a=3 becomes "b=2\na=3". The match is on
        // key + "=", so key a leaves a line ab=5 in place.
        ArrayList<String> lines = new ArrayList<String>();
        for (String line : mExtraString.split("\n")) {
            if ((line.length() > 0) && !line.startsWith(key + "=")) {
                lines.add(line);
            }
        }
        if (value != null) {
            lines.add(key + "=" + value);
        }
        mExtraString = String.join("\n", lines);
    }

    /**
     * True only for a non-empty address, so a stored "bt_mac_address=" counts as not Bluetooth.
     */
    public boolean isBt() {
        String mac = getBtMacAddress();
        return (mac != null) && (mac.length() > 0);
    }

    public String getBtMacAddress() {
        return getExtraStringParam("bt_mac_address");
    }

    public void setBtMacAddress(String address) {
        setExtraStringParam("bt_mac_address", address);
    }

    /**
     * Only the key's presence counts, whatever its value.
     */
    public boolean isBtle() {
        return getExtraStringParam("btle_type") != null;
    }

    /**
     * Marks the sensor as BTLE with the mask of the data types it has shown.
     */
    public void setBtle(int mask) {
        // The mask is stored as decimal text: 5 becomes the line btle_type=5.
        setExtraStringParam("btle_type", "" + mask);
    }

    public int getBtleType() {
        String type = getExtraStringParam("btle_type");
        // An absent key gives 0; otherwise the stored text goes through Integer.parseInt.
        return (type == null) ? 0 : Integer.parseInt(type);
    }

    public void setBtDecodeType(String style) {
        setExtraStringParam("bt_decode_type", style);
    }

    public String getBtDecodeType() {
        return getExtraStringParam("bt_decode_type");
    }

    public String GetBatTimeString() {
        return GetBatTimeString(mBatTime);
    }

    public String GetBatTimeString(int seconds) {
        // Splits seconds into days and a 24 hour clock: 90061 gives "1d 01:01:01". Locale.US keeps
        // the digits ASCII.
        return String.format(Locale.US, "%dd %02d:%02d:%02d", seconds / 86400, (seconds / 3600) % 24, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * Name of an ANT+ device type; the pairing bit is ignored.
     */
    public static String getTypeString(int type) {
        // The mask drops the pairing bit, so 248 and 120 both give "Heart Rate".
        switch (type & 0x7f) {
        case 1:
            return "Core Temperature";
        case 11:
            return "Bike Power";
        case 15:
            return "Speed & Distance";
        case 16:
            return "Controls";
        case 17:
            return "Fitness Equipment";
        case 18:
            return "Blood Pressure";
        case 19:
            return "Geocache";
        case 20:
            return "LEV";
        case 25:
            return "Environment";
        case 30:
            return "Running Dynamics";
        case 31:
            return "Muscle Oxygen";
        case 34:
            return "Shifting";
        case 35:
            return "Bike Light";
        case 36:
            return "Bike Light Shared";
        case 40:
            return "Bike Radar";
        case 48:
            return "Tyre Pressure";
        case 115:
            return "Dropper";
        case 116:
            return "Suspension";
        case 119:
            return "Weight Scale";
        case 120:
            return "Heart Rate";
        case 121:
            return "Bike Speed & Cadence";
        case 122:
            return "Bike Cadence";
        case 123:
            return "Bike Speed";
        case 124:
            return "Stride Speed & Distance";
        case 126:
            return "Anemometer";
        case 127:
            return "Multi Type Device";
        default:
            return "Unknown";
        }
    }

    /**
     * Null before the first load and after close; LoadFromUri closes it, so callers should not
     * keep it past the next load.
     */
    public Cursor getmCursor() {
        return mCursor;
    }

    public Uri getmUri() {
        return mUri;
    }

    public int getmDbId() {
        return mDbId;
    }

    /**
     * Reads the short as unsigned: a stored -1 gives 65535.
     */
    public int getIntDevId() {
        return mDevId & 0xffff;
    }

    /**
     * Changes the state and, for a stored sensor, writes state_string when it changed.
     */
    public void setmChannelState(ChannelStates state) {
        // The change is found before the field is overwritten; an equal state or an unstored
        // sensor causes no database write.
        boolean changed = state != mChannelState;
        mChannelState = state;
        if (changed && (mUri != null)) {
            ContentValues values = new ContentValues();
            values.put("state_string", state.name());
            mContext.getContentResolver().update(mUri, values, null, null);
        }
    }

    public ChannelStates getmChannelState() {
        return mChannelState;
    }

    public String getmStateString() {
        return mChannelState.name();
    }

    public String getmTypeString() {
        return getTypeString(mType);
    }

    // Getters, setters and isDefm* (value set, not the default) of the columns.
    public String getmName() { return mName; }
    /**
     * Memory only; SaveNameToUri or SaveToUri stores it.
     */
    public void setmName(String name) { mName = name; }
    public short getmType() { return mType; }
    public void setmType(short type) { mType = type; }
    /**
     * Zero counts as unset, so a real value of 0 can't be told apart from the default; the other
     * isDefm checks work the same way.
     */
    public boolean isDefmType() { return mType != 0; }
    public byte getmTransType() { return mTransType; }
    public void setmTransType(byte transType) { mTransType = transType; }
    public boolean isDefmTransType() { return mTransType != 0; }
    public short getmDevId() { return mDevId; }
    public void setmDevId(short devId) { mDevId = devId; }
    public boolean isDefmDevId() { return mDevId != 0; }
    public int getmBatTime() { return mBatTime; }
    public void setmBatTime(int batTime) { mBatTime = batTime; }
    public boolean isDefmBatTime() { return mBatTime != 0; }
    public short getmManId() { return mManId; }
    public void setmManId(short manId) { mManId = manId; }
    public boolean isDefmManId() { return mManId != 0; }
    public short getmModelNo() { return mModelNo; }
    public void setmModelNo(short modelNo) { mModelNo = modelNo; }
    public boolean isDefmModelNo() { return mModelNo != 0; }
    public byte getmHwVe() { return mHwVe; }
    public void setmHwVe(byte hwVe) { mHwVe = hwVe; }
    public boolean isDefmHwVe() { return mHwVe != 0; }
    public byte getmSwVe() { return mSwVe; }
    public void setmSwVe(byte swVe) { mSwVe = swVe; }
    public boolean isDefmSwVe() { return mSwVe != 0; }
    public int getmSN() { return mSN; }
    public void setmSN(int sn) { mSN = sn; }
    public boolean isDefmSN() { return mSN != 0; }
    public float getmBatVolt() { return mBatVoltage; }
    public void setmBatVolt(float batVolt) { mBatVoltage = batVolt; }
    public boolean isDefmBatVolt() { return mBatVoltage != 0.0f; }
    public BatteryState getmBatState() { return mBatState; }
    public void setmBatState(BatteryState batState) { mBatState = batState; }
    /**
     * UNKNOWEN is the value InitBase sets and that out-of-range ordinals load as.
     */
    public boolean isDefmBatState() { return mBatState != BatteryState.UNKNOWEN; }
    public int getmPairFlags() { return mPairFlags; }
    public void setmPairFlags(int pairFlags) { mPairFlags = pairFlags; }
    public boolean isDefmPairFlags() { return mPairFlags != 0; }
    public int getmExtraInt() { return mExtraInt; }
    public void setmExtraInt(int extraInt) { mExtraInt = extraInt; }
    public boolean isDefmExtraInt() { return mExtraInt != 0; }
    public String getmExtraString() { return mExtraString; }
    public void setmExtraString(String extraString) { mExtraString = extraString; }
    public boolean isDefmExtraString() { return mExtraString.length() > 0; }
    public float getmQualitySession() { return mQualitySession; }
    public void setmQualitySession(float quality) { mQualitySession = quality; }
    public boolean isDefmQualitySession() { return mQualitySession != 0.0f; }
    /**
     * Backed by mQuality, which is stored as quality_recent.
     */
    public float getmQualityRecent() { return mQuality; }
    public void setmQualityRecent(float quality) { mQuality = quality; }
    public boolean isDefmQualityRecent() { return mQuality != 0.0f; }
}
