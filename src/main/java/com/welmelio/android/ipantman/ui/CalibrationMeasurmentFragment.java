/*
 * A dialog that shows the progress and result of a calibration run, fed by two broadcast actions.
 * onCreateView looks up the text views and sets the in-progress message. onResume registers the
 * receiver and draws the current state through initViews, and onPause unregisters it. The receiver
 * fills shared state: the paired summaries/dataTypes slots, measureCount, resultCode and
 * resultMessage. After each update it redraws through initViews. The OK button only logs and
 * dismisses.
 */
package com.welmelio.android.ipantman.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.welmelio.android.ipantman.ActivityInterfaces;
import com.welmelio.android.ipantman.R;

public class CalibrationMeasurmentFragment extends DialogFragment {

	/**
	 * This fragment's logger.
	 */
	private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory
			.getLogger(CalibrationMeasurmentFragment.class);

    /**
     * the parent activity
     */
    private ActivityInterfaces.ActivityInterface activityInterface;

    /**
     * One summary line per distinct measurement data type, paired by index with dataTypes; six
     * slots in all.
     */
    private String[] summaries = { "", "", "", "", "",""};
    /**
     * A value of 0 marks a slot that no data type has claimed yet.
     */
    private int[] dataTypes = { 0, 0, 0, 0, 0, 0 };

    private TextView titleView = null;
    private TextView measuresView = null;
    private TextView messageView = null;
    private TextView codeView = null;

    private Button   okButton = null;

	private long dbId = 0;

    /**
     * Integer.MAX_VALUE means no result code has arrived yet, and initViews then shows an empty
     * code.
     */
    private int resultCode = Integer.MAX_VALUE;
    private String resultMessage = "";

    /**
     * Holds the last "count" extra received; it bounds both the rows drawn by initViews and the
     * slot search in the receiver.
     */
    private int measureCount = 0;

    private void doOk() {
        logger.info("CalMeasure ok button. msg :{} code :{}",resultMessage,resultCode);
        dismiss();
    }

    private void initViews() {
        // build measures string

        StringBuilder buf = new StringBuilder();
        // Both bounds are needed: a count above six would otherwise index past the arrays. A slot
        // whose summary extra was missing holds null, which StringBuilder appends as the text
        // "null".
        for (int i = 0; i < measureCount && i < summaries.length; i++) {
            buf.append(summaries[i]);
            buf.append("\n");
        }
        measuresView.setText(buf.toString());
        messageView.setText(resultMessage);
        String code = "";
        if (resultCode != Integer.MAX_VALUE) {
            code = Integer.toString(resultCode);
        }
        codeView.setText(code);
    }

