package com.E.L.I.lab.dev3939.andapps016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio54561Test {
    private Host host;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host = new Host();
    }

    private ActivityController<Audio54561> start(Intent intent) throws Exception {
        final ActivityController<Audio54561> controller = Robolectric.buildActivity(Audio54561.class, intent).setup();
        host.run();
        return controller;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View row(Activity activity, int i) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(i);
    }

    private void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void menu(Activity activity, int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    private void idle(int seconds) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.run();
    }

    @Test
    public void opensAndListsItsTracks() throws Exception {
        final Audio54561 activity = start(null).get();
        assertEquals("Audio 54561", activity.getSupportActionBar().getTitle().toString());
        final RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(3, list.getChildCount());
        assertEquals("Tone", ((TextView) row(activity, 0).findViewById(R.id.row_title)).getText());
        assertEquals("Radio", ((TextView) row(activity, 1).findViewById(R.id.row_title)).getText());
        assertEquals("Chime", ((TextView) row(activity, 2).findViewById(R.id.row_title)).getText());
    }

    @Test
    public void autoPlaysOnAFreshLaunchOnly() throws Exception {
        final Intent fromNotification = new Intent().putExtra("fromNotification", true);
        start(fromNotification);
        assertTrue(host.audio.isStopped());

        final Audio54561 activity = start(null).get();
        assertTrue(host.audio.isPlaying());
        assertEquals("Tone", host.audio.getCurrentItem().title);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        // a second launch while this list plays does not start it again
        row(activity, 2).performClick();
        host.run();
        start(null);
        assertEquals("Chime", host.audio.getCurrentItem().title);
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        final Audio54561 activity = start(null).get();
        row(activity, 2).performClick();
        host.run();
        assertTrue(host.audio.isPlaying());
        assertEquals("Chime", host.audio.getCurrentItem().title);
        assertEquals("Chime", text(activity, R.id.track_title));
        assertEquals("1:00", text(activity, R.id.time_total));
    }

    @Test
    public void pausesPlaysAndStops() throws Exception {
        final Audio54561 activity = start(null).get();
        click(activity, R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(activity, R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        idle(5);
        menu(activity, R.id.stop);
        assertTrue(host.audio.isStopped());
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void stepsToTheNextAndPreviousTrack() throws Exception {
        final Audio54561 activity = start(null).get();
        click(activity, R.id.next);
        assertEquals("Radio", host.audio.getCurrentItem().title);
        click(activity, R.id.prev);
        click(activity, R.id.prev);
        assertEquals("Chime", host.audio.getCurrentItem().title);
        assertTrue(host.audio.isPlaying());
    }

    @Test
    public void seekBarSeeksAndTheTimeFollows() throws Exception {
        final Audio54561 activity = start(null).get();
        final SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        assertEquals(30, host.audio.getCurrentPosition() / 1000);
        assertEquals("0:30", text(activity, R.id.time_current));
        idle(3);
        final String later = text(activity, R.id.time_current);
        assertTrue(later, later.compareTo("0:31") >= 0 && later.compareTo("0:33") <= 0);
    }

    @Test
    public void repeatModeFromItsButtonAndTheMenu() throws Exception {
        final Audio54561 activity = start(null).get();
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        menu(activity, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, host.audio.getRepeatMode());
    }

    @Test
    public void shuffleModeFromItsButtonAndTheMenu() throws Exception {
        final Audio54561 activity = start(null).get();
        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        menu(activity, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
    }

    @Test
    public void thePlayerBarShowsAnError() throws Exception {
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8765/chime.wav"), new IOException("gone"));
        final Audio54561 activity = start(null).get();
        row(activity, 2).performClick();
        host.run();
        assertTrue(host.audio.isStopped());
        assertEquals("Chime: gone", text(activity, R.id.track_title));
    }

    @Test
    public void keepsItsStateWhenLeftAndRecreated() throws Exception {
        final ActivityController<Audio54561> controller = start(null);
        idle(3);
        click(controller.get(), R.id.pause);
        controller.pause().stop();
        host.run();
        controller.restart().start().resume();
        host.run();
        assertTrue(host.audio.isPaused());
        assertEquals("0:03", text(controller.get(), R.id.time_current));

        controller.recreate();
        host.run();
        assertEquals(3, ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildCount());
        assertEquals("Tone", text(controller.get(), R.id.track_title));
        assertTrue(host.audio.isPaused());
    }

    @Test
    public void theNotificationOpensTheScreen() throws Exception {
        start(null);
        final NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification notification = shadowOf(manager).getAllNotifications().get(0);
        final Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio54561.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        assertFalse(shadowOf(notification.contentIntent).isBroadcastIntent());
    }
}
