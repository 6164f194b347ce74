package com.google.android.vending.expansion.downloader;

/**
 * Stand-in for the downloader library's progress: bytes in all and done, time left and speed.
 */
public final class b_2 {
    public final long b;
    public final long c;
    public final long d;
    public final float e;

    public b_2(long total, long progress, long timeRemaining, float speed) {
        b = total;
        c = progress;
        d = timeRemaining;
        e = speed;
    }
}
