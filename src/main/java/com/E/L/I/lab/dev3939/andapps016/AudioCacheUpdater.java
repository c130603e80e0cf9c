/*
 * Marks one track as downloaded in a cache index and saves the index, as a foreground
 * IntentService that handles one request at a time. It prefers the map registered with
 * AudioCacheService, so whoever holds that map sees the change at once. It reads the file only
 * when no map is registered. Saving goes through AudioCacheSaver.save, whose lock keeps this write
 * apart from the saver's.
 */
package com.E.L.I.lab.dev3939.andapps016;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * SET_DOWNLOADED: records in the cache file AUDIO_CACHE_FILENAME that KEY (a uri) is downloaded
 * at PATH, and saves that file. The map comes from the registry, else from the file, else it is
 * new. Broadcasts SAVED or ERROR with all the intent's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT, ...). Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
  private static final String ACTION_SET_DOWNLOADED="com.E.L.I.lab.dev3939.andapps016.AudioCacheUpdater.action.SET_DOWNLOADED";
  private static final String BROADCAST_PREFIX="com.E.L.I.lab.dev3939.andapps016.AudioCacheUpdater.broadcast.";
  private static final String EXTRA_AUDIO_CACHE_FILENAME="com.E.L.I.lab.dev3939.andapps016.extra.AUDIO_CACHE_FILENAME";
  private static final String EXTRA_KEY="com.E.L.I.lab.dev3939.andapps016.extra.KEY";
  private static final String EXTRA_PATH="com.E.L.I.lab.dev3939.andapps016.extra.PATH";
  private static final int NOTIFICATION_ID=3902;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
    }

  @Override
  public int onStartCommand(Intent intent,int flags,int startId) {
    // Uses the same notification builder as AudioCacheSaver, but its own id, 3902.
    startForeground(NOTIFICATION_ID,AudioCacheSaver.buildNotification(this));
    return super.onStartCommand(intent,flags,startId);
    }

  @Override
  public void onDestroy() {
    stopForeground(true);
    super.onDestroy();
    }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent or any other action returns without a broadcast.
    if(intent==null||!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
      return;
    String fileName=intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
    String key=intent.getStringExtra(EXTRA_KEY);
    String path=intent.getStringExtra(EXTRA_PATH);
    String result="ERROR";
    // All three extras must be non-empty. Otherwise nothing is read or written and ERROR is sent.
    if(fileName!=null&&fileName.length()>0&&key!=null&&key.length()>0&&path!=null&&path.length()>0) {
      try {
        AudioCacheMap map=AudioCacheService.getMap(fileName);
        if(map==null)
          map=load(fileName);
        // The state is set last. setState always reports, so statusCallback hears DOWNLOADED only
        // after the flag and path are in place.
        map.setFlag(key,true);
        map.setPath(key,path);
        map.setState(key,CacheItem.CacheState.DOWNLOADED);
        // The whole map is written, so entries that others changed in a registered map are saved
        // too.
        AudioCacheSaver.save(this,fileName,map);
        result="SAVED";
        } catch(IOException|IllegalArgumentException e) {
        // reported as ERROR
        }
      }
    Intent broadcast=new Intent(BROADCAST_PREFIX+result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

  // A missing file gives a new, empty map.
  private AudioCacheMap load(String fileName) throws IOException {
    InputStream in;
    try {
      in=openFileInput(fileName);
      } catch(FileNotFoundException e) {
      // A new map made here is not registered with AudioCacheService, and the saved file then
      // holds only this one entry.
      return new AudioCacheMap(null);
      }
    try {
      return AudioCacheMap.read(in);
      } finally {
      in.close();
      }
    }
  }
