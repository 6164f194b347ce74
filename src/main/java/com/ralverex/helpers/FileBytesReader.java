/*
 * File helpers for copying, listing, deleting and zipping, built on java.nio Files. listFiles is
 * the base of deleteFiles and copyFiles, so all three see the same set of files, and its empty
 * result on a missing folder makes them do nothing there.
 */
package com.ralverex.helpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class FileBytesReader {

    private FileBytesReader() {}

    public static void copyFile(File src, File dst) throws IOException {
        // REPLACE_EXISTING overwrites a target of the same name; a missing target folder makes the
        // copy throw.
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The files of the folder whose names end with the extension; empty, never null.
     */
    public static File[] listFiles(File dir, String extension) {
        // Only the name is lower-cased, so the extension must be given in lower case: ".sav"
        // matches "A.SAV", while ".SAV" matches nothing.
        File[] files = dir.listFiles(file -> file.isFile() && file.getName().toLowerCase().endsWith(extension));
        return files == null ? new File[0] : files;
    }

    /**
     * Deletes the folder's files with the extension. With throwOnError the first file that can't
     * be deleted throws.
     */
    public static void deleteFiles(File dir, String extension, boolean throwOnError) throws IOException {
        for (File file : listFiles(dir, extension)) {
            // Without throwOnError a file that can't be deleted stays and the loop goes on.
            if (!file.delete() && throwOnError)
                throw new IOException("Cannot delete " + file.getAbsolutePath());
        }
    }

    /**
     * Copies the files with the extension from one folder into another, replacing files of the
     * same name. With throwOnError the first file that can't be copied throws; otherwise it is
     * skipped.
     */
    public static void copyFiles(File from, File to, String extension, boolean throwOnError) throws IOException {
        for (File file : listFiles(from, extension)) {
            try {
                copyFile(file, new File(to, file.getName()));
            } catch (IOException e) {
                if (throwOnError)
                    throw e;
            }
        }
    }

    /**
     * True when the folder is missing or has no room left.
     */
    public static boolean isFull(File dir) {
        // getUsableSpace also gives 0 for a path on no disk, so a missing folder counts as full
        // too.
        return dir == null || dir.getUsableSpace() == 0;
    }

    /**
     * The file zipped as a single entry under its own name, or null when it can't be read.
     */
    public static byte[] getZippedBytes(File file) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(file.getName()));
            zip.write(Files.readAllBytes(file.toPath()));
            zip.closeEntry();
        } catch (IOException e) {
            return null;
        }
        // Read only after the try, because closing the zip stream writes the archive's closing
        // records; before that the bytes are incomplete.
        return bytes.toByteArray();
    }
}
