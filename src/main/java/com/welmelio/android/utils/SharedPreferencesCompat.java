package com.welmelio.android.utils;

import android.content.SharedPreferences;

/**
 * Saves preference edits in the background.
 */
public class SharedPreferencesCompat {

    public static void apply(SharedPreferences.Editor editor) {
        // apply() returns at once and reports no failure; use commit() where the result matters.
        editor.apply();
    }
}
