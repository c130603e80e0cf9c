package com.E.L.I.lab.dev3939.andapps016;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Audio54561Test {
    private Host host;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host = new Host();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String row(RecyclerView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void opensAndListsItsTracks() throws Exception {
        final ActivityController<Audio54561> controller = Robolectric.buildActivity(Audio54561.class).setup();
        host.run();
        final Audio54561 activity = controller.get();
        assertEquals("Audio 54561", activity.getSupportActionBar().getTitle().toString());
        final RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(3, list.getChildCount());
        assertEquals("Tone", row(list, 0));
        assertEquals("Radio", row(list, 1));
        assertEquals("Chime", row(list, 2));
    }
}
