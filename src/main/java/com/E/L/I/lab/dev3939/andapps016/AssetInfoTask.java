/*
 * Background task that reads an asset's media tags through readTags, pointing the retriever at the
 * descriptor's byte range (start offset and length), and then passes the result to the callback.
 * Only the first descriptor is used, and try-with-resources closes it. An IOException gives a null
 * result, which the callback still receives.
 */
package com.E.L.I.lab.dev3939.andapps016;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** Reads the tags of an asset, through its file descriptor. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, Metadata> {
    private final MetadataCallback callback;

    public AssetInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Metadata doInBackground(AssetFileDescriptor... assets) {
        try (AssetFileDescriptor afd = assets[0]) {
            return readTags(retriever -> retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Metadata metadata) {
        callback.onMetadata(metadata);
    }
}
