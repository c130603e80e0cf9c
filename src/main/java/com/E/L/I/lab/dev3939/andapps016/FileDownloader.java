/*
 * Queues downloads through IntentService, which hands them one at a time to onHandleIntent on a
 * single worker thread. Cancel requests bypass that queue: onStartCommand records them in the
 * shared cancelled map on the main thread, and the copy loop polls the map, so a running download
 * can stop. Each download streams into a ".part" file and emits broadcasts in order: DOWNLOADING,
 * then PROGRESS, then exactly one of DOWNLOADED, CANCELLED or ERROR. When the CANCEL intent itself
 * reaches the worker, every download queued before it has finished, so its map entry is removed.
 */
package com.E.L.I.lab.dev3939.andapps016;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one uri per intent, in order, on the worker thread. The data goes to TO_PATH+".part"
 * and is renamed to TO_PATH when complete, so a file at TO_PATH is always whole. Every broadcast
 * carries all extras of the work intent (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY,
 * AUTOPLAY_INTENT, ...). CANCEL is handled in onStartCommand on the main thread.
 */
public class FileDownloader extends IntentService {
  private static final String ACTION_CANCEL="com.E.L.I.lab.dev3939.andapps016.FileDownloader.action.CANCEL";
  private static final String BROADCAST_PREFIX="com.E.L.I.lab.dev3939.andapps016.FileDownloader.broadcast.";
  private static final String EXTRA_FROM_URI="com.E.L.I.lab.dev3939.andapps016.extra.FROM_URI";
  private static final String EXTRA_TO_PATH="com.E.L.I.lab.dev3939.andapps016.extra.TO_PATH";
  private static final String EXTRA_ACCEPT_HEADER="com.E.L.I.lab.dev3939.andapps016.extra.ACCEPT_HEADER";
  private static final String EXTRA_TIMESTAMP="com.E.L.I.lab.dev3939.andapps016.extra.TIMESTAMP";
  private static final String EXTRA_OVERWRITE="com.E.L.I.lab.dev3939.andapps016.extra.OVERWRITE";
  private static final String EXTRA_UNACCEPTABLE_MIME_TYPES="com.E.L.I.lab.dev3939.andapps016.extra.UNACCEPTABLE_MIME_TYPES";
  private static final String EXTRA_PROGRESS_BYTES="com.E.L.I.lab.dev3939.andapps016.extra.PROGRESS_BYTES";
  private static final String EXTRA_TOTAL_BYTES="com.E.L.I.lab.dev3939.andapps016.extra.TOTAL_BYTES";
  private static final String EXTRA_ERROR_MESSAGE="com.E.L.I.lab.dev3939.andapps016.extra.ERROR_MESSAGE";
  /**
   * The smallest gap between PROGRESS broadcasts; 16 KB reads can arrive far faster than receivers
   * need updates.
   */
  private static final long PROGRESS_INTERVAL_MS=500;

  // Cancel requests: uri -> TIMESTAMP of the CANCEL intent. A download whose own TIMESTAMP is not
  // later is cancelled. Written on the main thread, polled by the copy loop.
  private final ConcurrentHashMap<String,Long> cancelled=new ConcurrentHashMap<>();
  /**
   * Set in onCreate, which runs before any intent is handled, so every send finds it ready.
   */
  private LocalBroadcastManager broadcastManager;

