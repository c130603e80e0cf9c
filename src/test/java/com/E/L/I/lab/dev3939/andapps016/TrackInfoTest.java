/*
 * Checks that TrackInfo.parse reads a body of comma-separated fields, with the first six as
 * numbers and the rest, commas included, as the song title. It gives null for only three fields or
 * for text whose fields are not numbers.
 */
package com.E.L.I.lab.dev3939.andapps016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TrackInfoTest {

    @Test
    public void readsOnlyAWholeStatusLine() {
        final TrackInfo info = TrackInfo.parse("<html><body>12,1,40,100,9,128,Song, with a comma</body></html>");
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Song, with a comma", info.getSongTitle());

        assertNull(TrackInfo.parse("<html><body>12,1,40</body></html>"));
        assertNull(TrackInfo.parse("<html><head><title>Radio</title></head><body>Welcome, friends, to our page, about, the, radio, station</body></html>"));
    }
}
