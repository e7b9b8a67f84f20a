/*
 * Decodes ANT data pages from a core body temperature sensor into public fields and broadcasts the
 * readings. DecodeDeviceDatePage dispatches on the page number and marks the channel as tracking
 * for page 0 or page 1. Page 0 stores the sequence, quality and raw count. Page 1 converts skin
 * and core temperatures and broadcasts them together with the quality last seen on page 0. When
 * the core-temperature log flag is set, each page is also written as a CSV line to the shared log
 * writer.
 */
package com.welmelio.android.ipantman.sensors;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.welmelio.android.ipantman.AntPlusMan;
import com.welmelio.android.ipantman.AntPlusManApplication;
import com.welmelio.android.ipantmanapi.SensorBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SensorCoreTemperature extends SensorBaseChannel {

	private static final Logger logger = LoggerFactory.getLogger(SensorCoreTemperature.class);

	/**
	 * Core body temperature.
	 */
	public float coreTemp = -1f;

	/**
	 * Skin temperature.
	 */
	public float skinTemp = -1f;

	/**
	 * Quality indicator.
	 */
	public int quality = -1;

	/**
	 * Current msg seq.
	 */
	public int sequence = -1;

	/**
	 * Current raw count.
	 */
	public int rawCount = -1;

	/**
	 * Event count of the last handled page 1.
	 */
	public int lastPageCount = -1;

	public SensorCoreTemperature(Context c) {
		super(c);
		InitCoreTemp();
	}

	@Override
	public boolean DecodeDeviceDatePage(byte[] abPayload) {
		// Masking with 0x7F drops the top bit of the page byte, so 0x81 still dispatches as page
		// 1. Unhandled pages return false without touching the channel state.
		switch (abPayload[0] & 0x7F) {

		case 0:
			setmChannelState(SensorBase.ChannelStates.TRACKING);
			antDecodePage0(abPayload);
			break;
		case 1:
			setmChannelState(SensorBase.ChannelStates.TRACKING);
			antDecodePage1(abPayload);
			break;
		default:
			// should not happen or new page
			return false;
		}
		return true;
	}

	/**
	 * Resets all decoded values, but sets the temperatures to 0 rather than the -1 used in the
	 * field declarations. The debug writer is chosen only here, so a change to the log flag takes
	 * effect on the next init.
	 */
	public void InitCoreTemp() {
		setmPeriod((short) 16384);
		setmType((short) 1);

		sequence = -1;
		quality = -1;
		rawCount = -1;
		lastPageCount = -1;
		skinTemp = 0f;
		coreTemp = 0f;
		if ((AntPlusMan.logWriter != null) && (AntPlusManApplication.logCoreTemp)) {
			debugWriter = AntPlusMan.logWriter;
		} else {
			debugWriter = null;
		}
	}

	public void antDecodePage0(byte[] abPayload) {
		// Sequence keeps the low 3 bits (0..7) and quality keeps the low 2 bits (0..3).
		sequence = abPayload[1] & 0x7;
		quality = abPayload[2] & 0x3;
		rawCount = (abPayload[3] & 0xFF);

		long now = SystemClock.elapsedRealtime();
		if (debugWriter != null) {
			debugWriter.format("CT_0,%s,%s,%s,%s,%s\n", now, getRawString(abPayload), sequence, quality, rawCount);
		}
	}

	public void antDecodePage1(byte[] abPayload) {
		int count = (abPayload[2] & 0xFF);
		// 3 low byte then high nibble of 4
		int skinRaw = ((abPayload[3] & 0xFF)) | ((abPayload[4] & 0xF0) << 4);
		// 6 low byte then high byte
		int coreRaw = ((abPayload[6] & 0xFF)) | ((abPayload[7] & 0xFF) << 8);

		long now = SystemClock.elapsedRealtime();
		if (debugWriter != null) {
			debugWriter.format("CT_1,%s,%s,%s,%s,%s", now, getRawString(abPayload), count, skinRaw, coreRaw);
		}

		// Pages repeat until the event count byte changes, so temperatures are converted and
		// broadcast once per new count. Because lastPageCount starts at -1 and count is always
		// 0..255, the first page always passes.
		if (count != lastPageCount) {
			lastPageCount = count;
			if (skinRaw == 2048) {
				// invalid
			} else {
				// skinRaw is a 12-bit two's-complement value. Bytes 3=0x2C and 4=0x20 give 0x22C =
				// 556, which is 27.8 °C; 0xFEC sign-extends to -20, which is -1.0 °C. The value
				// 2048 (0x800) is skipped and leaves the previous skinTemp.
				if ((skinRaw & 0x800) != 0) { // Negative flag
					skinRaw |= 0xFFFFF000;
				}

				skinTemp = ((float) skinRaw) / 20f; // 20 counts per deg c
			}

			if (coreRaw == 32768) {
				// invalid
			} else {
				// coreRaw is 16-bit two's complement, so 0x0E74 = 3700 gives 37.00 °C. The value
				// 32768 is skipped and leaves the previous coreTemp.
				if ((coreRaw & 0x8000) != 0) { // Negative flag
					coreRaw |= 0xFFFF0000;
				}

				coreTemp = ((float) coreRaw) / 100f; // 100 counts per deg c
			}

			if (debugWriter != null) {
				debugWriter.format(",%s,%s", skinTemp, coreTemp);
			}

			// The broadcast carries the current skin and core values, which may be kept from an
			// earlier page if this page was marked invalid. It also carries the quality from the
			// latest page 0, or -1 if no page 0 has arrived.
			Intent intent = new Intent("com.welmelio.android.IpAntMan.event.CORE_TEMP_EVENT");
			intent.putExtra("skin_temp", skinTemp);
			intent.putExtra("core_temp", coreTemp);
			intent.putExtra("quality", quality);
			intent.putExtra("bd_id", mDbId);
			mContext.sendBroadcast(intent);
		}
		// The page-1 CSV line is built across several format calls; this println ends it whether
		// or not the count changed.
		if (debugWriter != null) {
			debugWriter.println();
		}
	}

}
