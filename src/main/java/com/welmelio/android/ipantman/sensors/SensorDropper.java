/*
 * Decodes page 1 of an ANT device set up with type 115 and period 8192. It tracks a 16-bit drop
 * count, a delay, a rollover flag and a lock flag, and broadcasts a DROPPER event when the count
 * or the lock changes. DecodeDeviceDatePage accepts only page 1 and marks the channel as tracking.
 * txCompleteHandler moves the inherited calibration state on after each completed transmit.
 * Decoded pages are logged as CSV when the dropper log flag is set.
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

public class SensorDropper extends SensorBaseChannel {

	private static final Logger logger = LoggerFactory.getLogger(SensorDropper.class);

	/**
	 * Current drop count.
	 */
	public int count;
	/**
	 * Current drop delay.
	 */
	public int delay;
	/**
	 * Current drop rollover.
	 */
	public boolean rolloverFlag;
	/**
	 * Current drop lock.
	 */
	public boolean locked;
	/**
	 * Reserved value, reset to 0 on init.
	 */
	public int reserved = 0;

	public SensorDropper(Context c) {
		super(c);
		InitDropper();
	}

	@Override
	public boolean DecodeDeviceDatePage(byte[] abPayload) {
		switch (abPayload[0] & 0x7F) {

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

	public void InitDropper() {
		setmPeriod((short) 8192);
		setmType((short) 115);
		reserved = 0;
		// count starts at -1, which is outside the 0..65535 range of a decoded count, so the first
		// page always broadcasts.
		count = -1;
		delay = -1;
		rolloverFlag = false;
		locked = false;

		if ((AntPlusMan.logWriter != null) && (AntPlusManApplication.logDropper)) {

			debugWriter = AntPlusMan.logWriter;
		} else {
			debugWriter = null;
		}
	}

	public void antDecodePage1(byte[] abPayload) {

		// The count is little-endian across bytes 4 and 5: 0x34 then 0x12 give 0x1234 = 4660.
		int newCount = (abPayload[4] & 0xFF);
		newCount |= (abPayload[5] & 0xFF) << 8;

		// Byte 6 holds the delay in its low 7 bits and the rollover flag in its top bit; the lock
		// is the top bit of byte 7. Delay and rollover are stored on every page, even when no
		// event is sent.
		delay = (abPayload[6] & 0x7F);
		rolloverFlag = (abPayload[6] & 0x80) == 0x80;
		boolean isLocked = (abPayload[7] & 0x80) == 0x80;

		long now = SystemClock.elapsedRealtime();
		if (debugWriter != null) {
			debugWriter.format("DROP_1,%s,%s,%s,%s,%s,%s", now, getRawString(abPayload), newCount, delay, rolloverFlag, isLocked);
		}

		// A change in the lock alone also broadcasts, so receivers see lock and unlock even when
		// the count stays the same.
		if ((newCount != count) || (isLocked != locked)) {
			count = newCount;
			locked = isLocked;

			Intent intent = new Intent("com.welmelio.android.IpAntMan.event.DROPPER");
			intent.putExtra("count", count);
			intent.putExtra("locked", locked);
			intent.putExtra("delay", delay);
			intent.putExtra("bd_id", mDbId);
			mContext.sendBroadcast(intent);

			if (debugWriter != null) {
				debugWriter.format(",%s,%s,%s", count, locked, delay);
			}
		}
		if (debugWriter != null) {
			debugWriter.println();
		}
	}

	@Override
	protected void txCompleteHandler() {
		// Runs while holding the object's monitor. With a calibration pending, type 10 clears the
		// state and posts delayedCalibrationRunnable to the service's incoming handler 300 ms
		// later; any other type sets the state to 2.
		synchronized (this) {
			if (calibrationState != 0) {
				if (calibrationType == 10) {
					calibrationState = 0;
					antPlusMan.service.mIncomingHandler.postDelayed(delayedCalibrationRunnable, 300);
				} else {
					calibrationState = 2;
				}
			}
		}
	}

}
