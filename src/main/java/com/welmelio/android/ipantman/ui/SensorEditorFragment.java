/*
 * Shows one stored sensor's details and lets the user rename it. The fragment gets a URI string
 * through its arguments, and onCreateView binds the views, loads a SensorBase for that URI and
 * picks an icon. onResume fills every field through setDataFromCursor and starts watching the
 * sensor's cursor. While the fragment is resumed, cursorObserver reloads the sensor and refreshes
 * the fields on each change. onPause stops watching and writes the edited name back through the
 * SensorBase, and the observing flag and cachedName are the state these callbacks share.
 */
package com.welmelio.android.ipantman.ui;

import android.app.Activity;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmelio.android.ipantman.R;
import com.welmelio.android.ipantmanapi.SensorBase;
import com.welmelio.android.utils.AnaliticsWrapper;

import java.util.HashMap;

import com.garmin.fit.Manufacturer;
import com.garmin.fit.GarminProduct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SensorEditorFragment extends Fragment {
	
	private static final Logger logger = LoggerFactory.getLogger(SensorEditorFragment.class);
	
	/**
	 * Public no-argument constructor, which Fragment needs so the framework can recreate it; the
	 * sensor URI comes from the arguments set by newInstance.
	 */
	public SensorEditorFragment () {
		logger.trace("SensorEditorFragment() empty constructor");
	}

    /**
     * Parsed from the "mUri" argument in onCreate and passed as is to SensorBase in onCreateView;
     * it stays null when no arguments were set.
     */
    private Uri uri = null;
	
    /**
     * True only between onResume and onPause; cursorObserver checks it so it does not register
     * itself again once the fragment has paused.
     */
    private boolean observing = false;

	/**
	 * The user edits the name here; onPause saves this text as the sensor's name.
	 */
	private EditText nameEdit;
	private TextView devIdText;
	private TextView connectionText;
	private TextView transTypeText;
	private TextView batTimeText;
	private TextView typeText;
	private TextView typeNumberText;
	private TextView manIdText;
	private TextView modelNoText;
	private TextView hwVerText;
	private TextView swVerText;
	private TextView serialNoText;
	private TextView batStateText;
	private TextView batVoltText;
	private TextView stateText;
    private TextView pairFlagsText;
    private TextView extraIntText;
    private TextView extraStringText;
    private TextView qualitySessionText;
    private TextView qualityRecentText;
	
    
    /**
     * Each row wraps one optional field; setDataFromCursor shows a row only when the sensor's
     * matching isDef... check returns true, and sets it to GONE otherwise.
     */
    private LinearLayout devIdRow;
    private LinearLayout transTypeRow;
    private LinearLayout batTimeRow;
    private LinearLayout typeRow;
    private LinearLayout manIdRow;
    private LinearLayout modelNoRow;
    private LinearLayout hwVerRow;
    private LinearLayout swVerRow;
    private LinearLayout serialNoRow;
    private LinearLayout batStateRow;
    private LinearLayout batVoltRow;
    private LinearLayout pairFlagsRow;
    private LinearLayout extraIntRow;
    private LinearLayout extraStringRow;
    private LinearLayout qualitySessionRow;
    private LinearLayout qualityRecentRow;
	
	
    
    /**
     * Created in onCreateView, so it is null until the first view is built; onPause and onResume
     * check for that.
     */
    private SensorBase sensor = null;

	// Name last written to the edit box; null until it is first loaded.
	private String cachedName = null;
	
	/**
	 * Refreshes the screen whenever the sensor's cursor reports a change. It unregisters itself
	 * from the current cursor before LoadFromUri. It then sets the notification URI and registers
	 * again on whatever getmCursor() returns afterwards, but only while observing is true.
	 * Failures when unregistering or registering are swallowed, so a change that arrives during
	 * teardown does not crash the fragment.
	 */
	ContentObserver cursorObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			logger.trace("sensorEditor onChange");
			try {
				sensor.getmCursor().unregisterContentObserver(this);
			} catch (Exception e) {
				// If for some reason this fails ignore any errors.
			}
			sensor.LoadFromUri();
			setDataFromCursor();
			if (observing) {
				try {
					sensor.getmCursor().setNotificationUri(getActivity().getContentResolver(), sensor.getmUri());
			    	sensor.getmCursor().registerContentObserver(cursorObserver);
				} catch (Exception e) {
					// If for some reason this fails ignore any errors.
				}
			}
		}
		// Returning true also asks for self-change notifications; onChange ignores selfChange and
		// handles them like any other change.
		@Override
		public boolean deliverSelfNotifications() {
			return true ;
		}
	};
	
	/**
	 * Stores the URI string under "mUri", the key that onCreate reads back.
	 */
	public static SensorEditorFragment newInstance(String uri) {
		logger.trace("newInstance() in use");
		SensorEditorFragment frag = new SensorEditorFragment();
		Bundle args = new Bundle();
		args.putString("mUri", uri);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.trace("onCreate()");
	
		// Observation only starts in onResume.
		observing = false;
		
		if (getArguments() != null) {
			String uriString = getArguments().getString("mUri");
	        uri = Uri.parse(uriString);
	        logger.trace("onCreate() mUriStrig:{}",uriString);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		logger.trace("onCreateView()");
		View v = inflater.inflate(R.layout.fragment_sensor_editor, container, false);

        // The layout carries its own Toolbar, which is installed as the support action bar with an
        // up arrow. The host must be an AppCompatActivity, or this cast throws ClassCastException.
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		logger.trace("onCreateView() view :{}",v);

		nameEdit = (EditText)v.findViewById(R.id.name_edittext);
		devIdText = (TextView)v.findViewById(R.id.devid_text);
		connectionText = (TextView)v.findViewById(R.id.devconnectiontype_text);
		transTypeText = (TextView)v.findViewById(R.id.transtype_text);
		batTimeText = (TextView)v.findViewById(R.id.battime_text);
		typeText = (TextView)v.findViewById(R.id.type_text);
		typeNumberText = (TextView)v.findViewById(R.id.typenumber_text);
		manIdText = (TextView)v.findViewById(R.id.manid_text);
		modelNoText = (TextView)v.findViewById(R.id.modelno_text);
		hwVerText = (TextView)v.findViewById(R.id.hwver_text);
		swVerText = (TextView)v.findViewById(R.id.swver_text);
		serialNoText = (TextView)v.findViewById(R.id.serialno_text);
		batStateText = (TextView)v.findViewById(R.id.batstate_text);
		batVoltText = (TextView)v.findViewById(R.id.batvolt_text);
		stateText = (TextView)v.findViewById(R.id.state_text);
        pairFlagsText = (TextView) v.findViewById(R.id.pairflags_text);
        extraIntText = (TextView) v.findViewById(R.id.extraint_text);
        extraStringText = (TextView) v.findViewById(R.id.extrastring_text);
        qualitySessionText = (TextView) v.findViewById(R.id.qualitysession_text);
        qualityRecentText = (TextView) v.findViewById(R.id.qualityrecent_text);
		
		
		ImageView icon = (ImageView)v.findViewById(R.id.icon);
		
		devIdRow = (LinearLayout)v.findViewById(R.id.devid_row);
	    transTypeRow = (LinearLayout)v.findViewById(R.id.transtype_row);
	    batTimeRow = (LinearLayout)v.findViewById(R.id.battime_row);
	    typeRow = (LinearLayout)v.findViewById(R.id.type_row);
	    manIdRow = (LinearLayout)v.findViewById(R.id.manid_row);
	    modelNoRow = (LinearLayout)v.findViewById(R.id.modelno_row);
	    hwVerRow = (LinearLayout)v.findViewById(R.id.hwver_row);
	    swVerRow = (LinearLayout)v.findViewById(R.id.swver_row);
	    serialNoRow = (LinearLayout)v.findViewById(R.id.serialno_row);
	    batStateRow = (LinearLayout)v.findViewById(R.id.batstate_row);
	    batVoltRow = (LinearLayout)v.findViewById(R.id.batvolt_row);
        pairFlagsRow = (LinearLayout) v.findViewById(R.id.pairflags_row);
        extraIntRow = (LinearLayout) v.findViewById(R.id.extraint_row);
        extraStringRow = (LinearLayout) v.findViewById(R.id.extrastring_row);
        qualitySessionRow = (LinearLayout) v.findViewById(R.id.qualitysession_row);
        qualityRecentRow = (LinearLayout) v.findViewById(R.id.qualityrecent_row);
		        
		nameEdit.setFocusable(true);
		nameEdit.setFocusableInTouchMode(true);
		nameEdit.setClickable(true);
		// Clearing cachedName makes the next setDataFromCursor seed this new edit box with the
		// stored name, instead of comparing it against text from an earlier view.
		cachedName = null;
		
	    // The single SensorBase that the observer, onResume, onPause and setDataFromCursor all
	    // read from.
	    sensor = new SensorBase(getActivity(), uri);

		Drawable drawable = null;
		
		// ANT sensors start with the generic logo and Bluetooth ones with no icon; the switch
		// overrides this for the listed type codes. For a Bluetooth sensor of any other type,
		// drawable stays null and the icon is cleared.
		if (!sensor.isBt()) {
			drawable = getResources().getDrawable(R.drawable.ic_ant_logo);
		}		
		
		// Pick the icon from the sensor type and connection.
		switch (sensor.getmType()) {
		case 11:
			if (sensor.isBt()) {
				drawable = getResources().getDrawable(R.drawable.ic_bt_power);
			} else {
				drawable = getResources().getDrawable(R.drawable.ic_power);
			}
			break;
		case 120:
			if (sensor.isBt()) {
				drawable = getResources().getDrawable(R.drawable.ic_bt_hr);
			} else {
				drawable = getResources().getDrawable(R.drawable.ic_hr);
			}
			break;
		case 121:
			if (sensor.isBt()) {
				drawable = getResources().getDrawable(R.drawable.ic_bt_bike_cadence);
			} else {
				drawable = getResources().getDrawable(R.drawable.ic_spd_cad);
			}
			break;
		case 122:
			if (sensor.isBt()) {
				drawable = getResources().getDrawable(R.drawable.ic_bt_bike_cadence);
			} else {
				drawable = getResources().getDrawable(R.drawable.ic_bike_cadence);
			}
			break;
		case 123:
			if (sensor.isBt()) {
				drawable = getResources().getDrawable(R.drawable.ic_bt_spd);
			} else {
				drawable = getResources().getDrawable(R.drawable.ic_spd);
			}
			break;
		default:
			break;
		}		

		icon.setImageDrawable(drawable);
		
		return v;
	}
	
    @Override
    public void onPause() {
		super.onPause();
		
		// Cleared before unregistering so that any onChange that runs later does not register the
		// observer again.
		observing = false;

		
		if (sensor != null) {
			logger.debug("SensorEditor onPause() {} unregistering observer.",nameEdit.getText().toString());
			sensor.getmCursor().unregisterContentObserver(cursorObserver);
			// The name is written back on every pause, even when unchanged, using whatever text
			// the box holds.
			sensor.setmName(nameEdit.getText()
					.toString());
			sensor.SaveNameToUri();
		} else {
			logger.debug("SensorEditor onPause() {} Not unregistering observer.",nameEdit.getText().toString());
		}
	}
    
    @Override
    public void onResume() {
		super.onResume();
		
		// Set before registering so that onChange registers itself again after each refresh.
		observing = true;

		logger.info("sensorEditor onResume()");
		if (sensor != null) {
			
			// Points the cursor's notifications at the sensor URI, so that changes written there
			// reach cursorObserver.
			sensor.getmCursor().setNotificationUri(getActivity().getContentResolver(), sensor.getmUri());
			// A failed registration is logged and reported, but the fields are still filled once
			// below.
			try {
				sensor.getmCursor().registerContentObserver(cursorObserver);
			} catch (IllegalStateException e) {
				logger.warn("sensorEditor::onResume() registerContentObserver", e); 
				AnaliticsWrapper.caughtExceptionHandeler(e,"sensorEditor", "onResume", null);
			}
	
			// Fills the fields once now; later updates arrive through cursorObserver.
			setDataFromCursor();
			
			// Reports the displayed sensor to analytics; the "" + concatenation turns a null
			// getter result into the text "null" rather than failing.
			HashMap<String, String> params = new HashMap<String, String>() ;
			params.clear();
			params.put("name", ""+sensor.getmName());
			params.put("dev_id", ""+sensor.getmDevId());
			params.put("trans_type", ""+sensor.getmTransType());
			params.put("type", sensor.getmTypeString());
			params.put("man_id", ""+sensor.getmManId());
			params.put("model_no", ""+sensor.getmModelNo());
			params.put("hw_ver", ""+sensor.getmHwVe());
			params.put("sw_ver", ""+sensor.getmSwVe());
			params.put("SN", ""+sensor.getmSN());
			params.put("Quality", ""+sensor.getmQualitySession());
			AnaliticsWrapper.logEvent("SensorEditor_onResume", params) ;
		} else {
			// Reached only if onCreateView has not yet set sensor.
			logger.error("SensorEditor onResume Null Sensor!!!");
			AnaliticsWrapper.unexpectedNullHandeler("SensorEditor", "msensor", "onResume", null);
		}
    }

    
	// Need to be able to detect a change in the database and update our edittext.
	
	protected void setDataFromCursor() {
		// First load: seed the box with the stored name, using "" for a null name so that the
		// comparison below has a string to match.
		if (cachedName == null) {
			cachedName = sensor.getmName();
			if (cachedName == null) cachedName = "";
			nameEdit.setTextKeepState(cachedName);
		}
		
		// Don't overwrite if we have touched
		// since they may be setting something else.
		if (nameEdit.getText().toString().equals(cachedName)) {
			// The box still shows the last loaded name, so it can safely be replaced. Example:
			// cachedName "Bike", box "Bike", stored name now "Road" gives box and cache "Road"; if
			// the user had typed "Bike 2", the box is kept. A null stored name leaves the box
			// alone but sets cachedName to null, so the next call takes the first branch again.
			cachedName = sensor.getmName();
			if (cachedName != null) nameEdit.setTextKeepState(cachedName);
		}
		
		// Stays empty if isBt or isBtle throws, so the connection row is blanked rather than the
		// refresh failing; otherwise it holds the BLE, classic Bluetooth or ANT label.
		String sensorConnectionType = "";
		// Ok there is a race here where the service/db background thread can change
		// the cursor while we are paused.
		try {
			
			if (sensor.isBt()) {
				if (sensor.isBtle()) {
					sensorConnectionType = getResources().getString(R.string.pref_connection_type_value_ble);
				} else {
					sensorConnectionType = getResources().getString(R.string.pref_connection_type_value_bt);
				}
			} else {
				sensorConnectionType = getResources().getString(R.string.pref_connection_type_value_ant);
			}
		} catch (IllegalStateException e) {
			logger.warn("Cursor changed after fragment paused issue.", e); 
		}
		
		connectionText.setText(sensorConnectionType);
		
		// Shown as an unsigned 16-bit number, so a stored -1 displays as 65535. In each pair
		// below, the text is set whatever the row's visibility is.
		devIdText.setText(""+(sensor.getmDevId()&0xFFFF));
		devIdRow.setVisibility( sensor.isDefmDevId() ?View.VISIBLE:View.GONE);
		
		// Only the low 8 bits are shown, unsigned: -1 displays as 255. The type number, hardware
		// version and software version use the same mask.
		transTypeText.setText(""+(sensor.getmTransType()&0xFF));
		transTypeRow.setVisibility( sensor.isDefmTransType() ?View.VISIBLE:View.GONE);
		
		batTimeText.setText(""+sensor.GetBatTimeString());
		batTimeRow.setVisibility( sensor.isDefmBatTime() ?View.VISIBLE:View.GONE);
		
		// The type string and the state text further down have no visibility toggle of their own.
		typeText.setText(sensor.getmTypeString());
		
		typeNumberText.setText(""+(sensor.getmType()&0xFF));
		typeRow.setVisibility( sensor.isDefmType() ?View.VISIBLE:View.GONE);
		
		String man_id_temp = ""+(sensor.getmManId()&0xFFFF);
		// The FIT SDK's Manufacturer lookup supplies a name that is appended after the number;
		// nothing is appended when it returns an empty string.
		String man = Manufacturer.getStringFromValue(sensor.getmManId()&0xFFFF);
		
		if (man.length() > 0) {
			man_id_temp += " "+man;
		}
		manIdText.setText(man_id_temp);
		manIdRow.setVisibility( sensor.isDefmManId() ?View.VISIBLE:View.GONE);
		
		String model_text = ""+(sensor.getmModelNo()&0xFFFF) ;
		// Manufacturer 1 has a list of known named models
		if ( (sensor.getmManId()&0xFFFF) == 1) {
			// The GarminProduct lookup is consulted only for manufacturer id 1; other
			// manufacturers show the bare model number.
			String product_name = GarminProduct.getStringFromValue(sensor.getmModelNo()&0xFFFF);
			
			if (product_name.length() > 0) {
				model_text += " "+product_name;
			}
		}
		modelNoText.setText(model_text);
		modelNoRow.setVisibility( sensor.isDefmModelNo() ?View.VISIBLE:View.GONE);
		
		hwVerText.setText(""+(sensor.getmHwVe()&0xFF));
		hwVerRow.setVisibility( sensor.isDefmHwVe() ?View.VISIBLE:View.GONE);
		
		swVerText.setText(""+(sensor.getmSwVe()&0xFF));
		swVerRow.setVisibility( sensor.isDefmSwVe() ?View.VISIBLE:View.GONE);
		
		// Widened to long and masked to 32 bits so that values with the top bit set are not shown
		// as negative: -1 displays as 4294967295.
		serialNoText.setText(""+(sensor.getmSN()&0xFFFFFFFFL));
		serialNoRow.setVisibility( sensor.isDefmSN() ?View.VISIBLE:View.GONE);
		
		batStateText.setText(""+sensor.getmBatState());
		batStateRow.setVisibility( sensor.isDefmBatState() ?View.VISIBLE:View.GONE);
		
		batVoltText.setText(""+sensor.getmBatVolt());
		batVoltRow.setVisibility( sensor.isDefmBatVolt() ?View.VISIBLE:View.GONE);
		
		stateText.setText(""+sensor.getmStateString());
		
		pairFlagsText.setText(""+(sensor.getmPairFlags()));
        pairFlagsRow.setVisibility( sensor.isDefmPairFlags() ?View.VISIBLE:View.GONE);
        
        extraIntText.setText(""+(sensor.getmExtraInt()));
        extraIntRow.setVisibility( sensor.isDefmExtraInt() ?View.VISIBLE:View.GONE);
        
        extraStringText.setText(""+(sensor.getmExtraString()));
        extraStringRow.setVisibility( sensor.isDefmExtraString() ?View.VISIBLE:View.GONE);
        
        qualitySessionText.setText(""+(sensor.getmQualitySession()));
        qualitySessionRow.setVisibility( sensor.isDefmQualitySession() ?View.VISIBLE:View.GONE);
        
        qualityRecentText.setText(""+(sensor.getmQualityRecent()));
        qualityRecentRow.setVisibility( sensor.isDefmQualityRecent() ?View.VISIBLE:View.GONE);
        
	}	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
		
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
}
