/*
 * Holds one status page's numbers and parses them from the page text.
 */
package com.E.L.I.lab.dev3939.andapps016;

/**
 * A SHOUTcast server's statistics, from its status page 7.html, whose body is one line:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate,
 * song title.
 */
public class TrackInfo {
    /**
     * Its fields stay at zero and its title empty.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one "no statistics" value; screens compare it by identity. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** Reads a status page; null when it is not one. */
    static TrackInfo parse(String page) {
        // Strips every tag, across line breaks too, so "<html><body>5,1,9,100,4,128,Song, Part
        // 2</body></html>" leaves the bare comma list.
        final String body = page.replaceAll("(?s)<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the title, giving "Song, Part 2" as the last field.
        final String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        final TrackInfo info = new TrackInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}
