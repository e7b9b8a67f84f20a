package com.welmelio.android.ipantman.sensors;

import android.content.Context;
import android.content.Intent;

import com.welmelio.android.ipantman.R;

/**
 * State and capabilities of one bike light or sub-light, from the ANT+ bike light pages 1 and 3
 * (state), 2 and 4 (capabilities) and 19 (battery percent).
 * The packed form kept in the sensor's extra_int is laid out as page 2 sends it: byte 0 is the
 * light properties byte (bit 0 auto intensity capable, bit 1 high/low beam capable, bits 2-7 the
 * number of modes, standard and custom), bits 8-23 the supported standard modes (bit n set for mode
 * n) and bits 24-31 the current mode. BTLE flare lights store 0xFC in byte 0, a mode count of 63.
 * Changes of a main light (sub-light 0) are broadcast for its dbid as BTLE lights do.
 */
public class LightState {

    /** ANT+ standard modes 1-14; custom modes count down from 63. */
    private static final String[] MODE_NAMES = { "", "Steady 81-100%", "Steady 61-80%", "Steady 41-60%", "Steady 21-40%",
            "Steady 0-20%", "Slow flash", "Fast flash", "Random flash", "Auto", "Left signal (self cancelling)", "Left signal",
            "Right signal (self cancelling)", "Right signal", "Hazard" };
    private static final String[] TYPE_NAMES = { "Headlight", "Reserved", "Taillight", "Signal", "Signal left", "Signal right",
            "Reserved", "Other" };

    private final Context context;
    private int dbid;
    private int light;
    private int subLight;
    private int lightType;
    private int battery;
    /** Light state byte: bit 1 high beam, bits 2-7 the mode. */
    private int state;
    /** -1 until the first state, so that one always counts as a change. 0xFE is auto. */
    private int intensity = -1;
    private int lastOnMode;
    private int batPercent = -1;
    private int caps;
    private int standardModes;
    private int batteryCapacity;
    private int lightTypes;
    private int maxSecondaries;

    public LightState(Context context) {
        this.context = context;
    }

    /**
     * Takes the type (page 1 byte 2 bits 2-4), the battery status (1 new .. 6 charging), the light
     * state byte and the intensity.
     *
     * @return true when any of them changed
     */
    public boolean updateSubLightState(int dbid, int light, int subLight, int lightType, int battery, int state, int intensity) {
        // The first call always reports a change, because intensity starts at -1.
        boolean changed = lightType != this.lightType || battery != this.battery || state != this.state || intensity != this.intensity;
        this.dbid = dbid;
        this.light = light;
        this.subLight = subLight;
        this.lightType = lightType;
        this.battery = battery;
        this.state = state;
        this.intensity = intensity;
        // Off (mode 0) is not remembered, so lastOnMode keeps the mode to restore when the light
        // goes back on.
        if (getModeInt() != 0) {
            lastOnMode = getModeInt();
        }
        // Only sub-light 0 broadcasts; other sub-lights just return the flag.
        if (changed && subLight == 0) {
            context.sendBroadcast(new Intent("com.welmelio.android.IpAntMan.event.BIKE_LIGHT").putExtra("state", getModeInt())
                    .putExtra("state_string", getModeString()).putExtra("bd_id", dbid));
        }
        return changed;
    }

    /**
     * Takes the light properties byte (any bits above it are dropped), the battery capacity in
     * units of 200 mAh, the standard modes bit field, the light types bit field and the byte whose
     * bits 0-3 give the number of secondary lights supported.
     *
     * @return true when any of them changed
     */
    public boolean updateSubLightCaps(int dbid, int light, int subLight, int properties, int batteryCapacity, int standardModes,
            int lightTypes, int maxSecondaries) {
        // Properties are masked to a byte before comparing, as they are stored that way.
        boolean changed = (properties & 0xFF) != caps || batteryCapacity != this.batteryCapacity || standardModes != this.standardModes
                || lightTypes != this.lightTypes || maxSecondaries != this.maxSecondaries;
        this.dbid = dbid;
        this.light = light;
        this.subLight = subLight;
        caps = properties & 0xFF;
        this.batteryCapacity = batteryCapacity;
        this.standardModes = standardModes;
        this.lightTypes = lightTypes;
        this.maxSecondaries = maxSecondaries;
        if (changed && subLight == 0) {
            context.sendBroadcast(new Intent("com.welmelio.android.IpAntMan.event.BIKE_LIGHT_CAPS").putExtra("modes", standardModes)
                    .putExtra("bd_id", dbid));
        }
        return changed;
    }

