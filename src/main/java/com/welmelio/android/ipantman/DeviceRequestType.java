package com.welmelio.android.ipantman;

import com.welmelio.android.ipantman.sensors.SensorBaseChannel;
import com.welmelio.android.ipantmanapi.SensorBase;

/**
 * Describes a request for an ANT device. The low bits of deviceId and deviceType are the ids, and
 * the high bits are flags read by setFlags.
 */
public class DeviceRequestType {

    String macAddress = null;

    int deviceId;

    int deviceType;
    boolean wildcardId;
    boolean known;
    boolean unknown;
    boolean wildcardType;
    boolean allBikeTypes;
    boolean waitingSearch;
    boolean wildcardIfNone;
    boolean masterKnown;
    /**
     * Starts at -1 and is copied by the copy constructor; nothing shown here changes it.
     */
    int knowenCount = -1;
    // Adds a newline to the toString output
    public static boolean multiLineOutput = false;

    
    public int getDevId() {
        // The low 16 bits are the device number, and 0 means wildcard.
        return deviceId & 0x0000ffff;
    }

    public int getType() {
        // The low 7 bits are the type, which drops the top bit of the low byte.
        return deviceType & 0x0000007f;
    }
    
    public int getRfChannel() {
        // Bits 8..14 of the type hold the RF channel
        return (deviceType & 0x00007f00) >> 8;
    }
    
    public int getKnowenCount() {
        return knowenCount;
    }

    public boolean wantKnowen() {
        return known;
    }

    public boolean wantWildcardIfNone() {
        return wildcardIfNone;
    }

    public boolean isWildcardId() {
        return wildcardId;
    }

    public boolean wantWildcardType() {
        return wildcardType;
    }

    public boolean wantAllBikeTypes() {
        return allBikeTypes;
    }

    public boolean isRfMatch(short pluginRfChannel) {
        // An RF channel of 0 matches the default frequency 57
        if (((getRfChannel() == 0) && (pluginRfChannel == 57)) || (getRfChannel() == pluginRfChannel)) {
            return true;
        }
        return false;
    }

    /**
     * @param sensorType
     * @return true if the sensor type is accepted by this request.
     */
    public boolean isTypeMatch(int sensorType) {
        // for searching and pairing for all type's we accept anything in the bike like group
        // bpd 122
        // bs  123
        // bc  121
        // bp  11
        // nb  249
        // bike like 127 0x7f 
        // wildcard  0
        // Do we want all bike like types.
        if (allBikeTypes) {
         // Only the listed type values count as bike-like here, and the group value 127 and
         // wildcard 0 are accepted too.
         return (sensorType==122)||(sensorType==123)||(sensorType==121)||(sensorType==249)||(sensorType==11)||
                 (sensorType==0x7f)||(sensorType==0x00);
        }
        // We have a wildcard type
        if (wildcardType) { 
                return true;
        } else if ( (getType()==120)&&((sensorType==0x7f)||(sensorType==0x00)) ) {
            // Treat the bike group as a wildcard too.
            return true;
        } else if ((deviceType & 0x000000ff) == sensorType) {
          return true;
        }
        return false;
    }

