/*
 * Serves as the base for track info lookups and holds a shared tag reader. A Source points a
 * MediaMetadataRetriever at the audio, readTags pulls five text tags out of it, and the retriever
 * is released whatever happens.
 */
package com.E.L.I.lab.dev3939.andapps016;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** A track info lookup, run off the main thread; its result reaches the screen on the main thread. */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Points a tag reader at the audio to read. */
    interface Source {
        void open(MediaMetadataRetriever retriever) throws IOException;
    }

    /** The tags of the audio; null when it cannot be read or has none. */
    static Metadata readTags(Source source) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.open(retriever);
            final Metadata metadata = new Metadata();
            metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            metadata.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // A result with all five tags null counts as no tags, so callers see either null or
            // metadata with at least one tag.
            if (metadata.title == null && metadata.artist == null && metadata.album == null && metadata.year == null
                    && metadata.genre == null) {
                return null;
            }
            return metadata;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs even after a failed open, so the retriever is always freed.
                retriever.release();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }
}
