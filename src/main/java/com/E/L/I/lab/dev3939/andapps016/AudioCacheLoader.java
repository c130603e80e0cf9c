/*
 * IntentService that reads a saved cache index on its worker thread. Requests are handled one at a
 * time in arrival order, so two loads never overlap.
 */
package com.E.L.I.lab.dev3939.andapps016;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads FILENAME from the private files dir, registers the map under that name
 * (AudioCacheService.registerMap) and then broadcasts LOADED. A missing file gives FILE_NOT_FOUND,
 * any other failure ERROR. Every broadcast carries the intent's extras (FILENAME,
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
  private static final String BROADCAST_PREFIX="com.E.L.I.lab.dev3939.andapps016.AudioCacheLoader.broadcast.";
  private static final String EXTRA_FILENAME="com.E.L.I.lab.dev3939.andapps016.extra.FILENAME";

  public AudioCacheLoader() {
    super("AudioCacheLoader");
    }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent returns with no broadcast at all, so a receiver waiting for a result gets
    // none.
    if(intent==null)
      return;
    String fileName=intent.getStringExtra(EXTRA_FILENAME);
    String result="ERROR";
    // A missing or empty FILENAME skips the read and is reported as ERROR.
    if(fileName!=null&&fileName.length()>0) {
      try {
        InputStream in=openFileInput(fileName);
        AudioCacheMap map;
        try {
          // A malformed file ends in the IllegalArgumentException branch below, and nothing is
          // registered then.
          map=AudioCacheMap.read(in);
          } finally {
          in.close();
          }
        // Registered before LOADED goes out, since the service fetches it with getMap.
        AudioCacheService.registerMap(fileName,map);
        result="LOADED";
        } catch(FileNotFoundException e) {
        result="FILE_NOT_FOUND";
        } catch(IOException|IllegalArgumentException e) {
        result="ERROR";
        }
      }
    Intent broadcast=new Intent(BROADCAST_PREFIX+result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Copying all the extras lets a receiver tell which file the result belongs to.
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
  }
