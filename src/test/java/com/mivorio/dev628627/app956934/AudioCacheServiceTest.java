/*
 * Robolectric tests exercise AudioCacheService and FileDownloader against a LocalServer created
 * with port 0, so every URL is built through server.url. A ServiceHost binds the cache service and
 * runs its work. Each test drives a download through start intents or direct calls, then polls the
 * item's CacheItem status, the broadcasts caught by a BroadcastLog, and the files on disk. Saving
 * and reloading go through AudioCacheLoader and the static cache registry, which outlives the
 * service instance.
 */
package com.mivorio.dev628627.app956934;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix placed in front of the action and extra names the services use.
     */
    private static final String P = ServiceHost.P;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only the cache's and the downloader's result broadcasts are recorded; received and errorText
     * read the latest of each.
     */
    private final BroadcastLog log = new BroadcastLog("AudioCache.broadcast.SAVED", "AudioCache.broadcast.ERROR",
            "AudioCache.broadcast.DELETED", "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.ERROR");
    private ServiceHost host;
    private LocalServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Set before the service is created, so it finds external storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new LocalServer(0);
        host = new ServiceHost().bindable(AudioCacheService.class, P + "AudioCache.action.START");
        cache = host.service(AudioCacheService.class);
        // Selects the cache file that all tests share, and the short run gives the host time for
        // the work this starts.
        cache.selectCache("audio_cache.dat");
        host.runFor(200);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Builds a start intent for the named cache action, addressed to AudioCacheService, with the
     * track URL as FROM_URI.
     */
    private Intent cacheIntent(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    private boolean received(String action) {
        return log.last(action) != null;
    }

    private String errorText() {
        return log.last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE");
    }

    private CacheItem.CacheItemStatus statusOf(String uri) {
        return cache.getCacheItem(uri).status;
    }

    /**
     * Polls until the item leaves QUEUED and DOWNLOADING or the 5000 limit runs out. It returns
     * the status either way, so a stuck download fails the caller's equality check and shows the
     * status it reached.
     */
    private CacheItem.CacheItemStatus downloadAndWait(String uri) {
        app.startService(cacheIntent("DOWNLOAD", uri));
        host.runUntil(() -> statusOf(uri) != CacheItem.CacheItemStatus.QUEUED
                && statusOf(uri) != CacheItem.CacheItemStatus.DOWNLOADING, 5000);
        return statusOf(uri);
    }

    @Test
    public void downloadsATrackForOfflineUseAndSavesTheCache() throws Exception {
        String uri = server.url("/audio/track1.mp3");
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, downloadAndWait(uri));
        assertTrue(cache.getCacheItem(uri).keepOffline);
        assertTrue(cache.isInCache(uri));
        File file = new File(cache.getCachedPath(uri));
        assertEquals(new File(cache.cacheMap.getDirectory()), file.getParentFile());
        // The local server answers each audio path with "audio of " and the path, so the file
        // holds exactly that text.
        assertEquals("audio of /audio/track1.mp3", new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        assertTrue(received("FileDownloader.broadcast.PROGRESS"));

        assertTrue(host.runUntil(() -> received("AudioCache.broadcast.SAVED"), 5000));
        // Registering null first means the cache found below must come from AudioCacheLoader
        // reading the saved file.
        AudioCacheService.registerCache("audio_cache.dat", null);
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "audio_cache.dat"));
        assertTrue(host.runUntil(() -> AudioCacheService.getCache("audio_cache.dat") != null, 5000));
        CacheItem loaded = AudioCacheService.getCache("audio_cache.dat").getItem(uri);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, loaded.status);
        assertTrue(loaded.keepOffline);
        assertEquals(file.getName(), loaded.fileName);

        assertTrue(shadowOf(cache).isForegroundStopped());
        // A track already cached starts no download, so the service stays out of the foreground.
        assertTrue(cache.download(uri, false, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void sendsTheAutoplayIntentOnceTheDownloadIsDone() {
        List<Intent> played = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                played.add(intent);
            }
        }, new IntentFilter("test.PLAY"));
        String uri = server.url("/audio/track1.mp3");
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions. The intent is
        // a broadcast that the receiver above collects.
        PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        // The download is expected to fire this intent when it ends, which adds an entry to the
        // played list.
        assertTrue(cache.download(uri, false, true, play));
        assertTrue(host.runUntil(() -> !played.isEmpty(), 5000));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, statusOf(uri));
    }

    @Test
    public void cancelsADownloadInProgress() {
        // A slow path keeps the download running, and waiting for the first PROGRESS makes sure
        // the cancel hits it mid-transfer.
        String uri = server.url("/slow.mp3");
        cache.queueDownload(uri);
        assertTrue(host.runUntil(() -> received("FileDownloader.broadcast.PROGRESS"), 5000));
        cache.cancelDownload(uri);
        assertTrue(host.runUntil(() -> statusOf(uri) == CacheItem.CacheItemStatus.CANCELLED, 5000));
        // Running on after CANCELLED shows that the ending transfer neither changes the status nor
        // leaves a file.
        host.runFor(300);
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, statusOf(uri));
        assertFalse(new File(cache.getCachedPath(uri)).exists());
        assertFalse(cache.isInCache(uri));
    }

    @Test
    public void deletesADownloadedFile() {
        String uri = server.url("/audio/track1.mp3");
        downloadAndWait(uri);
        File file = new File(cache.getCachedPath(uri));
        assertTrue(file.exists());

        app.startService(cacheIntent("DELETE", uri));
        assertTrue(host.runUntil(() -> received("AudioCache.broadcast.DELETED"), 5000));
        assertFalse(file.exists());
        assertFalse(cache.isInCache(uri));
        // A deleted item stays known as READY, and a second delete returns false because no file
        // is left.
        assertEquals(CacheItem.CacheItemStatus.READY, statusOf(uri));
        assertFalse(cache.deleteCachedFile(uri));

        // A delete that ends after the service is gone is still recorded in the shared cache.
        downloadAndWait(uri);
        assertTrue(cache.deleteCachedFile(uri));
        host.close();
        // The service is closed before the delete finishes, so the result is read from the static
        // registry.
        assertTrue(host.runUntil(() -> !AudioCacheService.getCache("audio_cache.dat").isInCache(uri), 5000));
        assertFalse(file.exists());
    }

    @Test
    public void anHttpErrorMarksTheItemFailed() {
        String uri = server.url("/missing.mp3");
        assertEquals(CacheItem.CacheItemStatus.ERROR, downloadAndWait(uri));
        // The error broadcast may arrive after the status change, so the host runs a little longer
        // before reading it.
        host.runFor(50);
        assertEquals("HTTP 404", errorText());
        assertFalse(new File(cache.getCachedPath(uri)).exists());
    }

    @Test
    public void anHtmlAnswerIsNotAcceptedAsAudio() {
        String uri = server.url("/page.html");
        assertEquals(CacheItem.CacheItemStatus.ERROR, downloadAndWait(uri));
        host.runFor(50);
        // The server's HTML page is rejected with an error that names its content type.
        assertTrue(errorText().contains("text/html"));
        assertFalse(cache.isInCache(uri));
    }

    @Test
    public void theDownloaderNamesAFileInATargetFolderAfterTheTrack() {
        // With TO_PATH set, the file is named after the last segment of the URL.
        File folder = app.getDir("downloads", 0);
        app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", server.url("/audio/track1.mp3"))
                .putExtra(P + "extra.TO_PATH", folder.getAbsolutePath()));
        assertTrue(host.runUntil(() -> new File(folder, "track1.mp3").exists(), 5000));
    }

    @Test
    public void theDownloaderRefusesARequestWithoutParameters() {
        // An intent with neither FROM_URI nor TO_PATH must end in an error broadcast carrying the
        // invalid-parameters text.
        app.startService(new Intent(app, FileDownloader.class));
        assertTrue(host.runUntil(() -> received("FileDownloader.broadcast.ERROR"), 5000));
        Intent error = log.last("FileDownloader.broadcast.ERROR");
        assertEquals(app.getString(R.string.error_invalid_parameters), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
    }
}
