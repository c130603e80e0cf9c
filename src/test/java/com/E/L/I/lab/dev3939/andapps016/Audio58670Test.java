/*
 * Robolectric tests for the Audio58670 screen, using the same Host lifecycle as the Audio55243
 * tests. Its list holds four items, with a stream called Radio at row 1, Chime at 2 and Bell at 3.
 * Track info is reached through each row's context menu. One test writes a saved playlist before
 * launch, so the activity loads it instead of expanding the server list.
 */
package com.E.L.I.lab.dev3939.andapps016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio58670Test {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Audio58670 start() throws Exception {
        return host.start(Audio58670.class, null).get();
    }

    /**
     * Builds a real context menu for the row, selects its first item and runs the host. It relies
     * on track info being that first entry, and returns the newest dialog.
     */
    private Dialog trackInfo(Audio58670 activity, int index) throws Exception {
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        Host.row(activity, index).createContextMenu(menu);
        activity.onContextItemSelected(menu.getItem(0));
        host.run();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsThePlaylistItsManagerExpandedAndSaved() throws Exception {
        final Audio58670 activity = start();
        final PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        assertEquals(4, adapter.getItemCount());
        // getItem returns an untyped item, hence the cast to AudioItem.
        assertEquals("Bell", ((AudioItem) adapter.getItem(3)).title);
        assertEquals(PlaylistStatus.SAVED, Audio58670_PlaylistManager.getStatus(activity));
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        final Audio58670 activity = start();
        Host.row(activity, 2).performClick();
        host.run();
        assertTrue(host.audio.isPlaying());
        assertEquals("Chime", host.audio.getCurrentItem().title);
    }

    @Test
    public void trackInfoForAStreamShowsItsStatistics() throws Exception {
        final Dialog dialog = trackInfo(start(), 1);
        // Unlike Audio55243, this screen puts the stream statistics in the comment section and
        // leaves the shoutcast section as "-".
        assertEquals("Radio\n\nNight Song", Host.section(dialog, R.id.title_text));
        assertTrue(Host.section(dialog, R.id.comment_text).startsWith("Online\nListeners: 12 (9 unique)"));
        assertEquals("-", Host.section(dialog, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoForAFileShowsItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8765/bell.wav", MediaMetadataRetriever.METADATA_KEY_GENRE, "Chimes");
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8765/bell.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        final Dialog dialog = trackInfo(start(), 3);
        assertEquals("Bell", Host.section(dialog, R.id.title_text));
        assertEquals("Sox", Host.section(dialog, R.id.artist_text));
        assertEquals("Chimes", Host.section(dialog, R.id.genre_text));
        assertEquals("-", Host.section(dialog, R.id.year_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedFallsBackToTheItemsText() throws Exception {
        // A one-item list holding an asset that cannot be opened. Saving it under the activity's
        // file name before launch makes the activity load it in place of the server list.
        final Playlist saved = new Playlist("Audio58670/playlist_418863_57219_58670", null, new ArrayList<>(
                Collections.singletonList(new AudioItem("missing.wav", "Lost", "Not kept", AudioItem.Type.ASSET))));
        new Playlist.PlaylistLoader(saved).save(host.app, "Audio58670_playlist.json");
        final Dialog dialog = trackInfo(start(), 0);
        assertTrue(dialog.isShowing());
        assertEquals("Lost", Host.section(dialog, R.id.title_text));
        assertEquals("Not kept", Host.section(dialog, R.id.description_text));
        // When the asset cannot be read, the dialog falls back to the item's own title and
        // description, with "-" for each tag.
        assertEquals("-", Host.section(dialog, R.id.artist_text));
    }

    @Test
    public void withoutAnItemTheErrorShows() throws Exception {
        final Audio58670 activity = start();
        // Shows the track-info dialog with no row chosen, which ends in the error toast instead.
        activity.showDialog(3);
        host.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
