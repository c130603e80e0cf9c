/*
 * Robolectric tests drive the Audio55243 screen end to end against a fresh Host for each test.
 * Each test starts the activity with an optional Intent and then acts on its rows, buttons,
 * toolbar menu, row choices or seek bar. It then runs the host and checks the shared player
 * (host.audio), the saved playlist JSON, the cache, toasts and dialogs. The local server
 * (host.server) takes bodies, status codes and hit counts, which lets tests steer list expansion,
 * stream info and downloads without touching the activity's code.
 */
package com.E.L.I.lab.dev3939.andapps016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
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

/** Audio55243: a stream, a list on the server (Chime, Bell) and an asset, expanded by its manager. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h720dp") // room for all four rows
public class Audio55243Test {
    /**
     * Titles as Host.rows joins them with single spaces, so "Night Radio" is one title: the stream
     * at index 0, Chime at 1, Bell at 2 and the asset Hum at 3. Tests that tap or choose by index
     * rely on this order.
     */
    private static final String ROWS = "Night Radio Chime Bell Hum";
    /**
     * The address of the server's Bell entry. The same string keys host.cache,
     * ShadowMediaMetadataRetriever and ShadowMediaPlayer, so those lookups only match while the
     * list resolves Bell to exactly this URL.
     */
    private static final String BELL = "http://127.0.0.1:8765/bell.wav";
    /**
     * Replaced before every test and closed after it, so player, cache, server and saved-file
     * state never carries from one test into the next.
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
     * Returns the controller rather than the activity, so tests can drive pause, stop, restart and
     * recreate on the same instance. A null intent is allowed and is the normal launch.
     */
    private ActivityController<Audio55243> start(Intent intent) throws Exception {
        return host.start(Audio55243.class, intent);
    }

    /**
     * The index counts only attached RecyclerView children, so index 3 exists only because the
     * h720dp qualifier leaves room for all four rows.
     */
    private void tap(Activity activity, int index) throws Exception {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index).performClick();
        // Runs the host after every click, so the assertions that follow see the result of the tap
        // rather than a half-finished state.
        host.run();
    }

    private void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        host.run();
    }

    /**
     * Reads the JSON file the playlist manager writes in the app's files directory. It throws if
     * nothing has been saved yet, so call it only after a launch or leave.
     */
    private JSONObject savedPlaylist() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(host.app.getFileStreamPath("Audio55243_playlist.json").toPath()), "UTF-8"));
    }

    @Test
    public void opensWithItsServerListExpandedAndSaved() throws Exception {
        final Audio55243 activity = start(null).get();
        assertEquals("Audio 55243", activity.getSupportActionBar().getTitle().toString());
        assertEquals(ROWS, Host.rows(activity));
        assertEquals(PlaylistStatus.SAVED, Audio55243_PlaylistManager.getStatus(activity));
        assertEquals(4, savedPlaylist().getJSONArray("items").length());
        // A collapsed refresh action view means no refresh is running once start has returned.
        assertFalse(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void autoPlaysTheStreamOrTheAskedTrackButNotFromTheNotification() throws Exception {
        // Every launch in this test shares host.audio, so each assertion sees what the launches
        // before it left in the player.
        start(new Intent().putExtra("fromNotification", true));
        assertTrue(host.audio.isStopped());

        // The extra is a list index: 2 picks Bell, the third row.
        start(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("Bell", host.audio.getCurrentItem().title);
        assertTrue(host.audio.isPlaying());

        // The player is stopped from a third launch, so the fourth, plain launch finds nothing
        // playing and starts the stream at index 0.
        host.menu(start(null).get(), R.id.stop);
        final Audio55243 activity = start(null).get();
        assertEquals("Night Radio", host.audio.getCurrentItem().title);
        assertTrue(host.audio.isStreaming());
        assertEquals("Night Radio", Host.text(activity, R.id.track_title));
    }

    @Test
    public void aLateConnectionDoesNotRestartTheListThatPlays() throws Exception {
        tap(start(null).get(), 1);
        assertEquals("Chime", host.audio.getCurrentItem().title);
        // a second launch whose list arrives before the player is bound
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, AudioService.class));
        final Audio55243 second = start(null).get();
        assertEquals(ROWS, Host.rows(second));
        // Reaches the private connection by its field name. Renaming that field makes this test
        // fail with NoSuchFieldException.
        final Field connection = Audio55243.class.getDeclaredField("audioServiceConnection");
        connection.setAccessible(true);
        ((ServiceConnection) connection.get(second)).onServiceConnected(null, host.audio.onBind(null));
        host.run();
        // Chime is still current and playing, so the late connection did not start the list again
        // from its first track.
        assertEquals("Chime", host.audio.getCurrentItem().title);
        assertTrue(host.audio.isPlaying());
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        final Audio55243 activity = start(null).get();
        tap(activity, 2);
        assertTrue(host.audio.isPlaying());
        assertEquals("Bell", host.audio.getCurrentItem().title);
        assertEquals("Bell", Host.text(activity, R.id.track_title));
        // The total time comes from the Bell file the server sends, shown as minutes and two-digit
        // seconds.
        assertEquals("1:00", Host.text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void pausesBlinksPlaysAndStopsFromTheMenu() throws Exception {
        final Audio55243 activity = start(null).get();
        tap(activity, 3);
        click(activity, R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Moving the main looper's clock on 600 ms while paused leaves the current-time label
        // hidden, which is one phase of the blink.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(activity, R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals("Hum", host.audio.getCurrentItem().title);
        // Playing again shows the label once more, so the blink ends on resume.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        host.menu(activity, R.id.stop);
        assertTrue(host.audio.isStopped());
        // Stopping resets the time to 0:00 and clears the title, rather than keeping the last
        // track's text.
        assertEquals("0:00", Host.text(activity, R.id.time_current));
        assertEquals("", Host.text(activity, R.id.track_title));
    }

    @Test
    public void nextAndPreviousWrapRoundTheList() throws Exception {
        final Audio55243 activity = start(null).get();
        // The launch starts on the stream at index 0, so next moves to index 1, Chime.
        click(activity, R.id.next);
        assertEquals("Chime", host.audio.getCurrentItem().title);
        click(activity, R.id.prev);
        // Two steps back go 1 → 0 → 3: going back from the first row wraps to the last, Hum.
        click(activity, R.id.prev);
        assertEquals("Hum", host.audio.getCurrentItem().title);
        assertTrue(host.audio.isPlaying());
    }

    @Test
    public void theSeekBarMovesTheTrackAndTheTimeRuns() throws Exception {
        final Audio55243 activity = start(null).get();
        tap(activity, 1);
        final SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag (fromUser true) to 45000 ms. The player position
        // divided by 1000 gives 45, and the label reads "0:45".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 45000, true);
        host.run();
        assertEquals(45, host.audio.getCurrentPosition() / 1000);
        assertEquals("0:45", Host.text(activity, R.id.time_current));
        // Two seconds of looper time, then a host run, let the clock tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        host.run();
        final String later = Host.text(activity, R.id.time_current);
        // Plain string comparison works here because every value has the same "m:ss" width. The
        // 0:46 to 0:48 window allows for how the ticks fall.
        assertTrue(later, later.compareTo("0:46") >= 0 && later.compareTo("0:48") <= 0);
    }

    @Test
    public void repeatFromTheMenuThenItsButton() throws Exception {
        final Audio55243 activity = start(null).get();
        // The menu sets ONE_TRACK directly. The indicator button then cycles ONE_TRACK →
        // ALL_TRACKS → OFF and announces each step in a toast.
        host.menu(activity, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, host.audio.getRepeatMode());
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleFromTheMenuThenItsButton() throws Exception {
        final Audio55243 activity = start(null).get();
        // The menu sets SHUFFLE, and one press of the indicator turns it back to SEQUENTIAL.
        host.menu(activity, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        click(activity, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        host.menu(start(null).get(), R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshFetchesTheServerListAgain() throws Exception {
        final Audio55243 activity = start(null).get();
        final MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The new M3U replaces the server's part of the list with Bell (bell.wav, relative to the
        // list) and a stream marked by duration -1. The result keeps the stream first and Hum
        // last, giving "Night Radio Bell Late show Hum".
        host.server.put("/Audio55243.m3u", "#EXTINF:3,Bell\nbell.wav\n#EXTINF:-1,Late show\nhttp://127.0.0.1:8765/late\n");
        // The click is sent without running the host, so the expanded spinner can be seen while
        // the refresh is still pending.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Night Radio Bell Late show Hum", Host.rows(activity));
        // The refresh is saved too: item 2 of the stored JSON is the new stream.
        assertEquals("Late show", savedPlaylist().getJSONArray("items").getJSONObject(2).getString("title"));

        // a server that fails leaves the list as it was and stops the spinner
        host.server.statuses.put("/Audio55243.m3u", 500);
        host.menu(activity, R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio55243_PlaylistManager.getStatus(activity));
        assertEquals("Night Radio Bell Late show Hum", Host.rows(activity));
    }

    @Test
    public void streamInfoShowsTheServersStatistics() throws Exception {
        final Audio55243 activity = start(null).get();
        // Row 0 is the stream. Its info dialog puts the now-playing song under the title and
        // builds the statistics section from the server's status page.
        host.choose(activity, 0, 6);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Night Radio\n\nNight Song", Host.section(dialog, R.id.title_text));
        assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                Host.section(dialog, R.id.shoutcast_text));
        assertEquals("Live from the test server", Host.section(dialog, R.id.description_text));
    }

    @Test
    public void aPageThatIsNoStatusPageIsNotAskedForAgainButAFailedOneIs() throws Exception {
        final Audio55243 activity = start(null).get();
        // Fails the status page with 503, so the first dialog shows only the stream's name with no
        // song line.
        host.server.statuses.put("/7.html", 503);
        host.choose(activity, 0, 6);
        assertEquals("Night Radio", Host.section(ShadowDialog.getLatestDialog(), R.id.title_text));
        host.choose(activity, 0, 6);
        // Two requests for two choices: a failed page is asked for again each time.
        assertEquals(2, (int) host.server.hits.get("/7.html"));

        host.server.statuses.remove("/7.html");
        // A page served without error but not in status form: two more choices add only one hit, 2
        // + 1 = 3, so its result is remembered. The statistics show "-".
        host.server.put("/7.html", "<html><body>Gone fishing</body></html>");
        host.choose(activity, 0, 6);
        host.choose(activity, 0, 6);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("-", Host.section(dialog, R.id.shoutcast_text));
        assertEquals(3, (int) host.server.hits.get("/7.html"));
    }

    @Test
    public void assetInfoShowsItsTagsAndNamesTheFileWhenThereAreNone() throws Exception {
        final Audio55243 activity = start(null).get();
        host.choose(activity, 3, 6);
        // With no tags registered, asset info fails and the toast names the asset's file, hum.wav.
        assertEquals("Could not get track info for hum.wav", ShadowToast.getTextOfLatestToast());

        // Maps every file-descriptor data source to the key "hum", so metadata added under that
        // key matches the descriptor the activity opens for the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "hum");
        final DataSource hum = DataSource.toDataSource(new FileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(hum, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(hum, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        host.choose(activity, 3, 6);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Hum", Host.section(dialog, R.id.title_text));
        assertEquals("Sox", Host.section(dialog, R.id.artist_text));
        assertEquals("Tones", Host.section(dialog, R.id.album_text));
        // A tag that is missing shows as "-", while the description comes from the list item
        // itself.
        assertEquals("-", Host.section(dialog, R.id.year_text));
        assertEquals("A hum kept with the app", Host.section(dialog, R.id.description_text));
    }

    @Test
    public void remoteFileInfoShowsItsTagTitle() throws Exception {
        // Tags are registered under the remote URL before launch, so the retriever finds them when
        // Bell's info is asked for.
        ShadowMediaMetadataRetriever.addMetadata(BELL, MediaMetadataRetriever.METADATA_KEY_TITLE, "Big Bell");
        ShadowMediaMetadataRetriever.addMetadata(BELL, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        final Audio55243 activity = start(null).get();
        host.choose(activity, 2, 6);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Big Bell", Host.section(dialog, R.id.title_text));
        assertEquals("1999", Host.section(dialog, R.id.year_text));
        assertEquals("Listed on the server", Host.section(dialog, R.id.description_text));
    }

    @Test
    public void aLookupWithNoTrackRemovesTheSpinnerAndSaysSo() throws Exception {
        final Audio55243 activity = start(null).get();
        // Asks for the track-info dialog directly, with no track chosen, which ends in the error
        // toast.
        activity.showDialog(3);
        host.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // the spinner was removed: showing it again builds a new one
        final Dialog first = ShadowDialog.getLatestDialog();
        activity.showDialog(3);
        host.run();
        // A reference comparison: a different dialog object shows the first one was removed, not
        // just hidden and shown again.
        assertFalse(first == ShadowDialog.getLatestDialog());
    }

    @Test
    public void keepsBellOfflineAndPlaysPausesAndStopsTheCopy() throws Exception {
        final Audio55243 activity = start(null).get();
        assertNull(Host.entry(activity, 0, 12)); // a stream is never downloaded
        assertNull(Host.entry(activity, 3, 12)); // nor an asset
        // This choice downloads Bell. The copy's file is the 6000 bytes the server sends, and the
        // cache item is marked as cached.
        host.choose(activity, 2, 12);
        final CacheItem copy = host.cache.getItem(BELL);
        assertTrue(copy.isCached);
        assertEquals(6000, new File(copy.fileName).length());
        // Before the copy is played, the row offers no choice 16.
        assertNull(Host.entry(activity, 2, 16));

        // Playing the copy is not streaming, so the player reads the local file.
        host.choose(activity, 2, 14);
        assertEquals("Bell", host.audio.getCurrentItem().title);
        assertFalse(host.audio.isStreaming());
        host.choose(activity, 2, 16);
        assertTrue(host.audio.isPaused());
        host.choose(activity, 2, 17);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void downloadAndPlayThenResetAndDelete() throws Exception {
        final Audio55243 activity = start(null).get();
        // One choice both downloads Bell and starts playing the local copy.
        host.choose(activity, 2, 11);
        assertTrue(host.cache.getItem(BELL).isCached);
        assertEquals("Bell", host.audio.getCurrentItem().title);
        assertFalse(host.audio.isStreaming());

        final SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Seeks to 30000 ms, then pauses. The cache item keeps that position in ms, so progress /
        // 1000 is 30; the next choice resets it to 0.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        click(activity, R.id.pause);
        assertEquals(30, host.cache.getItem(BELL).progress / 1000);
        host.choose(activity, 2, 18);
        assertEquals(0, host.cache.getItem(BELL).progress);

        // The path is taken before deleting, so the check looks at the file the cache held.
        final String path = host.cache.getItem(BELL).fileName;
        host.choose(activity, 2, 19);
        assertFalse(new File(path).exists());
        assertFalse(host.cache.getItem(BELL).isCached);
        // Once the copy is gone, the row offers the download choice again.
        assertNotNull(Host.entry(activity, 2, 11));
    }

    @Test
    public void cancelsADownloadAndReportsAFailedOne() throws Exception {
        final Audio55243 activity = start(null).get();
        // The download is cancelled mid-transfer, leaving state CANCELLED and no cached copy.
        host.downloadAndCancel(activity, 2, "/bell.wav");
        host.run();
        assertEquals(CacheItem.CacheState.CANCELLED, host.cache.getItem(BELL).state);
        assertFalse(host.cache.getItem(BELL).isCached);

        // A 404 on the file puts the item in ERROR and toasts the HTTP status line.
        host.server.statuses.put("/bell.wav", 404);
        host.choose(activity, 2, 12);
        assertEquals(CacheItem.CacheState.ERROR, host.cache.getItem(BELL).state);
        assertEquals("HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePlayerBarFollowsAnError() throws Exception {
        // Registered before launch, so preparing Bell throws. The player stops, and the bar shows
        // "title: message" with Play visible.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BELL), new IOException("no bell"));
        final Audio55243 activity = start(null).get();
        tap(activity, 2);
        assertTrue(host.audio.isStopped());
        assertEquals("Bell: no bell", Host.text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theNotificationOpensThisScreen() throws Exception {
        start(null);
        final NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Launching posts the player notification. Its content intent reopens this activity with
        // fromNotification set, the extra that the auto-play test shows suppresses auto-play.
        final Notification notification = shadowOf(manager).getAllNotifications().get(0);
        final Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio55243.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void savesTheListOnEveryLeaveAndReloadsItOnReturn() throws Exception {
        final ActivityController<Audio55243> controller = start(null);
        tap(controller.get(), 2);
        click(controller.get(), R.id.pause);
        // Leaving saves the list along with the current index, 2 for Bell.
        controller.pause().stop();
        host.run();
        assertEquals(2, savedPlaylist().getInt("currentIndex"));

        tap(start(null).get(), 1); // another visit, and its own leave
        assertEquals(PlaylistStatus.SAVED, Audio55243_PlaylistManager.getStatus(host.app));
        host.server.put("/Audio55243.m3u", ""); // the saved list must come back, not a new expansion
        // The first controller comes back after the second visit saved Chime. The saved list
        // returns with index 1, the latest leave's state rather than this instance's old one.
        controller.restart().start().resume();
        host.run();
        assertEquals(ROWS, Host.rows(controller.get()));
        assertEquals("Chime", host.audio.getCurrentItem().title);
        assertEquals(1, savedPlaylist().getInt("currentIndex"));
    }

    @Test
    public void rotationKeepsTheOpenTrackInfoAndThePlayer() throws Exception {
        final ActivityController<Audio55243> controller = start(null);
        tap(controller.get(), 1);
        host.choose(controller.get(), 0, 6);
        // Recreating the activity, as on rotation, must keep the rows, the playing track, its
        // title and the open info dialog.
        controller.recreate();
        host.run();
        assertEquals(ROWS, Host.rows(controller.get()));
        assertEquals("Chime", Host.text(controller.get(), R.id.track_title));
        assertTrue(host.audio.isPlaying());
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Night Radio\n\nNight Song", Host.section(dialog, R.id.title_text));
    }

}
