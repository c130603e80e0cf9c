package com.E.L.I.lab.dev3939.andapps016;

import static org.junit.Assert.assertEquals;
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
    private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps016.Audio54561.PlaylistManager.";
    private static final String EXTRA = "com.E.L.I.lab.dev3939.andapps016.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
    }

    private PlaylistStatus load(long maxAge) {
        Robolectric.buildIntentService(Audio54561_PlaylistManager.class, new Intent(PREFIX + "action.LOAD")
                .putExtra(EXTRA + "FILENAME", "t.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge)).create().handleIntent();
        return Audio54561_PlaylistManager.getStatus(app);
    }

    @Test
    public void aSavedPlaylistLoadsWhileItIsYoungerThanTheMaximumAge() throws Exception {
        assertEquals(PlaylistStatus.NOT_FOUND, load(60000));

        final Playlist saved = new Playlist("Audio54561/p", null, new ArrayList<>(Collections.singletonList(
                new AudioItem("http://127.0.0.1:8765/chime.wav", "Chime", "", AudioItem.Type.REMOTE))));
        saved.setCurrentIndex(0);
        new Playlist.PlaylistLoader(saved).save(app, "t.json");
        assertEquals(PlaylistStatus.FRESH, load(60000));
        assertEquals("Chime", Audio54561_PlaylistManager.getCurrentPlaylist().getCurrentItem().title);

        final JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath("t.json").toPath()), "UTF-8"));
        json.put("timestamp", System.currentTimeMillis() - 120000);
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
            final Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
            template.path = screen + "/p";
            @SuppressWarnings("unchecked")
            final Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(
                    "com.E.L.I.lab.dev3939.andapps016." + screen + "_PlaylistManager");
            final Method setCurrentPlaylist = type.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
            setCurrentPlaylist.setAccessible(true);
            setCurrentPlaylist.invoke(null, template.build());
            final Intent expand = new Intent(prefix + "action.EXPAND");
            for (String array : new String[] { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" }) {
                final String name = screen + "_track_" + array.toLowerCase(java.util.Locale.ROOT).replace("track_", "");
                expand.putExtra(EXTRA + array + "_RES_ID", R.array.class.getField(name).getInt(null));
            }
            final IntentServiceController<? extends IntentService> manager = Robolectric.buildIntentService(type, expand).create();
            manager.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            manager.handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen, Collections.singletonList("CANCELLED_EXPANDING"), errors);
        }
    }

}
