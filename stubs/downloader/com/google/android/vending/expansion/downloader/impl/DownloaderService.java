/*
 * Stand-in for the Play expansion-file downloader library's service. It asks the licence server
 * for the expansion file's address; the licence server's stand-in always refuses, so the service
 * logs that the app is unlicensed and stops without downloading.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class DownloaderService extends Service {
    /** Stand-in for the licence server: it refuses every app, so no address is ever given. */
    static String requestExpansionAddress(String packageName) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String address = requestExpansionAddress(getPackageName());
        if (address == null) {
            Log.w("DownloaderService", "Licence server refused " + getPackageName()
                    + ": unlicensed, no expansion file is downloaded");
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
