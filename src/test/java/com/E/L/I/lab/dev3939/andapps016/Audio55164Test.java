/*
 * Exercises the Audio55164 screen under Robolectric against a Host that supplies the audio
 * service, the download cache and a local HTTP server whose responses, status codes and hit counts
 * tests can change. Unlike a fixed list, this screen's playlist is read from the server, so
 * several tests rewrite or fail the playlist response between launches and then check whether it
 * was fetched again or kept. Each test starts the activity through a controller, acts on rows, bar
 * buttons, menu items or context entries, lets host.run settle the queued work, and then checks
 * the service, the views, toasts, the latest dialog or the saved playlist state. A new Host for
 * every test, closed afterwards, keeps state from carrying over.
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
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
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

/**
 * Audio55164's list is a server playlist (Chime, Bell), an asset (Chirp) and a live stream (Night
 * radio): its manager expands it on the first visit and loads the saved copy after that. The
 * screen is tall enough to show all four rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h720dp")
public class Audio55164Test {
    /**
     * These URIs must match the items exactly, because the cache, the player shadow and the
     * metadata shadow are all keyed by them.
     */
    private static final String CHIME = "http://127.0.0.1:8765/chime.wav";
    private static final String BELL = "http://127.0.0.1:8765/bell.wav";
    /**
     * Row titles joined with spaces, as Host.rows returns them, for the list expanded from the
     * server's default playlist.
     */
    private static final String ROWS = "Chime Bell Chirp Night radio";
    /**
     * Created before each test and closed after it; every launch and action passes through it.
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
     * Returns the controller so tests can go on to pause, stop, destroy, restart or recreate the
     * activity.
     */
    private ActivityController<Audio55164> start(Intent intent) throws Exception {
        return host.start(Audio55164.class, intent);
    }

    /**
     * Clicks any view and lets host.run finish the work that follows, so the caller asserts on
     * settled state.
     */
    private void tap(View view) throws Exception {
        view.performClick();
        host.run();
    }

    /**
     * Tests check that this item's action view is collapsed once expanding ends, whether it
     * succeeded or failed.
     */
    private static MenuItem refreshItem(Audio55164 activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    /**
     * Chooses context entry 6 on the given row and returns whatever dialog was shown last; the
     * tests rely on that being the track info dialog.
     */
    private Dialog trackInfo(Audio55164 activity, int index) throws Exception {
        host.choose(activity, index, 6);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void expandsItsServerPlaylistOnTheFirstVisitAndSavesIt() throws Exception {
        // The first launch fetches and expands the server playlist, saves it to a file and leaves
        // the status SAVED with the refresh view collapsed.
        final Audio55164 activity = start(null).get();
        assertEquals("Audio 55164", activity.getSupportActionBar().getTitle().toString());
        assertEquals(ROWS, Host.rows(activity));
        assertFalse(refreshItem(activity).isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio55164_PlaylistManager.getStatus(activity));
        assertTrue(activity.getFileStreamPath("Audio55164_playlist.json").exists());
    }

    @Test
    public void aLaterVisitLoadsTheSavedPlaylist() throws Exception {
        // A full first visit, taken down through destroy, leaves the saved playlist behind.
        start(null).pause().stop().destroy();
        host.run();
        // The server now offers a different playlist; unchanged rows and a single hit on the m3u
        // show that the second launch read the saved file instead.
        host.server.put("/Audio55164.m3u", "#EXTINF:2,Gong\ngong.wav\n");
        final Audio55164 activity = start(null).get();
        assertEquals(ROWS, Host.rows(activity));
        assertEquals(1, (int) host.server.hits.get("/Audio55164.m3u"));
    }

    @Test
    public void refreshFromTheMenuExpandsAgain() throws Exception {
        final Audio55164 activity = start(null).get();
        // The refreshed m3u names Bell and Late radio; they replace the two server rows while the
        // asset and stream rows stay, and the current item becomes Bell.
        host.server.put("/Audio55164.m3u", "#EXTINF:3,Bell\nbell.wav\n#EXTINF:-1,Late radio\nhttp://127.0.0.1:8765/late\n");
        host.menu(activity, R.id.refresh);
        assertEquals("Bell Late radio Chirp Night radio", Host.rows(activity));
        assertFalse(refreshItem(activity).isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio55164_PlaylistManager.getStatus(activity));
        assertEquals("Bell", host.audio.getCurrentItem().title);
    }

    @Test
    public void aFailedRefreshStopsTheSpinnerAndKeepsTheList() throws Exception {
        final Audio55164 activity = start(null).get();
        // With the playlist now answering 404, a refresh ends in ERROR_EXPANDING but keeps the
        // rows already shown.
        host.server.statuses.put("/Audio55164.m3u", 404);
        host.menu(activity, R.id.refresh);
        assertFalse(refreshItem(activity).isActionViewExpanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio55164_PlaylistManager.getStatus(activity));
        assertEquals(ROWS, Host.rows(activity));
    }

    @Test
    public void autoPlaysTheFirstTrackOnAFreshLaunchOnly() throws Exception {
        // The first visit, launched as if from the notification, plays nothing; the next plain
        // launch then auto-plays the first row, Chime.
        start(new Intent().putExtra("fromNotification", true)).pause().stop().destroy();
        host.run();
        assertTrue(host.audio.isStopped());

        final Audio55164 activity = start(null).get();
        assertTrue(host.audio.isPlaying());
        assertEquals("Chime", Host.text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aLaunchWhoseServiceConnectsLateLeavesThePlayingTrackAlone() throws Exception {
        final ActivityController<Audio55164> first = start(null);
        // Bell is made current and playing before the first activity is destroyed.
        tap(Host.row(first.get(), 1));
        first.pause().stop().destroy();
        host.run();
        assertEquals("Bell", host.audio.getCurrentItem().title);

        // the saved list arrives before the service is connected
        shadowOf(host.app).declareActionUnbindable("com.E.L.I.lab.dev3939.andapps016.audio.action.START");
        final Audio55164 activity = start(null).get();
        assertEquals(ROWS, Host.rows(activity));
        // The activity's private serviceConnection is reached by reflection and handed the
        // service's binder, as a late bind would deliver it.
        final Field connection = Audio55164.class.getDeclaredField("serviceConnection");
        connection.setAccessible(true);
        ((ServiceConnection) connection.get(activity)).onServiceConnected(
                new ComponentName(host.app, AudioService.class), host.audio.onBind(null));
        host.run();
        // Connecting after the list has loaded leaves Bell playing instead of auto-playing the
        // first row over it.
        assertTrue(host.audio.isPlaying());
        assertEquals("Bell", host.audio.getCurrentItem().title);
    }

    @Test
    public void tappingTheStreamsRowPlaysIt() throws Exception {
        final Audio55164 activity = start(null).get();
        // Row 3 is the stream; the service reports streaming and the bar shows its title.
        tap(Host.row(activity, 3));
        assertTrue(host.audio.isPlaying());
        assertTrue(host.audio.isStreaming());
        assertEquals("Night radio", Host.text(activity, R.id.track_title));
        assertEquals("1:00", Host.text(activity, R.id.time_total));
    }

    @Test
    public void pausesBlinksPlaysAndStops() throws Exception {
        final Audio55164 activity = start(null).get();
        tap(activity.findViewById(R.id.pause));
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // A paused bar blinks the current time; 600 ms of looper time catches it hidden, and
        // playing again shows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        tap(activity.findViewById(R.id.play));
        assertTrue(host.audio.isPlaying());
        assertEquals("Chime", host.audio.getCurrentItem().title);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        host.menu(activity, R.id.stop);
        assertTrue(host.audio.isStopped());
        // Stopping resets the current time to 0:00 and brings the play button back.
        assertEquals("0:00", Host.text(activity, R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void stepsForwardAndBackRoundTheList() throws Exception {
        final Audio55164 activity = start(null).get();
        // next moves Chime to Bell; two prevs then go Bell, Chime, Night radio, wrapping from the
        // first row to the last.
        tap(activity.findViewById(R.id.next));
        assertEquals("Bell", host.audio.getCurrentItem().title);
        tap(activity.findViewById(R.id.prev));
        tap(activity.findViewById(R.id.prev));
        assertEquals("Night radio", host.audio.getCurrentItem().title);
        assertEquals("Night radio", Host.text(activity, R.id.track_title));
    }

    @Test
    public void theSeekBarMovesPlaybackAndTheTimeRunsOn() throws Exception {
        final Audio55164 activity = start(null).get();
        final SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calling the listener with fromUser set to true is how a drag reaches the service; 45000
        // ms lands at 45 s and the label shows 0:45 at once.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 45000, true);
        host.run();
        assertEquals(45, host.audio.getCurrentPosition() / 1000);
        assertEquals("0:45", Host.text(activity, R.id.time_current));
        // Two more seconds of looper time move the label on, and either 0:46 or 0:47 passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        final String later = Host.text(activity, R.id.time_current);
        assertTrue(later, later.equals("0:46") || later.equals("0:47"));
    }

    @Test
    public void repeatCyclesFromItsButtonAndIsSetFromTheMenu() throws Exception {
        final Audio55164 activity = start(null).get();
        // Repeat starts off; two taps reach ALL_TRACKS, the first tap setting a mode this test
        // does not check, and a third tap returns to OFF.
        tap(activity.findViewById(R.id.indicator_repeat));
        tap(activity.findViewById(R.id.indicator_repeat));
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        tap(activity.findViewById(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.OFF, host.audio.getRepeatMode());
        host.menu(activity, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
    }

    @Test
    public void shuffleFromItsButtonAndTheMenu() throws Exception {
        final Audio55164 activity = start(null).get();
        // The menu turns shuffle on; the button then sets it back to SEQUENTIAL and says so in a
        // toast.
        host.menu(activity, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        tap(activity.findViewById(R.id.indicator_shuffle));
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        host.menu(start(null).get(), R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePlayerBarFollowsAnError() throws Exception {
        // Preparing Bell throws IOException("refused"); tapping its row leaves the service
        // stopped, the play button showing and the title made of the item title, a colon and the
        // message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BELL), new IOException("refused"));
        final Audio55164 activity = start(null).get();
        tap(Host.row(activity, 1));
        assertTrue(host.audio.isStopped());
        assertEquals("Bell: refused", Host.text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoForTheStreamShowsItsStatistics() throws Exception {
        final Dialog dialog = trackInfo(start(null).get(), 3);
        assertTrue(dialog.isShowing());
        // The title section puts the stream's current song under the item title after a blank
        // line, and the statistics section lists the figures from the status page.
        assertEquals("Night radio\n\nNight Song", Host.section(dialog, R.id.title_text));
        assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                Host.section(dialog, R.id.shoutcast_text));
        assertEquals("Live all night", Host.section(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoForTheAssetShowsItsTags() throws Exception {
        // Every file-descriptor data source maps to "chirp", so the tags registered under that key
        // are found when the asset is opened for its metadata.
        DataSource.setFileDescriptorTransform((fd, offset) -> "chirp");
        final DataSource chirp = DataSource.toDataSource(new java.io.FileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(chirp, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(chirp, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(chirp, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        final Dialog dialog = trackInfo(start(null).get(), 2);
        assertEquals("Chirp", Host.section(dialog, R.id.title_text));
        assertEquals("Sox", Host.section(dialog, R.id.artist_text));
        assertEquals("Tones", Host.section(dialog, R.id.album_text));
        assertEquals("2026", Host.section(dialog, R.id.year_text));
        assertEquals("-", Host.section(dialog, R.id.shoutcast_text));
        assertEquals("A chirp kept with the app", Host.section(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoForARemoteFileWithoutTagsShowsTheItem() throws Exception {
        // With no tags registered for Bell, the dialog shows only the item's own title and
        // description and hides the tag and statistics sections.
        final Dialog dialog = trackInfo(start(null).get(), 1);
        assertEquals("Bell", Host.section(dialog, R.id.title_text));
        assertEquals("-", Host.section(dialog, R.id.artist_text));
        assertEquals("-", Host.section(dialog, R.id.shoutcast_text));
        assertEquals("Tracks on the server", Host.section(dialog, R.id.description_text));
    }

    @Test
    public void aStreamWithABadStatusPageIsNotAskedAgain() throws Exception {
        // The status page now lacks statistics; after the first dialog is dismissed a second one
        // for the same row still opens with the title alone, and the page was fetched only once.
        host.server.put("/7.html", "<html><body>Closed for the night</body></html>");
        final Audio55164 activity = start(null).get();
        trackInfo(activity, 3).dismiss();
        final Dialog dialog = trackInfo(activity, 3);
        assertTrue(dialog.isShowing());
        assertEquals("Night radio", Host.section(dialog, R.id.title_text));
        assertEquals(1, (int) host.server.hits.get("/7.html"));
    }

    @Test
    public void aLookupThatCannotStartTakesTheSpinnerDown() throws Exception {
        final Audio55164 activity = start(null).get();
        // Dialog id 3 shown directly, with no lookup chosen, produces the failure toast and is
        // removed instead of staying open.
        activity.showDialog(3);
        host.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));

        // an asset that cannot be opened: the info dialog shows the item's own text
        ShadowToast.reset();
        ((AudioItem) ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(2)).uri = "gone.wav";
        host.choose(activity, 2, 6);
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Chirp", Host.section(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void keepsACopyOfAPlayingTrackAndControlsItFromItsMenu() throws Exception {
        final Audio55164 activity = start(null).get();
        // Neither the asset nor the stream offers entry 12, while the server file Chime does and
        // ends up with a 4000-byte copy.
        assertNull(Host.entry(activity, 2, 12));
        assertNull(Host.entry(activity, 3, 12));
        host.choose(activity, 0, 12);
        final CacheItem copy = host.cache.getItem(CHIME);
        assertTrue(copy.isCached);
        assertEquals(4000, new File(copy.fileName).length());

        // With a copy held, entries 16, 17 and 14 pause, stop and play it, and playback comes from
        // the file, not a stream.
        host.choose(activity, 0, 16);
        assertTrue(host.audio.isPaused());
        host.choose(activity, 0, 17);
        assertTrue(host.audio.isStopped());
        host.choose(activity, 0, 14);
        assertTrue(host.audio.isPlaying());
        assertFalse(host.audio.isStreaming());

        // Entry 19 deletes the file and clears the cached flag, and entry 11 is offered again.
        host.choose(activity, 0, 19);
        assertFalse(new File(copy.fileName).exists());
        assertFalse(host.cache.getItem(CHIME).isCached);
        assertNotNull(Host.entry(activity, 0, 11));
    }

    @Test
    public void downloadAndPlayThenResetThePosition() throws Exception {
        final Audio55164 activity = start(null).get();
        // Entry 11 downloads Bell and plays the copy rather than streaming it.
        host.choose(activity, 1, 11);
        assertEquals("Bell", host.audio.getCurrentItem().title);
        assertFalse(host.audio.isStreaming());
        final SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // A seek to 30000 ms followed by a pause stores 30 s as the item's progress; entry 18 then
        // clears it and moves playback back to 0.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        tap(activity.findViewById(R.id.pause));
        assertEquals(30, host.cache.getItem(BELL).progress / 1000);
        host.choose(activity, 1, 18);
        assertEquals(0, host.cache.getItem(BELL).progress);
        assertEquals(0, host.audio.getCurrentPosition() / 1000);
    }

    @Test
    public void cancelsADownloadAndSaysWhyOneFailed() throws Exception {
        final Audio55164 activity = start(null).get();
        // Bell's download is cancelled while it runs; the cache records CANCELLED and holds no
        // copy.
        host.downloadAndCancel(activity, 1, "/bell.wav");
        host.run();
        assertEquals(CacheItem.CacheState.CANCELLED, host.cache.getItem(BELL).state);
        assertFalse(host.cache.getItem(BELL).isCached);

        // Bell now answers 503, so keeping a copy ends in the ERROR state and a toast with the
        // status line.
        host.server.statuses.put("/bell.wav", 503);
        host.choose(activity, 1, 12);
        assertEquals(CacheItem.CacheState.ERROR, host.cache.getItem(BELL).state);
        assertEquals("HTTP 503 Service Unavailable", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theNotificationOpensTheScreenWithoutPlayingAgain() throws Exception {
        // The launch posts a notification whose content intent opens this activity and carries
        // fromNotification set to true, the flag tests use for a launch that plays nothing.
        start(null);
        final NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification notification = shadowOf(manager).getAllNotifications().get(0);
        final Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio55164.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void keepsPositionListAndTrackInfoWhenLeftReturnedAndRotated() throws Exception {
        final ActivityController<Audio55164> controller = start(null);
        // Four seconds of playback before the pause fix the position at 0:04.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        tap(controller.get().findViewById(R.id.pause));
        controller.pause().stop();
        host.run();
        // The playlist response is emptied before returning, and the rows stay unchanged
        // afterwards, so the empty response does not replace the list.
        host.server.put("/Audio55164.m3u", "");
        controller.restart().start().resume();
        host.run();
        assertTrue(host.audio.isPaused());
        assertEquals("0:04", Host.text(controller.get(), R.id.time_current));
        assertEquals(ROWS, Host.rows(controller.get()));

        trackInfo(controller.get(), 3);
        // recreate runs a configuration change; the list, the open dialog with its content and the
        // paused state all survive, and the status page still shows one hit, so the info is not
        // looked up again.
        controller.recreate();
        host.run();
        assertEquals(ROWS, Host.rows(controller.get()));
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Night radio\n\nNight Song", Host.section(dialog, R.id.title_text));
        assertEquals(1, (int) host.server.hits.get("/7.html"));
        assertTrue(host.audio.isPaused());
    }
}
