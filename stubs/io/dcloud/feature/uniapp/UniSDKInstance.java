/*
 * Stands in for the uni-app SDK instance that the host injects into a UniModule (not served by
 * any registry). Instead of delivering global events to JS, it keeps each fired event (name and
 * params) so that a host can read them.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UniSDKInstance {
    public static class Event {
        public final String name;
        public final Map<String, Object> params;

        Event(String name, Map<String, Object> params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    private final Context context;
    private final List<Event> firedEvents = new ArrayList<>();

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void fireGlobalEventCallback(String name, Map<String, Object> params) {
        firedEvents.add(new Event(name, params));
    }

    public List<Event> getFiredEvents() {
        return firedEvents;
    }
}
