/*
 * Relays a stream lookup to the owner. A result is passed to showTrackInfo together with the item
 * bound at construction. An error may only set lastBadUrl, and lastBadUrl is otherwise left alone.
 */
package com.E.L.I.lab.dev3939.andapps016;

final class Audio55164_StreamInfoCallback implements TrackInfoCallbacks.ItemCallback {
    final Audio55164 audio;
    final AudioItem item;

    Audio55164_StreamInfoCallback(Audio55164 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int responseCode) {
        // Only response codes -3 and -1 record the url. All other failures are ignored here.
        if (responseCode != -3 && responseCode != -1) {
            return;
        }
        audio.lastBadUrl = url;
    }
}
