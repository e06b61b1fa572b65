/*
 * Runs the same playlist manager scenarios against seven manager services whose static accessors
 * for the current playlist, action prefix and status have different names. Manager wraps each one
 * behind the same set of functions, so roundTrip and the loops work on all of them unchanged.
 * Commands are intents named prefix + "action." + verb with their extras under EXTRA, and results
 * are read from the managers' local broadcasts and the status extra they carry. A LocalServer on
 * port 8080 serves the URLs the expand lists, and every load and save uses test_playlist.json in
 * the app's files directory. The last test hands a saved playlist to AudioService through a play
 * intent that carries a load PendingIntent.
 */
package com.mivorio.dev628627.app956934;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras share one prefix for every manager, while actions and broadcasts use each manager's
     * own prefix.
     */
    private static final String EXTRA = ServiceHost.P + "PlaylistManager.extra.";
    private static final String FILE = "test_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private LocalServer server;

    /** What the test needs of one manager: its class, action prefix, playlist slot and status. */
    private static final class Manager {
        final Class<? extends Service> type;
        final String prefix;
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> playlist;
        /**
         * status is applied to the application context to read the manager's stored
         * PlaylistStatus.
         */
        final Function<ContextWrapper, PlaylistStatus> status;

        Manager(Class<? extends Service> type, String prefix, Consumer<Playlist> setPlaylist, Supplier<Playlist> playlist,
                Function<ContextWrapper, PlaylistStatus> status) {
            this.type = type;
            this.prefix = prefix;
            this.setPlaylist = setPlaylist;
            this.playlist = playlist;
            this.status = status;
        }
    }

    /**
     * Method references let each manager's differently named accessors, such as getPrefix,
     * setSharedPlaylist, setLastPlaylist or getStatus, fill the same fields.
     */
    private static final Manager M620 = new Manager(Audio517620_PlaylistManager.class, Audio517620_PlaylistManager.getActionPrefix(),
            Audio517620_PlaylistManager::setCurrentPlaylist, Audio517620_PlaylistManager::getCurrentPlaylist,
            Audio517620_PlaylistManager::readStatus);
    private static final Manager M609 = new Manager(Audio517609_PlaylistManager.class, Audio517609_PlaylistManager.getPrefix(),
            Audio517609_PlaylistManager::setCurrentPlaylist, Audio517609_PlaylistManager::getCurrentPlaylist,
            Audio517609_PlaylistManager::readStatus);
    private static final Manager M627 = new Manager(Audio517627_PlaylistManager.class, Audio517627_PlaylistManager.getActionPrefix(),
            Audio517627_PlaylistManager::setCurrentPlaylist, Audio517627_PlaylistManager::getCurrentPlaylist,
            Audio517627_PlaylistManager::readStatus);
    private static final Manager M630 = new Manager(Audio517630_PlaylistManager.class, Audio517630_PlaylistManager.getActionPrefix(),
            Audio517630_PlaylistManager::setSharedPlaylist, Audio517630_PlaylistManager::getSharedPlaylist,
            Audio517630_PlaylistManager::readStatus);
    private static final Manager M707 = new Manager(Audio517707_PlaylistManager.class, Audio517707_PlaylistManager.getActionPrefix(),
            Audio517707_PlaylistManager::setLastPlaylist, Audio517707_PlaylistManager::getLastPlaylist,
            Audio517707_PlaylistManager::readStatus);
    private static final Manager M720 = new Manager(Audio517720_PlaylistManager.class, Audio517720_PlaylistManager.getActionPrefix(),
            Audio517720_PlaylistManager::setCurrentPlaylist, Audio517720_PlaylistManager::getCurrentPlaylist,
            Audio517720_PlaylistManager::getStatus);
    private static final Manager M723 = new Manager(Audio517723_PlaylistManager.class, Audio517723_PlaylistManager.getActionPrefix(),
            Audio517723_PlaylistManager::setCurrentPlaylist, Audio517723_PlaylistManager::getCurrentPlaylist,
            Audio517723_PlaylistManager::readStatus);
    /**
     * ALL holds every manager for the tests that loop over them.
     */
    private static final List<Manager> ALL = Arrays.asList(M609, M620, M627, M630, M707, M720, M723);

    @Before
    public void setUp() throws Exception {
        // The port is fixed because the expected track URIs in roundTrip name localhost:8080.
        server = new LocalServer(8080);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private BroadcastLog log(Manager manager) {
        // The prefix already starts with ServiceHost.P, and BroadcastLog puts P in front again, so
        // it is cut off here first.
        String p = manager.prefix.substring(ServiceHost.P.length()) + "broadcast.";
        return new BroadcastLog(p + "PLAYLIST_LOADED", p + "PLAYLIST_NOT_LOADED", p + "PLAYLIST_EXPANDED",
                p + "PLAYLIST_SAVED", p + "ERROR");
    }

    private Intent intent(Manager manager, String action) {
        // Each intent targets the manager's class explicitly and names the shared playlist file.
        return new Intent(manager.prefix + "action." + action, null, app, manager.type).putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent expandIntent(Manager manager) {
        // Every manager expands from the same Audio517707 resource arrays and is asked to save
        // once the expand is done.
        return intent(manager, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio517707_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio517707_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio517707_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio517707_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Sends intent and waits for one more broadcast of the manager; returns its status extra. */
    private String send(Manager manager, BroadcastLog log, Intent intent) {
        // The count is taken before starting, so only a broadcast that arrives after this intent
        // ends the wait.
        int count = log.intents.size();
        app.startService(intent);
        assertTrue(host.runUntil(() -> log.intents.size() > count, 5000));
        return log.intents.get(log.intents.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
        }
        return uris;
    }

    /**
     * Expands into an empty shell, checks the six resulting URIs, the saved file and the SAVED
     * status, then clears the playlist and loads it back, expecting the same URIs and id and the
     * FRESH status.
     */
    private void roundTrip(Manager manager) {
        BroadcastLog log = log(manager);
        // The shell is an empty playlist whose id is the manager's class name; the expand fills
        // the manager's current playlist, and that id must come back in both the broadcast and the
        // loaded playlist.
        Playlist shell = new Playlist.PlaylistExpander(app);
        shell.id = manager.type.getName();
        manager.setPlaylist.accept(shell);

        String broadcast = manager.prefix.substring(ServiceHost.P.length()) + "broadcast.";
        send(manager, log, expandIntent(manager));
        assertEquals(shell.id, log.last(broadcast + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // Two assets come first, then four URLs on the local server, in the order of the resource
        // arrays.
        List<String> tracks = Arrays.asList("audio/bell.wav", "audio/chime.wav", "http://localhost:8080/audio/track1.mp3",
                "http://localhost:8080/live", "http://localhost:8080/audio/track2.mp3", "http://localhost:8080/audio/track3.mp3");
        assertEquals(tracks, uris(manager.playlist.get()));
        // The save follows the expanded broadcast, so the test waits for PLAYLIST_SAVED on its own
        // before checking the file and status.
        assertTrue(host.runUntil(() -> log.last(broadcast + "PLAYLIST_SAVED") != null, 5000));
        assertTrue(new File(app.getFilesDir(), FILE).exists());
        assertEquals(PlaylistStatus.SAVED, manager.status.apply(app));

        // Clearing the current playlist makes the load rebuild it from the file.
        manager.setPlaylist.accept(null);
        send(manager, log, intent(manager, "LOAD"));
        Intent loaded = log.intents.get(log.intents.size() - 1);
        assertEquals(manager.prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        Playlist playlist = manager.playlist.get();
        assertEquals(tracks, uris(playlist));
        assertEquals(shell.id, playlist.id);
        // The loaded fifth row's title is expected to be the last segment of its URL, and the
        // fourth row, /live, to be typed STREAM.
        assertEquals("track2.mp3", playlist.getItem(4).title);
        assertEquals(AudioItem.TrackType.STREAM, playlist.getItem(3).type);
        assertEquals(PlaylistStatus.FRESH, manager.status.apply(app));
    }

    @Test
    public void audio517609RoundTrip() {
        roundTrip(M609);
    }

    @Test
    public void audio517620RoundTrip() {
        roundTrip(M620);
    }

    @Test
    public void audio517627RoundTrip() {
        roundTrip(M627);
    }

    @Test
    public void audio517630RoundTrip() {
        roundTrip(M630);
    }

    @Test
    public void audio517707RoundTrip() {
        roundTrip(M707);
    }

    @Test
    public void audio517720RoundTrip() {
        roundTrip(M720);
    }

    @Test
    public void audio517723RoundTrip() {
        roundTrip(M723);
    }

    private void writeFile(String text) throws Exception {
        // Mode 0 opens the file privately and replaces what was there.
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void loadsThatFailReportTheirStatus() throws Exception {
        BroadcastLog log = log(M620);
        // With no file written yet, the load reports NOT_FOUND as the first broadcast, under the
        // PLAYLIST_NOT_LOADED action.
        assertEquals("NOT_FOUND", send(M620, log, intent(M620, "LOAD")));
        assertEquals(M620.prefix + "broadcast.PLAYLIST_NOT_LOADED", log.intents.get(0).getAction());

        // The file is stamped 172800000 ms ago, and the load allows 86400000 ms, so it reports
        // STALE.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        writeFile("{\"timestamp\":" + twoDaysAgo + ",\"id\":\"x\",\"items\":[]}");
        assertEquals("STALE", send(M620, log, intent(M620, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L)));

        // An empty file name makes the load fail with ERROR_LOADING sent as an ERROR broadcast,
        // and the manager is no longer loading afterwards.
        assertEquals("ERROR_LOADING", send(M620, log, intent(M620, "LOAD").putExtra(EXTRA + "FILENAME", "")));
        assertEquals(M620.prefix + "broadcast.ERROR", log.intents.get(log.intents.size() - 1).getAction());
        assertFalse(Audio517620_PlaylistManager.isLoading(app));
    }

    @Test
    public void aFileThatIsNotAPlaylistFailsTheLoad() throws Exception {
        // One unreadable file is used by every manager, and each must report ERROR_LOADING both in
        // its broadcast and in its stored status.
        writeFile("not a playlist");
        for (Manager manager : ALL) {
            assertEquals(manager.type.getSimpleName(), "ERROR_LOADING", send(manager, log(manager), intent(manager, "LOAD")));
            assertEquals(PlaylistStatus.ERROR_LOADING, manager.status.apply(app));
        }
        assertFalse(Audio517620_PlaylistManager.isLoading(app));
    }

    @Test
    public void aCancelBeforeAnExpandReportsOnlyTheCancel() {
        for (Manager manager : ALL) {
            BroadcastLog log = log(manager);
            Playlist shell = new Playlist.PlaylistExpander(app);
            shell.id = "shell";
            manager.setPlaylist.accept(shell);
            // Not the host's instance, so CANCEL's stopSelf does not end it; the LOAD after the
            // expand marks the end of what the expand broadcast.
            Service service = Robolectric.buildService(manager.type).create().get();
            service.onStartCommand(intent(manager, "CANCEL"), 0, 1);
            service.onStartCommand(expandIntent(manager), 0, 2);
            service.onStartCommand(intent(manager, "LOAD"), 0, 3);
            // The single CANCEL sent first leaves both the expand and the load reporting
            // cancelled: exactly two broadcasts, the expand's first, and the shell is left in
            // place.
            assertTrue(host.runUntil(() -> log.intents.size() > 1
                    && "CANCELLED_LOADING".equals(log.intents.get(log.intents.size() - 1).getStringExtra(EXTRA + "STATUS")), 5000));
            assertEquals(manager.type.getSimpleName(), 2, log.intents.size());
            assertEquals("CANCELLED_EXPANDING", log.intents.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals(shell, manager.playlist.get());
        }
    }

    @Test
    public void expandingWithoutAPlaylistFails() {
        // With no current playlist to expand into, the expand reports ERROR_EXPANDING.
        Audio517620_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR_EXPANDING", send(M620, log(M620), expandIntent(M620)));
    }

    @Test
    public void cancelStopsAnExpansionAndALoad() throws Exception {
        BroadcastLog log = log(M620);
        Playlist shell = new Playlist.PlaylistExpander(app);
        shell.id = "shell";
        Audio517620_PlaylistManager.setCurrentPlaylist(shell);
        // The delay slows the listing the expand requests, and the test waits until the server has
        // seen that request, so the CANCEL arrives mid-expansion; the shell stays current and
        // nothing is saved.
        server.listDelayMillis = 500;
        app.startService(expandIntent(M620));
        assertTrue(host.runUntil(() -> server.listRequested, 2000));
        assertEquals("CANCELLED_EXPANDING", send(M620, log, intent(M620, "CANCEL")));
        assertEquals(shell, Audio517620_PlaylistManager.getCurrentPlaylist());
        assertFalse(new File(app.getFilesDir(), FILE).exists());

        // A fresh, valid file means the load would succeed, so CANCELLED_LOADING can only come
        // from the cancel.
        writeFile("{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"x\",\"items\":[]}");
        // A cancel reaches the instance before the load it queues after; this instance is not
        // the host's, so its stopSelf does not end it before the load runs.
        Audio517620_PlaylistManager manager = Robolectric.buildService(Audio517620_PlaylistManager.class).create().get();
        manager.onStartCommand(intent(M620, "CANCEL"), 0, 1);
        manager.onStartCommand(intent(M620, "LOAD"), 0, 2);
        assertTrue(host.runUntil(() -> log.intents.size() > 1, 5000));
        assertEquals("CANCELLED_LOADING", log.intents.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aPlayForAPlaylistNotLoadedYetLoadsItFirst() {
        // Every shadow player again reports a 1000 ms track, so the remote row can be prepared and
        // played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // roundTrip leaves this manager's playlist saved in FILE.
        roundTrip(M620);
        AudioService.onPlaylistExpanded(M620.playlist.get());
        host.bindable(AudioService.class, ServiceHost.P + "audio.action.START");
        AudioService service = host.service(AudioService.class);

        // The play intent carries a PendingIntent for loading the saved file, along with the
        // playlist id, manager prefix and a title to show meanwhile.
        Intent load = Audio517620_PlaylistManager.createLoadIntent(app, FILE);
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(ServiceHost.P + "extra.TRACK_INDEX", 2)
                .putExtra(ServiceHost.P + "extra.PLAYLIST_ID", Audio517620_PlaylistManager.class.getName())
                .putExtra(ServiceHost.P + "extra.PLAYLIST_MANAGER_PREFIX", M620.prefix)
                .putExtra(ServiceHost.P + "extra.TITLE", "Remote track")
                .putExtra(ServiceHost.P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
        host.runUntil(() -> service.getPlaylist() != null, 0);
        // Right after the start, before the load has answered, the service holds no playlist and
        // shows the title passed in the intent.
        assertNull(service.getPlaylist());
        assertEquals("Remote track", service.getNowPlayingText());

        // Once the load has come back, the service plays index 2, the first remote URL, from a
        // playlist whose id is the manager's class name.
        assertTrue(host.runUntil(service::isPlaying, 5000));
        assertEquals("http://localhost:8080/audio/track1.mp3", service.getCurrentItem().uri);
        assertEquals(Audio517620_PlaylistManager.class.getName(), service.getPlaylist().id);
    }
}
