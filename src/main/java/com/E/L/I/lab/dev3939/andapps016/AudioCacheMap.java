/*
 * Keeps the download state, local file path, cached flag and resume position of each audio track,
 * and converts them to and from text. Every setter first passes canChange, then changes the entry
 * while holding the map's lock, and reports the entry's state to statusCallback after releasing
 * the lock. mergeFrom folds a second map into this one. EMPTY refuses every change and so always
 * reads as empty.
 */
package com.E.L.I.lab.dev3939.andapps016;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The cache index: one CacheItem per track uri. AudioCacheService changes it on the main thread,
 * while the saver and updater write it from their worker threads, so access is synchronized. The
 * callbacks are called outside the lock.
 *
 * Stored form, one line per entry, tab-separated: uri, state name, isCached, fileName (empty for
 * none), progress.
 */
public class AudioCacheMap {
  public interface MapCallback {
    void onDeleteResult(String uri,String path,boolean success);
    }

  // Placeholder meaning "no map". It ignores every change, so it stays empty.
  public static final AudioCacheMap EMPTY=new AudioCacheMap(null);

  // Directory for downloaded audio files. Set by AudioCacheService.onCreate, as the map has no
  // Context.
  static volatile String cacheDir;

  MapCallback mapCallback;
  // Told about every change. AudioCacheService uses it to mark the cache dirty.
  BackgroundTask.Callback statusCallback;

  /**
   * LinkedHashMap keeps insertion order, so write emits entries in the order they were first
   * added, and a read then write keeps that order.
   */
  private final Map<String,CacheItem> items=new LinkedHashMap<>();

  public AudioCacheMap(MapCallback mapCallback) {
    this.mapCallback=mapCallback;
    }

  /**
   * Copies the entries of other into this map. For a uri in both, other's state and progress win.
   * Its path and flag win too, unless other has no path, so an entry that only saw state changes
   * does not erase a stored file.
   */
  public void mergeFrom(AudioCacheMap other) {
    // Merging from null, into itself or into EMPTY does nothing.
    if(other==null||other==this||this==EMPTY)
      return;
    // Other's entries are copied under other's lock first and applied under this lock afterwards,
    // so the two locks are never held together and two maps merging into each other cannot
    // deadlock.
    List<String> uris=new ArrayList<>();
    List<CacheItem> copies=new ArrayList<>();
    synchronized(other) {
      for(Map.Entry<String,CacheItem> entry:other.items.entrySet()) {
        uris.add(entry.getKey());
        // Copies keep a newly added entry from being the same object that other goes on changing.
        copies.add(copy(entry.getValue()));
        }
      }
    // Merged changes are not reported to statusCallback.
    synchronized(this) {
      for(int i=0;i<uris.size();i++) {
        CacheItem from=copies.get(i);
        CacheItem item=items.get(uris.get(i));
        if(item==null)
          items.put(uris.get(i),from);
        else {
          item.state=from.state;
          item.progress=from.progress;
          if(from.fileName!=null&&from.fileName.length()>0) {
            item.fileName=from.fileName;
            item.isCached=from.isCached;
            }
          }
        }
      }
    }

  public synchronized boolean contains(String uri) {
    return uri!=null&&items.containsKey(uri);
    }

  // Same test as contains: the service uses both names.
  public boolean hasEntry(String uri) {
    return contains(uri);
    }

  /**
   * The stored file path, "" when the uri has none, so callers can pass it to new File.
   */
  public synchronized String getPath(String uri) {
    CacheItem item=uri!=null?items.get(uri):null;
    return item!=null&&item.fileName!=null?item.fileName:"";
    }

  public void setPath(String uri,String path) {
    update(uri,item -> {
      // equal treats two nulls as equal, so setting null on an entry with no path is not a change.
      boolean changed=!equal(item.fileName,path);
      item.fileName=path;
      return changed;
      });
    }

  /**
   * Target file for a download of uri: the last path segment of the uri, after the uri's hash in
   * hex so different uris with the same name do not collide. "http://x/a/ep1.mp3?id=2" gives
   * "<cacheDir>/<hash>_ep1.mp3".
   */
  public String createPath(String uri) {
    // Query and fragment are dropped from the name only. The hash below covers the whole uri, so
    // "ep1.mp3?id=2" and "ep1.mp3?id=3" get different files.
    String name=uri.replaceAll("[?#].*","");
    // Characters other than letters, digits, '.', '_' and '-' become '_', so "my ep.mp3" gives
    // "my_ep.mp3". A uri ending in '/' leaves an empty name and a file called "<hash>_".
    name=name.substring(name.lastIndexOf('/')+1).replaceAll("[^A-Za-z0-9._-]","_");
    // toHexString prints a negative hash as eight digits, for example -100 gives "ffffff9c", so a
    // name never holds a minus sign.
    return new File(getCacheDir(),Integer.toHexString(uri.hashCode())+"_"+name).getAbsolutePath();
    }

  public String getCacheDir() {
    return cacheDir;
    }

  public synchronized CacheItem.CacheState getState(String uri) {
    CacheItem item=uri!=null?items.get(uri):null;
    return item!=null?item.state:CacheItem.CacheState.NONE;
    }

