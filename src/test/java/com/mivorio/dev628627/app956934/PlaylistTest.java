/*
 * Plain JUnit tests of Playlist's navigation by repeat mode, its shuffle order and its identity
 * rules, run on playlists from a helper that uses each row's "audio/i.wav" path as its URI, title
 * and description alike.
 */
package com.mivorio.dev628627.app956934;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class PlaylistTest {
    private static Playlist playlist(int size) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "audio/" + i + ".wav";
            types[i] = "asset";
        }
        // The file names are passed again for the titles and descriptions, so every field of row i
        // holds "audio/i.wav".
        return new Playlist.PlaylistExpander("id", "title").expand(files, files, files, types).build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist(3);
        // From no current row, a manual advance moves to row 0 and returns true; previous at row 0
        // under OFF returns false.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals("no current row starts at the first", 0, playlist.getCurrentIndex());
        assertFalse("OFF stays at the start", playlist.previous());

        playlist.setCurrentIndex(2);
        assertFalse("OFF stays at the end", playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the current row only for a COMPLETED advance; a MANUAL advance at the
        // end still returns false.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals("a completed track repeats", 2, playlist.getCurrentIndex());
        assertFalse("a manual skip still stops at the end", playlist.advance(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: advancing from row 2 reaches 0, and previous from 0 reaches
        // 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryRowOnceFromTheCurrentOne() {
        Playlist playlist = playlist(20);
        playlist.setCurrentIndex(7);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling keeps row 7 current, and advancing until false must visit all 20 rows exactly
        // once, each add to the set returning true.
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(20, played.size());
        // Shuffle changes only the play order; the rows keep their positions, so getUri(7) is
        // unchanged.
        assertEquals("rows keep their positions", "audio/7.wav", playlist.getUri(7));

        Playlist copy = playlist(20);
        // hasSameOrder compares play order, so the shuffled playlist differs from a fresh one
        // until it is set back to SEQUENTIAL.
        assertFalse(copy.hasSameOrder(playlist));
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertTrue("back to list order", copy.hasSameOrder(playlist));
    }

    @Test
    public void playlistsAreTheSameByIdAndItemsByUri() {
        Playlist a = playlist(2);
        Playlist b = playlist(1);
        // isSameAs compares ids, so playlists of 2 and 1 rows with the same id are the same but
        // not equal, and a null id or a null playlist is never the same.
        assertTrue(a.isSameAs(b));
        assertFalse(a.isEqualTo(b));
        assertFalse(a.isSameAs(null));
        b.id = null;
        assertFalse(a.isSameAs(b));
        // indexOf matches on the URI alone, so an item with a different title still finds row 1;
        // an unknown URI gives -1 and an index past the end gives null.
        assertEquals(1, a.indexOf(new AudioItem("audio/1.wav", "other", null, null)));
        assertEquals(-1, a.indexOfUri("audio/9.wav"));
        assertEquals(null, a.getItem(5));
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(a.getItem(0), null));
        // The empty item is not the same as a real row, while two nulls count as the same.
        assertFalse(AudioItem.empty().isSameAs(a.getItem(0)));
    }
}
