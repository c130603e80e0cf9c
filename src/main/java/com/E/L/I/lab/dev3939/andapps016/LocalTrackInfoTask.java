/*
 * Reads the tags of one uri on an AsyncTask worker and delivers them through MetadataCallback on
 * the main thread. The lambda only chooses how the retriever opens the source; readTags turns it
 * into a Metadata.
 */
package com.E.L.I.lab.dev3939.andapps016;

import java.util.HashMap;

/** Reads the tags of a file on the device or on a web server. */
public class LocalTrackInfoTask extends TrackInfoTask<String, Metadata> {
    private final MetadataCallback callback;

    public LocalTrackInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Metadata doInBackground(String... uris) {
        // Only the first uri is used, so the task must be executed with at least one.
        final String uri = uris[0];
        return readTags(retriever -> {
            // Web uris go through the overload that takes a header map (empty here); anything else
            // is opened as a local path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
        });
    }

    @Override
    protected void onPostExecute(Metadata metadata) {
        callback.onMetadata(metadata);
    }
}