  /**
   * Adds the entry when missing. Always reports, even when the state is unchanged.
   */
  public void setState(String uri,CacheItem.CacheState state) {
    // A null or empty uri, or the EMPTY map, is refused silently and nothing is reported.
    if(!canChange(uri))
      return;
    if(state==null)
      state=CacheItem.CacheState.NONE;
    synchronized(this) {
      CacheItem item=items.get(uri);
      if(item==null)
        item=add(uri);
      item.state=state;
      }
    report(uri,state);
    }

  // Sets the "has a local copy" flag. Reports only a change.
  public void setFlag(String uri,boolean flag) {
    update(uri,item -> {
      boolean changed=item.isCached!=flag;
      item.isCached=flag;
      return changed;
      });
    }

  // Sets the playback resume position in ms. Reports only a change.
  public void setProgress(String uri,int progress) {
    update(uri,item -> {
      boolean changed=item.progress!=progress;
      item.progress=progress;
      return changed;
      });
    }

  // Changes the entry for uri, adding it when missing. A new entry or a change is reported.
  private void update(String uri,Predicate<CacheItem> change) {
    if(!canChange(uri))
      return;
    // Stays null, so nothing is reported, unless the entry is new or the change altered it.
    CacheItem.CacheState state=null;
    synchronized(this) {
      CacheItem item=items.get(uri);
      boolean isNew=item==null;
      if(isNew)
        item=add(uri);
      // change.test runs before isNew is checked, so a new entry gets the change as well. With the
      // operands swapped, a new entry would be reported but left unchanged. Example:
      // setFlag(u,true) on a missing u adds the entry, sets the flag and reports its state.
      if(change.test(item)||isNew)
        state=item.state;
      }
    report(uri,state);
    }

  /**
   * The live entry for uri, or CacheItem.empty() when there is none.
   */
  public synchronized CacheItem getItem(String uri) {
    CacheItem item=uri!=null?items.get(uri):null;
    // The fallback is not put in the map, so reading a missing uri adds nothing. Fields changed on
    // a returned entry bypass the lock and are never reported.
    return item!=null?item:CacheItem.empty();
    }

  /**
   * Writes every entry in the stored form, as UTF-8. The stream is flushed but not closed.
   */
  public void write(OutputStream out) throws IOException {
    StringBuilder text=new StringBuilder();
    // The text is built under the lock and written after the lock is released, so slow output
    // never blocks the setters.
    synchronized(this) {
      for(Map.Entry<String,CacheItem> entry:items.entrySet()) {
        String uri=entry.getKey();
        CacheItem item=entry.getValue();
        String path=item.fileName!=null?item.fileName:"";
        text.append(uri).append('\t')
          .append(item.state.name()).append('\t')
          .append(item.isCached).append('\t')
          .append(path).append('\t')
          .append(item.progress).append('\n');
        }
      }
    // The writer is flushed but not closed, since closing it would close out as well.
    Writer writer=new OutputStreamWriter(out,StandardCharsets.UTF_8);
    writer.write(text.toString());
    writer.flush();
    }

  /**
   * Reads a map in the stored form; a line that is not in that form throws
   * IllegalArgumentException. The result has no callbacks. The stream is not closed.
   */
  public static AudioCacheMap read(InputStream in) throws IOException {
    AudioCacheMap map=new AudioCacheMap(null);
    BufferedReader reader=new BufferedReader(new InputStreamReader(in,StandardCharsets.UTF_8));
    String line;
    while((line=reader.readLine())!=null) {
      // Limit -1 keeps trailing empty fields: "u\tNONE\tfalse\t\t" splits into 5 fields, the last
      // one empty, which parseInt then rejects.
      String[] fields=line.split("\t",-1);
      if(fields.length!=5)
        throw new IllegalArgumentException("Not a cache entry: "+line);
      CacheItem item=new CacheItem();
      // valueOf on an unknown name and parseInt on a bad number both throw
      // IllegalArgumentException (NumberFormatException is a subclass), which is the exception the
      // loader and updater catch.
      item.state=CacheItem.CacheState.valueOf(fields[1]);
      // parseBoolean gives false for anything other than "true" in any case, so a bad flag is not
      // an error.
      item.isCached=Boolean.parseBoolean(fields[2]);
      item.fileName=fields[3].length()>0?fields[3]:null;
      item.progress=Integer.parseInt(fields[4]);
      map.items.put(fields[0],item);
      }
    return map;
    }

  private boolean canChange(String uri) {
    return this!=EMPTY&&uri!=null&&uri.length()>0;
    }

  // Caller holds the lock.
  private CacheItem add(String uri) {
    CacheItem item=new CacheItem();
    items.put(uri,item);
    return item;
    }

  // A null state means nothing changed.
  private void report(String uri,CacheItem.CacheState state) {
    // The field is read once into a local, so the null check and the call always see the same
    // callback.
    BackgroundTask.Callback callback=statusCallback;
    if(state!=null&&callback!=null)
      callback.onStatusChanged(uri,state);
    }

  private static CacheItem copy(CacheItem from) {
    CacheItem item=new CacheItem();
    item.state=from.state;
    item.isCached=from.isCached;
    item.fileName=from.fileName;
    item.progress=from.progress;
    return item;
    }

  private static boolean equal(String a,String b) {
    return a==null?b==null:a.equals(b);
    }
  }
