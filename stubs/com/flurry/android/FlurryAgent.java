// Stand-in for the Flurry analytics SDK: does nothing.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Every method is empty, unlike Flurry, which records and sends analytics.
 */
public class FlurryAgent {

    public static void setReportLocation(boolean reportLocation) {
    }

    public static void setLogEnabled(boolean logEnabled) {
    }

    public static void setAge(int age) {
    }

    public static void setContinueSessionMillis(long millis) {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }
}
