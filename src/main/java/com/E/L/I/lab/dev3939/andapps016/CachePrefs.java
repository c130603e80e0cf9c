/*
 * Keeps the cache switches as static volatile fields, so a change made on one thread is seen by
 * readers on other threads. The getters only read them, and since the fields are package-private,
 * only this package can change them.
 */
package com.E.L.I.lab.dev3939.andapps016;

/**
 * Cache settings. No Context reaches the callers, so the values are static fields with defaults:
 * downloads allowed, caching on, auto-download off.
 */
public class CachePrefs {
  static volatile boolean downloadAllowed=true;
  static volatile boolean cachingEnabled=true;
  static volatile boolean autoDownloadEnabled=false;

  // false makes AudioCacheService refuse downloads and deletes
  public static boolean canDownload() {
    return downloadAllowed;
    }

  public static boolean isCachingEnabled() {
    return cachingEnabled;
    }

  // true lets the activities queue QUEUED entries again
  public static boolean isAutoDownloadEnabled() {
    return autoDownloadEnabled;
    }
  }
