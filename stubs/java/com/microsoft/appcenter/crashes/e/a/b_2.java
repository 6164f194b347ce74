package com.microsoft.appcenter.crashes.e.a;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the crash SDK's report attachment.
 */
public final class b_2 {
    public final byte[] data;
    public final String fileName;
    public final String contentType;

    private b_2(byte[] data, String fileName, String contentType) {
        this.data = data;
        this.fileName = fileName;
        this.contentType = contentType;
    }

    /** A text attachment. */
    public static b_2 s(String text, String fileName) {
        return new b_2(text.getBytes(StandardCharsets.UTF_8), fileName, "text/plain");
    }

    /** A binary attachment. */
    public static b_2 r(byte[] data, String fileName, String contentType) {
        return new b_2(data, fileName, contentType);
    }
}
