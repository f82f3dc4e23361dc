/*
 * When an alarm broadcast arrives, asks the expansion-file downloader library to start
 * ZGDownloaderService if a download is still required. A NameNotFoundException is only printed as
 * a stack trace.
 */
package com.solrovik.grimfandangoremastered;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class ZGAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent,ZGDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
