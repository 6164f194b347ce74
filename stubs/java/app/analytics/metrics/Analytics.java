package app.analytics.metrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics service: keeps each event it is sent, as "name{param=value}".
 */
public final class Analytics {

    private static final List<String> events = new ArrayList<>();

    private Analytics() {}

    public static void logEvent(String name) {
        logEventWithParams(name, Collections.emptyMap());
    }

    public static void logEventWithParams(String name, Map<String, String> params) {
        events.add(name + params);
    }

    /**
     * The events sent so far, oldest first.
     */
    public static List<String> getEvents() {
        return events;
    }
}