    public void updateSubLightBatPercent(int dbid, int percent) {
        this.dbid = dbid;
        batPercent = percent;
    }

    public int getPackedCapsState() {
        // Example: caps 0x3B (auto, beam, 14 modes), standardModes 0x0006, mode 2 packs to
        // 0x0200063B.
        return caps | (standardModes & 0xFFFF) << 8 | getModeInt() << 24;
    }

    public void setPackedCapsState(int packed) {
        caps = packed & 0xFF;
        standardModes = (packed >> 8) & 0xFFFF;
        // Only the mode comes back into the state byte; the beam bit reads as low beam until a
        // state page arrives.
        state = ((packed >> 24) & 0x3F) << 2;
    }

    public int getModesInt() {
        return (caps >> 2) & 0x3F;
    }

    /** Modes 1-14 of the bit field; bit 0 is reserved and bit 15 is not a mode. */
    public int getStandardModes() {
        // 0x7FFE keeps bits 1-14.
        return Integer.bitCount(standardModes & 0x7FFE);
    }

    public boolean isBeamCapable() {
        return (caps & 0x02) != 0;
    }

    public boolean isAutoCapable() {
        return (caps & 0x01) != 0;
    }

    /** The mode of the index-th supported standard mode, counted from 0; 0 when there is none. */
    public int getModeFromIndex(int index) {
        for (int mode = 1; mode < MODE_NAMES.length; mode++) {
            // index is counted down only on supported modes; the post-decrement matches the
            // index-th one.
            if ((standardModes & (1 << mode)) != 0 && index-- == 0) {
                return mode;
            }
        }
        return 0;
    }

    /** Names of the supported standard modes, in getModeFromIndex order. */
    public String[] getModesStringArray() {
        String[] names = new String[getStandardModes()];
        for (int i = 0; i < names.length; i++) {
            names[i] = getModeName(getModeFromIndex(i));
        }
        return names;
    }

    public String getModesString() {
        return String.join(", ", getModesStringArray());
    }

    public int getModeInt() {
        return (state >> 2) & 0x3F;
    }

    public String getModeString() {
        return getModeName(getModeInt());
    }

    /** Custom mode 63 is shown as custom mode 1, as the light state dialog numbers them. */
    private String getModeName(int mode) {
        if (mode == 0) {
            return context.getString(R.string.light_off);
        } else if (mode < MODE_NAMES.length) {
            return MODE_NAMES[mode];
        } else if (mode >= 48) {
            // Modes 48-63 map to custom 16-1, so 63 gives 1. Modes 15-47 fall through to "Mode n".
            return context.getString(R.string.light_custom_mode, 64 - mode);
        }
        return "Mode " + mode;
    }

    public String getBeamString() {
        return context.getString((state & 0x02) != 0 ? R.string.light_high_beam : R.string.light_low_beam);
    }

    public int getLightType() {
        return lightType;
    }

    public String getLightTypeString() {
        // Masking to three bits keeps the index within the eight names.
        return TYPE_NAMES[lightType & 0x07];
    }

    public String getTypesString() {
        StringBuilder sb = new StringBuilder();
        for (int type = 0; type < TYPE_NAMES.length; type++) {
            if ((lightTypes & (1 << type)) != 0) {
                sb.append(sb.length() > 0 ? ", " : "").append(TYPE_NAMES[type]);
            }
        }
        return sb.toString();
    }

    /** In Ah. */
    public float getBatteryCapacity() {
        // Five 200 mAh units make 1 Ah, so a stored 10 reads as 2.0.
        return batteryCapacity / 5f;
    }

    public int getNoSecondarySupport() {
        return maxSecondaries & 0x0F;
    }

    public int getLightIntensity() {
        return intensity;
    }

    public int getBatPercent() {
        return batPercent;
    }

    public int getLastOnMode() {
        return lastOnMode;
    }

    @Override
    public String toString() {
        return "LightState dbid:" + dbid + " light:" + light + " sub:" + subLight + " type:" + lightType + " battery:" + battery
                + " mode:" + getModeInt() + " beam:" + ((state >> 1) & 1) + " intensity:" + intensity + " bat%:" + batPercent
                + " caps:0x" + Integer.toHexString(getPackedCapsState()) + " batCap:" + batteryCapacity + " types:0x"
                + Integer.toHexString(lightTypes) + " secondaries:" + maxSecondaries;
    }
}
