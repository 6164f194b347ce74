/*
 * Extends class e from the expansion downloader package, returning the configured license key from
 * u, ExpansionAlarmReceiver's class name from r and the salt array from v.
 */
package com.ralverex.expansion;

import com.ralverex.FriendsApplication;
import com.google.android.vending.expansion.downloader.h.e;

public class ExpansionDownloaderService extends e
{
    @Override
    public String u()
    {
        return FriendsApplication.getConfig().getLicenseKey();
    }

    // Fill in with random bytes
    private static final byte[] salt = new byte[] { 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0 };

    @Override
    public String r()
    {
        return ExpansionAlarmReceiver.class.getName();
    }

    @Override
    public byte[] v()
    {
        return salt;
    }
}
