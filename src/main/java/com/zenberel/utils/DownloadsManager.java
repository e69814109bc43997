/*
 * Hands a download to the system DownloadManager, which saves it under the given name in the
 * public Downloads directory. The file is open to the media scanner and a notification stays
 * visible during and after the download. The call returns without waiting for the download.
 */
package com.zenberel.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

public class DownloadsManager {

    public static void downloadFile(Context context, String uriPath, String filename) {

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(uriPath));

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.enqueue(request);
    }
}
