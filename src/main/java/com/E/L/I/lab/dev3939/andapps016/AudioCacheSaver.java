/*
 * Writes a registered cache index to its file as a foreground IntentService, one request at a
 * time. Before each request is queued, onStartCommand puts the service in the foreground with the
 * shared notification. onHandleIntent then saves the map, and onDestroy removes the notification
 * once the queue is done. AudioCacheUpdater also uses the static save and buildNotification. The
 * class lock in save keeps the two services' writes apart.
 */
package com.E.L.I.lab.dev3939.andapps016;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the map registered under FILENAME (AudioCacheService.getMap) to that file in the private
 * files dir, and broadcasts SAVED or ERROR with the intent's extras. Started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
  private static final String BROADCAST_PREFIX="com.E.L.I.lab.dev3939.andapps016.AudioCacheSaver.broadcast.";
  private static final String EXTRA_FILENAME="com.E.L.I.lab.dev3939.andapps016.extra.FILENAME";
  /**
   * Differs from AudioCacheUpdater's 3902 and AudioService's 1, so each service keeps its own
   * notification.
   */
  private static final int NOTIFICATION_ID=3901;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
    }

  @Override
  public int onStartCommand(Intent intent,int flags,int startId) {
    // Called for every start, so a save queued behind another one is also in the foreground in time.
    startForeground(NOTIFICATION_ID,buildNotification(this));
    return super.onStartCommand(intent,flags,startId);
    }

  @Override
  public void onDestroy() {
    // true also removes the notification.
    stopForeground(true);
    super.onDestroy();
    }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent returns without any broadcast.
    if(intent==null)
      return;
    String fileName=intent.getStringExtra(EXTRA_FILENAME);
    String result="ERROR";
    // When no map is registered under fileName, the result is ERROR with no write, and the old
    // file stays as it is.
    AudioCacheMap map=AudioCacheService.getMap(fileName);
    if(map!=null) {
      try {
        save(this,fileName,map);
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

  /**
   * Writes map to fileName+".tmp" and renames it over fileName, so a failed write leaves the old
   * file. One write at a time in the process, so the saver and the updater never share the
   * temporary file. Also used by AudioCacheUpdater.
   */
  static void save(Context context,String fileName,AudioCacheMap map) throws IOException {
    synchronized(AudioCacheSaver.class) {
      // Example: "audio_cache.dat" is first written as "audio_cache.dat.tmp".
      String tempName=fileName+".tmp";
      FileOutputStream out=context.openFileOutput(tempName,Context.MODE_PRIVATE);
      try {
        map.write(out);
        // sync forces the bytes to the device before the rename, so the rename never exposes a
        // file whose data is still only buffered.
        out.getFD().sync();
        } finally {
        // The stream is closed in every case. If write or sync throws, the temporary file remains,
        // and the next save truncates it when it reopens it.
        out.close();
        }
      File temp=context.getFileStreamPath(tempName);
      // If the rename fails, the temporary file is removed, the old file stays and the caller gets
      // an IOException.
      if(!temp.renameTo(context.getFileStreamPath(fileName))) {
        temp.delete();
        throw new IOException("Unable to replace "+fileName);
        }
      }
    }

  /**
   * Plain ongoing notification on the "audio_cache" channel, which is created here if
   * AudioCacheService has not made it yet. Also used by AudioCacheUpdater.
   */
  static Notification buildNotification(Context context) {
    // Notification channels exist only from Android O on; older versions ignore the channel id.
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
      NotificationManager manager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      // The lookup comes first, so an existing channel is left as it is.
      if(manager!=null&&manager.getNotificationChannel("audio_cache")==null) {
        NotificationChannel channel=new NotificationChannel("audio_cache",context.getString(R.string.audio_manager_notification_channel),NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
        }
      }
    return new NotificationCompat.Builder(context,"audio_cache")
      .setSmallIcon(android.R.drawable.stat_sys_download)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setOngoing(true)
      .setShowWhen(false)
      .build();
    }
  }