    /**
     * Create a new instance of this fragment
     *
     * @return A new instance of fragment CalibrationMeasurmentFragment.
     */
	public static CalibrationMeasurmentFragment newInstance(long id) {
		// The id travels in the arguments Bundle so that onCreate can read it back after the
		// framework recreates the fragment.
		CalibrationMeasurmentFragment fragment = new CalibrationMeasurmentFragment();
		Bundle args = new Bundle();
        args.putLong("DB_ID", id);
		fragment.setArguments(args);
		return fragment;
	}
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is rethrown with a message naming the interface the host activity must
            // implement.
            activityInterface = (ActivityInterfaces.ActivityInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ActivityInterfaces.ActivityInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get the parameters.
        if (getArguments() != null) {
            // dbId is only logged here and written back in onSaveInstanceState; nothing else in
            // this class reads it.
            dbId = getArguments().getLong("DB_ID");
            logger.info("Init CalibrationMeasurmentFragment DB : {}",dbId);
        }
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // requestFeature must run before the dialog's content is set, so it is called here before
        // the dialog is shown.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.trace("onCreateView");
        View v = inflater.inflate(R.layout.page_calibration_show_result, container, false);
        titleView = (TextView) v.findViewById(R.id.cal_show_result_title);
        measuresView = (TextView) v.findViewById(R.id.cal_show_result_measures);
        messageView = (TextView) v.findViewById(R.id.cal_show_result_message);
        codeView = (TextView) v.findViewById(R.id.cal_show_result_code);
        okButton = (Button) v.findViewById(R.id.button_ok);
        // Each new view starts from the in-progress text; a later CALIBRATION_EVENT replaces it
        // with finished or failed.
        resultMessage = getString(R.string.in_progress);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doOk();
            }
        });

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activityInterface = null;
    }

    public void onPause() {
        super.onPause();
        logger.trace("onPause()");

        // Unregistering here pairs with the registration in onResume, so broadcasts sent while the
        // fragment is paused are not seen.
        getActivity().unregisterReceiver(eventReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        logger.trace("onResume()");

        // Register calibration broadcasts
        IntentFilter filters = new IntentFilter();
        filters.addAction("com.welmelio.android.IpAntMan.event.CALIBRATION_EVENT");
        filters.addAction("com.welmelio.android.IpAntMan.event.CALIBRATION_MEASURE_EVENT");
        getActivity().registerReceiver(eventReceiver, filters);

        // Redraws the state gathered before the pause, including the in-progress message set in
        // onCreateView.
        initViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
		// Stored under the same key as the argument, but onCreate reads only the arguments, not
		// this saved state.
		outState.putLong("DB_ID", dbId);

		super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * This receives the event broadcasts for the calibration.
     */
    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            switch (action) {
                case "com.welmelio.android.IpAntMan.event.CALIBRATION_EVENT": {
			        // This id is read only for the log line below.
			        int db_id = intent.getIntExtra("bd_id", 0);
                    // The 16-bit code is masked and then sign-extended by hand. For example, a
                    // short of -2 masks to 0xFFFE (65534). Bit 0x8000 is set, so the OR gives
                    // 0xFFFFFFFE, which is -2. A missing extra defaults to 0, so "0" is shown.
                    CalibrationMeasurmentFragment.this.resultCode = intent.getShortExtra("result_code", (short) 0) & 0xffff;
                    if ((CalibrationMeasurmentFragment.this.resultCode & 0x8000) == 0x8000) {
                        CalibrationMeasurmentFragment.this.resultCode |= 0xffff0000;
                    }
                    if (intent.hasExtra("result_string")) {
                        CalibrationMeasurmentFragment.this.resultMessage = ""+ intent.getCharSequenceExtra("result_string");
                    } else {
                        CalibrationMeasurmentFragment.this.resultMessage = "";
                    }
			        // The boolean decides the final message: the received result_string reaches
			        // only the log before it is overwritten.
			        boolean fin = intent.getBooleanExtra("result", false);

                    logger.info(
                            "recieved CALIBRATION_EVENT result :{} code :{} ID :{} msg :{}",
                            fin, CalibrationMeasurmentFragment.this.resultCode, db_id,
                            CalibrationMeasurmentFragment.this.resultMessage);
                    if (fin) {
                        CalibrationMeasurmentFragment.this.resultMessage = CalibrationMeasurmentFragment.this.getString(R.string.finished);
                    } else {
                        CalibrationMeasurmentFragment.this.resultMessage = CalibrationMeasurmentFragment.this.getString(R.string.failed);
                    }
                    initViews();
                    break;
                }
                case "com.welmelio.android.IpAntMan.event.CALIBRATION_MEASURE_EVENT": {
                    int db_id = intent.getIntExtra("bd_id", 0);
                    // Defaults to 1 when the extra is absent, which limits display to the first
                    // slot.
                    CalibrationMeasurmentFragment.this.measureCount = intent.getIntExtra("count", 1);
                    int data_type = intent.getIntExtra("type", 0);
                    float value = intent.getFloatExtra("value", 0);
                    int timestamp = intent.getIntExtra("time", 0);
                    String Summary = intent.getStringExtra("summary");
                    // find the slot already used by this data type, or the first free one.
                    int index = 0;
                    // The search stops at the first slot that holds this type or is still free.
                    // For example, with dataTypes {3,5,0,...} and count 3, type 5 stops at index
                    // 1, and type 7 stops at free index 2. The search also stops when index
                    // reaches measureCount.
                    while (index < CalibrationMeasurmentFragment.this.measureCount
                            && index < CalibrationMeasurmentFragment.this.dataTypes.length) {
                        if (CalibrationMeasurmentFragment.this.dataTypes[index] != data_type) {
                            if (CalibrationMeasurmentFragment.this.dataTypes[index] == 0) {
                                break;
                            }
                        } else {
                            break;
                        }
                        index++;
                    }
                    // Claims a free slot for a new type. When all six slots hold other types,
                    // index ends at 6 and no slot is claimed.
                    if (index < CalibrationMeasurmentFragment.this.dataTypes.length
                            && CalibrationMeasurmentFragment.this.dataTypes[index] == 0) {
                        CalibrationMeasurmentFragment.this.dataTypes[index] = data_type;
                    }

                    logger.info(
                            "received CALIBRATION_MEASURE_EVENT count :{} data_type :{} value :{} time :{} summary :{} index :{}",
                            CalibrationMeasurmentFragment.this.measureCount, data_type, value,timestamp,Summary,index);

                    // The summary is stored only while the count is within the six slots, so once
                    // the count passes six no further summaries are shown.
                    if (CalibrationMeasurmentFragment.this.measureCount <= CalibrationMeasurmentFragment.this.summaries.length
                            && index < CalibrationMeasurmentFragment.this.summaries.length) {
                        CalibrationMeasurmentFragment.this.summaries[index] = Summary;
                        initViews();
                    }
                    break;
                }
                default:
                    // Reached only for actions other than the two added to the filter in onResume.
                    logger.warn("Service Broadcast reciver unknowen action :" + action);
                    break;
            }
        }
    };


}
