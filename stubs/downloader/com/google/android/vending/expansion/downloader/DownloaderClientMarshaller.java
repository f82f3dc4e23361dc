/*
 * Stand-in for the Play expansion-file downloader library, which no registry here serves:
 * it checks for the main expansion file and starts the download service when it is missing.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;

import java.io.File;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    /** Answers NO_DOWNLOAD_REQUIRED when the main expansion file is there; else starts the service. */
    public static int startDownloadServiceIfRequired(Context context, Intent intent,
            Class<?> serviceClass) throws NameNotFoundException {
        String packageName = context.getPackageName();
        long versionCode = context.getPackageManager().getPackageInfo(packageName, 0)
                .getLongVersionCode();
        File main = new File(context.getObbDir(), "main." + versionCode + "." + packageName + ".obb");
        if (main.isFile()) return NO_DOWNLOAD_REQUIRED;
        context.startService(new Intent(intent).setClass(context, serviceClass));
        return DOWNLOAD_REQUIRED;
    }
}
