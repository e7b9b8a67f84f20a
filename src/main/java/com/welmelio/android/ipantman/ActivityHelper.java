package com.welmelio.android.ipantman;

import android.view.Menu;
import android.view.MenuItem;

/**
 * The launcher activity's helper calls. It adds no checks and no menu items.
 */
public class ActivityHelper {

    public static void start(int a, int b) {
    }

    public static boolean shouldExit() {
        // Always false, so this check never makes the launcher exit.
        return false;
    }

    public static void createOptionsMenu(Menu menu) {
    }

    public static boolean optionsItemSelected(MenuItem item) {
        return false;
    }
}
