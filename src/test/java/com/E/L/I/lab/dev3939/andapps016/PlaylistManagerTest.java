/*
 * Tests the per-screen playlist managers, IntentServices named <screen>_PlaylistManager. The tests
 * send them LOAD, EXPAND and CANCEL intents directly and read the outcome from their static
 * getStatus and getCurrentPlaylist, from their ERROR broadcasts, or from an AudioService that
 * waits on them. The classes differ per screen, so they are reached by name and through
 * reflection. Action names carry the screen in their prefix, while all extras share one prefix.
 * Host.newProcess runs before each test and clears the managers' static playlists and the
 * broadcast receivers.
 */
package com.E.L.I.lab.dev3939.andapps016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action prefix of the Audio54561 manager only; load is the one that uses it.
     */
    private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps016.Audio54561.PlaylistManager.";
    private static final String EXTRA = "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
    }

    private PlaylistStatus load(long maxAge) {
        // handleIntent runs onHandleIntent on the test thread, so the status is final by the time
        // it returns.
        Robolectric.buildIntentService(Audio54561_PlaylistManager.class, new Intent(PREFIX + "action.LOAD")
                .putExtra(EXTRA + "FILENAME", "t.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge)).create().handleIntent();
        return Audio54561_PlaylistManager.getStatus(app);
    }

    @Test
    public void aSavedPlaylistLoadsWhileItIsYoungerThanTheMaximumAge() throws Exception {
        // Returns NOT_FOUND because no t.json has been written yet.
        assertEquals(PlaylistStatus.NOT_FOUND, load(60000));

        final Playlist saved = new Playlist("Audio54561/p", null, new ArrayList<>(Collections.singletonList(
                new AudioItem("http://127.0.0.1:8765/chime.wav", "Chime", "", AudioItem.Type.REMOTE))));
        saved.setCurrentIndex(0);
        // Writes the playlist with the current time as its timestamp.
        new Playlist.PlaylistLoader(saved).save(app, "t.json");
        assertEquals(PlaylistStatus.FRESH, load(60000));
        assertEquals("Chime", Audio54561_PlaylistManager.getCurrentPlaylist().getCurrentItem().title);

        final JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath("t.json").toPath()), "UTF-8"));
        // The file is now two minutes old against a one-minute limit, which gives STALE; with a
        // limit of 0 the same file is expected to load as FRESH.
        json.put("timestamp", System.currentTimeMillis() - 120000);
        // MODE_PRIVATE replaces the file's earlier contents.
        try (OutputStream out = app.openFileOutput("t.json", Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        assertEquals(PlaylistStatus.STALE, load(60000));
        assertEquals(PlaylistStatus.FRESH, load(0));
    }

    /** Every screen's manager, sent CANCEL and then EXPAND, reports the cancel once and nothing else. */
    @Test
    public void aCancelledExpansionIsReportedOnceAsCancelled() throws Exception {
        for (String screen : Host.SCREENS) {
            final String prefix = "com.E.L.I.lab.dev3939.andapps016." + screen + ".PlaylistManager.";
            final List<String> errors = new ArrayList<>();
            final IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    errors.add(intent.getStringExtra(EXTRA + "STATUS"));
                }
            }, filter);
            // The manager holds an empty playlist and has been given its EXPAND intent, which has
            // not been handled yet.
            final IntentServiceController<? extends IntentService> manager = expand(screen);
            // CANCEL is given to the manager through onStartCommand before handleIntent runs the
            // EXPAND. The test expects exactly one CANCELLED_EXPANDING report and no other error.
            manager.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            manager.handleIntent();
            // Local broadcasts are delivered from the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            // Receivers from earlier screens stay registered, but each filter names its own
            // screen, so this list holds only this screen's reports.
            assertEquals(screen, Collections.singletonList("CANCELLED_EXPANDING"), errors);
        }
    }

    /** A play request that waits for a screen's playlist plays the expanded tracks once its manager expands them. */
    @Test
    public void aWaitingPlayRequestGetsTheExpandedPlaylist() throws Exception {
        try (Host host = new Host()) {
            for (String screen : Host.SCREENS) {
                final IntentServiceController<? extends IntentService> manager = expand(screen);
                // The play request names the playlist by the id of a fresh template with the same
                // path and asks for track 1 before any track exists, so the service has to wait
                // for the expansion.
                host.audio.onStartCommand(new Intent(host.audio.getPlayAction())
                        .putExtra("com.E.L.I.lab.dev3939.andapps016.extra.PLAYLIST_ID", template(screen).id)
                        .putExtra("com.E.L.I.lab.dev3939.andapps016.extra.TRACK_INDEX", 1), 0, 1);
                manager.handleIntent();
                // Idling delivers the manager's result to the waiting audio service.
                shadowOf(Looper.getMainLooper()).idle();
                // getCurrentPlaylist is static, so it is invoked with null.
                final Playlist expanded = (Playlist) manager.get().getClass().getDeclaredMethod("getCurrentPlaylist").invoke(null);
                assertEquals(screen, expanded.size(), host.audio.getPlaylist().size());
                assertEquals(screen, expanded.getItem(1).title, host.audio.getCurrentItem().title);
                assertTrue(screen, host.audio.isPlaying());
            }
        }
    }

    /** Every screen's manager reports a saved file that holds no playlist as an error, not as still loading. */
    @Test
    public void aSavedFileThatHoldsNoPlaylistIsAnErrorLoading() throws Exception {
        try (OutputStream out = app.openFileOutput("t.json", Context.MODE_PRIVATE)) {
            // Writes text that is not JSON, which every screen's manager then reads in turn.
            out.write("no playlist".getBytes("UTF-8"));
        }
        for (String screen : Host.SCREENS) {
            final Class<? extends IntentService> type = manager(screen);
            Robolectric.buildIntentService(type, new Intent("com.E.L.I.lab.dev3939.andapps016." + screen + ".PlaylistManager.action.LOAD")
                    .putExtra(EXTRA + "FILENAME", "t.json")).create().handleIntent();
            // getStatus takes a ContextWrapper, and the Application is one.
            assertEquals(screen, PlaylistStatus.ERROR_LOADING,
                    type.getDeclaredMethod("getStatus", android.content.ContextWrapper.class).invoke(null, app));
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends IntentService> manager(String screen) throws ClassNotFoundException {
        return (Class<? extends IntentService>) Class.forName("com.E.L.I.lab.dev3939.andapps016." + screen + "_PlaylistManager");
    }

    private Playlist template(String screen) {
        final Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        // substring(5) drops "Audio", so Audio54561 gives Audio54561/playlist_418863_57219_54561,
        // the same path AudioServiceTest uses.
        template.path = screen + "/playlist_418863_57219_" + screen.substring(5);
        return template.build();
    }

    /** A screen's manager, holding a playlist with no tracks yet, with an EXPAND request for its track arrays. */
    private IntentServiceController<? extends IntentService> expand(String screen) throws Exception {
        final Class<? extends IntentService> type = manager(screen);
        final Method setCurrentPlaylist = type.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        setCurrentPlaylist.setAccessible(true);
        setCurrentPlaylist.invoke(null, template(screen));
        final Intent expand = new Intent("com.E.L.I.lab.dev3939.andapps016." + screen + ".PlaylistManager.action.EXPAND");
        for (String array : new String[] { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" }) {
            // FILES becomes Audio54561_track_files, and TRACK_TYPES also becomes
            // Audio54561_track_types, because "track_" is removed after lowercasing.
            final String name = screen + "_track_" + array.toLowerCase(java.util.Locale.ROOT).replace("track_", "");
            // Throws NoSuchFieldException for a screen that has no such array.
            expand.putExtra(EXTRA + array + "_RES_ID", R.array.class.getField(name).getInt(null));
        }
        // Only create() is called here; callers decide when the intent is handled.
        return Robolectric.buildIntentService(type, expand).create();
    }
}
