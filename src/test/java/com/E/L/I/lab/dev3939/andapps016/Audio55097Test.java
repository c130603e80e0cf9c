/*
 * Drives the Audio55097 screen, whose playlist is fixed, under Robolectric. It covers auto-play
 * chosen by the AutoPlayTrack extra, the player controls, repeat and shuffle, track info for each
 * kind of item, offline copies of remote files, state kept across leaving and rotating, and the
 * notification. Each test gets a new Host, and actions go through run so the host settles before
 * any assert. Unlike Audio54561, nothing is expanded from the server, so the refresh item is
 * absent and the playlist status stays UNKNOWN.
 */
package com.E.L.I.lab.dev3939.andapps016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio55097: a fixed list of a remote file (Bell), an asset (Hum), a live stream (Night FM) and a remote file (Chime). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // all four rows on the screen
public class Audio55097Test {
    /**
     * Row 0's URL, which is also the key of its cache record.
     */
    private static final String BELL = "http://127.0.0.1:8765/bell.wav";
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private ActivityController<Audio55097> start(Intent intent) throws Exception {
        return host.start(Audio55097.class, intent);
    }

    /**
     * Wraps any action with host.run() afterwards, so the asserts see the state the action leads
     * to.
     */
    private void run(Runnable action) throws Exception {
        action.run();
        host.run();
    }

