/*
 * Opens SettingsActivity and changes two check boxes and the retry number by tapping their rows as
 * a user would. It then calls loadUserPreferences and checks the application's static settings. An
 * emptied retry field makes loadUserPreferences fall back to 5.
 */
package com.welmelio.android.ipantman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SettingsActivity activity;

    @Test
    public void aChangedSettingReachesTheStaticAfterLoadUserPreferences() {
        activity = Robolectric.setupActivity(SettingsActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // Ticks "lights off on close" and unticks "use ANT", which start as loadUserPreferences' defaults.
        assertTrue(((CheckBoxPreference) tap(R.string.pref_light_off_on_close)).isChecked());
        assertFalse(((CheckBoxPreference) tap(R.string.pref_ant_enabled)).isChecked());
        EditTextPreference retry = (EditTextPreference) tap(R.string.pref_retry_minutes);
        assertEquals("5", retry.getEditText().getText().toString());
        // OK stores 12 in the preferences; the static changes only when loadUserPreferences is
        // called.
        type(retry, "12");
        loadUserPreferences();
        assertTrue(AntPlusManApplication.lightOffOnClose);
        assertFalse(AntPlusManApplication.sAntEnabled);
        assertEquals(12, AntPlusManApplication.sRetryTime);
        // An emptied number keeps the default.
        tap(R.string.pref_retry_minutes);
        type(retry, "");
        loadUserPreferences();
        assertEquals(5, AntPlusManApplication.sRetryTime);
    }

    // Taps the row of the preference with this key, as the user does.
    private Preference tap(int keyId) {
        // The row is found by comparing adapter items with the preference by identity; clicking it
        // opens a dialog for an EditTextPreference or toggles a CheckBoxPreference.
        Preference preference = activity.findPreference(activity.getString(keyId));
        ListAdapter rows = activity.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == preference) {
                activity.getListView().performItemClick(null, i, i);
            }
        }
        // Idling lets the click's dialog or toggle finish before the caller looks at the
        // preference.
        shadowOf(Looper.getMainLooper()).idle();
        return preference;
    }

    // Types into the open number dialog and presses OK.
    private void type(EditTextPreference preference, String text) {
        preference.getEditText().setText(text);
        ((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void loadUserPreferences() {
        ((AntPlusManApplication) activity.getApplication()).loadUserPreferences();
    }
}
