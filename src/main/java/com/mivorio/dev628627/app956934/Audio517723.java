/*
 * Drives an audio playlist screen. It builds the playlist from resource arrays or receives it from
 * Audio517723_PlaylistManager, shows it in a RecyclerView, and controls playback by sending
 * intents with track indexes to a bound AudioService. A second bound service, AudioCacheService,
 * tracks downloads and cached files, and once it connects a CacheSyncTask reconciles its entries
 * with the playlist. Three local-broadcast receivers are registered in onStart and removed in
 * onStop; they return player state, ringtone results and playlist load or expand results to the
 * UI. Shuffle and repeat modes are stored in a named preferences file and applied to both the
 * local playlist and the service's copy. A per-row context menu sets ringtones, notification and
 * alarm sounds behind permission checks, shares text, and opens a track-info dialog that
 * background metadata tasks fill.
 */
package com.mivorio.dev628627.app956934;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that keeps its own Playlist in the playlist field and adopts the service's instance
 * whenever the two match. The serviceBound and bindPending flags together make sure the player is
 * bound at most once per onStart/onStop cycle, and the pending request fields carry a sound
 * assignment across the permission dialogs and the system settings screen.
 */
public class Audio517723
        extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate, so each string must stay identical
     * in both places. BUNDLE_LAST_HTML stores lastBadUrl, and BUNDLE_GETTING_TRACK_INFO stores the
     * parcelable trackInfoItem.
     */
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_LAST_HTML = "LastBad7Html";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_REFRESH_PENDING = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Ids for the managed dialogs. They are shared by showDialog, onCreateDialog, onPrepareDialog
     * and removeDialog, so a value that changes in one place has to change in all of them.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int GET_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Context-menu group ids. The ringtone, notification and alarm values (1 to 3) double as
     * permission request codes, which is why setSoundWithPermission and onRequestPermissionsResult
     * switch on these same numbers.
     */
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    /**
     * Download and playback-control groups. Like the groups above, each entry created with one of
     * them carries the row index as its item id, which onContextItemSelected reads back.
     */
    private static final int CONTEXT_MENU_GROUP_PREPARE_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_QUEUE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_KICKSTART_DOWNLOAD = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESTART = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;
    /**
     * Named preferences file that holds only the shuffle and repeat mode names. The list scroll
     * index and the playback snapshot go to getPreferences(MODE_PRIVATE) in savePosition instead.
     */
    private static final String PREFS_NAME = "com.mivorio.dev628627.app956934.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Request code for the system write-settings screen. It is kept apart from the group-id
     * request codes 1 to 3, so onActivityResult can tell it from the runtime-permission flow.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    private static boolean sFirstRun = true;
    /**
     * Static helper shared by every instance of this activity; in this class it only answers
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Track-info dialog state. Every field is written to the bundle so that onPrepareDialog can
     * refill the dialog after the activity is recreated. showingTrackInfo turns true in
     * showTrackInfo and turns false when the dialog's OK button is pressed or the dialog is
     * cancelled.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched or is waiting for the playlist. A non-null value is
     * saved in the bundle, which makes onCreate treat the restart as a resumed fetch and makes the
     * playlist receiver reopen the progress dialog.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, if any. showTrackInfo clears it; the progress dialog's cancel and
     * onDestroy cancel it with interruption. The playlist receiver checks it for null to tell
     * whether a restored fetch still needs starting.
     */
    MetadataTaskBase metadataTask;
    /**
     * Live-stream URL that onPrepareDialog will not fetch remotely. It is declared volatile so
     * that a write from any thread is seen by the main thread.
     */
    volatile String lastBadUrl;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the playlist is built by the manager service instead of directly from resources.
     * It decides whether onStop saves, onRestart reloads and onCreate loads asynchronously.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both playlist and service exist. onCreate resets it to false,
     * and onServiceConnected and updateList consume it.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    private MenuItem refreshItem;
    /**
     * Set when startRefresh runs before the options menu has produced refreshItem.
     * onCreateOptionsMenu replays the request once the item exists.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh item stays in the options menu. It is derived from playlistExpandable in
     * onCreate and is saved across recreation.
     */
    private boolean needRefresh;
    private View trackInfoView;
    private Playlist playlist;
    private AudioService audioService;
    private CacheCallbacks cacheCallbacks;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved in
     * the bundle, and compared with no_track to decide whether service text may overwrite it.
     */
    private String statusText;
    /**
     * -1 means not resolved yet. onCreate fills it from AppInfo.
     */
    int appNameRes = -1;
    private int toolbarColor;
    /**
     * Pending sound request: the group id and the row index, both -1 when nothing is waiting. They
     * survive the rationale dialog, the write-settings screen and the permission callback, and
     * every one of those exits resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for enabled and disabled control icons. applyToolbarColor replaces both from the
     * toolbar theme or the palette swatch before they are used.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private SeekBar seekBar;
    /**
     * serviceBound is set by onServiceConnected. bindPending marks a bindService call whose
     * connection has not yet been undone, so onStart does not bind twice and onStop knows to
     * unbind.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    private boolean showOptionsShare = true;
    /**
     * Visibility phase of the current-time label while blinking. It is flipped on each timer tick,
     * so the label alternates between shown and hidden.
     */
    private boolean blinkOn = false;
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;
    private CacheSyncTask cacheSyncTask;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Either
     * onServiceConnected or updateList consumes it, whichever first finds both a playlist and a
     * service, and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Player binding. On connect it records the service, refreshes the controls, resumes blinking
     * if this playlist is paused, aligns playlists and honours any autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cls, IBinder service) {
            // The service object arrives through the binder's serviceRef. The cast assumes that
            // the service bound with this connection is an AudioService.
            audioService = (AudioService) ((LocalServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Playlist alignment: a service with no tracks takes this screen's list, and a service
            // holding an isSameAs match becomes the source, so this screen and the adapter switch
            // to the service's instance and show its current index and state. A service playing
            // some other non-empty list is left untouched.
            if (playlist != null && audioService != null) {
                Playlist existing = audioService.getPlaylist();
                if (existing == null || existing.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(existing)) {
                    playlist = existing;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(existing);
                    }
                }
                // An AutoPlayTrack index wins over pendingAutoPlay, and both are cleared so a
                // later reconnect does not start playback again. Unlike updateList, this path
                // plays without first checking whether the service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName cls) {
            serviceBound = false;
        }
    };
    /**
     * Cache binding. On connect it selects the shared cache file, merges this screen's own cache
     * file into it, gives the callbacks to any existing adapter and starts a fresh CacheSyncTask,
     * which onStop cancels.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cls, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // selectCache has to run before loadAndMerge, so the entries from the screen's file
            // are merged into audio_cache.dat and not into whichever cache was selected before.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio517723_cache.dat");
            cacheCallbacks = audioCacheService;
            if (recyclerView.getAdapter() != null) {
                ((AudioListAdapter) recyclerView.getAdapter()).setCacheCallbacks(cacheCallbacks);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.audio = Audio517723.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName cls) {
            cacheBound = false;
            cacheCallbacks = null;
        }
    };

    /**
     * Blink tick for the paused state. Each run shows or hides the current-time label and flips
     * blinkOn, so visibility alternates on every tick until stopBlinking stops the timer and
     * leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position about once a second and reposts itself only while the service
     * reports isPlaying. After a pause or stop it stops, and updatePlayerUi has to start it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            int currentPos;
            if (audioService != null && seekBar != null) {
                currentPos = audioService.getPosition();
                // A position of -1 still goes to setProgress, which ProgressBar clamps to 0, while
                // the label is set to 0:00 explicitly.
                if (currentPos != -1) {
                    seekBar.setProgress(currentPos);
                    setCurrentTime(TimeFormatter.format(currentPos));
                } else {
                    seekBar.setProgress(currentPos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text, wrapped in the listening_to format. With title "T", album "A", artist
     * "R" and year "Y" this gives "T (A, R, Y)". With only artist and year it gives "T (R, Y)".
     * The URL is appended after a space when the item has one. Without a title, only the URL is
     * used. Without either, the text is empty.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // Only remote items get their uri appended, so the path of a local asset never
                // appears in share text. Example: title "T", no tags, remote uri "U" gives "T U"
                // before the listening_to wrapping.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // Without a title the raw uri is used whether or not the item is remote, so an
                // untitled local item shares its path.
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty text stays empty instead of being wrapped, which lets callers detect it and
        // fall back to the app label.
        return text.length() > 0 ? getString(R.string.listening_to,
                text) : "";
    }

    /**
     * Records the request in the pending fields first, because every permission path resumes from
     * them. If storage permission is already granted, the sound is set at once and the fields are
     * cleared. Otherwise the platform request goes out directly, or after the app's own rationale
     * dialog when the platform asks for one, and onRequestPermissionsResult completes the job.
     */
    private void setSoundWithPermission(final int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK button continues to the platform request. Its Cancel
            // button or a dismissal clears the pending fields, so nothing is left to resume.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingRequestCode when
                                        // the button is clicked, so it matches the request this
                                        // dialog was opened for unless another request replaced it
                                        // while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio517723.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Only the three sound group ids set anything. Any other code does nothing here but
            // still clears the pending fields.
            switch (requestCode) {
                case CONTEXT_MENU_GROUP_SET_RINGTONE:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing validityPeriod in
     * milliseconds as MAX_AGE_MILLISECS. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver expand the playlist from
     * resources.
     */
    private void loadPlaylist(long validityPeriod) {
        Intent intent = new Intent("com.mivorio.dev628627.app956934.Audio517723.PlaylistManager.action.LOAD",
                null,
                this,
                Audio517723_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.FILENAME", "Audio517723_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.MAX_AGE_MILLISECS", validityPeriod);
        startService(intent);
    }

    /**
     * Completion point for metadata lookups. It clears metadataTask and trackInfoItem on the
     * calling thread, so the finished fetch is neither saved nor restarted, then posts the dialog
     * work to mainHandler, which was created with the activity and so runs on the main thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    // The no-info check compares by reference with the value ShoutcastInfo.empty()
                    // returns. Example of the title with a song: item "Radio" and song "Song"
                    // become "Radio", two line breaks, then "Song".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Server block of five lines, joined by the platform line separator:
                        // online or offline, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        trackInfoShoutcast =
                                getString(info.online != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + lineSep +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners) + lineSep +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // their rows and only the title, the server block and the description can
                    // appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isDifferentFromLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any unlisted value reset the shuffle drawable and tint it inactive. SHUFFLE
     * changes only the tint to active and keeps the drawable already set.
     */
    private void setShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the screen's playlist and to the service's playlist, which may be the
     * same object after onServiceConnected adopted it. The mode is then committed synchronously to
     * the settings file, which getShuffleMode reads first, and the toast shows only for a
     * non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String showToast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service copy is reshuffled only when there is no local playlist or when hasSameOrder
        // reports that the two orders differ, so a copy already matching the freshly shuffled
        // local list is not shuffled into a different order.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        setShuffleIndicator(mode);
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (showToast != null && showToast.length() > 0) {
            showToast(showToast);
        }
    }

    /**
     * OFF and unlisted values show the plain repeat icon in the inactive tint. ONE_TRACK swaps in
     * the repeat-one icon in the active tint, and ALL_TRACKS shows the plain icon in the active
     * tint.
     */
    private void setRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                // The colorPrimary filter set first is replaced by the next setColorFilter call,
                // so the active tint is what ends up on screen.
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIcon.setColorFilter(color);
                    repeatIcon.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the repeat mode through its own setter instead of an edit of its playlist,
     * while the local playlist field is set directly. The mode is then persisted, so getRepeatMode
     * returns it from now on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String showToast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        setRepeatIndicator(mode);
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (showToast != null && showToast.length() > 0) {
            showToast(showToast);
        }
    }

    /**
     * Redraws both icons from the persisted modes, not from the playlist fields, so they follow
     * what the user last chose even before a playlist exists.
     */
    private void updateModeIndicators() {
        setShuffleIndicator(getShuffleMode());
        setRepeatIndicator(getRepeatMode());
    }

    /**
     * Both buttons share confirmListener, which tells them apart by the which argument. A back
     * press or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener confirmListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of the play and pause buttons is visible at a time. Pause shows only when the
     * service is playing this screen's playlist, so playback of another list leaves play visible
     * here. Both views are looked up once and then cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean inPlayingState = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (inPlayingState) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (inPlayingState) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null url is never counted as different, so a live item without a uri gets no remote fetch.
     * While lastBadUrl is null, any non-null url counts as different.
     */
    private boolean isDifferentFromLastBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Used when the app may not modify system settings. The OK button opens the system
     * write-settings screen for this package, and onActivityResult rechecks the permission and
     * resumes from the pending fields. Cancel, negative and dismissal all drop the request.
     */
    private void requestWriteSettings(final int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev628627.app956934"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Hands a newly received playlist to the service while trying to keep its track position. When
     * the service's list is not isEqualTo the screen's old list but isSameAs the new one, the
     * service's current index is carried over. An unrelated service list is left in place by the
     * early return, and a service with no list simply receives the new one.
     */
    private void updateServiceHint(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 3, but the item at 3 is no longer the
                    // service's current item. If the current item is found at 5 in the new list,
                    // by object or else by uri, the index becomes 5. If it is not found, the index
                    // is -1, isValidIndex rejects it, and the new list keeps its own index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied; otherwise the new playlist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // playbackState is copied so the list shows the service's playing or paused state
                // for the new instance.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reuses a single Toast, so repeated mode changes replace the text instead of queueing several
     * toasts. A null or empty message shows nothing, which is how callers ask for no toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * color == -1 takes the active color from the toolbar theme's text color. The inactive color is
     * the theme's secondary shade of it. If the theme attribute is missing, activeColor keeps its
     * previous value.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            activeColor = color;
        }
        // The inactive color starts as a copy of the active color and is then derived from it
        // through the theme's secondary text color. Without the theme attribute, both colors stay
        // equal.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive tint. setShuffleIndicator and
        // setRepeatIndicator later apply the active tint where a mode is on.
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony for ringtones. Each failure shows a long toast. On success the item,
     * the playlist folder and the RingtoneManager type go to SetRingtoneService, whose result
     * actions SetRingtoneReceiver is registered for.
     */
    private void setAsSound(int index, int type) {
        String mediaStatus = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(mediaStatus)) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index)) ?
                        playlist.getItem(index) :
                        null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(type)),
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev628627.app956934.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev628627.app956934.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev628627.app956934.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(type)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local current index, then gives the whole playlist to the service and starts it
     * with the play action and the track index. It does nothing when the adapter has no item at
     * that index or the service is not connected yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ?
                adapter.getItem(index) :
                null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev628627.app956934.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updatePlayerUi replace the title with the
            // service's now-playing text instead of keeping an older status.
            trackTitleView = null;
            // Reaching this point unbound means the connection dropped after audioService was set.
            // Binding again with the same play intent restores serviceBound through
            // onServiceConnected.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent,
                        playerConnection,
                        BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Zeroes the progress bar and the current-time label, looking up the bar lazily because onStop
     * clears it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Maps a RingtoneManager type to its display label. Any other type throws
     * IllegalArgumentException, so callers may pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getTypeLabel(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * statusText is updated before the view lookup, so the text still reaches the bundle and the
     * no_track checks when the title view is absent.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the four resource arrays through the manager service and starts
     * the refresh spinner. PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the spinner again.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev628627.app956934.Audio517723.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio517723_PlaylistManager.class);
        // The template carries the persisted shuffle and repeat modes and uses the activity class
        // name as id, which keeps the result comparable with playlists built in onCreate.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio517723/playlist_956934_628627_517723";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass()
                .getName();
        // The template reaches the manager through its static current-playlist slot, so it must be
        // set before startService sends the intent. SAVE_AFTER_EXPANDING asks for the JSON file to
        // be written afterwards.
        Audio517723_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio517723_track_files);
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio517723_track_titles);
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio517723_track_descriptions);
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio517723_track_types);
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.FILENAME", "Audio517723_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }

    /**
     * Creates the adapter on the first call, with this activity as click and context-menu listener
     * and with the current cache callbacks, which stay null until the cache service connects;
     * later calls only swap the playlist. It then scrolls to the listIndex that savePosition
     * stored, with 0 as default.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio517723);
            adapter.setCacheCallbacks(cacheCallbacks);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollPoint = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPoint);
            }
        }
        // Autoplay runs only when the service reports isStopped, or is paused on a playlist that is
        // not this one. The request is consumed either way, so it fires at most once.
        if (playlist != null && audioService != null) {
            // Example: AutoPlayTrack is 2 while the service is paused on this same playlist, so
            // nothing plays and the request is still dropped. With the service stopped, track 2
            // starts.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean inSync = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !inSync)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean inSync = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !inSync)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * The stored name, with SEQUENTIAL as default, comes first. The playlist, the service and the
     * SEQUENTIAL fallbacks below apply only when getSharedPreferences yields null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
            // name; it never returns null.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, together with the playlist's playback state name and
     * current index, in the activity's own preferences. updateList reads listIndex back.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example an empty list, and that case is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Same precedence as getShuffleMode: the stored name, with OFF as default, then the playlist,
     * the service, and OFF. valueOf throws on an unknown stored name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this,
                "material");
    }

    /**
     * True whenever the service's playlist isSameAs this screen's, whatever the playback state.
     * The seek bar, the play and pause buttons and every AudioServiceReceiver branch depend on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API 23, WRITE_SETTINGS is granted at install time, so no runtime check is made and
     * writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports no
     * phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The spinner is an action view on the refresh menu item. Before the menu exists, the request
     * is remembered in refreshPending, and onCreateOptionsMenu replays it.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void stopRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshPending = false;
    }

    /**
     * Brings the seek bar, the times, the title and the play and pause buttons in line with the
     * service. When the service is on this playlist but not yet prepared, only the progress is
     * zeroed and the bar stays enabled. A new seek listener is attached on every call.
     */
    private void updatePlayerUi() {
        // The seek bar is looked up again on every call because onStop clears the cached
        // reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's maximum comes from getDuration, so values from getPosition and
                    // values passed to seekTo share one scale.
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when no title view is cached,
                    // nothing was shown yet, or no_track is showing, so an error message from a
                    // broadcast survives a refresh.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String text;
                    int curPos = audioService.getPosition();
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        text = TimeFormatter.format(curPos);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    } else {
                        text = "0:00";
                    }
                    setTotalTime(text);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is the one playing;
                        // the label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Another playlist or no service: every control resets to 0:00 and no_track,
                // blinking stops, and the list redraws so no row keeps a playing mark.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Places the current playlist in the manager's static slot and then asks for a save. The
     * intent carries only the filename, so the slot must be set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev628627.app956934.Audio517723.PlaylistManager.action.SAVE",
                null,
                this,
                Audio517723_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.FILENAME", "Audio517723_playlist.json");
        Audio517723_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until currentTimeView has been looked up, because there is no label to make
     * visible again until then.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer bound,
     * are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row index as its item id, which onContextItemSelected reads back, and
     * the group id selects the action. Track info requires a non-null item, and the ringtone entry
     * also requires telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO,
                        index,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtone && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE,
                        index,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotification) {
                menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND,
                        index,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarm) {
                menu.add(CONTEXT_MENU_GROUP_SET_ALARM_SOUND,
                        index,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShare) {
                menu.add(CONTEXT_MENU_GROUP_SHARE,
                        index,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio517723_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Handles only the write-settings screen. If writing is now allowed and a request is pending,
     * it continues into setSoundWithPermission, which may still ask for storage permission. If
     * writing is still refused, the request is dropped. All results also reach the superclass.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        switch (request) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 &&
                            pendingItemIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the footer buttons by view id. The service actions are sent as intents to the
     * service's class, built from action strings the service supplies.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play always gives the service this screen's playlist first, replacing whatever it
            // held, and starts at the playlist's current index, or 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            Audio517723.this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev628627.app956934.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev628627.app956934.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            Audio517723.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            Audio517723.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist, prev and next go to it as rewind and skip
                // actions. Otherwise only the local current index moves and the list redraws, so
                // the next play starts from the new index.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getRewindAction(),
                            null,
                            Audio517723.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getSkipAction(),
                            null,
                            Audio517723.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any value other than SEQUENTIAL
                // counts as on and switches to SEQUENTIAL.
                Playlist.ShuffleMode shuffle = getShuffleMode();
                switch (shuffle) {
                    case SEQUENTIAL:
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                        break;
                    case SHUFFLE:
                    default:
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                        break;
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; each step is persisted
                // and announced by a toast.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row index. An id of -1, or a group not listed below, goes to the
        // superclass; every listed group returns true even when it did nothing.
        final int index = item.getItemId();
        if (index != -1) {
            Intent intent = null;
            String message = null;
            switch (item.getGroupId()) {
                // Sound groups first check their show flag. When system settings are writable they
                // go straight to the storage-permission step; otherwise requestWriteSettings runs
                // first.
                case CONTEXT_MENU_GROUP_SET_RINGTONE:
                    if (showRingtone) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(CONTEXT_MENU_GROUP_SET_RINGTONE, index);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_GROUP_SET_RINGTONE, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
                    if (showNotification) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
                    if (showAlarm) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(CONTEXT_MENU_GROUP_SET_ALARM_SOUND, index);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_GROUP_SET_ALARM_SOUND, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SHARE:
                    // The share text falls back to the app label only when the built text
                    // is empty.
                    if (showShare) {
                        String listeningText = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                listeningText = getListeningText(audioItem);
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to,
                                            AppInfo.getLabel(this, appNameRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT,
                                        listeningText);
                            } else {
                                message = getString(R.string.error_could_not_get_selected_item);
                                Toast toast = Toast.makeText(this,
                                        message,
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            message = getString(R.string.error_no_playlist);
                            Toast toast = Toast.makeText(this,
                                    message,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // trackInfoItem is set before showDialog because onPrepareDialog reads it when
                // preparing the progress dialog, and that is where the fetch starts.
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                // Builds a PendingIntent that will play this index once the file is cached. It
                // names the playlist id, the manager's action prefix and the title, and nests a
                // second PendingIntent that reloads the JSON playlist. Fresh IdGenerator request
                // codes keep both PendingIntents distinct, because intents that differ only in
                // extras would otherwise match an existing PendingIntent.
                case CONTEXT_MENU_GROUP_PREPARE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent start = new Intent("com.mivorio.dev628627.app956934.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            start.putExtra("com.mivorio.dev628627.app956934.extra.TRACK_INDEX", index);
                            start.putExtra("com.mivorio.dev628627.app956934.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                start.putExtra("com.mivorio.dev628627.app956934.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            start.putExtra("com.mivorio.dev628627.app956934.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio517723_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                start.putExtra("com.mivorio.dev628627.app956934.extra.TITLE", title);
                            }
                            Intent load = Audio517723_PlaylistManager.createLoadIntent(this,
                                    "Audio517723_playlist.json");
                            start.putExtra("com.mivorio.dev628627.app956934.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(),
                                            load,
                                            0));
                            PendingIntent autoPlay = PendingIntent.getService(this,
                                    requestCode,
                                    start,
                                    0);
                            // With a bound cache service the download is requested directly;
                            // otherwise the same PendingIntent travels in a DOWNLOAD intent with
                            // AUTOPLAY set.
                            if (autoPlay != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, autoPlay);
                                } else {
                                    Intent downloadService = new Intent("com.mivorio.dev628627.app956934.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadService.putExtra("com.mivorio.dev628627.app956934.extra.FROM_URI", audioItem.uri);
                                    downloadService.putExtra("com.mivorio.dev628627.app956934.extra.AUTOPLAY", true);
                                    downloadService.putExtra("com.mivorio.dev628627.app956934.extra.AUTOPLAY_INTENT", autoPlay);
                                    startService(downloadService);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                message = getString(R.string.error_unable_to_start_audio_service);
                                Toast toast = Toast.makeText(this,
                                        message,
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    break;
                // Queues a download without autoplay, using the same filter on cacheable, non-live
                // items, either directly or through a DOWNLOAD intent with AUTOPLAY false.
                case CONTEXT_MENU_GROUP_QUEUE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev628627.app956934.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev628627.app956934.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev628627.app956934.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; unlike queue and delete, it has no
                // intent fallback.
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_PLAY:
                case CONTEXT_MENU_GROUP_KICKSTART_DOWNLOAD:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the row that is the current item of the playlist the
                // service is playing; other rows are ignored.
                case CONTEXT_MENU_GROUP_PAUSE:
                    if (audioService != null) {
                        if (playlist != null &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null) {
                        if (playlist != null &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the service's current track, playback seeks to 0 and the cached progress is
                // reset. For any other row only the cached progress is reset, which needs the
                // cache service. The list redraws only if something was reset.
                case CONTEXT_MENU_GROUP_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean ok = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String streamUrl = playlist.getUri(index);
                                audioCacheService.setItemProgress(streamUrl, 0);
                            }
                            ok = true;
                        } else {
                            if (audioCacheService != null) {
                                String streamUrl = playlist.getUri(index);
                                audioCacheService.setItemProgress(streamUrl, 0);
                                ok = true;
                            }
                        }
                        if (ok) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DELETE:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev628627.app956934.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev628627.app956934.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Wires the controls, restores saved state and then chooses how the playlist arrives: from a
     * manager job already running, from a JSON load, or built synchronously from resources. Colors
     * come from the theme last, after the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio517723_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated layout keep its own root id instead of taking the stub's
            // id.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app-name resource is resolved once. The share fallbacks need it through
        // AppInfo.getLabel.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameResource(this);
        }
        boolean fetchingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(BUNDLE_LAST_HTML);
            // A saved trackInfoItem means a fetch was pending at save time. fetchingTrackInfo then
            // makes the playlist load below use a zero validity period.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                fetchingTrackInfo = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum =
                    savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist =
                    savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear =
                    savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast =
                    savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                    savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY =
                    savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            statusText =
                    savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            // Restoring the title goes through setTrackTitle, which writes statusText again and
            // shows it if the title view already exists.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending =
                    savedInstanceState.getBoolean(BUNDLE_REFRESH_PENDING);
            needRefresh =
                    savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH);
            playlistExpandable =
                    savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra defaults to -1, meaning no track; the index is used once
            // both the service and the playlist are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack",
                    -1);
            intent.getBooleanExtra("fromNotification",
                    false);
        }
        pendingAutoPlay = false;
        // While the manager is already loading or expanding, no new request is sent and the
        // pending broadcast will deliver the playlist. needRefresh is recomputed only on a fresh
        // start, since a restored bundle already holds it.
        if (Audio517723_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio517723_track_types,
                        R.array.Audio517723_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio517723_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio517723_track_types,
                    R.array.Audio517723_track_files);
            // The load uses a one-day validity period, 1000 × 60 × 60 × 24 = 86,400,000 ms, or 0
            // when a track-info dialog is being shown or fetched.
            if (playlistExpandable) {
                needRefresh = true;
                long validityPeriod = 1000 * 60 * 60 * 24;
                if (showingTrackInfo || fetchingTrackInfo) {
                    validityPeriod = 0;
                }
                loadPlaylist(validityPeriod);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the persisted modes and the class name as id, so updateList can show them
                // immediately without waiting for a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio517723/playlist_956934_628627_517723";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio517723_track_files,
                        R.array.Audio517723_track_titles,
                        R.array.Audio517723_track_descriptions,
                        R.array.Audio517723_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass()
                        .getName();
                playlist = loaded.build();
                updateList();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        // The rotation is recorded at creation time.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // The argument -1 takes both colors from the toolbar theme until onToolbarSwatchReady
        // passes a swatch color.
        applyToolbarColor(-1);
    }

    /**
     * Builds the two managed dialogs. The track-info view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // OK and cancel both clear showingTrackInfo, which stops later refills and scroll
                // saving for a dialog that is gone.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case GET_TRACK_INFO_DIALOG_ID:
                // Indeterminate progress dialog whose cancel is the user's way to stop a fetch.
                // removeDialog, unlike a plain dismiss, discards the managed instance, so the next
                // showDialog builds a new one.
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A running fetch is cancelled with interruption, and the item, in flight
                        // or waiting for the playlist, is dropped.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                        }
                        trackInfoItem = null;
                        removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                });
                dialog = pdialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is forced onto the action bar with its icon, or removed. The refresh item is
     * kept only when needRefresh is set, and its reference is captured so startRefresh can attach
     * the spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showOptionsShare) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Calling startRefresh here also clears refreshPending, because refreshItem now exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any metadata fetch with interruption and drops the fetch item and the service
     * reference before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items change the mode without reporting the item as handled, so they also reach the
     * superclass. Repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean requestHandled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    requestHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    requestHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    requestHandled = true;
                }
                break;
            case R.id.share: {
                String listeningText = "";
                // Share prefers the service's current title and URL. Without a current track it
                // uses the local current item. As a last resort it uses the app label.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to,
                                title);
                    }
                    AudioItem sharedItem = audioService.getCurrentItem();
                    if (sharedItem != null && sharedItem.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += sharedItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    listeningText = getListeningText(playlist.getCurrentItem());
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to,
                            AppInfo.getLabel(this, appNameRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                        listeningText);
                startActivity(intent);
                requestHandled = true;
                break;
            }
            // The scroll position is saved first, so updateList can return to it when the expanded
            // playlist arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                requestHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            Audio517723.this,
                            audioService.getClass());
                    startService(intent);
                }
                requestHandled = true;
                break;
            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG);
                toast.show();
                requestHandled = true;
                break;
        }
        // Unhandled items go to the superclass, and its answer becomes the result.
        if (!requestHandled && super.onOptionsItemSelected(item)) {
            return true;
        }
        return requestHandled;
    }

    /**
     * savePosition runs on every pause, so the stored scroll index is current whenever updateList
     * restores it. retainingInstance is reset here and set again by
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Refills the track-info dialog from the trackInfo fields each time it is shown, or starts the
     * fetch for the progress dialog. The five sections after the title each have a heading, a
     * divider and a value, all three hidden together when the value is null or empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View view;
        TextView textView;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                if (showingTrackInfo && trackInfoView != null) {
                    View headingView = null;
                    View lineView = null;
                    View valueView = null;
                    // A null or empty title shows the track_has_no_title string instead.
                    view = trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        textView = (TextView) view;
                        if (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(R.string.track_has_no_title);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    valueView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            textView = (TextView) valueView;
                            textView.setText(trackInfoArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    valueView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            textView = (TextView) valueView;
                            textView.setText(trackInfoAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    valueView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            textView = (TextView) valueView;
                            textView.setText(trackInfoYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            textView = (TextView) valueView;
                            textView.setText(trackInfoShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    valueView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            textView = (TextView) valueView;
                            textView.setText(trackInfoDescription);
                            valueView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout has measured the text.
                            // trackInfoScrollY is the offset saved across recreation, or 0 after
                            // showTrackInfo. It is restored only when a description is shown.
                            final ScrollView layout = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (layout != null) {
                                layout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        layout.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GET_TRACK_INFO_DIALOG_ID:
                if (trackInfoItem != null) {
                    AudioItem item = trackInfoItem;
                    // Live items get a remote fetch only when their URL differs from lastBadUrl.
                    // Local assets are opened through an asset file descriptor, and other items
                    // are read as streams. Each branch records the running task in metadataTask so
                    // cancelling the progress dialog can stop it.
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastBadUrl(item.uri)) {
                            trackInfoItem = item;
                            AudioItemResultCallback callback = new AudioItemResultCallback(this, item);
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                            metadataTask = remoteTask;
                            remoteTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else if (!item.isAsset() || playlist != null) {
                        // An asset is read through the playlist's folder, so a dialog restored
                        // before the playlist has loaded waits; the playlist receiver shows it
                        // again then.
                        trackInfoItem = item;
                        AudioItemTrackInfoListener listener = new AudioItemTrackInfoListener(this, item);
                        if (item.isAsset()) {
                            LocalMetadataTask assetTask = new LocalMetadataTask(listener);
                            metadataTask = assetTask;
                            try {
                                AssetFileDescriptor afd;
                                String assetPath = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    // The asset path is prefixed with the playlist folder when one
                                    // is set. For example, folder "audio" and uri "a.mp3" open
                                    // "audio/a.mp3".
                                    assetPath = folder + "/" + assetPath;
                                }
                                // openFd fails with an IOException for a missing asset and for one
                                // stored compressed. The fetch state is then cleared, and an
                                // AudioItemShowRunnable for the item is posted to the main thread.
                                afd = getAssets().openFd(assetPath);
                                assetTask.execute(afd);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new AudioItemShowRunnable(this, item));
                                }
                            }
                        } else {
                            StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                            metadataTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                } else if (mainHandler != null) {
                    // With no item to fetch, a TrackInfoErrorRunnable is posted instead.
                    mainHandler.post(new TrackInfoErrorRunnable(this));
                }
        }
    }

    /**
     * Checks the submenu entries that match the persisted modes rather than the playlist fields.
     * Repeat starts from the off entry, so a mode not listed still checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int menuItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem curItem = subMenu.findItem(menuItemId);
                if (curItem != null) {
                    curItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem curItem = subMenu.findItem(menuItemId);
                if (curItem != null) {
                    curItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the first result counts, since each request asks for a single permission. An empty
     * result array, which the platform delivers for an interrupted request, is treated as a
     * denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared on every path, including denial and codes forwarded to
        // the superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only for expandable playlists: it reads the manager's stored status, expanding again for
     * EXPANDED or loading with a one-day validity for SAVED. Any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio517723_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long validityPeriod = 1000 * 60 * 60 * 24;
                loadPlaylist(validityPeriod);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated with retained state; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog, refresh and title state that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // trackInfoItem is written only when set, so its absence tells onCreate that no fetch was
        // pending.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(BUNDLE_GETTING_TRACK_INFO,
                    trackInfoItem);
        }
        savedInstanceState.putString(BUNDLE_LAST_HTML,
                lastBadUrl);
        savedInstanceState.putBoolean(BUNDLE_SHOWING_TRACK_INFO,
                showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View layout = trackInfoView.findViewById(R.id.scrollview);
            if (layout != null) {
                trackInfoScrollY = layout.getScrollY();
                savedInstanceState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y,
                        trackInfoScrollY);
            }
        }
        savedInstanceState.putString(BUNDLE_TRACK_INFO_TITLE,
                trackInfoTitle);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_ALBUM,
                trackInfoAlbum);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_ARTIST,
                trackInfoArtist);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_YEAR,
                trackInfoYear);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_SHOUTCAST,
                trackInfoShoutcast);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_DESCRIPTION,
                trackInfoDescription);
        savedInstanceState.putBoolean(BUNDLE_REFRESH_PENDING,
                refreshPending);
        savedInstanceState.putBoolean(BUNDLE_NEED_REFRESH,
                needRefresh);
        savedInstanceState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE,
                playlistExpandable);
        savedInstanceState.putString(BUNDLE_STATUS_TEXT,
                statusText);
    }

    /**
     * Binds services and registers receivers for this start cycle, then redraws the controls with
     * whatever audioService is still set; onServiceConnected redraws them again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindPending blocks a second player bind while one is outstanding; onStop unbinds and
        // clears both flags.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev628627.app956934.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev628627.app956934.extra.PLAYER_TYPE", 0);
            bindService(intent,
                    playerConnection,
                    BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, which matches the unconditional unbind in
        // onStop.
        bindService(new Intent("com.mivorio.dev628627.app956934.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // sets the field back to null, so one of each is registered per start.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app956934.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev628627.app956934.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev628627.app956934.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev628627.app956934.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev628627.app956934.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver,
                        filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app956934.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev628627.app956934.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app956934.Audio517723.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev628627.app956934.Audio517723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev628627.app956934.Audio517723.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev628627.app956934.Audio517723.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev628627.app956934.Audio517723.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the sync task,
     * unbinds both services and removes the receivers. Cached views are cleared so the next start
     * looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Audio517723_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The cache unbind is unconditional because onStart always binds the cache.
        unbindService(cacheConnection);
        cacheBound = false;
        // Both bind flags are reset so the next onStart binds again; a bind still pending, or one
        // whose service disconnected, is undone as well.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The service connection starts the blinking again after a restart.
        stopBlinking();
        trackTitleView = null;
        seekBar = null;
        stopRefresh();
    }

    /**
     * A body color of -1 leaves the footer background unchanged. The text color is passed on to
     * applyToolbarColor, where -1 means colors from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBodyColor, int swatchTextColor) {
        if (swatchBodyColor != -1) {
            toolbarColor = swatchBodyColor;
            LinearLayout footer = (LinearLayout) findViewById(R.id.music_controls);
            if (footer != null) {
                footer.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, apply the persisted modes,
     * hand it to the service, redraw and resume a waiting track-info fetch. LOADED also saves the
     * playlist back and refreshes the player UI, while EXPANDED stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app956934.Audio517723.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoStart is computed before playlist is replaced, so it compares the service
                // with the old list: the service follows the new list only if it had none or was
                // on this screen's list.
                boolean autoStart = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the loaded playlist through its static slot rather than in
                // the broadcast.
                Playlist current = Audio517723_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServiceHint(playlist);
                    updateList();
                    updateModeIndicators();
                    savePlaylist();
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    // A track-info dialog restored while the playlist loaded starts its fetch now.
                    if (trackInfoItem != null && metadataTask == null) {
                        showDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                }
            } else if ("com.mivorio.dev628627.app956934.Audio517723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev628627.app956934.Audio517723.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as LOADED, without the save and the player-UI refresh; the
                // spinner stops whether or not a playlist was delivered.
                boolean autoStart = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist current = Audio517723_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServiceHint(playlist);
                    updateList();
                    updateModeIndicators();
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    if (trackInfoItem != null && metadataTask == null) {
                        showDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                }
                stopRefresh();
            } else if ("com.mivorio.dev628627.app956934.Audio517723.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev628627.app956934.Audio517723.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev628627.app956934.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on an unknown status name. Of the listed statuses, only
                    // ERROR_EXPANDING has an effect: it stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from player broadcasts, but drops every broadcast unless the service is
     * playing this screen's playlist, so another screen's playback leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev628627.app956934.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.STATE");
                intent.getIntExtra("com.mivorio.dev628627.app956934.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState; a null extra or an unknown name
                // throws.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // While a track is preparing, pause shows at once and the position resets to
                    // 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A paused player shows play and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // A stop blanks the title unless it already shows no_track, so the last
                    // track's text does not linger.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the list so each row's status follows playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev628627.app956934.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and label only while the bar is cached; a missing
                // extra means position 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev628627.app956934.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev628627.app956934.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text maps to no_track. After a stop, non-empty text is blanked unless
                // no_track is showing, which matches the Stopped branch.
                String title = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev628627.app956934.broadcast.ERROR".equals(action)) {
                // An error message stays in the title until a state change, new now-playing text,
                // or updatePlayerUi without a cached title view replaces it.
                String error = intent.getStringExtra("com.mivorio.dev628627.app956934.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev628627.app956934.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev628627.app956934.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background reconciliation of cache entries with the playlist and the files on disk. For each
     * tracked item, the keepOffline flag survives only when auto-cache is on and the cached file
     * exists. A DOWNLOADED item is kept offline or reset to NONE by the same test. QUEUED items are
     * requeued when resuming is enabled. A stale PLAYING or STREAMING status becomes STOPPED.
     * changed tells onPostExecute whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Has to be set before execute. doInBackground reads the activity's playlist and both
         * services directly from the worker thread.
         */
        Audio517723 audio;

        /**
         * Walks the playlist and rewrites cache flags and statuses through audioCacheService,
         * returning whether anything changed.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;
            int size;
            int index;
            // Nothing runs until both the playlist and the cache service exist; in that case the
            // result is false.
            if (audio.playlist != null && audio.audioCacheService != null) {
                boolean autoCache = CacheSettings.isCachingEnabled();
                boolean mustResume = CacheSettings.isAutoDownloadEnabled();
                // With the player connected, this full pass also corrects playback statuses.
                // Without it, the shorter pass below only checks cached files.
                if (audio.audioService != null) {
                    boolean playlistsSame = audio.playlist.isSameAs(audio.audioService.getPlaylist());
                    // current comes from the service only when it is playing this same playlist;
                    // otherwise AudioItem.empty() is used.
                    AudioItem current = (playlistsSame) ?
                            audio.audioService.getCurrentItem() :
                            AudioItem.empty();
                    size = audio.playlist.size();
                    index = 0;
                    // isCancelled is checked before each item, so a cancel from onStop stops the
                    // walk between items.
                    while (index < size && !isCancelled()) {
                        AudioItem item = audio.playlist.getItem(index);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean isCurrentItem = item.isSameAs(current);
                            if (audio.audioCacheService.isTracked(itemUrl)) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(itemUrl);
                                // Example: keepOffline is set and auto-cache is off, so the flag
                                // is cleared even if the file exists. With auto-cache on, the flag
                                // is cleared only when the file name is empty or the file is
                                // missing.
                                if (cacheItem.keepOffline) {
                                    boolean fileExistsAndAutoCache = (autoCache &&
                                            (audio.audioCacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(audio.audioCacheService.getCachedPath(cacheItem.fileName)).exists()));
                                    if (!fileExistsAndAutoCache) {
                                        audio.audioCacheService.setItemFlag(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    // A DOWNLOADED entry always counts as a change: it is marked
                                    // keepOffline when auto-cache is on and its file exists, and
                                    // otherwise reset to NONE.
                                    boolean fileExistsAndAutoCache = (autoCache &&
                                            (audio.audioCacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(audio.audioCacheService.getCachedPath(cacheItem.fileName)).exists()));
                                    if (fileExistsAndAutoCache) {
                                        audio.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        audio.audioCacheService.setItemStatus(itemUrl,
                                                CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // QUEUED entries are requeued only when auto-download is on and
                                // the item is cacheable and not live. A PLAYING or STREAMING mark
                                // on an item that is not the service's current one becomes
                                // STOPPED.
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                if (mustResume && (status == CacheItem.CacheItemStatus.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        audio.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING ||
                                        status == CacheItem.CacheItemStatus.STREAMING) &&
                                        (!playlistsSame || !isCurrentItem)) {
                                    audio.audioCacheService.setItemStatus(itemUrl,
                                            CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status is then set from the player, even if the
                            // item was untracked: STREAMING or PLAYING while playing, PAUSED while
                            // paused. A stopped player leaves the status as set above.
                            if (playlistsSame && isCurrentItem) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.audioCacheService.setItemStatus(itemUrl,
                                                CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        audio.audioCacheService.setItemStatus(itemUrl,
                                                CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (audio.audioService.isPaused()) {
                                    audio.audioCacheService.setItemStatus(itemUrl,
                                            CacheItem.CacheItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        index++;
                    }
                } else {
                    // Without a player, statuses are left alone, and only keepOffline and
                    // DOWNLOADED entries are checked against auto-cache and the file on disk.
                    size = audio.playlist.size();
                    index = 0;
                    while (index < size && !isCancelled()) {
                        AudioItem item = audio.playlist.getItem(index);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (audio.audioCacheService.isTracked(itemUrl)) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(itemUrl);
                                if (cacheItem.keepOffline) {
                                    boolean fileExistsAndAutoCache = (autoCache &&
                                            (audio.audioCacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(audio.audioCacheService.getCachedPath(cacheItem.fileName)).exists()));
                                    if (!fileExistsAndAutoCache) {
                                        audio.audioCacheService.setItemFlag(itemUrl, false);
                                    } else {
                                        // A keepOffline item whose file still exists is skipped so it
                                        // does not count as a change.
                                        index++;
                                        continue;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean fileExistsAndAutoCache = (autoCache &&
                                            (audio.audioCacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(audio.audioCacheService.getCachedPath(cacheItem.fileName)).exists()));
                                    if (fileExistsAndAutoCache) {
                                        audio.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        audio.audioCacheService.setItemStatus(itemUrl,
                                                CacheItem.CacheItemStatus.NONE);
                                    }
                                } else {
                                    // Tracked items that are neither keepOffline nor DOWNLOADED are
                                    // skipped without marking a change.
                                    index++;
                                    continue;
                                }
                                changed = true;
                            }
                        }
                        index++;
                    }
                }
            }
            // The flag is boxed for the raw AsyncTask result and unboxed again in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread, so the adapter redraw happens there. A cancelled task, an
         * unchanged cache or a missing list skips it.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && audio.recyclerView != null) {
                final RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
