/*
 * Tells whether write access to shared storage is granted at run time; it never asks for it.
 */
package com.ralverex.permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionHelper {

    private PermissionHelper() {}

    public static boolean hasStoragePermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
