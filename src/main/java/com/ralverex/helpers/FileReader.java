/*
 * Reads a whole file as UTF-8 text, turning any I/O failure into null.
 */
package com.ralverex.helpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class FileReader {

    private FileReader() {}

    /**
     * The file's text, or null when it can't be read.
     */
    public static String readText(File file) {
        try {
            // Bytes that are not valid UTF-8 become replacement characters instead of an error.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static StringBuilder readFile(File file) {
        String text = readText(file);
        return text == null ? null : new StringBuilder(text);
    }
}