    /**
     * @param deviceId
     * @param deviceType
     * @param rfChannel
     * @return true if this matches the data and wildcardId is not set.
     */
    public boolean isMatch(short deviceId, int deviceType, int rfChannel) {
        if ((!wildcardId) && ((deviceId & 0xffff) == getDevId()) && (isTypeMatch(deviceType))) {
            if (isRfMatch((short) rfChannel)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param device
     * @return true if this matches the plugin if wildcardId is not set.
     */
    public boolean isSpecificMatch(SensorBaseChannel device) {
        if ((!wildcardId) && ((device.getmDevId() & 0xffff) == getDevId()) && (isTypeMatch(device.getmType()))) {
            if (isRfMatch(device.getRadioFreq())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param device
     * @return true if this matches the plugin
     */
    public boolean isMatch(SensorBaseChannel device) {
        if (wildcardId) {
                // with wildcarded id we match on type and pairing state
                if (isTypeMatch(device.getmType())) {
                    // Pair flags 0 count as known and 1 as unknown; with neither flag requested,
                    // any pairing state matches.
                    return (((known)&&(device.getmPairFlags()==0))||((unknown)&&(device.getmPairFlags()==1))||((!(known || unknown))));
                } else {
                    return false;
                }
            } else {
                // Device ANT Id is specified. Anyone else is a miss.
                if (deviceType == 16) {  // 0x10
                    if (deviceId == 0x1) {
                        if (isTypeMatch(device.getmType())) {
                            return true;
                        }
                    }
                }

                if (((device.getmDevId() & 0xffff) != getDevId())||(!isTypeMatch(device.getmType()))) {
                        return false;
                    }
                return isRfMatch(device.getRadioFreq());
            }
    }

    /**
     * @param device
     * @return true if this matches the plugin
     */
    public boolean isMatch(PluginActiveDevice device) {
        boolean rc = false;
        if (wildcardId) {
                // with wildcarded id we match on type and pairing state
                if (isTypeMatch(device.getmType().getIntValue())) {
                    // With a wildcard id this returns true for any type match except when only
                    // unknown is requested; the RF channel is never checked here.
                    if (known & !(unknown)) {
                        return true;
                    } else if (unknown & !(known)) {
                        // we only want unknown
                        return false;
                    } else if (unknown & known) {
                        // we should never see this
                    } else {
                        // we only want knowen
                    }
                    return true;
                }

        } else {
                // Device ANT Id is specified. Anyone else is a miss.
                if (((device.getmId() & 0xffff) != getDevId())||(!isTypeMatch(device.getmType().getIntValue()))) {
                        return false;
                    }
                        rc = true;
            }
        return rc;
    }

    /**
     * @param masterDevice
     * @return true if this matches the master sensor
     */
    public boolean isMatchNoRf(SensorBase masterDevice) {
        if (wildcardId) {
            // with wildcarded id we match on type and pairing state
            if (isTypeMatch(masterDevice.getmType())) {
                return (((known)&&(masterDevice.getmPairFlags()==0))||((unknown)&&(masterDevice.getmPairFlags()==1))||((!(known || unknown))));
            } else {
                return false;
            }
        } else {
            if (deviceType == 16) {  // 0x10
                if (deviceId == 0x1) {
                    if (isTypeMatch(masterDevice.getmType())) {
                        return true;
                    }
                }
            }
            if (((masterDevice.getmDevId() & 0xffff) != getDevId()) || (!isTypeMatch(masterDevice.getmType()))) { 
                return false;
            }
            return true;
        }
    }

    /**
     * Derives the request flags from the device id and type.
     */
    public void setFlags() {
        // This must be equal to the whole value, so the bike-group request is type 0x01000000 with
        // nothing in the low bits.
        allBikeTypes = (0x01000000== deviceType);
        wildcardType = (getType() == 0);
        // Bits 24-25 hold the pairing filter: 01 means known only, 11 means unknown only.
        known = ((deviceId & 0x03000000)==0x01000000);
        unknown =((deviceId & 0x03000000)==0x03000000);
        wildcardIfNone = ((deviceId & 0x04000000)==0x04000000);
        masterKnown = ((deviceId & 0x10000000)==0x10000000);
        // A zero device number is a wildcard even when flag bits are set above it.
        wildcardId = ( (deviceId & 0x0000ffff)==0);
        waitingSearch = false;
    }

    /**
     * A new device child request type.
     * 
     * @param deviceId
     *            - sensor ant id or 0 for wild card
     * @param deviceType
     *            - sensor type or 0 wild card
     * @param mac
     *            := if we have a mac string or null
     */
    public DeviceRequestType(int deviceId,int deviceType,String mac) {
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.macAddress = mac;
        setFlags();
    }

    /**
     * A copy of an device pair request type.
     * 
     * @param original
     */
    public DeviceRequestType(DeviceRequestType original) {
        this.deviceId = original.deviceId;
        this.deviceType = original.deviceType;
        this.macAddress = original.macAddress;
        this.knowenCount = original.knowenCount;
        // Recomputes the flags from the copied fields; waitingSearch always starts false.
        setFlags();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Only the mac, id and type define equality and the hash; the flags are derived from
        // these, but knowenCount is ignored.
        if (getClass() != obj.getClass()) return false;
        DeviceRequestType other = (DeviceRequestType) obj;
        if (macAddress == null) {
            if (other.macAddress != null) return false;
        } else if (!macAddress.equals(other.macAddress)) return false;
        if (deviceId != other.deviceId) return false;
        if (deviceType != other.deviceType) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((macAddress == null) ? 0 : macAddress.hashCode());
        result = prime * result + deviceId;
        result = prime * result + deviceType;
        return result;
    }

    public String toString() {
        StringBuilder build = new StringBuilder(128);
        build.append("DRT [");
        build.append("Id ");
        build.append(String.format("0x%08x",deviceId));

        build.append(", KnownC ");
        build.append(knowenCount);

        build.append(", Type ");
        build.append(String.format("0x%08x",deviceType));
        build.append(", Mac ");
        build.append(macAddress);
        build.append(", Wc ");
        build.append(wildcardType?"1":"0");
        build.append(", Known ");
        build.append(known?"1":"0");
        build.append(", unknown ");
        build.append(unknown?"1":"0");
        build.append(", WiK ");
        build.append(wildcardIfNone?"1":"0");
        build.append(", MK ");
        build.append(masterKnown?"1":"0");
        build.append(", WaitS ");
        build.append(waitingSearch?"1":"0");
        build.append("]");
        if ( multiLineOutput ) {
            build.append("\n");
         }
        return build.toString();
    }

}
