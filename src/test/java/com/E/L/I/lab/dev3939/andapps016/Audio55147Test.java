/*
 * Drives the Audio55147 screen under Robolectric through a shared Host, which starts the activity,
 * drains pending work and exposes the audio service, the download cache and a local HTTP server
 * whose responses and hit counts the tests can read or change. Each test launches the screen with
 * an intent, acts on it by tapping rows, pressing bar buttons, picking menu items or choosing
 * context entries, and then checks the service state, the visible views, toasts or the latest
 * dialog. Every action helper calls host.run after acting, so queued work has finished before
 * anything is asserted. A fresh Host per test, closed again afterwards, keeps service, cache and
 * server state from carrying over into the next test.
 */
package com.E.L.I.lab.dev3939.andapps016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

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

/** Audio55147: a fixed list of an asset (Hum), two remote files (Bell, Chime) and a live stream. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // all four rows in sight
public class Audio55147Test {
    /**
     * Bell's URI is the key that the metadata shadow, the player shadow and the cache all look
     * items up by, so it must match the remote item's URI exactly.
     */
    private static final String BELL = "http://127.0.0.1:8765/bell.wav";
    /**
     * Created anew before each test and closed after it; every launch and action goes through this
     * instance.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Returns the controller rather than the activity, so a test can take the screen through
     * pause, stop, restart and recreate.
     */
    private ActivityController<Audio55147> launch(Intent intent) throws Exception {
        return host.start(Audio55147.class, intent);
    }

    /** A launch from the notification, which plays nothing by itself. */
    private static Intent quiet() {
        // The tests use this intent to start with the player still stopped, as the first test
        // confirms with the "No track" title and a stopped service.
        return new Intent().putExtra("fromNotification", true);
    }

    private Audio55147 start(Intent intent) throws Exception {
        return launch(intent).get();
    }

    /**
     * Joins the titles of the children the RecyclerView has laid out, in order, with "|" between
     * them and none before the first. Only attached children count, which is why the class asks
     * for a tall screen; with all four attached the result is "Hum|Bell|Late radio|Chime".
     */
    private static String rows(Activity activity) {
        final RecyclerView list = activity.findViewById(R.id.recycler);
        final StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.append(i > 0 ? "|" : "").append(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
        }
        return titles.toString();
    }

    /**
     * The row index counts laid-out children, not adapter positions; host.run afterwards lets the
     * service finish reacting before the caller asserts.
     */
    private void tap(Activity activity, int row) throws Exception {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.run();
    }

    /**
     * Clicks a view by id and then drains pending work the same way tap does.
     */
    private void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        host.run();
    }

    /** A section of the track info dialog, or "-" when it is hidden. */
    private static String section(int id) {
        // Reads from the most recently shown dialog, so it only makes sense once the track info
        // dialog is up; mapping a hidden view to "-" lets a test assert presence and absence in
        // the same way.
        final TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    @Test
    public void opensWithItsFixedListAndNoRefresh() throws Exception {
        final Audio55147 activity = start(quiet());
        assertEquals("Audio 55147", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Hum|Bell|Late radio|Chime", rows(activity));
        // findItem returns null here, showing that the fixed list offers no refresh entry on the
        // toolbar.
        assertNull(((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        assertEquals("No track", Host.text(activity, R.id.track_title));
        assertTrue(host.audio.isStopped());
        // The playlist id ties the service's list to this screen; later tests compare it to tell
        // which screen owns playback.
        assertEquals("Audio55147/playlist_418863_57219_55147", host.audio.getPlaylist().id);
    }

    @Test
    public void autoPlaysTheAskedTrackButNeverRestartsItsList() throws Exception {
        // Index 3 is the fourth row, Chime, which starts playing at once.
        start(new Intent().putExtra("AutoPlayTrack", 3));
        assertEquals("Chime", host.audio.getCurrentItem().title);
        assertTrue(host.audio.isPlaying());

        // a new launch while this list plays leaves it playing where it is
        start(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals("Chime", host.audio.getCurrentItem().title);
        start(null);
        assertEquals("Chime", host.audio.getCurrentItem().title);
    }

    @Test
    public void tappingTheStreamPlaysIt() throws Exception {
        final Audio55147 activity = start(quiet());
        // Row 2 is Late radio, the live stream, so the service reports that it is streaming and
        // the bar switches to the pause button.
        tap(activity, 2);
        assertTrue(host.audio.isPlaying());
        assertTrue(host.audio.isStreaming());
        assertEquals("Late radio", Host.text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playPauseAndStopFromTheBarAndTheMenu() throws Exception {
        final Audio55147 activity = start(quiet());
        tap(activity, 1);
        click(activity, R.id.pause);
        assertTrue(host.audio.isPaused());
        // A paused bar blinks the current time; 600 ms of main-looper time catches it in its
        // hidden phase, and resuming makes it visible again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(activity, R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals("Bell", host.audio.getCurrentItem().title);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        host.menu(activity, R.id.stop);
        assertTrue(host.audio.isStopped());
        // After a stop the title is empty, unlike the "No track" text a quiet launch shows.
        assertEquals("", Host.text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void previousWrapsToTheLastTrackAndNextBack() throws Exception {
        // A plain launch selects Hum first; prev from there wraps to the last row, Chime, and two
        // nexts then go Chime, Hum, Bell.
        final Audio55147 activity = start(null);
        assertEquals("Hum", host.audio.getCurrentItem().title);
        click(activity, R.id.prev);
        assertEquals("Chime", host.audio.getCurrentItem().title);
        click(activity, R.id.next);
        click(activity, R.id.next);
        assertEquals("Bell", host.audio.getCurrentItem().title);
        assertEquals("Bell", Host.text(activity, R.id.track_title));
    }

    @Test
    public void seeksInARemoteFile() throws Exception {
        final Audio55147 activity = start(quiet());
        // Row 3 is Chime, and the seek bar's maximum is its length in milliseconds, 60000.
        tap(activity, 3);
        final SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        // Calling the listener with fromUser set to true is how a drag reaches the service; a
        // progress of 45000 ms becomes a position of 45 s.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 45000, true);
        host.run();
        assertEquals(45, host.audio.getCurrentPosition() / 1000);
        // Two seconds of looper time move the clock on from 0:45, and the assertion accepts either
        // 0:46 or 0:47.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        final String later = Host.text(activity, R.id.time_current);
        assertTrue(later, later.equals("0:46") || later.equals("0:47"));
    }

    @Test
    public void repeatFromTheMenuThenTheButton() throws Exception {
        final Audio55147 activity = start(null);
        host.menu(activity, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        // From ALL_TRACKS, one press of the repeat button turns repeat off and announces it in a
        // toast.
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, host.audio.getRepeatMode());
    }

    @Test
    public void shuffleOnAndOffKeepsThePlayingTrack() throws Exception {
        final Audio55147 activity = start(null);
        // Turning shuffle on keeps Hum as the current item instead of moving to another track.
        click(activity, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        assertEquals("Hum", host.audio.getCurrentItem().title);
        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        host.menu(activity, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        // On a quiet launch nothing is current, so this menu entry only produces a toast.
        host.menu(start(quiet()), R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoForTheStream() throws Exception {
        // Choosing context entry 6 on the stream row shows the track info dialog; its title
        // section puts the stream's current song under the item title after a blank line, and the
        // statistics section lists the figures from the server's status page.
        host.choose(start(quiet()), 2, 6);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Late radio\n\nNight Song", section(R.id.title_text));
        assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                section(R.id.shoutcast_text));
        assertEquals("A live stream", section(R.id.description_text));
    }

    @Test
    public void aStreamWithABadStatusPageIsAskedOnce() throws Exception {
        // The status page now carries no statistics; across two dialogs the statistics section
        // stays hidden and the server records a single hit, so the page is not fetched a second
        // time.
        host.server.put("/7.html", "<html>gone</html>");
        final Audio55147 activity = start(quiet());
        host.choose(activity, 2, 6);
        ShadowDialog.getLatestDialog().dismiss();
        host.choose(activity, 2, 6);
        assertEquals("Late radio", section(R.id.title_text));
        assertEquals("-", section(R.id.shoutcast_text));
        assertEquals(1, (int) host.server.hits.get("/7.html"));
    }

    @Test
    public void trackInfoForARemoteFileShowsItsTags() throws Exception {
        // Tags registered under Bell's URI appear in their sections, and the album, which has
        // none, stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(BELL, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ringers");
        ShadowMediaMetadataRetriever.addMetadata(BELL, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        host.choose(start(quiet()), 1, 6);
        assertEquals("Bell", section(R.id.title_text));
        assertEquals("Ringers", section(R.id.artist_text));
        assertEquals("-", section(R.id.album_text));
        assertEquals("1999", section(R.id.year_text));
        assertEquals("A bell on the server", section(R.id.description_text));
    }

    @Test
    public void trackInfoForTheAssetShowsItsTags() throws Exception {
        // The transform maps every file-descriptor data source to "hum", so the album registered
        // under that descriptor key below is found when the asset is opened for its tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "hum");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(new java.io.FileDescriptor(), 0, 0),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        host.choose(start(quiet()), 0, 6);
        assertEquals("Hum", section(R.id.title_text));
        assertEquals("Tones", section(R.id.album_text));
        assertEquals("-", section(R.id.shoutcast_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheItemAndNoItemAnError() throws Exception {
        final Audio55147 activity = start(quiet());
        ((AudioItem) ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(0)).uri = "gone.wav";
        host.choose(activity, 0, 6);
        assertEquals("Hum", section(R.id.title_text));
        assertEquals("A hum kept with the app", section(R.id.description_text));

        // Showing dialog id 3 directly, outside any menu choice, ends in the failure toast.
        activity.showDialog(3);
        host.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backCancelsTheLookup() throws Exception {
        final Audio55147 activity = start(quiet());
        // Unlike host.choose, this sends the item straight to the activity and idles only the main
        // looper before cancelling; afterwards exactly one dialog has been shown and the status
        // page was never requested.
        activity.onContextItemSelected(Host.entry(activity, 2, 6));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().cancel();
        host.run();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertNull(host.server.hits.get("/7.html"));
    }

    @Test
    public void keepsAnOfflineCopyAndPlaysPausesStopsAndDeletesIt() throws Exception {
        final Audio55147 activity = start(quiet());
        // Host.entry returns null for entries a row's menu does not offer: entry 12 is absent on
        // the stream, and entry 19 is absent on Bell before any copy exists.
        assertNull(Host.entry(activity, 2, 12));
        assertNull(Host.entry(activity, 1, 19));
        // After entry 12 the cache holds a complete copy of Bell, 6000 bytes on disk.
        host.choose(activity, 1, 12);
        final String path = host.cache.getItem(BELL).fileName;
        assertTrue(host.cache.getItem(BELL).isCached);
        assertEquals(6000, new File(path).length());

        // With a copy in place, entries 14, 16 and 17 play, pause and stop it from the file, so
        // the service is not streaming, and entry 18 sets the stored progress back to 0.
        host.choose(activity, 1, 14);
        assertTrue(host.audio.isPlaying());
        assertFalse(host.audio.isStreaming());
        host.choose(activity, 1, 16);
        assertTrue(host.audio.isPaused());
        host.choose(activity, 1, 18);
        assertEquals(0, host.cache.getItem(BELL).progress);
        host.choose(activity, 1, 17);
        assertTrue(host.audio.isStopped());

        // Entry 19 removes the file and brings entry 11 back into Bell's menu.
        host.choose(activity, 1, 19);
        assertFalse(new File(path).exists());
        assertNotNull(Host.entry(activity, 1, 11));
    }

    @Test
    public void downloadAndPlayPlaysTheCopy() throws Exception {
        final Audio55147 activity = start(quiet());
        // Entry 11 on Chime downloads the file first and then plays the copy, not the stream.
        host.choose(activity, 3, 11);
        assertTrue(host.cache.getItem("http://127.0.0.1:8765/chime.wav").isCached);
        assertEquals("Chime", host.audio.getCurrentItem().title);
        assertTrue(host.audio.isPlaying());
        assertFalse(host.audio.isStreaming());
    }

    @Test
    public void downloadAndPlayTakesTheServiceOverFromAnotherList() throws Exception {
        // Another screen's list is placed in the service first, so the test can show that choosing
        // here takes playback over.
        host.audio.setPlaylist(new Playlist("Audio54561/other", null, new java.util.ArrayList<>(java.util.Collections.singletonList(
                new AudioItem("http://127.0.0.1:8765/chime.wav", "Other", "", AudioItem.Type.REMOTE)))));
        final Audio55147 activity = start(quiet());
        assertEquals("Audio54561/other", host.audio.getPlaylist().id);
        host.choose(activity, 1, 11);
        assertEquals("Bell", host.audio.getCurrentItem().title);
        assertTrue(host.audio.isPlaying());
        assertEquals("Audio55147/playlist_418863_57219_55147", host.audio.getPlaylist().id);
        // the service asked the screen's manager for the list, which had it saved first
        assertTrue(host.app.getFileStreamPath("Audio55147_playlist.json").exists());
        assertEquals("Hum|Bell|Late radio|Chime", rows(activity));
        assertEquals("Bell", Host.text(activity, R.id.track_title));
    }

    @Test
    public void cancelsADownloadAndReportsAFailedOne() throws Exception {
        // Chime will answer 404 while Bell downloads normally.
        host.server.statuses.put("/chime.wav", 404);
        final Audio55147 activity = start(quiet());
        // The Bell download is cancelled while it runs, leaving its cache state CANCELLED.
        host.downloadAndCancel(activity, 1, "/bell.wav");
        assertEquals(CacheItem.CacheState.CANCELLED, host.cache.getItem(BELL).state);

        // The failed Chime copy reports the HTTP status line in a toast and leaves nothing cached.
        host.choose(activity, 3, 12);
        assertEquals("HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
        assertFalse(host.cache.getItem("http://127.0.0.1:8765/chime.wav").isCached);
    }

    @Test
    public void theBarFollowsThePlayerAndShowsItsError() throws Exception {
        // Registering an IOException for Bell's data source makes playing Bell fail; the service
        // stops and the bar shows the title, a colon and the exception message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BELL), new IOException("refused"));
        final Audio55147 activity = start(null);
        assertEquals("Hum", Host.text(activity, R.id.track_title));
        assertEquals("1:00", Host.text(activity, R.id.time_total));
        click(activity, R.id.next);
        assertTrue(host.audio.isStopped());
        assertEquals("Bell: refused", Host.text(activity, R.id.track_title));
    }

    @Test
    public void theNotificationOpensThisScreenWithoutPlayingAgain() throws Exception {
        start(null);
        // The first posted notification belongs to the player, and its content intent is checked
        // for the activity it opens.
        final Notification notification = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        final Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio55147.class.getName(), open.getComponent().getClassName());
        // After stopping from a quiet launch, starting with the notification's own intent keeps
        // the player stopped and shows "No track".
        host.menu(start(quiet()), R.id.stop);
        assertEquals("No track", Host.text(start(open), R.id.track_title));
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void keepsPlaybackAndTheOpenDialogWhenLeftAndTurned() throws Exception {
        // Launching through the controller lets the test take the activity through stop, restart
        // and recreate.
        final ActivityController<Audio55147> controller = launch(null);
        // Four seconds of playback fix the position at 0:04 before the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        click(controller.get(), R.id.pause);
        controller.pause().stop();
        host.run();
        // Returning must restore the paused state and the 0:04 position instead of starting over.
        controller.restart().start().resume();
        host.run();
        assertTrue(host.audio.isPaused());
        assertEquals("0:04", Host.text(controller.get(), R.id.time_current));

        host.choose(controller.get(), 2, 6);
        // recreate runs a configuration change; the list, the current title, the open dialog with
        // its content and the paused playback all survive it.
        controller.recreate();
        host.run();
        assertEquals("Hum|Bell|Late radio|Chime", rows(controller.get()));
        assertEquals("Hum", Host.text(controller.get(), R.id.track_title));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Late radio\n\nNight Song", section(R.id.title_text));
        assertTrue(host.audio.isPaused());
    }
}
