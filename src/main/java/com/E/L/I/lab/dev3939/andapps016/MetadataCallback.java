/*
 * Receives the result of a tag-reading task.
 */
package com.E.L.I.lab.dev3939.andapps016;

/** The tags of a file or asset; null when they could not be read. Called on the main thread. */
public interface MetadataCallback {
    void onMetadata(Metadata metadata);
}
