package com.solrovik.grimfandangoremastered;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/** The app's expansion-file download service, started by ZGAlarmReceiver. */
public class ZGDownloaderService extends DownloaderService {
}
