/*
 * Sends app events and error reports to Flurry, but only while the static enabled switch that
 * initalise sets is on. Each reporting method builds a string map of class, message and a capped
 * number of params, then logs it as a named Flurry event. Every method catches its own exceptions
 * and logs them through slf4j, so the caller never sees a reporting failure. The limited
 * genericError overload keeps a per-key call count in a static map and forwards only while that
 * count is within the caller's limit. flurryApiKey must be set before initalise and
 * onStartSession, because both pass it to Flurry.
 */
package com.welmelio.android.utils;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnaliticsWrapper {

    private static final Logger logger = LoggerFactory.getLogger(AnaliticsWrapper.class);

    /**
     * Used by FlurryAgent.init and onStartSession, so it must hold the key before either runs
     * while logging is enabled.
     */
    public static String flurryApiKey = null;

    /**
     * Checked by every reporting method. It stays false until initalise turns it on, and initalise
     * puts it back to false if setup throws.
     */
    private static boolean enabled = false;

    /**
     * Each value is an int pair {limit, count}, keyed by what is being limited. All four maps are
     * created together on the first initalise call.
     */
    private static HashMap<String, int[]> genericErrorCounts = null;
    private static HashMap<String, int[]> exceptionCounts = null;
    private static HashMap<String, int[]> unexpectedNullCounts = null;
    private static HashMap<String, int[]> logEventCounts = null;

    /**
     * Logs a caughtExceptionHandeler event holding the exception class name, its message and its
     * cause's message (empty when there is no cause), plus params. Null messages become the text
     * "null" through string concatenation.
     */
    public static void caughtExceptionHandeler(Exception e, String classString, String position, String[] params) {
        try {
            if (enabled) {
                HashMap<String, String> responseParams = new HashMap<String, String>();
                responseParams.clear();
                responseParams.put("class", classString);
                responseParams.put("position", position);
                responseParams.put("exception", "" + e.getClass().getName());
                responseParams.put("message", e.getMessage() + "");
                Throwable cause = e.getCause();
                if (cause != null) {
                    responseParams.put("cause", cause.getMessage() + "");
                } else {
                    responseParams.put("cause", "");
                }
                if (params != null) {
                    // Only the first five params are kept: with 7 params n is 5, so param_5 and
                    // param_6 are dropped.
                    int n = Math.min(params.length, 5);
                    for (int i = 0; i < n; i++) {
                        responseParams.put("param_" + i, params[i]);
                    }
                }
                FlurryAgent.logEvent("caughtExceptionHandeler", responseParams);
            }
        } catch (Exception ee) {
            // Any failure, including a null e, ends up here and is swallowed.
            logger.error("initalise exception", ee);
        }
    }

    // counts every call for the key; returns true while the count is within the key's limit.
    private static boolean checkSend(HashMap<String, int[]> lastcounts, String key, int max) {
        // The first call for a key stores {max, 0}, and later calls keep that first limit even if
        // they pass another max. With max 3, calls 1 to 3 return true and call 4 onward returns
        // false, while the count keeps rising.
        boolean doit = false;
        if (lastcounts != null & !lastcounts.containsKey(key)) {
            lastcounts.put(key, new int[] { max, 0 });
            logger.debug("checkSend key :{} limit :{}", key, max);
        }
        int[] values = lastcounts.get(key);
        values[1]++;
        logger.trace("checkSend key :{} count :{} Limit :{}", key, values[1], values[0]);
        if (values[1] <= values[0]) {
            doit = true;
        }
        return doit;
    }

    /**
     * Unlimited form: every call while enabled sends a genericError event with class, msg and up
     * to eight params.
     */
    public static void genericError(String classString, String message, String[] params) {
        try {
            if (enabled) {
                HashMap<String, String> responseParams = new HashMap<String, String>();
                responseParams.clear();
                responseParams.put("class", classString);
                responseParams.put("msg", message);
                if (params != null) {
                    int n = Math.min(params.length, 8);
                    for (int i = 0; i < n; i++) {
                        responseParams.put("param_" + i, params[i]);
                    }
                }
                FlurryAgent.logEvent("genericError", responseParams);
            }
        } catch (Exception ee) {
            logger.error("genericError exception", ee);
        }
    }

    public static void genericError(String classString, String message, String[] params, int maxCount) {
        try {
            if (enabled) {
                // Class and message are joined with no separator, so "Foo"+"bar" and "Foob"+"ar"
                // share one counter and one limit.
                String key = classString + message;
                // if max send not reached.
                if (checkSend(genericErrorCounts, key, maxCount)) {
                    genericError(classString, message, params);
                    logger.trace("doing genericError :{}", key);
                }
            }
        } catch (Exception ee) {
            logger.error("genericError exception", ee);
        }
    }

    /**
     * Location reporting and SDK logging are switched off whether or not enableLogging is set.
     * Age, session continuation and init run only when it is set.
     */
    public static void initalise(boolean enableLogging, int age, Context context) {
        try {
            FlurryAgent.setReportLocation(false);
            FlurryAgent.setLogEnabled(false);

            enabled = enableLogging;

            if (enabled) {
                FlurryAgent.setAge(age);

                // A session restarted within 30000 ms (30 s) of ending continues the same Flurry
                // session.
                FlurryAgent.setContinueSessionMillis(30000L);

                FlurryAgent.init(context, flurryApiKey);

            }
            // The maps are created only once, so a repeated initalise keeps the counts already
            // gathered.
            if (genericErrorCounts==null) {
                genericErrorCounts = new HashMap<String, int[]>();
                exceptionCounts = new HashMap<String, int[]>();
                unexpectedNullCounts = new HashMap<String, int[]>();
                logEventCounts = new HashMap<String, int[]>();
            }
        } catch (Exception ee) {
            logger.error("initalise exception", ee);
            // A failed setup leaves every reporting method doing nothing.
            enabled= false;
        }
    }

    /**
     * Passes the event straight to Flurry, with no limiting or param trimming.
     */
    static public void logEvent(String eventId, HashMap<String, String> params) {
        try {
            if (enabled) {
                FlurryAgent.logEvent(eventId, params);
            }
        } catch (Exception e) {
            logger.error("logEvent exception", e);
        }
    }


    /**
     * Pairs with onStartSession. Both do nothing while disabled.
     */
    static public void onEndSession(Context context) {
        try {
            if (enabled) {
                FlurryAgent.onEndSession(context);
            }
        } catch (Exception e) {
            logger.error("onEndSession exception", e);
        }
    }

    static public void onStartSession(Context context) {
        try {
            if (enabled) {
                FlurryAgent.onStartSession(context, flurryApiKey);
            }
        } catch (Exception e) {
            logger.error("onStartSession exception", e);
        }
    }

    /**
     * Logs an UnexpectedNull event with class, what, msg and up to seven params.
     */
    public static void unexpectedNullHandeler(String classString, String what, String message, String[] params) {
        try {
            if (enabled) {
                HashMap<String, String> responseParams = new HashMap<String, String>();
                responseParams.clear();
                responseParams.put("class", classString);
                responseParams.put("what", what);
                responseParams.put("msg", message);
                if (params != null) {
                    int n = Math.min(params.length, 7);
                    for (int i = 0; i < n; i++) {
                        responseParams.put("param_" + i, params[i]);
                    }
                }
                FlurryAgent.logEvent("UnexpectedNull", responseParams);
            }
        } catch (Exception ee) {
            logger.error("unexpectedNullHandeler exception", ee);
        }
    }

}
