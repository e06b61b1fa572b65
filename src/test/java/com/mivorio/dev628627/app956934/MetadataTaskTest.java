/*
 * Tests the three metadata tasks. RemoteMetadataTask fetches station statistics for a stream URL
 * from a LocalServer and reports through a ResultCallback. LocalMetadataTask and
 * StreamMetadataTask read tags through MediaMetadataRetriever, whose shadow is given the tags, and
 * report a TrackInfo to a listener. The callback and listener record into calls and results, and
 * each test waits through the host until results fills. The failure cases expect an error call
 * first and then a result that is the shared empty instance.
 */
package com.mivorio.dev628627.app956934;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    /**
     * This host has no bindable service; it is only used to run pending work until a condition
     * holds.
     */
    private final ServiceHost host = new ServiceHost();
    /**
     * calls keeps the order of callbacks as text, so a test can check both that an error came and
     * that it came before the result.
     */
    private final List<String> calls = new ArrayList<>();
    private final List<Object> results = new ArrayList<>();
    private final RemoteMetadataTask.ResultCallback callback = new RemoteMetadataTask.ResultCallback() {
        @Override
        public void onResult(ShoutcastInfo info) {
            calls.add("result");
            results.add(info);
        }

        @Override
        public void onError(String url, int code) {
            calls.add("error " + url + " " + code);
        }
    };
    /**
     * The listener adds to the same results list as the callback, so each test casts its entries
     * to the type it expects.
     */
    private final TrackInfoListener listener = info -> results.add(info);
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, which tearDown closes; tests build URLs through
        // server.url instead of naming a port.
        server = new LocalServer(0);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void fetchStationOf(String streamUrl) {
        new RemoteMetadataTask(callback).execute(streamUrl);
        // The task does its work off the calling thread, so this waits with a limit of 5000 for
        // the first result and fails if none arrives.
        assertTrue(host.runUntil(() -> !results.isEmpty(), 5000));
    }

    @Test
    public void readsTheStationInfoOfALiveStream() {
        // The expected counts, bitrate and song title are those the server's status page for /live
        // holds.
        fetchStationOf(server.url("/live"));
        ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        assertEquals("[result]", calls.toString());
        assertEquals(1, info.online);
        assertEquals(3, info.currentListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(7, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Test Song - Test Artist", info.getSongTitle());
    }

    @Test
    public void aPageThatIsNoStatusLineIsAnError() {
        // Replacing the status page with ordinary HTML makes the task report error code -3 and
        // then the empty info.
        server.statusPage = "<html><body>Not a SHOUTcast server</body></html>";
        String url = server.url("/live");
        fetchStationOf(url);
        assertEquals("[error " + url + " -3, result]", calls.toString());
        assertSame(ShoutcastInfo.empty(), results.get(0));
    }

    @Test
    public void anUnreachableServerIsAnError() {
        String url = server.url("/live");
        // Closing the server before the fetch makes the connection fail, which the task reports as
        // code -1.
        server.close();
        fetchStationOf(url);
        assertEquals("[error " + url + " -1, result]", calls.toString());
        assertSame(ShoutcastInfo.empty(), results.get(0));
    }

    @Test
    public void aCancelledTaskCallsNothing() {
        // Cancelling right after execute, then running for 500, leaves neither callback called.
        new RemoteMetadataTask(callback).execute(server.url("/live")).cancel(true);
        host.runFor(500);
        assertEquals("[]", calls.toString());
    }

    @Test
    public void readsTheTagsOfAnAssetAndOfAFile() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("audio/bell.wav");
        // The shadow looks up tags by data source, so this one is built from the same descriptor,
        // offset and length the task is handed.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        new LocalMetadataTask(listener).execute(asset);
        assertTrue(host.runUntil(() -> !results.isEmpty(), 5000));
        TrackInfo info = (TrackInfo) results.get(0);
        // The four tags are joined with spaces to compare them in one assertion.
        assertEquals("Bell Tone maker Tones 2020", info.title + " " + info.artist + " " + info.album + " " + info.year);

        DataSource fileSource = DataSource.toDataSource("/sdcard/Music/chime.mp3");
        ShadowMediaMetadataRetriever.addMetadata(fileSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Chimer");
        ShadowMediaMetadataRetriever.addMetadata(fileSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // StreamMetadataTask takes a path, and only the artist and year are registered for it, so
        // only those are checked.
        new StreamMetadataTask(listener).execute("/sdcard/Music/chime.mp3");
        // The second task's info is the second entry, so this waits for more than one result.
        assertTrue(host.runUntil(() -> results.size() > 1, 5000));
        info = (TrackInfo) results.get(1);
        assertEquals("Chimer", info.artist);
        assertEquals("1999", info.year);
    }

    @Test
    public void aFileThatCannotBeReadHasNoTags() {
        // The retriever throws for this path, and the task then reports the shared empty
        // TrackInfo, checked by identity.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"), new IllegalArgumentException());
        new StreamMetadataTask(listener).execute("/sdcard/broken.mp3");
        assertTrue(host.runUntil(() -> !results.isEmpty(), 5000));
        assertSame(TrackInfo.empty(), results.get(0));
    }
}
