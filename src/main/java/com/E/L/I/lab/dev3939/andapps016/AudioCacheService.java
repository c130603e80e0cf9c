/*
 * Android service that keeps a map of cached audio downloads for the current cache file and
 * reports each change through local broadcasts. Requests arrive either as start-command intents or
 * as direct calls on the object returned by onBind. It starts separate services to download, save,
 * load and update entries, and learns their results from local broadcasts caught by four inner
 * receivers registered in onCreate. Those receivers update the current AudioCacheMap, the set of
 * pending URIs, the active-download counter and the saving and loading file names. Downloads keep
 * the service in the foreground until the counter drops to zero. A static registry holds maps by
 * cache file name, and unsaved changes are found by comparing the last status-change time with the
 * last confirmed save time.
 */
package com.E.L.I.lab.dev3939.andapps016;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements BackgroundTask {
  /**
   * Carries every outgoing event and receives every worker result. It is only valid after onCreate
   * has run.
   */
  LocalBroadcastManager broadcastManager;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;

  /**
   * Name of the cache file that cacheMap belongs to, or empty until setCurrentFile sets it.
   * SAVE_CACHE and LOAD_CACHE fall back to it when no name is given. download and cancelDownload
   * tag their requests with it, so the receivers can tell results for this map from results for
   * other files.
   */
  private String currentFileName="";
  /**
   * Name of the save in progress, or empty. startSaver refuses a second start under the same name
   * until the saver receiver clears it on SAVED, CANCELLED or ERROR.
   */
  private String savingFileName;
  /**
   * Name of the plain load in progress, or empty. loadFile ignores a repeat request for this name,
   * and the loader receiver only reports a cancel, a missing file or an error when the name
   * matches.
   */
  private String loadingFileName;
  /**
   * Name to load once the running save ends. The saver receiver loads and clears it after any save
   * result, and loadFile clears it when that name is loaded directly.
   */
  private String pendingFileName="";
  /**
   * Time of the latest status change, also stamped after a successful load or merge. When it is
   * later than lastSaveTime, hasChanges is true.
   */
  private long lastActivityTime;
  /**
   * Time of the latest SAVED result for savingFileName. A cancelled or failed save leaves it
   * unchanged, so the changes still count as unsaved.
   */
  private long lastSaveTime;
  /**
   * URIs that count toward activeDownloads or that the downloader reported as downloading.
   * trackDownload creates the set lazily and removePending sets it back to null when it becomes
   * empty, so readers must allow for null.
   */
  private Set<String> pendingDownloads;
  /**
   * Number of download calls that have not yet ended. Each download call that passes the pending
   * check adds one, and onDownloadDone removes one and never lets it go below zero.
   */
  private int activeDownloads;

  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * Static registry shared by every instance of the service, created on first registerMap and
   * backed by a ConcurrentHashMap. startSaver places a map here before the saver starts, so an
   * entry outlives this instance and its onDestroy.
   */
  private static Map<String,AudioCacheMap> cacheMaps;

  /**
   * Optional extra receiver of status changes. statusCallback forwards each change to it after
   * broadcasting.
   */
  private BackgroundTask.Callback listener;
  /**
   * Reports deletes performed by the map itself. A success becomes a DELETED broadcast, and a
   * failure becomes an ERROR broadcast with the localized message naming the path.
   */
  private AudioCacheMap.MapCallback mapCallback=new AudioCacheMap.MapCallback() {
    @Override
    public void onDeleteResult(String uri, String path, boolean success) {
      if(success)
        broadcastDeleted(uri,path);
      else
        broadcastErrorMessage(uri,getString(R.string.unable_to_delete_file,path));
      }
    };
  /**
   * Map for currentFileName. onCreate replaces it when it is null or the EMPTY sentinel,
   * setCurrentFile and mergeLoaded swap it, and onDestroy sets it to null, which is why most
   * public methods check for null.
   */
  AudioCacheMap cacheMap=new AudioCacheMap(mapCallback);
  /**
   * Every state change in the current map passes through here. It stamps lastActivityTime,
   * broadcasts STATUS_CHANGE with the enum name and the URI, then forwards to listener when one is
   * set.
   */
  private BackgroundTask.Callback statusCallback=new BackgroundTask.Callback() {
    @Override
    public void onStatusChanged(String uri, CacheItem.CacheState state) {
      // This stamp is what makes hasChanges true, so saveCache, onDownloadDone and ONLY_IF_CHANGED
      // saves will write the map.
      lastActivityTime=System.currentTimeMillis();
      Intent intent=new Intent();
      intent.setAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.STATUS",state.name());
      intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.FILE",uri);
      broadcastManager.sendBroadcast(intent);
      if(listener!=null)
        listener.onStatusChanged(uri,state);
      };
    };

  @Override
  public IBinder onBind(Intent intent) {
    // Bound clients get a ServiceBinder that wraps this instance, so they can call the public
    // methods such as download and switchTo directly.
    return new ServiceBinder<>(this);
    }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager=LocalBroadcastManager.getInstance(this);
    // The cache directory is stored in a static field of AudioCacheMap. It prefers the
    // app-specific external files directory and falls back to internal storage, because
    // getExternalFilesDir returns null when shared storage is unavailable. Either way an
    // audio_cache subfolder is used.
    AudioCacheMap.cacheDir=new File(getExternalFilesDir(null)!=null?getExternalFilesDir(null):getFilesDir(),"audio_cache").getAbsolutePath();
    notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from API 26. The id audio_cache must match the one in
    // getNotificationBuilder, and the channel is kept quiet: low importance, no badge, lights or
    // vibration, and hidden on the lock screen.
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
      NotificationChannel channel=new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
      }
    // Field initialisation normally leaves a map here. This check only replaces a missing map or
    // the shared EMPTY sentinel, so that callbacks are never attached to the sentinel.
    if(cacheMap==null||cacheMap==AudioCacheMap.EMPTY)
      cacheMap=new AudioCacheMap(mapCallback);
    // From here on, each change in the map is stamped and broadcast.
    cacheMap.statusCallback=statusCallback;
    // Each receiver is registered only while its field is null. onDestroy unregisters the
    // receivers and sets the fields back to null, so a recreated service registers them once
    // again.
    if(downloaderReceiver==null) {
      // Listens for all five FileDownloader results. The DEFAULT category is added because an
      // intent only matches a filter that lists every category the intent carries.
      IntentFilter intentFilter=new IntentFilter("com.E.L.I.lab.dev3939.andapps016.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.E.L.I.lab.dev3939.andapps016.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.E.L.I.lab.dev3939.andapps016.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.E.L.I.lab.dev3939.andapps016.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.E.L.I.lab.dev3939.andapps016.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver=new FileDownloaderReceiver();
      if(downloaderReceiver!=null)
        broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
      }
    if(saverReceiver==null) {
      IntentFilter intentFilter=new IntentFilter("com.E.L.I.lab.dev3939.andapps016.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.E.L.I.lab.dev3939.andapps016.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.E.L.I.lab.dev3939.andapps016.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver=new AudioCacheSaverReceiver();
      if(saverReceiver!=null) {
        broadcastManager.registerReceiver(saverReceiver, intentFilter);
        // Starts with no save in progress, so the name check in startSaver passes.
        savingFileName="";
        }
      }
    if(loaderReceiver==null) {
      IntentFilter intentFilter=new IntentFilter("com.E.L.I.lab.dev3939.andapps016.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.E.L.I.lab.dev3939.andapps016.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("com.E.L.I.lab.dev3939.andapps016.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.E.L.I.lab.dev3939.andapps016.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver=new AudioCacheLoaderReceiver();
      if(loaderReceiver!=null) {
        broadcastManager.registerReceiver(loaderReceiver, intentFilter);
        // Starts with no load in progress, so the name check in loadFile passes.
        loadingFileName="";
        }
      }
    if(updaterReceiver==null) {
      // AudioCacheUpdater reports the outcome of the SET_DOWNLOADED requests sent by
      // requestSetDownloaded.
      IntentFilter intentFilter=new IntentFilter("com.E.L.I.lab.dev3939.andapps016.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction("com.E.L.I.lab.dev3939.andapps016.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("com.E.L.I.lab.dev3939.andapps016.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver=new AudioCacheUpdaterReceiver();
      if(updaterReceiver!=null)
        broadcastManager.registerReceiver(updaterReceiver,intentFilter);
      }
    }

  @Override
  public void onDestroy() {
    // Receivers are removed before the final save, so no late worker result touches a map that is
    // being detached. The SAVED result of that final save is therefore never received here.
    if(downloaderReceiver!=null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver=null;
      }
    if(saverReceiver!=null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver=null;
      savingFileName="";
      }
    if(loaderReceiver!=null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver=null;
      loadingFileName="";
      }
    if(updaterReceiver!=null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver=null;
      }
    // Starts the saver only if there are unsaved changes. startSaver leaves the map in the static
    // registry under currentFileName.
    saveCache();
    // Detaching the callbacks stops the map, which may still be held in the registry, from calling
    // back into this destroyed instance.
    if(cacheMap!=null) {
      cacheMap.statusCallback=null;
      cacheMap.mapCallback=null;
      }
    cacheMap=null;
    super.onDestroy();
    }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    }

  @Override
  public int onStartCommand(Intent intent, int flags,int startId) {
    // Every path returns START_NOT_STICKY, so the system does not recreate the service with a null
    // intent after killing it. The START action exists only to bring the service up.
    String action=intent.getAction();
    if(action.equals("com.E.L.I.lab.dev3939.andapps016.AudioCache.action.START"))
      return START_NOT_STICKY;
    else if(action.equals("com.E.L.I.lab.dev3939.andapps016.AudioCache.action.SAVE_CACHE")) {
      String filename=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.FILENAME");
      // A missing or empty name falls back to the current file name. If both are empty, startSaver
      // does nothing.
      if((filename==null||filename.length()==0)&&currentFileName!=null&&currentFileName.length()>0)
        filename=currentFileName;
      // With ONLY_IF_CHANGED set, the save is skipped while no status change has happened since
      // the last confirmed save.
      if(intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps016.extra.ONLY_IF_CHANGED",false)) {
        if(hasChanges())
          startSavingFile(filename);
        }
      else
        startSavingFile(filename);
      }
    else if(action.equals("com.E.L.I.lab.dev3939.andapps016.AudioCache.action.LOAD_CACHE")) {
      String filename=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.FILENAME");
      // loadFile ignores an empty name and a name that is already loading.
      if((filename==null||filename.length()==0)&&currentFileName!=null&&currentFileName.length()>0)
        filename=currentFileName;
      loadFile(filename);
      }
    else if(action.equals("com.E.L.I.lab.dev3939.andapps016.AudioCache.action.DOWNLOAD")) {
      // Missing boolean extras default to false, and a missing AUTOPLAY_INTENT becomes null.
      download(
        intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.FROM_URI"),
        intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps016.extra.OVERWRITE",false),
        intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps016.extra.AUTOPLAY",false),
        intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps016.extra.AUTOPLAY_INTENT"));
      }
    else if(action.equals("com.E.L.I.lab.dev3939.andapps016.AudioCache.action.DELETE")) {
      deleteItem(intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.FROM_URI"));
      }
    return START_NOT_STICKY;
    }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
    }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind when clients bind again after all have
    // unbound.
    return true;
    }

  /**
   * Sends a finished download that belongs to another cache file to AudioCacheUpdater, so that
   * file's entry can be marked downloaded. A null or empty name, URI or path drops the request.
   */
  private void requestSetDownloaded(String fileName,String uri,String path,Intent sourceIntent) {
    if(fileName==null||fileName.isEmpty())
      return;
    if(uri==null||uri.isEmpty())
      return;
    if(path==null||path.isEmpty())
      return;
    Intent intent=new Intent("com.E.L.I.lab.dev3939.andapps016.AudioCacheUpdater.action.SET_DOWNLOADED",null,getApplicationContext(),AudioCacheUpdater.class);
    // The extras of the source intent are copied first, then the three keys below are overwritten.
    // Extras such as AUTOPLAY and AUTOPLAY_INTENT therefore travel with the request.
    if(sourceIntent!=null) // keep all data untouched
      intent.putExtras(sourceIntent.getExtras());
    intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.AUDIO_CACHE_FILENAME",fileName);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.KEY",uri);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.PATH",path);
    // ContextCompat uses startForegroundService from API 26 and plain startService before that.
    ContextCompat.startForegroundService(this,intent);
    }

  /**
   * Records in the private AudioCacheService preferences that a cache file could not be found or
   * was merged. loadAndMerge then skips that name. The flag is only ever set to true, and apply
   * writes it asynchronously.
   */
  private static void markNotFound(Context context,String fileName) {
    if(fileName==null||fileName.length()<=0)
      return;
    SharedPreferences prefs=context.getSharedPreferences("AudioCacheService",MODE_PRIVATE);
    if(prefs!=null) {
      SharedPreferences.Editor editor=prefs.edit();
      if(editor!=null) {
        editor.putBoolean("notfound_"+fileName,true);
        editor.apply();
        }
      }
    }

  /**
   * Returns the part after the last slash, or after the last backslash when there is no slash. For
   * example, /data/audio_cache/song.mp3 gives song.mp3, a name with no separator comes back
   * unchanged, and null gives an empty string.
   */
  private static String baseName(String fileName) {
    if(fileName==null)
      return "";
    int k=fileName.lastIndexOf('/');
    if(k<0)
      k=fileName.lastIndexOf('\\');
    if(k>=0)
      fileName=fileName.substring(k+1);
    return fileName;
    }

  /**
   * A null map removes the entry for the name. A null or empty name is ignored, which also keeps
   * null keys away from the ConcurrentHashMap, since it rejects them.
   */
  public static void registerMap(String fileName,AudioCacheMap cacheMap) {
    if(fileName!=null&&fileName.length()>0) {
      if(cacheMaps==null)
        cacheMaps=new ConcurrentHashMap<>();
      if(cacheMaps!=null) {
        if(cacheMap!=null)
          cacheMaps.put(fileName,cacheMap);
        else
          cacheMaps.remove(fileName);
        }
      }
    }

  /**
   * Returns null for an empty name, when the registry was never created, or when nothing is
   * registered under the name.
   */
  public static AudioCacheMap getMap(String fileName) {
    AudioCacheMap result=null;
    if(fileName!=null&&fileName.length()>0) {
      if(cacheMaps!=null)
        result=cacheMaps.get(fileName);
      }
    return result;
    }

  /**
   * Only the file name travels in the intent; the map is put in the registry under that name just
   * before the saver starts. A request for the name already being saved returns at once, so
   * repeated saves collapse into one until the saver reports back.
   */
  private void startSaver(String fileName,AudioCacheMap cache) {
    if(fileName==null||fileName.length()<=0||cache==null)
      return;
    if(fileName.equals(savingFileName))
      return;
    Intent intent=new Intent(this,AudioCacheSaver.class);
    registerMap(fileName,cache);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.FILENAME",fileName);
    savingFileName=fileName;
    ContextCompat.startForegroundService(this,intent);
    }

  /**
   * Saves the current map under currentFileName, but only when hasChanges is true.
   */
  private void saveCache() {
    if(hasChanges()) {
      startSaver(currentFileName,cacheMap);
      }
    }

  /**
   * Saves the current map under the given name, which may differ from currentFileName.
   */
  private void startSavingFile(String fileName) {
    startSaver(fileName,cacheMap);
    }

  /**
   * Handles the result of a loadAndMerge load. The map registered under fileName absorbs the
   * current map's entries, becomes the current map and is registered under currentFileName. Then
   * the old file is deleted, marked not found and unregistered. It returns false when the name is
   * empty, equals the current file, or has no registered map.
   */
  private boolean mergeLoaded(String fileName) {
    if(fileName==null||fileName.length()<=0||fileName.equals(currentFileName))
      return false;
    AudioCacheMap cache=getMap(fileName);
    if(cache==null)
      return false;
    if(cache!=null) {
      cache.mapCallback=mapCallback;
      cache.statusCallback=statusCallback;
      // The merge runs into the loaded map, so the current entries are added to it, and it is
      // skipped when both are the same object.
      if(cache!=cacheMap&&cacheMap!=null)
        cache.mergeFrom(cacheMap);
      cacheMap=cache;
      registerMap(currentFileName,cacheMap);
      }
    // getFileStreamPath resolves the name inside the app's private files directory. The background
    // delete ignores its result, because the not-found flag set below already stops any new merge
    // of this name.
    File file=getFileStreamPath(fileName);
    String path=file.getAbsolutePath();
    if(file.exists()) { // try to delete the file
      FileDeleteTask task=new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
        @Override
        public void onDeleteResult(boolean success) {
          }
        });
      task.execute(path);
      }
    // For example, with current file a and loaded file old, the registry ends up holding the
    // merged map under a and nothing under old, and old is skipped from then on.
    markNotFound(this,fileName);
    if(fileName!=null&&fileName.length()>0) {
      if(cacheMaps!=null)
        cacheMaps.remove(fileName);
      }
    return true;
    }

  /**
   * When no map is registered for the name, a fresh empty map becomes current, is registered, and
   * a load is requested. When the loader's LOADED result for the current name arrives, the
   * receiver calls this method again with merging on and takes the map then registered under the
   * name. With an existing map, the callbacks are moved onto it and, if asked, it absorbs the
   * previous map's entries.
   */
  private void setCurrentFile(String fileName,boolean mergePreviousData) {
    AudioCacheMap map=getMap(fileName);
    if(map==null) {
      cacheMap=new AudioCacheMap(mapCallback);
      cacheMap.statusCallback=statusCallback;
      registerMap(fileName,cacheMap);
      loadFile(fileName);
      }
    else {
      map.mapCallback=mapCallback;
      map.statusCallback=statusCallback;
      if(mergePreviousData)
        if(cacheMap!=null&&map!=cacheMap)
          map.mergeFrom(cacheMap);
      cacheMap=map;
      }
    // This is set after loadFile runs, so the loader receiver accepts the LOADED result only once
    // this name is current.
    currentFileName=fileName;
    }

  private boolean hasChanges() {
    // The comparison is strict. For example, a status change at 1000 ms after a save confirmed at
    // 900 ms counts as a change, and a later save confirmed at 1200 ms clears it.
    return lastActivityTime>lastSaveTime;
    }

  /**
   * Starts AudioCacheLoader with a plain startService, unlike the saver. A name already loading is
   * ignored until the loader receiver clears loadingFileName on LOADED, CANCELLED, FILE_NOT_FOUND
   * or ERROR.
   */
  final void loadFile(String fileName) {
    if(fileName==null||fileName.length()<=0||fileName.equals(loadingFileName))
      return;
    Intent intent=new Intent(this,AudioCacheLoader.class);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.FILENAME",fileName);
    loadingFileName=fileName;
    startService(intent);
    if(fileName.equals(pendingFileName))
      pendingFileName="";
    }

  /**
   * The builder is made once and reused, so each progress update only changes its text and
   * progress. setOnlyAlertOnce keeps the later updates silent.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if(notificationBuilder==null) {
      notificationBuilder=new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
      }
    return notificationBuilder;
    }

  /**
   * The set is dropped once empty, which is why isPending and trackDownload allow for null.
   */
  private void removePending(String uri) {
    if(pendingDownloads!=null) {
      pendingDownloads.remove(uri);
      if(pendingDownloads.isEmpty())
        pendingDownloads=null;
      }
    }

  /**
   * Ends one counted download. For example, with two downloads the count goes 2 to 1 and nothing
   * else happens; at 1 to 0 the cache is saved if changed and the foreground notification is
   * removed. Clamping at zero keeps extra calls from driving the count negative.
   */
  private void onDownloadDone() {
    --activeDownloads;
    if(activeDownloads<=0) {
      activeDownloads=0;
      saveCache();
      stopForeground(true);
      }
    }

  /**
   * True only for a non-null URI in a non-null pending set.
   */
  final boolean isPending(String uri) {
    return (pendingDownloads!=null&&uri!=null&&pendingDownloads.contains(uri));
    }

  /**
   * ArraySet ignores a URI that is already present.
   */
  private void trackDownload(String uri) {
    if(pendingDownloads==null)
      pendingDownloads=new ArraySet<>();
    pendingDownloads.add(uri);
    }

  /**
   * Sent both by the map's own delete callback and by deleteItem's file delete.
   */
  final void broadcastDeleted(String uri,String path) {
    Intent intent=new Intent();
    intent.setAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.FROM_URI",uri);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.TO_PATH",path);
    broadcastManager.sendBroadcast(intent);
    }

  final void broadcastDownloaded(String uri,String path) {
    Intent intent=new Intent();
    intent.setAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.FROM_URI",uri);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.TO_PATH",path);
    broadcastManager.sendBroadcast(intent);
    }

  final void broadcastErrorMessage(String uri,String message) {
    Intent intent=new Intent();
    intent.setAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.ERROR_MESSAGE",message);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.FILE",uri);
    broadcastManager.sendBroadcast(intent);
    }

  /**
   * A generic error with an empty FILE extra and no message, used when a load, save or download
   * fails without a message.
   */
  final void broadcastError() {
    Intent intent=new Intent();
    intent.setAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.FILE","");
    broadcastManager.sendBroadcast(intent);
    }

  /**
   * Sent after a plain load of the current file and after a successful merge load.
   */
  final void broadcastLoaded(String fileName) {
    Intent intent=new Intent();
    intent.setAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.FILENAME",fileName);
    broadcastManager.sendBroadcast(intent);
    }

  /**
   * Used for a cancelled load of loadingFileName and for a cancelled save of savingFileName.
   */
  final void broadcastCancelled(String fileName) {
    Intent intent=new Intent();
    intent.setAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.FILENAME",fileName);
    broadcastManager.sendBroadcast(intent);
    }

  /**
   * The name must not be null, since its length is read first. The same name does nothing. With no
   * current name yet, the new file is adopted and absorbs whatever the unnamed map collected.
   * Otherwise the current map is registered and saved under its old name, then the new file is
   * adopted without merging. For example, switching from a to b saves a, then takes b from the
   * registry or loads it. With no map at all, it goes straight to setCurrentFile.
   */
  public final void switchTo(String fileName) {
    if(fileName.length()<=0)
      return;
    if(cacheMap!=null) { // switch audio files
      if(fileName.equals(currentFileName)) // same item => no need to do anything
        return;
      if(currentFileName==null||currentFileName.length()<=0) {
        setCurrentFile(fileName,true);
        return;
        }
      // keep the current map registered and save it before switching
      registerMap(currentFileName,cacheMap);
      startSavingFile(currentFileName);
      }
    setCurrentFile(fileName,false);
    }

  /**
   * Asks the loader for a file whose entries should be folded into the current map and then
   * removed. Names flagged by markNotFound and the current name are skipped. The MERGE_AND_DELETE
   * extra is what the loader receiver checks to route the result to mergeLoaded. loadingFileName
   * is not used, so this can run alongside a plain load.
   */
  public final void loadAndMerge(String fileName) {
    if(fileName.length()<=0)
      return;
    boolean notFound=false;
    if(fileName.length()>0) {
      SharedPreferences prefs=getSharedPreferences("AudioCacheService",MODE_PRIVATE);
      if(prefs!=null)
        notFound=prefs.getBoolean("notfound_"+fileName,false);
      }
    if(notFound)
      return;
    if(fileName.equals(currentFileName))
      return; // just ignore
    Intent intent=new Intent(this,AudioCacheLoader.class);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.FILENAME",fileName);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.MERGE_AND_DELETE",true);
    startService(intent);
    }

  /**
   * Returns true when the file is already cached, queued, or still pending, and false when nothing
   * could be started. The counter is raised and the service goes to the foreground before any
   * check, so every path that does not leave the URI queued must call onDownloadDone.
   */
  public final boolean download(String fromUri,boolean overwrite,boolean autoPlay,PendingIntent autoplayIntent) {
    if(isPending(fromUri)) {
    // still downloading same file? just ignore call
      return true;
      }
    Notification notification=getNotificationBuilder()
      .setContentText("")
      .build();
    ++activeDownloads;
    // Uses the same id that the progress receiver updates, so progress replaces this foreground
    // notification.
    startForeground(R.id.audio_download_notification,notification);
    if(cacheMap!=null) {
      if(fromUri!=null&&fromUri.length()>0) {
        // With overwrite off, a known entry is reused only if its file still exists on disk.
        // Otherwise the URI is downloaded again into a freshly created path.
        if(!overwrite&&cacheMap.contains(fromUri)) {
          String path=cacheMap.getPath(fromUri);
          if(new File(path).exists()) {
            cacheMap.setState(fromUri,CacheItem.CacheState.READY);
            Intent intent=new Intent();
            intent.setAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.ALREADY_IN_CACHE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.FROM_URI",fromUri);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.TO_PATH",path);
            broadcastManager.sendBroadcast(intent);
            // The autoplay intent fires only when autoplay is requested. A cancelled PendingIntent
            // is ignored.
            if(autoPlay&&autoplayIntent!=null)
              try { autoplayIntent.send(); } catch(PendingIntent.CanceledException e) { /* it's fine */ }
            onDownloadDone();
            return true;
            }
          }
        // Nothing is queued when CachePrefs refuses downloads, and the method then ends the counted
        // download and returns false.
        if(CachePrefs.canDownload()) {
          cacheMap.setState(fromUri,CacheItem.CacheState.QUEUED);
          File dir=new File(cacheMap.getCacheDir());
          dir.mkdirs();
          final String path=cacheMap.createPath(fromUri);
          cacheMap.setPath(fromUri,path);
          Intent intent=new Intent(this, FileDownloader.class);
          intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.FROM_URI",fromUri);
          intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.TO_PATH",cacheMap.getPath(fromUri));
          intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.ACCEPT_HEADER","audio/*");
          intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.AUTOPLAY",autoPlay);
          intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.AUDIO_CACHE_FILENAME",currentFileName);
          intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.TIMESTAMP",System.currentTimeMillis());
          if(autoplayIntent!=null)
            intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.AUTOPLAY_INTENT",autoplayIntent);
          // The downloader always gets OVERWRITE false, whatever the caller passed. Here overwrite
          // only decides whether an existing cached file is reused.
          intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.OVERWRITE",false);
          ArrayList<String> unacceptables=new ArrayList<>();
          // A response typed text/html is listed as unacceptable for this download.
          unacceptables.add("text/html");
          intent.putStringArrayListExtra("com.E.L.I.lab.dev3939.andapps016.extra.UNACCEPTABLE_MIME_TYPES",unacceptables);
          startService(intent);
          // The URI stays counted until a downloader or updater result for it calls
          // onDownloadDone.
          trackDownload(fromUri);
          return true;
          }
        }
      }
    onDownloadDone();
    return false;
    }

  public final boolean queueDownload(String uri) {
    // Downloads without overwrite or autoplay.
    return download(uri,false,false,null);
    }

  /**
   * Only a URI in state QUEUED or DOWNLOADING gets a cancel request. The counter is lowered later,
   * when the CANCELLED result arrives, not here.
   */
  public final void cancelDownload(String fromUri) {
    if(cacheMap!=null&&fromUri!=null&&fromUri.length()>0) {
      CacheItem.CacheState state=cacheMap.getState(fromUri);
      if(state==CacheItem.CacheState.QUEUED||state==CacheItem.CacheState.DOWNLOADING) {
        Intent intent=new Intent("com.E.L.I.lab.dev3939.andapps016.FileDownloader.action.CANCEL",null,getApplicationContext(),FileDownloader.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.FROM_URI",fromUri);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.TIMESTAMP",System.currentTimeMillis());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.AUDIO_CACHE_FILENAME",currentFileName);
        startService(intent);
        }
      }
    }

  /**
   * Removes the downloaded file of a known URI but keeps its entry, clearing the flag and setting
   * READY. It returns false when there is no map, the URI is empty, the entry is unknown, or
   * CachePrefs refuses. An entry without a path returns true with nothing changed.
   */
  public final boolean deleteItem(String fromUri) {
    if(cacheMap!=null&&fromUri!=null&&fromUri.length()>0&&CachePrefs.canDownload()) {
      if(cacheMap.contains(fromUri)) {
        final String key=fromUri;
        final String path=cacheMap.getPath(key);
        if(path==null||path.length()<=0)
          return true;
        File file=new File(path);
        if(file.exists()) { // try to delete the file
          FileDeleteTask task=new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleteResult(boolean success) {
              if(success) {
                cacheMap.setFlag(key,false);
                cacheMap.setState(key,CacheItem.CacheState.READY);
                broadcastDeleted(key,path);
                }
              else
                broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,path));
              }
            });
          // true is returned before the background delete finishes, and the callback later reports
          // either DELETED or an error.
          task.execute(path);
          return true;
          }
        else { // nothing to delete
          // When there is no file, the entry is reset without any DELETED broadcast.
          cacheMap.setFlag(key,false);
          cacheMap.setState(key,CacheItem.CacheState.READY);
          }
        return true;
        }
      }
    return false;
    }

  public final void setItemStatus(String uri,final CacheItem.CacheState status) {
    if(cacheMap!=null)
      cacheMap.setState(uri,status);
    }

  public final void setItemProgress(String uri,int progress) {
    if(cacheMap!=null)
      cacheMap.setProgress(uri,progress);
    }

  public final void setItemFlag(String uri,final boolean flag) {
    if(cacheMap!=null)
      cacheMap.setFlag(uri,flag);
    }

  /**
   * Without a map, this returns CacheItem.empty() instead of null.
   */
  public final CacheItem getItem(String uri) {
    if(cacheMap!=null)
      return cacheMap.getItem(uri);
    return CacheItem.empty();
    }

  public final boolean hasFile(String uri) {
    if(cacheMap!=null)
      return cacheMap.hasEntry(uri);
    return false;
    }

  public final boolean isInCache(String uri) {
    if(cacheMap!=null)
      return cacheMap.contains(uri);
    return false;
    }

  public final String getFilePath(String uri) {
    if(cacheMap!=null)
      return cacheMap.getPath(uri);
    return "";
    }

  /**
   * Downloader results are applied only when they are tagged with the current file name or the URI
   * already has an entry in the current map. Each handled action ends the counted download when
   * the result is current or pending.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String audioFilename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.AUDIO_CACHE_FILENAME");
      // A missing tag counts as a result for another file.
      boolean isCurrentFile = audioFilename != null && audioFilename.equals(currentFileName);
      if ("com.E.L.I.lab.dev3939.andapps016.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (isCurrentFile || cacheMap.hasEntry(uri)) {
            String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.TO_PATH");
            cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
            // The URI is tracked even when it was started elsewhere. A later DOWNLOADED, CANCELLED
            // or ERROR result then counts as pending and lowers the counter.
            trackDownload(uri);
            Intent broadcast = new Intent();
            broadcast.setAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.FROM_URI", uri);
            broadcast.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(broadcast);
          }
        }
      }
      if ("com.E.L.I.lab.dev3939.andapps016.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (isCurrentFile || cacheMap.hasEntry(uri)) {
            String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.TO_PATH");
            cacheMap.setFlag(uri, true);
            cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
            if (intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps016.extra.AUTOPLAY", false)) {
              PendingIntent pi = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps016.extra.AUTOPLAY_INTENT");
              if (pi != null) {
                try {
                  pi.send();
                } catch (PendingIntent.CanceledException e) {
                  // it's fine
                }
              }
            }
            boolean needDone;
            // This is decided before removePending, which would otherwise make isPending false and
            // skip onDownloadDone.
            if (isCurrentFile || isPending(uri)) {
              needDone = true;
            } else {
              needDone = false;
            }
            removePending(uri);
            broadcastDownloaded(uri, path);
            if (needDone) {
              onDownloadDone();
            }
          }
          // Results tagged for another cache file, including those whose URI also has an entry in
          // the current map, go to the updater. A missing tag is dropped there.
          if (!isCurrentFile) {
            String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.TO_PATH");
            requestSetDownloaded(audioFilename, uri, path, intent);
          }
        }
      }
      if ("com.E.L.I.lab.dev3939.andapps016.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (isCurrentFile || cacheMap.hasEntry(uri)) {
            // Missing byte counts default to 0. A total of 0 gives setProgress(0, 0, false), which
            // shows no progress bar.
            long bytesCopied = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps016.extra.PROGRESS_BYTES", 0);
            long bytesTotal = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps016.extra.TOTAL_BYTES", 0);
            String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.TO_PATH");
            String fileName;
            if (path != null) {
              fileName = baseName(path);
            } else {
              fileName = "";
            }
            Notification notification = getNotificationBuilder()
                .setContentText(fileName)
                .setProgress((int) bytesTotal, (int) bytesCopied, false)
                .build();
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }
      if ("com.E.L.I.lab.dev3939.andapps016.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (isCurrentFile || cacheMap.hasEntry(uri)) {
            cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
            // Cancelled and failed downloads only end the count when this service counted them.
            if (isCurrentFile || isPending(uri)) {
              removePending(uri);
              onDownloadDone();
            }
          }
        }
      }
      if ("com.E.L.I.lab.dev3939.andapps016.FileDownloader.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (isCurrentFile || cacheMap.hasEntry(uri)) {
            cacheMap.setState(uri, CacheItem.CacheState.ERROR);
            String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0) {
              Intent broadcast = new Intent();
              // This rebroadcast carries the message but no FILE extra.
              broadcast.setAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.ERROR");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.ERROR_MESSAGE", message);
              broadcastManager.sendBroadcast(broadcast);
            }
            else
              broadcastError();
            if (isCurrentFile || isPending(uri)) {
              removePending(uri);
              onDownloadDone();
            }
          }
        }
      }
    }
  }

  /**
   * Loader results. A MERGE_AND_DELETE load goes to mergeLoaded. A plain load is accepted only for
   * the current file, so a load for a name that was switched away from is dropped.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context,Intent intent) {
      String action=intent.getAction();
      if("com.E.L.I.lab.dev3939.andapps016.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String fileName=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.FILENAME");
        if(fileName!=null&&fileName.length()>0) {
          if(intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps016.extra.MERGE_AND_DELETE",false)) {
            // A successful merge stamps the activity time, so the merged map counts as changed and
            // a later saveCache writes it.
            if(mergeLoaded(fileName)) {
              lastActivityTime=System.currentTimeMillis();
              broadcastLoaded(fileName);
              }
            }
          else if(fileName.equals(currentFileName)) {
            // Merging is on, so entries collected in the placeholder map while the load ran are
            // added to the loaded map.
            setCurrentFile(fileName,true);
            if(fileName.equals(pendingFileName))
              pendingFileName="";
            lastActivityTime=System.currentTimeMillis();
            broadcastLoaded(fileName);
            loadingFileName="";
            }
          }
        }
      else if("com.E.L.I.lab.dev3939.andapps016.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String fileName=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.FILENAME");
        // Only the load this service is tracking is reported and cleared.
        if(fileName!=null&&fileName.equals(loadingFileName)) {
          broadcastCancelled(fileName);
          loadingFileName="";
          }
        }
      else if("com.E.L.I.lab.dev3939.andapps016.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String fileName=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.FILENAME");
        // A missing merge source is flagged so loadAndMerge does not ask for it again.
        if(intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps016.extra.MERGE_AND_DELETE",false))
          markNotFound(AudioCacheService.this,fileName);
        else {
          if(fileName!=null&&fileName.equals(loadingFileName)) {
            broadcastError();
            loadingFileName="";
            }
          }
        }
      else if("com.E.L.I.lab.dev3939.andapps016.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String fileName=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.FILENAME");
        // Merge load errors are dropped without a flag, so a later loadAndMerge retries the file.
        if(intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps016.extra.MERGE_AND_DELETE",false))
          return; // ignore
        if(fileName!=null&&fileName.equals(loadingFileName)) {
          broadcastError();
          loadingFileName="";
          }
        }
      }
    }

  /**
   * Saver results count only for the name in savingFileName. After any of the three results, the
   * save is cleared and a waiting pendingFileName is loaded.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context,Intent intent) {
      String action=intent.getAction();
      if("com.E.L.I.lab.dev3939.andapps016.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String fileName=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.FILENAME");
        if(fileName!=null&&fileName.equals(savingFileName)) {
          // This makes hasChanges false until the next status change. CANCELLED and ERROR leave it
          // unchanged, so the next saveCache tries again.
          lastSaveTime=System.currentTimeMillis();
          Intent broadcast=new Intent();
          broadcast.setAction("com.E.L.I.lab.dev3939.andapps016.AudioCache.broadcast.SAVED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.E.L.I.lab.dev3939.andapps016.extra.FILENAME",fileName);
          broadcastManager.sendBroadcast(broadcast);
          savingFileName="";
          if(pendingFileName!=null&&pendingFileName.length()>0) {
            loadFile(pendingFileName);
            pendingFileName="";
            }
          }
        }
      else if("com.E.L.I.lab.dev3939.andapps016.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String fileName=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.FILENAME");
        if(fileName!=null&&fileName.equals(savingFileName)) {
          broadcastCancelled(fileName);
          savingFileName="";
          if(pendingFileName!=null&&pendingFileName.length()>0) {
            loadFile(pendingFileName);
            pendingFileName="";
            }
          }
        }
      else if("com.E.L.I.lab.dev3939.andapps016.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String fileName=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.FILENAME");
        if(fileName!=null&&fileName.equals(savingFileName)) {
          broadcastError();
          savingFileName="";
          if(pendingFileName!=null&&pendingFileName.length()>0) {
            loadFile(pendingFileName);
            pendingFileName="";
            }
          }
        }
      }
    }

  /**
   * Updater results for downloads of other cache files. SAVED fires autoplay and reports the
   * download; every result ends the counted download when its URI is pending.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context,Intent intent) {
      String action=intent.getAction();
      if("com.E.L.I.lab.dev3939.andapps016.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String uri=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.KEY");
        if(uri!=null&&uri.length()>0) {
          String path=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.PATH");
          // The autoplay extras are read from the updater's result, the same as in the downloader
          // receiver.
          if(intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps016.extra.AUTOPLAY",false)) {
            PendingIntent pi=intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps016.extra.AUTOPLAY_INTENT");
            if(pi!=null) {
              try {
                pi.send();
                } catch(PendingIntent.CanceledException e) {
                // it's fine
                }
              }
            }
          // Both branches broadcast DOWNLOADED. A pending URI also leaves the set and ends its
          // counted download.
          if(isPending(uri)) {
            removePending(uri);
            broadcastDownloaded(uri,path);
            onDownloadDone();
            }
          else
            broadcastDownloaded(uri,path);
          }
        }
      else if("com.E.L.I.lab.dev3939.andapps016.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        // Cancelled and failed updates send no broadcast of their own; they only release a pending
        // URI.
        String uri=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.KEY");
        if(uri!=null&&uri.length()>0) {
          if(isPending(uri)) {
            removePending(uri);
            onDownloadDone();
            }
          }
        }
      else if("com.E.L.I.lab.dev3939.andapps016.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String uri=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps016.extra.KEY");
        if(uri!=null&&uri.length()>0) {
          if(isPending(uri)) {
            removePending(uri);
            onDownloadDone();
            }
          }
        }
      }
    }
  }