  public FileDownloader() {
    super("FileDownloader");
    }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager=LocalBroadcastManager.getInstance(this);
    }

  @Override
  public int onStartCommand(Intent intent,int flags,int startId) {
    // A null intent is passed straight to IntentService without being recorded.
    if(intent!=null) {
      // Intents without a TIMESTAMP get the time of arrival, so cancels compare against it.
      if(intent.getLongExtra(EXTRA_TIMESTAMP,0)==0)
        intent.putExtra(EXTRA_TIMESTAMP,System.currentTimeMillis());
      // Recording the cancel here, instead of waiting in the queue, matters because the queue runs
      // one intent at a time. A download ahead of the CANCEL would otherwise finish before the
      // CANCEL was seen. For example, a download stamped 1000 that is running when a CANCEL
      // stamped 1500 arrives stops at its next read.
      if(ACTION_CANCEL.equals(intent.getAction())) {
        String uri=intent.getStringExtra(EXTRA_FROM_URI);
        // A second CANCEL for the same uri overwrites the time with its newer one, which still
        // covers every earlier download.
        if(uri!=null&&uri.length()>0)
          cancelled.put(uri,intent.getLongExtra(EXTRA_TIMESTAMP,0));
        }
      }
    // CANCEL is still queued, so IntentService's stopSelf count includes it. onHandleIntent then
    // only drops the spent request.
    return super.onStartCommand(intent,flags,startId);
    }

  @Override
  protected void onHandleIntent(Intent intent) {
    if(intent==null)
      return;
    // Work intents carry no action; any action other than CANCEL is ignored.
    String action=intent.getAction();
    if(ACTION_CANCEL.equals(action)) {
      // Every download queued before this request has run by now, so the request is done with.
      String uri=intent.getStringExtra(EXTRA_FROM_URI);
      if(uri!=null)
        cancelled.remove(uri,intent.getLongExtra(EXTRA_TIMESTAMP,0));
      }
    else if(action==null)
      download(intent);
    }

  /**
   * For example, a cancel stamped 1500 stops downloads stamped 1000 or 1500, but not one stamped
   * 2000 that was queued after the cancel.
   */
  private boolean isCancelled(String uri,long timestamp) {
    Long cancelTime=cancelled.get(uri);
    return cancelTime!=null&&cancelTime>=timestamp;
    }

  private void download(Intent work) {
    String uri=work.getStringExtra(EXTRA_FROM_URI);
    String path=work.getStringExtra(EXTRA_TO_PATH);
    long timestamp=work.getLongExtra(EXTRA_TIMESTAMP,0);
    // Reported as ERROR with the work's extras, so receivers can still tell which request failed.
    if(uri==null||uri.length()<=0||path==null||path.length()<=0) {
      sendError(work,"Missing uri or target path");
      return;
      }
    // Checking before connecting avoids opening a connection for a request that has already been
    // cancelled.
    if(isCancelled(uri,timestamp)) {
      send(work,"CANCELLED");
      return;
      }
    File target=new File(path);
    // Without OVERWRITE an existing file is kept. It is whole, since partial data never has this name.
    if(!work.getBooleanExtra(EXTRA_OVERWRITE,false)&&target.isFile()) {
      send(work,"DOWNLOADED");
      return;
      }
    // Sent before connecting, so receivers see DOWNLOADING even when the connection then fails and
    // ERROR follows.
    send(work,"DOWNLOADING");
    // The result of mkdirs is not checked; a folder that cannot be made shows up when
    // FileOutputStream opens the part file, as an IOException reported as ERROR.
    File parent=target.getAbsoluteFile().getParentFile();
    if(parent!=null)
      parent.mkdirs();
    File part=new File(path+".part");
    URLConnection connection=null;
    InputStream in=null;
    OutputStream out=null;
    String error=null;
    // Set to true when the copy loop ends because of a cancel rather than end of stream.
    boolean stopped=false;
    try {
      connection=open(uri,work.getStringExtra(EXTRA_ACCEPT_HEADER));
      // The status check applies only to HTTP(S); other URL schemes go straight to the
      // content-type check and the read.
      if(connection instanceof HttpURLConnection) {
        HttpURLConnection http=(HttpURLConnection)connection;
        int code=http.getResponseCode();
        // For example, a 404 reply with message "Not Found" gives "HTTP 404 Not Found"; a missing
        // message leaves just "HTTP 404".
        if(code<200||code>299)
          error="HTTP "+code+(http.getResponseMessage()!=null?" "+http.getResponseMessage():"");
        }
      if(error==null) {
        String type=connection.getContentType();
        // The type is checked before any byte is written, so a rejected body never creates a part
        // file.
        if(isUnacceptable(type,work.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES)))
          error="Unacceptable content type "+type;
        }
      if(error==null) {
        long total=contentLength(connection);
        in=connection.getInputStream();
        out=new FileOutputStream(part);
        byte[] buffer=new byte[16384];
        long copied=0;
        // lastReport starts at 0 while elapsedRealtime counts from boot, so the first chunk always
        // triggers a PROGRESS.
        long lastReport=0;
        int n;
        // The cancel is checked before every read, so a stop waits for at most one read, which the
        // 30 s read timeout bounds.
        while(!(stopped=isCancelled(uri,timestamp))&&(n=in.read(buffer))>=0) {
          out.write(buffer,0,n);
          copied+=n;
          long now=SystemClock.elapsedRealtime();
          if(now-lastReport>=PROGRESS_INTERVAL_MS) {
            lastReport=now;
            sendProgress(work,copied,total);
            }
          }
        // Closing before the rename puts every byte in the file; setting out to null keeps finally
        // from closing it a second time.
        out.close();
        out=null;
        if(!stopped) {
          // With a Content-Length of 1000 and 600 bytes copied, the download is an error. With no
          // known length (-1), any number of bytes counts as complete.
          if(total>0&&copied<total)
            error="Incomplete download: "+copied+" of "+total+" bytes";
          else {
            // A final PROGRESS with the full count, since the half-second gap may have skipped the
            // last chunk.
            sendProgress(work,copied,total);
            // With OVERWRITE, the old file is removed so the part file can take its name.
            if(target.exists())
              target.delete();
            if(!part.renameTo(target))
              error="Unable to write "+path;
            }
          }
        }
      } catch(IOException|RuntimeException e) {
      // For example, an IOException with message "timeout" becomes "IOException: timeout"; without
      // a message, only the class name is kept.
      error=e.getMessage()!=null?e.getClass().getSimpleName()+": "+e.getMessage():e.getClass().getSimpleName();
      } finally {
      // Runs on every path, including exceptions, so streams and the HTTP connection are always
      // released before the result is sent.
      close(out);
      close(in);
      if(connection instanceof HttpURLConnection)
        ((HttpURLConnection)connection).disconnect();
      }
    // A request cancelled while connecting reports CANCELLED, not the error it ran into.
    if(error!=null&&isCancelled(uri,timestamp))
      stopped=true;
    // The part file is removed on a stop or an error; on success it has already been renamed to
    // the target. A failed rename counts as an error, so its part file goes too.
    if(stopped||error!=null)
      part.delete();
    // Exactly one final broadcast per download, and CANCELLED takes precedence over an error.
    if(stopped)
      send(work,"CANCELLED");
    else if(error!=null)
      sendError(work,error);
    else
      send(work,"DOWNLOADED");
    }

  /**
   * Connecting may take up to 15 s and each read may take up to 30 s before an IOException ends
   * the download as an error. Accept is sent only when a non-empty value was given.
   */
  private URLConnection open(String uri,String accept) throws IOException {
    URLConnection connection=new URL(uri).openConnection();
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(30000);
    if(accept!=null&&accept.length()>0)
      connection.setRequestProperty("Accept",accept);
    return connection;
    }

  // -1 when unknown.
  private static long contentLength(URLConnection connection) {
    // Reads the raw header and parses it as a long, so a length beyond int range still counts; a
    // malformed value falls through to -1.
    String value=connection.getHeaderField("Content-Length");
    if(value!=null) {
      try {
        return Long.parseLong(value.trim());
        } catch(NumberFormatException e) {
        // unknown
        }
      }
    return -1;
    }

  /**
   * Compares the media type without parameters, ignoring case. A listed "text/*" matches every
   * text type. No content type is acceptable.
   */
  private static boolean isUnacceptable(String contentType,ArrayList<String> unacceptables) {
    if(contentType==null||unacceptables==null)
      return false;
    String type=contentType;
    int k=type.indexOf(';');
    if(k>=0)
      type=type.substring(0,k);
    type=type.trim().toLowerCase(Locale.US);
    for(String unacceptable:unacceptables) {
      // Null entries in the list are skipped rather than failing the check.
      if(unacceptable==null)
        continue;
      String u=unacceptable.trim().toLowerCase(Locale.US);
      if(u.equals(type)||(u.endsWith("/*")&&type.startsWith(u.substring(0,u.length()-1))))
        return true;
      }
    return false;
    }

  /**
   * Close errors are ignored, because the download's result has already been decided by then.
   */
  private static void close(java.io.Closeable closeable) {
    if(closeable!=null) {
      try {
        closeable.close();
        } catch(IOException e) {
        // nothing to do
        }
      }
    }

  private Intent broadcastFor(Intent work,String name) {
    // The action is the prefix plus the event name, such as PREFIX + "PROGRESS". Receivers need
    // CATEGORY_DEFAULT in their filter to match, because every category of an intent must appear
    // in the filter.
    Intent intent=new Intent(BROADCAST_PREFIX+name);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // All extras of the work intent are copied, so every event carries FROM_URI, TO_PATH and any
    // caller extras.
    Bundle extras=work.getExtras();
    if(extras!=null)
      intent.putExtras(extras);
    return intent;
    }

  private void send(Intent work,String name) {
    broadcastManager.sendBroadcast(broadcastFor(work,name));
    }

  // An unknown total is sent as 0, which shows no progress bar.
  private void sendProgress(Intent work,long copied,long total) {
    Intent intent=broadcastFor(work,"PROGRESS");
    intent.putExtra(EXTRA_PROGRESS_BYTES,copied);
    intent.putExtra(EXTRA_TOTAL_BYTES,total>0?total:0);
    broadcastManager.sendBroadcast(intent);
    }

  private void sendError(Intent work,String message) {
    Intent intent=broadcastFor(work,"ERROR");
    // The reason text travels in ERROR_MESSAGE next to the copied work extras.
    intent.putExtra(EXTRA_ERROR_MESSAGE,message);
    broadcastManager.sendBroadcast(intent);
    }
  }
