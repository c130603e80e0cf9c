/*
 * Names the component that does cache work in the background, and through Callback the hook that
 * hears each cache entry's new state, keyed by the track's uri.
 */
package com.E.L.I.lab.dev3939.andapps016;

/**
 * Marker for components that do cache work in the background. AudioCacheService implements it.
 */
public interface BackgroundTask {
  /**
   * Told about every change of a cache entry. AudioCacheMap calls it with the entry's state.
   */
  interface Callback {
    void onStatusChanged(String uri,CacheItem.CacheState state);
    }
  }