    /**
     * Returns null when the toolbar menu has no such item, which is how the missing refresh entry
     * is detected.
     */
    private static MenuItem options(Audio55097 activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * Calls onContextItemSelected directly with the row's entry from the given group. It returns
     * the newest dialog, which is an older one if this choice opened none.
     */
    private Dialog choose(Audio55097 activity, int index, int group) throws Exception {
        run(() -> activity.onContextItemSelected(Host.entry(activity, index, group)));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithItsFixedListAndNoRefresh() throws Exception {
        final Audio55097 activity = start(null).get();
        assertEquals("Audio 55097", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Bell Hum Night FM Chime", Host.rows(activity));
        assertNull(options(activity, R.id.refresh));
        // UNKNOWN rather than SAVED, since a fixed list is never expanded or saved.
        assertEquals(PlaylistStatus.UNKNOWN, Audio55097_PlaylistManager.getStatus(activity));
    }

    @Test
    public void autoPlaysTheRequestedTrackButNeverRestartsItsOwnList() throws Exception {
        start(new Intent().putExtra("fromNotification", true));
        assertTrue(host.audio.isStopped());

        // AutoPlayTrack is a row index: 3 in Bell, Hum, Night FM, Chime picks Chime.
        final Audio55097 activity = start(new Intent().putExtra("AutoPlayTrack", 3)).get();
        assertTrue(host.audio.isPlaying());
        assertEquals("Chime", host.audio.getCurrentItem().title);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        // a fresh launch while this list plays leaves the track that plays
        run(() -> Host.row(activity, 1).performClick());
        start(null);
        start(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("Hum", host.audio.getCurrentItem().title);
        assertTrue(host.audio.isPlaying());
    }

    @Test
    public void tapsARowThenPausesPlaysAndStops() throws Exception {
        // Launching as from the notification keeps anything from auto-playing, so the tap alone
        // decides what plays.
        final Audio55097 activity = start(new Intent().putExtra("fromNotification", true)).get();
        run(() -> Host.row(activity, 1).performClick());
        assertEquals("Hum", host.audio.getCurrentItem().title);
        assertEquals("Hum", Host.text(activity, R.id.track_title));
        assertEquals("1:00", Host.text(activity, R.id.time_total));

        run(() -> activity.findViewById(R.id.pause).performClick());
        assertTrue(host.audio.isPaused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        run(() -> activity.findViewById(R.id.play).performClick());
        assertTrue(host.audio.isPlaying());
        assertEquals("Hum", host.audio.getCurrentItem().title);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        // clickMenuItem sends the id through the activity's options handling, the same path as the
        // toolbar entry.
        run(() -> shadowOf(activity).clickMenuItem(R.id.stop));
        assertTrue(host.audio.isStopped());
        assertEquals("0:00", Host.text(activity, R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void previousWrapsToTheLastTrackAndNextReachesTheStream() throws Exception {
        final Audio55097 activity = start(null).get();
        // Prev from Bell, the first row, wraps to Chime. Three nexts then run Chime → Bell → Hum →
        // Night FM, which must play as a stream.
        run(() -> activity.findViewById(R.id.prev).performClick());
        assertEquals("Chime", host.audio.getCurrentItem().title);
        run(() -> activity.findViewById(R.id.next).performClick());
        run(() -> activity.findViewById(R.id.next).performClick());
        run(() -> activity.findViewById(R.id.next).performClick());
        assertEquals("Night FM", host.audio.getCurrentItem().title);
        assertTrue(host.audio.isStreaming());
    }

    @Test
    public void seeksAndTheTimeFollowsThePlayer() throws Exception {
        final Audio55097 activity = start(null).get();
        final SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // 45000 ms puts the player at 45 s. Two seconds later the display may read 0:46 to 0:48, a
        // second of slack around 0:47.
        run(() -> shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 45000, true));
        assertEquals(45, host.audio.getCurrentPosition() / 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        host.run();
        final String later = Host.text(activity, R.id.time_current);
        assertTrue(later, later.compareTo("0:46") >= 0 && later.compareTo("0:48") <= 0);
    }

    @Test
    public void repeatFromTheMenuThenTheButton() throws Exception {
        final Audio55097 activity = start(null).get();
        // The menu sets ONE_TRACK directly. The button then moves on to ALL_TRACKS and then OFF,
        // with a toast for each step.
        run(() -> shadowOf(activity).clickMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        run(() -> activity.findViewById(R.id.indicator_repeat).performClick());
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        run(() -> activity.findViewById(R.id.indicator_repeat).performClick());
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, host.audio.getRepeatMode());
    }

    @Test
    public void shuffleFromTheMenuThenTheButtonAndGoToCurrentTrack() throws Exception {
        final Audio55097 activity = start(null).get();
        run(() -> shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        run(() -> activity.findViewById(R.id.indicator_shuffle).performClick());
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());

        run(() -> shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePlayerBarShowsAnError() throws Exception {
        // No row is tapped: the launch itself tries Bell. The error therefore has to show as
        // "Bell: no bell" right after start.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BELL), new IOException("no bell"));
        final Audio55097 activity = start(null).get();
        assertTrue(host.audio.isStopped());
        assertEquals("Bell: no bell", Host.text(activity, R.id.track_title));
    }

    @Test
    public void trackInfoForTheStreamShowsItsStatistics() throws Exception {
        final Dialog dialog = choose(start(null).get(), 2, 6);
        assertTrue(dialog.isShowing());
        assertEquals("Night FM\n\nNight Song", Host.section(dialog, R.id.title_text));
        assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                Host.section(dialog, R.id.shoutcast_text));
        assertEquals("Live all night", Host.section(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoForTheAssetShowsItsTagsNotStreamStatistics() throws Exception {
        // Every descriptor maps to the key "hum", so the asset's tags are found. The title must
        // still read "Hum", the item's own, while artist and year come from the tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "hum");
        final DataSource hum = DataSource.toDataSource(new java.io.FileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(hum, MediaMetadataRetriever.METADATA_KEY_TITLE, "Hum tag");
        ShadowMediaMetadataRetriever.addMetadata(hum, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(hum, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        final Dialog dialog = choose(start(null).get(), 1, 6);
        assertEquals("Hum", Host.section(dialog, R.id.title_text));
        assertEquals("Sox", Host.section(dialog, R.id.artist_text));
        assertEquals("2026", Host.section(dialog, R.id.year_text));
        assertEquals("-", Host.section(dialog, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoForARemoteFileShowsItsAlbum() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8765/chime.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Rings");
        final Dialog dialog = choose(start(null).get(), 3, 6);
        assertEquals("Chime", Host.section(dialog, R.id.title_text));
        assertEquals("Rings", Host.section(dialog, R.id.album_text));
        assertEquals("-", Host.section(dialog, R.id.artist_text));
        assertEquals("A chime on the server", Host.section(dialog, R.id.description_text));
    }

    @Test
    public void aFailingServerIsAskedAgainButABadPageOnlyOnce() throws Exception {
        // The first request gets a 503 and the title shows bare. The page is then served as HTML
        // with no statistics, which is fetched once more but never a third time, so the total is 2
        // hits.
        host.server.statuses.put("/7.html", 503);
        final Audio55097 activity = start(null).get();
        assertEquals("Night FM", Host.section(choose(activity, 2, 6), R.id.title_text));
        host.server.statuses.remove("/7.html");
        host.server.put("/7.html", "<html><body>Not here</body></html>");
        assertEquals("-", Host.section(choose(activity, 2, 6), R.id.shoutcast_text));
        final Dialog dialog = choose(activity, 2, 6);
        assertTrue(dialog.isShowing());
        assertEquals("Night FM", Host.section(dialog, R.id.title_text));
        assertEquals(2, (int) host.server.hits.get("/7.html"));
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheItemAndAMissingItemAnError() throws Exception {
        final Audio55097 activity = start(null).get();
        // Sets the pending info item by hand to an asset that cannot be opened. The dialog must
        // show the item's own text and then clear the field to null, so the next showDialog(3) has
        // nothing left and shows the error toast.
        activity.trackInfoItem = new AudioItem("gone.wav", "Gone", "Not packed", AudioItem.Type.ASSET);
        run(() -> activity.showDialog(3));
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Gone", Host.section(dialog, R.id.title_text));
        assertEquals("Not packed", Host.section(dialog, R.id.description_text));
        assertNull(activity.trackInfoItem);

        run(() -> activity.showDialog(3));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOpenTrackInfoDialogComesBackAfterRotation() throws Exception {
        final ActivityController<Audio55097> controller = start(null);
        choose(controller.get(), 2, 6);
        controller.recreate();
        host.run();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Night FM\n\nNight Song", Host.section(dialog, R.id.title_text));
    }

    @Test
    public void keepsItsStateWhenLeftReturnedToAndRotated() throws Exception {
        final ActivityController<Audio55097> controller = start(null);
        // Four seconds of play, then a pause. "0:04" must survive both the stop/restart and the
        // recreate, along with the rows, the title and the paused state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        host.run();
        run(() -> controller.get().findViewById(R.id.pause).performClick());
        controller.pause().stop();
        host.run();
        controller.restart().start().resume();
        host.run();
        assertTrue(host.audio.isPaused());
        assertEquals("0:04", Host.text(controller.get(), R.id.time_current));

        controller.recreate();
        host.run();
        assertEquals("Bell Hum Night FM Chime", Host.rows(controller.get()));
        assertEquals("Bell", Host.text(controller.get(), R.id.track_title));
        assertEquals("0:04", Host.text(controller.get(), R.id.time_current));
        assertTrue(host.audio.isPaused());
    }

    @Test
    public void theNotificationOpensThisScreen() throws Exception {
        start(null);
        final NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification notification = shadowOf(manager).getAllNotifications().get(0);
        final Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio55097.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void onlyRemoteFilesOfferOfflineCopies() throws Exception {
        final Audio55097 activity = start(null).get();
        // Only remote files offer entry 12: the asset (row 1) and the stream (row 2) do not, Chime
        // (row 3) does, and Bell (row 0) offers download-and-play as 11.
        assertNull(Host.entry(activity, 1, 12));
        assertNull(Host.entry(activity, 2, 12));
        assertNotNull(Host.entry(activity, 3, 12));
        assertNotNull(Host.entry(activity, 0, 11));
    }

    @Test
    public void downloadAndPlayThenPauseStopResetAndDelete() throws Exception {
        final Audio55097 activity = start(new Intent().putExtra("fromNotification", true)).get();
        // Downloads all 6000 bytes of Bell and plays the local copy. Then the entries follow in
        // turn: 16 pauses and stores 15 s, 18 resets the record and the player to 0, 14 plays, 17
        // stops, and 19 deletes the file so 12 is offered again.
        choose(activity, 0, 11);
        final CacheItem copy = host.cache.getItem(BELL);
        assertTrue(copy.isCached);
        assertEquals(6000, new File(copy.fileName).length());
        assertTrue(host.audio.isPlaying());
        assertEquals("Bell", host.audio.getCurrentItem().title);
        assertFalse(host.audio.isStreaming());

        final SeekBar seekBar = activity.findViewById(R.id.seekbar);
        run(() -> shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 15000, true));
        choose(activity, 0, 16);
        assertTrue(host.audio.isPaused());
        assertEquals(15, host.cache.getItem(BELL).progress / 1000);
        choose(activity, 0, 18);
        assertEquals(0, host.cache.getItem(BELL).progress);
        assertEquals(0, host.audio.getCurrentPosition() / 1000);
        choose(activity, 0, 14);
        assertTrue(host.audio.isPlaying());
        choose(activity, 0, 17);
        assertTrue(host.audio.isStopped());

        choose(activity, 0, 19);
        assertFalse(new File(copy.fileName).exists());
        assertFalse(host.cache.getItem(BELL).isCached);
        assertNotNull(Host.entry(activity, 0, 12));
    }

    @Test
    public void cancelsADownloadOfTheChime() throws Exception {
        final Audio55097 activity = start(null).get();
        // Cancels the Chime download on row 3. The record ends CANCELLED and not cached, and entry
        // 12 is still offered.
        host.downloadAndCancel(activity, 3, "/chime.wav");
        host.run();
        final CacheItem copy = host.cache.getItem("http://127.0.0.1:8765/chime.wav");
        assertEquals(CacheItem.CacheState.CANCELLED, copy.state);
        assertFalse(copy.isCached);
        assertNotNull(Host.entry(activity, 3, 12));
    }

    @Test
    public void aFailedDownloadSaysWhyAndAVanishedCopyIsOfferedAgain() throws Exception {
        // A 404 on Chime's file shows its status line in a toast and leaves Chime uncached.
        host.server.statuses.put("/chime.wav", 404);
        final Audio55097 activity = start(null).get();
        choose(activity, 3, 12);
        assertEquals("HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
        assertFalse(host.cache.getItem("http://127.0.0.1:8765/chime.wav").isCached);

        // a copy whose file is gone is no copy: the sync checks the file by its own path
        choose(activity, 0, 12);
        assertTrue(new File(host.cache.getItem(BELL).fileName).delete());
        // The LOADED broadcast is sent by hand after the file is removed. The cache then marks
        // Bell as not cached, and its menu offers entry 12 again.
        run(() -> LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT)));
        assertFalse(host.cache.getItem(BELL).isCached);
        assertNotNull(Host.entry(activity, 0, 12));
    }

}
