/*
 * Hosts the sensor editing screen. It accepts only an intent with the SENSOR_EDIT action and a
 * non-null data URI, and hands that URI as a string to a new SensorEditorFragment. Any other
 * intent is logged, reported to analytics and the activity finishes.
 */
package com.welmelio.android.ipantman;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import com.welmelio.android.ipantman.ui.SensorEditorFragment;
import com.welmelio.android.utils.AnaliticsWrapper;

import org.slf4j.LoggerFactory;

public class SensorEditor extends android.support.v7.app.AppCompatActivity {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(SensorEditor.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger.debug("SensorEditor onCreate()");

        final Intent intent = getIntent();
        final String action = intent.getAction();
        final Uri uri = intent.getData();

        // Validate the action and the uri.
        if ("com.welmelio.android.IpAntMan.ACTION.SENSOR_EDIT".equals(action) && null != uri) {
            // Valid intent with a valid uri given.
            final String uriAsString = uri.toString();

            // The layout must be set before the transaction below, because the transaction targets
            // the editor container inside it.
            setContentView(R.layout.activity_sensor_editor);

            getWindow().setSoftInputMode(
                                 WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

         // create the fragment
            final SensorEditorFragment fragment = SensorEditorFragment.newInstance(uriAsString);
            // replace swaps out any fragment already in the container, so at most one editor
            // fragment is shown there.
            getSupportFragmentManager().beginTransaction().replace(R.id.editor_container, fragment).commit();

        } else {
            logger.error("Unknown action bad data, exiting intent :{}",intent);
            AnaliticsWrapper.genericError("SensorEditor", "onCreate Unknown action",new String[]{"action :" + action});
            // The activity closes without ever setting a layout or adding a fragment.
            finish();
        }
   }

    @Override
    protected void onPause() {
        super.onPause();
        logger.debug("SensorEditor onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.debug("sensorEditor onResume()");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opens an analytics session that is closed again in onStop, keeping the calls paired.
        AnaliticsWrapper.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnaliticsWrapper.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
