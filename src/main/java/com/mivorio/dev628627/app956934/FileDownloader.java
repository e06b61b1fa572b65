/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * stage as a local broadcast. onHandleIntent reads the request extras, then downloadFile resolves
 * the target file, holds a Wi-Fi lock and passes the transfer to HttpDownloader with a
 * ProgressReporter. The result is broadcast as downloaded, cancelled or error. Cancel requests
 * arrive in onStartCommand on the main thread, which sets the shared cancelled flags so the next
 * progress callback stops the transfer. Each broadcast copies the request intent's extras and adds
 * its own keys, and onCreate must set broadcastManager before any of them is sent.
 */
package com.mivorio.dev628627.app956934;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Intent action asking to stop a download; it takes effect in onStartCommand, and its queued
     * copy is skipped in onHandleIntent.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev628627.app956934.FileDownloader.action.CANCEL";
    /**
     * Actions of the local broadcasts sent as a request moves through its stages: downloading
     * before the transfer, progress on each report, then downloaded, cancelled or error.
     */
    private static final String BROADCAST_ACTION_DOWNLOADING = "com.mivorio.dev628627.app956934.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_ACTION_CANCELLED = "com.mivorio.dev628627.app956934.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev628627.app956934.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_ACTION_DOWNLOADED = "com.mivorio.dev628627.app956934.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_ACTION_PROGRESS = "com.mivorio.dev628627.app956934.FileDownloader.broadcast.PROGRESS";
    /**
     * Extra keys read from request intents and written into broadcasts; EXTRA_TIMESTAMP lets a
     * cancel tell an older request from the running one.
     */
    private static final String EXTRA_FROM_URI = "com.mivorio.dev628627.app956934.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev628627.app956934.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev628627.app956934.extra.ERROR_MESSAGE";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev628627.app956934.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev628627.app956934.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev628627.app956934.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev628627.app956934.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev628627.app956934.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev628627.app956934.extra.TOTAL_BYTES";

    /**
     * Turns HttpDownloader callbacks into progress broadcasts and carries the per-download cancel
     * flag that the main thread sets.
     */
    private final class ProgressReporter implements HttpDownloader.ProgressListener {
        private Intent sourceIntent;
        /**
         * Set by onStartCommand or onDestroy; once true, reportProgress stops broadcasting and
         * returns true so the downloader stops.
         */
        boolean cancelled;
        private String fromUri;
        /**
         * Given by the downloader through setTotalBytes; it stays 0 until then, so progress
         * broadcasts report 0 total and the buffer uses its floor.
         */
        private long totalBytes;
        ProgressReporter(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }
        @Override
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        // Returns true when the download should stop.
        @Override
        public boolean reportProgress(long downloadedBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, downloadedBytes, totalBytes, sourceIntent);
            }
            return cancelled;
        }

        @Override
        public int getBufferSize() {
            // The buffer is 5% of the total with a 2 MiB floor: a 100 MiB file gets 5 MiB, while a
            // 10 MiB file (0.5 MiB) gets 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }
    }

    /**
     * These describe the request being handled; they are written on the worker thread and read by
     * onStartCommand on the main thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Checked after downloadFile returns to choose the cancelled broadcast over the downloaded
     * one.
     */
    private volatile boolean cancelled;

    /**
     * Replaced for each transfer before it starts, so a cancel reaches the download now in
     * progress.
     */
    ProgressReporter reporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when fromUri or toPath is null or the transfer threw an
     * IOException, in which case an error has been broadcast. If the target exists and overwrite
     * is false, it returns the existing file without downloading.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        File toFile = null;
        if (fromUri != null && toPath != null) {
            toFile = new File(toPath);
            if (toFile.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName != null) {
                    toFile = new File(toFile, fileName);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            if (overwrite || !toFile.exists()) {
                WifiManager.WifiLock wifiLock = null;
                final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // A full Wi-Fi lock keeps the radio on while the device sleeps. Because it is not
                // reference counted, a single release frees it.
                if ((wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader")) != null) {
                    wifiLock.setReferenceCounted(false);
                    try {
                        // If the lock cannot be taken, the download goes ahead without it.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    broadcastDownloading(fromUri, toFile.getAbsolutePath(), sourceIntent);
                    // The reporter gets its own copy of the request intent to build progress
                    // broadcasts from.
                    reporter = new ProgressReporter(fromUri, new Intent(sourceIntent));
                    HttpDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, reporter);
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), sourceIntent);
                    return null;
                } finally {
                    // Runs after success, IOException or a runtime exception; isHeld covers the
                    // case where acquire failed.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }
        return toFile;
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent cancelledBroadcast = new Intent()
                .setAction(BROADCAST_ACTION_CANCELLED)
                .addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null && sourceIntent.getExtras() != null) {
            cancelledBroadcast.putExtras(sourceIntent.getExtras());
        }
        // The source extras are copied first, so these fixed keys overwrite any extras with the
        // same name.
        cancelledBroadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(cancelledBroadcast);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent sourceIntent) {
        Intent downloadingBroadcast = new Intent()
                .setAction(BROADCAST_ACTION_DOWNLOADING)
                .addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            downloadingBroadcast.putExtras(sourceIntent.getExtras());
        }
        downloadingBroadcast.putExtra(EXTRA_FROM_URI, fromUri)
                .putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(downloadingBroadcast);
    }

    /**
     * Reports bytes so far against the total, which is 0 until the downloader has given one.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
        Intent progressBroadcast = new Intent()
                .setAction(BROADCAST_ACTION_PROGRESS)
                .addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            progressBroadcast.putExtras(sourceIntent.getExtras());
        }
        progressBroadcast.putExtra(EXTRA_FROM_URI, fromUri)
                .putExtra(EXTRA_PROGRESS_BYTES, progressBytes)
                .putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        broadcastManager.sendBroadcast(progressBroadcast);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent) {
        Intent downloadedBroadcast = new Intent()
                .setAction(BROADCAST_ACTION_DOWNLOADED)
                .addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            downloadedBroadcast.putExtras(sourceIntent.getExtras());
        }
        downloadedBroadcast.putExtra(EXTRA_FROM_URI, fromUri)
                .putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(downloadedBroadcast);
    }

    /**
     * fromUri can be null here when the request lacked parameters.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent errorBroadcast = new Intent()
                .setAction(BROADCAST_ACTION_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null && sourceIntent.getExtras() != null) {
            errorBroadcast.putExtras(sourceIntent.getExtras());
        }
        errorBroadcast.putExtra(EXTRA_FROM_URI, fromUri)
                .putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method sends through this manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks both flags so a transfer still running stops at its next progress report.
        cancelled = true;
        if (reporter != null) {
            reporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand; its queued copy has nothing to do.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Stored in fields before the transfer so onStartCommand can match cancel requests against
        // this request.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which turns off the stale-cancel check for this request.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, an existing file is overwritten.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked first, so a cancel that lands after the file was written
            // still yields a cancelled broadcast rather than downloaded.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (toFile != null) {
                broadcastDownloaded(fromUri, toFile.getAbsolutePath(), intent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                long requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                // A cancel request older than the running download does not apply to it.
                boolean cancelCurrent = true;
                // For example, a cancel stamped 100 against a download stamped 200 is older and is
                // ignored; if either stamp is 0, the cancel applies.
                if (requestTimestamp != 0L && timestamp != 0L && requestTimestamp < timestamp) {
                    cancelCurrent = false;
                }
                // A null URI cancels whatever is running. An empty URI matches nothing. Otherwise
                // the URI must equal the current fromUri and the cancel must not be stale.
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && cancelCurrent)) {
                    cancelled = true;
                    if (reporter != null) {
                        reporter.cancelled = true;
                    }
                    // The cancelled broadcast goes out at once, and the worker sends one more when
                    // downloadFile returns.
                    broadcastCancelled(fromUri, intent);
                    // Stopping the service runs onDestroy, which sets the same cancel flags again.
                    stopSelf();
                }
            }
        }
        // Always passed to the superclass so the intent is queued, cancel intents included;
        // onHandleIntent skips the queued cancel intents.
        return super.onStartCommand(intent, flags, startId);
    }

}
