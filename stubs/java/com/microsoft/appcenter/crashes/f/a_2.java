package com.microsoft.appcenter.crashes.f;

import java.util.Date;

/**
 * Stand-in for the crash SDK's crash report.
 */
public final class a_2 {
    public final String id;
    public final String stackTrace;
    private final Date time;

    public a_2(String id, Date time, String stackTrace) {
        this.id = id;
        this.time = time;
        this.stackTrace = stackTrace;
    }

    /** When the crash happened. */
    public Date a() {
        return time;
    }
}
