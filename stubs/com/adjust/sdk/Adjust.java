/*
 * Stand-in for the Adjust SDK (ad attribution, not rebuilt): it keeps the config it was started
 * with, its session callback parameters and the tokens of the events tracked after that, for a run
 * to read.
 */
package com.adjust.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Adjust {
    public static AdjustConfig config = null;
    public static final List<String> trackedTokens = new ArrayList<>();
    public static final HashMap<String, String> sessionCallbackParameters = new HashMap<>();

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static void addSessionCallbackParameter(String key, String value) {
        sessionCallbackParameters.put(key, value);
    }

    public static void trackEvent(AdjustEvent event) {
        if (config == null) {
            Log.w("Adjust", "event " + event.eventToken + " dropped: Adjust.onCreate was not called");
            return;
        }
        trackedTokens.add(event.eventToken);
    }
}
