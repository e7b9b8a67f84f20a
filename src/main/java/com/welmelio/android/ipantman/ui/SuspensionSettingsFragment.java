/*
 * A dialog that edits two packed suspension damping settings of one sensor and sends the result to
 * a background service. onCreate unpacks the sensor's extra integer, or a saved instance state,
 * into a capability mask, two auto flags and two damping levels. onCreateView binds index 0 of the
 * view arrays to the fork_* widgets and index 1 to the shock_* widgets. The check box and seek bar
 * listeners edit those arrays, writing both entries when the link toggle is on, and doVisability
 * hides controls the mask does not allow. Apply repacks the values and starts a calibration intent
 * only when they differ from what is stored.
 */
package com.welmelio.android.ipantman.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welmelio.android.ipantman.ActivityInterfaces;
import com.welmelio.android.ipantman.R;
import com.welmelio.android.ipantmanapi.SensorBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SuspensionSettingsFragment extends DialogFragment {
	private static final Logger logger = LoggerFactory.getLogger(SuspensionSettingsFragment.class);

	private ActivityInterfaces.ActivityInterface activityInterface;
	
	private SensorBase sensor;

	/**
	 * Marks which bits of the packed value may be edited: the top 16 bits of the extra integer,
	 * laid out like the low 16 bits (bits 0-6 damping and bit 7 auto for index 0, bits 8-14 and 15
	 * for index 1). A value of 0xFFFF means every control is available.
	 */
	private int caps = 0;
	/**
	 * Mirrors the link toggle; it is saved with the instance state and restores the toggle's
	 * checked state.
	 */
	private boolean identical;
	/**
	 * Per-channel auto flag and damping level, index 0 for the fork_* views and 1 for the shock_*
	 * views.
	 */
	private boolean[] autoFlags = { false, false };
	private int[] dampingValues = { 0, 0 };

	private TextView[] titleViews = { null, null };
	private TextView[] unitViews = { null, null };
	private TextView[] valueViews = { null, null };
	private CheckBox[] autoChecks = { null, null };
	private SeekBar[] dampingSeekBars = { null, null };

	private ToggleButton linkToggle;
	
	static public SuspensionSettingsFragment newInstance(long db_id) {
		SuspensionSettingsFragment frag = new SuspensionSettingsFragment();
		Bundle args = new Bundle();
		args.putLong("DB_ID", db_id);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Pushes the arrays into the widgets and disables a seek bar while its channel is on auto. The
	 * listeners are already attached when this runs, so a setChecked or setProgress that changes a
	 * widget can call them again; with the link on, they then write that value into both entries.
	 */
	private void initViews() {
		for (int i = 0; i < 2; i++) {
			autoChecks[i].setChecked(autoFlags[i]);

			valueViews[i].setText("" + dampingValues[i]);
			dampingSeekBars[i].setProgress(dampingValues[i]);
			dampingSeekBars[i].setEnabled(!autoFlags[i]);
		}
	}

	/**
	 * The host must implement ActivityInterfaces.ActivityInterface; any other activity fails here
	 * with a ClassCastException that names it.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			activityInterface = (ActivityInterfaces.ActivityInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ActivityInterfaces.ActivityInterface");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			long db_id = getArguments().getLong("DB_ID");
			// The sensor is found by appending db_id to the data URI of the hosting activity's
			// intent.
			sensor = new SensorBase(getActivity(), ContentUris.withAppendedId(getActivity().getIntent().getData(), db_id));

			int extra_int_temp = sensor.getmExtraInt();

			if (savedInstanceState == null) {

				// Example: extra integer 0xFFFFA532 gives caps 0xFFFF, fork byte 0x32 (auto off,
				// damping 50) and shock byte 0xA5 (auto on, damping 37). The bytes differ, so
				// identical is false.
				caps = (extra_int_temp >> 16) & 0xffff;

				int fork = extra_int_temp & 0xFF & caps;

				// Shift binds tighter than &, so this masks with caps >> 8, the shock half of the
				// mask.
				int shock = (extra_int_temp >>> 8) & 0xFF & caps >> 8;
				identical = fork == shock;

				autoFlags[0] = (extra_int_temp & 0x80 & caps) == 0x80;
				autoFlags[1] = (extra_int_temp & 0x8000 & caps) == 0x8000;

				dampingValues[0] = extra_int_temp & 0x7F & caps;
				dampingValues[1] = (extra_int_temp >>> 8) & 0x7F & caps >> 8;
			} else {
				// Reads the same keys that onSaveInstanceState writes, so edits not yet applied
				// survive recreation.
				caps = savedInstanceState.getInt("mCaps");
				identical = savedInstanceState.getBoolean("mIdentical");
				autoFlags = savedInstanceState.getBooleanArray("mAuto");
				dampingValues = savedInstanceState.getIntArray("mDampingValue");
			}

			logger.info("Init Suspension settings from DB fork: {} - {} shock: {} - {} mask: {} - {}", autoFlags[0], dampingValues[0], autoFlags[1], dampingValues[1], caps & 0xff, (caps >> 8) & 0xff);
		}
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Drops the dialog's title bar; the window feature is requested here, before the content
        // view is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		logger.trace("onCreateView");
		View v = inflater.inflate(R.layout.freespeed_sensor_settings, parent, false);

		linkToggle = (ToggleButton) v.findViewById(R.id.link_toggle);

		titleViews[0] = (TextView) v.findViewById(R.id.fork_title);
		unitViews[0] = (TextView) v.findViewById(R.id.fork_units);
		valueViews[0] = (TextView) v.findViewById(R.id.fork_percent);
		autoChecks[0] = (CheckBox) v.findViewById(R.id.fork_auto_check);
		dampingSeekBars[0] = (SeekBar) v.findViewById(R.id.fork_percentbar);

		titleViews[1] = (TextView) v.findViewById(R.id.shock_title);
		unitViews[1] = (TextView) v.findViewById(R.id.shock_units);
		valueViews[1] = (TextView) v.findViewById(R.id.shock_percent);
		autoChecks[1] = (CheckBox) v.findViewById(R.id.shock_auto_check);
		dampingSeekBars[1] = (SeekBar) v.findViewById(R.id.shock_percentbar);

		Button apply = (Button) v.findViewById(R.id.button_apply);

		// Restores the link state before doVisability reads isChecked.
		linkToggle.setChecked(identical);
		autoChecks[0].setOnCheckedChangeListener(autoCheckListener);
		autoChecks[1].setOnCheckedChangeListener(autoCheckListener);
		dampingSeekBars[0].setOnSeekBarChangeListener(dampingSeekListener);
		dampingSeekBars[1].setOnSeekBarChangeListener(dampingSeekListener);

		initViews();

		doVisability();

		linkToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ToggleButton flips its own checked state on click; identical is flipped to
				// match, so that it is saved correctly.
				identical = !identical;
				doVisability();
			}
		});
		
		apply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doApply();
			}
		});

		return v;
	}
	@Override
	public void onDestroy() {
        // Releases the SensorBase opened in onCreate.
        sensor.close();
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		activityInterface = null;
	}

	private void doApply() {
		// Repacks the arrays into the layout onCreate read, then masks with caps, which also drops
		// the upper 16 bits. Example: auto {false, true}, damping {50, 37}, caps 0xFFFF gives 0x32
		// | 0x8000 | 0x2500 = 0xA532.
		int value = ((autoFlags[0] ? 0x80 : 0) | (autoFlags[1] ? 0x8000 : 0) | (dampingValues[0] & 0x7F) | ((dampingValues[1] & 0x7F) << 8)) & caps;

		// Sends only when an editable bit differs from the stored value; the dialog closes either
		// way.
		if ((sensor.getmExtraInt() & caps) != (value & caps)) {
			logger.info("Apply Suspension settings fork: {} - {} shock: {} - {}", autoFlags[0], dampingValues[0], autoFlags[1], dampingValues[1]);
			// An explicit intent to MainService carrying the sensor's row id, calibration type 10
			// and the packed value.
			Intent intent = new Intent("com.welmelio.android.IpAntMan.action.CALIBRATE_SENSOR");
			intent.setClassName("com.welmelio.android.ipantman", "com.welmelio.android.ipantman.MainService");
			intent.putExtra("bd_id", sensor.getmDbId());
			intent.putExtra("cal_type", 10);
			intent.putExtra("value", value);
			getActivity().startService(intent);
		}
		dismiss();
	}

	private CompoundButton.OnCheckedChangeListener autoCheckListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton checkBox, boolean state) {
			// With the link on, one check box sets both auto flags; otherwise only the entry whose
			// box fired is set. initViews then refreshes both channels, enabling or disabling
			// their seek bars.
			if (linkToggle.isChecked()) {
				// set all
				for (int i = 0; i < 2; i++) {
					autoFlags[i] = state;
				}
			} else {
				for (int i = 0; i < 2; i++) {
					if (checkBox == autoChecks[i]) {
						autoFlags[i] = state;
					}
				}
			}
			initViews();
		}
	};

	SeekBar.OnSeekBarChangeListener dampingSeekListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Same linking rule as for the check boxes; progress is stored as given, and doApply
			// keeps only its low 7 bits.
			if (linkToggle.isChecked()) {
				for (int i = 0; i < 2; i++) {
					dampingValues[i] = progress;
					valueViews[i].setText("" + dampingValues[i]);
				}
			} else {
				for (int i = 0; i < 2; i++) {
					if (seekBar == dampingSeekBars[i]) {
						dampingValues[i] = progress;
						valueViews[i].setText("" + dampingValues[i]);
					}
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read back in onCreate.
		outState.putInt("mCaps", caps);
		outState.putBoolean("mIdentical", identical);
		outState.putBooleanArray("mAuto", autoFlags);
		outState.putIntArray("mDampingValue", dampingValues);

		super.onSaveInstanceState(outState);
	}

	private void doVisability() {
		logger.trace("doVisability");

		// Full mask: the link toggle is offered, and when it is on, channel 1 is hidden and
		// channel 0 is retitled to stand for both. Channel 0's visibility is not changed in this
		// branch.
		if (caps == 0xFFFF) {
			linkToggle.setVisibility(View.VISIBLE);
			if (linkToggle.isChecked()) {
				autoChecks[1].setVisibility(View.GONE);
				valueViews[1].setVisibility(View.GONE);
				dampingSeekBars[1].setVisibility(View.GONE);
				titleViews[1].setVisibility(View.GONE);
				unitViews[1].setVisibility(View.GONE);
				titleViews[0].setText(R.string.suspension);
			} else {
				autoChecks[1].setVisibility(View.VISIBLE);
				valueViews[1].setVisibility(View.VISIBLE);
				dampingSeekBars[1].setVisibility(View.VISIBLE);
				titleViews[1].setVisibility(View.VISIBLE);
				unitViews[1].setVisibility(View.VISIBLE);
				titleViews[0].setText(R.string.fork);
			}
		} else {
			linkToggle.setVisibility(View.GONE);
			// Partial mask: the link toggle is hidden, and each control shows only if its bits are
			// in caps, 0x7F and 0x7F00 for the damping controls and 0x80 and 0x8000 for the auto
			// boxes. Example: caps 0x00FF shows only channel 0.
			if ((caps & 0x7F) != 0) {
				valueViews[0].setVisibility(View.VISIBLE);
				dampingSeekBars[0].setVisibility(View.VISIBLE);
				titleViews[0].setVisibility(View.VISIBLE);
				unitViews[0].setVisibility(View.VISIBLE);
			} else {
				valueViews[0].setVisibility(View.GONE);
				dampingSeekBars[0].setVisibility(View.GONE);
				titleViews[0].setVisibility(View.GONE);
				unitViews[0].setVisibility(View.GONE);
			}
			if ((caps & 0x80) != 0) {
				autoChecks[0].setVisibility(View.VISIBLE);
			} else {
				autoChecks[0].setVisibility(View.GONE);
			}
			if ((caps & 0x7F00) != 0) {
				valueViews[1].setVisibility(View.VISIBLE);
				dampingSeekBars[1].setVisibility(View.VISIBLE);
				titleViews[1].setVisibility(View.VISIBLE);
				unitViews[1].setVisibility(View.VISIBLE);
			} else {
				valueViews[1].setVisibility(View.GONE);
				dampingSeekBars[1].setVisibility(View.GONE);
				titleViews[1].setVisibility(View.GONE);
				unitViews[1].setVisibility(View.GONE);
			}
			if ((caps & 0x8000) != 0) {
				autoChecks[1].setVisibility(View.VISIBLE);
			} else {
				autoChecks[1].setVisibility(View.GONE);
			}
		}
	}

}
