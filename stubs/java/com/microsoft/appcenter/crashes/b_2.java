package com.microsoft.appcenter.crashes;

import com.microsoft.appcenter.crashes.f.a_2;

/**
 * Stand-in for the crash SDK's listener, called on the main thread in this order for each
 * report: b, c, e, then f or d.
 */
public interface b_2 {
    /** Whether to wait for the user's confirmation before sending. */
    boolean a();

    /** Whether to process the report. */
    boolean b(a_2 report);

    /** The report's attachments. */
    Iterable<com.microsoft.appcenter.crashes.e.a.b_2> c(a_2 report);

    /** Sending failed. */
    void d(a_2 report, Exception e);

    /** Sending starts. */
    void e(a_2 report);

    /** Sending succeeded. */
    void f(a_2 report);
}
