/*
 * Stands in for Baidu Mobstat's StatService (com.baidu.mobstat:mtj-sdk). The served jar does not
 * load on a JVM: its classes (version 51) have no stack map frames, and it links against the old
 * android.support library, which an AndroidX app only reaches through Jetifier. Only the members
 * the project calls; it keeps what it is told, as the statistics service would report it.
 */
package com.baidu.mobstat;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class StatService {
    private static boolean authorized;
    private static boolean started;
    private static final List<String> events = new ArrayList<>();

    public static void setAuthorizedState(Context context, boolean state) {
        authorized = state;
    }

    /** Statistics start only once the user has authorised them. */
    public static void start(Context context) {
        started = authorized;
    }

    public static boolean isStarted() {
        return started;
    }

    /** Page statistics are not kept here. */
    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onEvent(Context context, String eventId, String label) {
        onEvent(context, eventId, label, 1, null);
    }

    public static void onEvent(Context context, String eventId, String label, int acc,
                               Map<String, String> attributes) {
        events.add(eventId + "|" + label + "|" + acc + (attributes == null ? "" : "|" + attributes));
    }

    /** The events recorded so far, each "id|label|acc[|attributes]". */
    public static List<String> getEvents() {
        return Collections.unmodifiableList(events);
    }
}
