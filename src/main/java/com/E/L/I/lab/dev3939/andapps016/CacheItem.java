/*
 * Holds one track's cache record: its place in the download and playback cycle, whether a local
 * copy exists and where it is, and where playback resumes. The fields are public and changed in
 * place, and empty() hands out one shared default instead of null.
 */
package com.E.L.I.lab.dev3939.andapps016;

/**
 * What the audio cache knows about one track. AudioCacheMap holds one per track uri.
 */
public class CacheItem {
  public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

  /**
   * A single instance built at class load; because it is shared, writing to its fields would
   * change the answer for every missing uri.
   */
  private static final CacheItem EMPTY=new CacheItem();

  public CacheState state=CacheState.NONE;
  // true when a local copy of the track exists
  public boolean isCached;
  // local file path of the copy, null when none was assigned
  public String fileName;
  // playback resume position in ms
  public int progress;

  /**
   * The shared "no entry" item, returned for uris that are not in a map. It is never null, and
   * callers must not change it.
   */
  public static CacheItem empty() {
    return EMPTY;
    }
  }
