/*
 * Sends analytics events to Flurry, but only while the Flurry bit of FeatureFlags.featureFlags is
 * set. An event is sent either bare or with one parameter, and that parameter's name and the event
 * name come from the shared eventNames table. loadEventNames must run before logIndexedEvent;
 * after releaseEventNames sets the table to null, indexed logging throws.
 */
package com.Game.events;

import com.VelmeTec.FeatureFlags;
import com.Game.common.GameCallbacks;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public final class EventLogger implements ModeNames, GameCallbacks {

    // Pairs of (parameter name, event name), indexed by event slot
    static String[] eventNames;

    public static void loadEventNames() {
        eventNames = MODE_NAMES;
    }

    /**
     * Slot i reads entry 2i as the parameter name and 2i+1 as the event name; slot 4 uses entries
     * 8 and 9. A null value is sent as "-1".
     */
    public static void logIndexedEvent(int i, String s) {
        String eventName = eventNames[i * 2 + 1];
        String paramName = eventNames[i * 2 + 0];
        Map<String, String> flurryParams = new HashMap<>();
        if (s == null) {
            flurryParams.put(paramName, String.valueOf(-1));
            if ((FeatureFlags.featureFlags & FeatureFlags.FEATURE_FLURRY) != 0) {
                FlurryAgent.logEvent(eventName, flurryParams);
            }
        } else {
            flurryParams.put(paramName, s);
            if ((FeatureFlags.featureFlags & FeatureFlags.FEATURE_FLURRY) != 0) {
                FlurryAgent.logEvent(eventName, flurryParams);
            }
        }
    }

    public static void logEvent(String eventName) {
        if ((FeatureFlags.featureFlags & FeatureFlags.FEATURE_FLURRY) != 0) {
            FlurryAgent.logEvent(eventName);
        }
    }

    public static void releaseEventNames() {
        eventNames = null;
    }
}
