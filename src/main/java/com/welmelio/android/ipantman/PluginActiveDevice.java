/*
 * Pairs a numeric id with an ANT+ device type as a value object; equals and hashCode both use just
 * these two fields, so instances can serve as set or map keys. isMatch checks the pair against a
 * sensor.
 */
package com.welmelio.android.ipantman;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.welmelio.android.ipantmanapi.SensorBase;

public class PluginActiveDevice {
	
    int id;
    DeviceType type;

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		PluginActiveDevice other = (PluginActiveDevice) obj;
		if (id != other.id) {
			return false;
		}
		if (type != other.type) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	public int getmId() {
		return id;
	}

	public DeviceType getmType() {
		return type;
	}
	
	public boolean isMatch(SensorBase _sensor) {
		// Only the low 16 bits of id are compared, so an id of 0x12345 matches a sensor id of
		// 0x2345. The type is compared by integer value and must be non-null.
		return ((0xffff & id) == _sensor.getIntDevId() )&&( type.getIntValue() == _sensor.getmType() );
	}


	@Override
	public String toString() {
		return "PluginActiveDevice [mType=" + type + ", mId=" + id + "]";
	}

}
