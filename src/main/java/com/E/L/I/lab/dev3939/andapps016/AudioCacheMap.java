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
    if(other==null||other==this||this==EMPTY)
      return;
    List<String> uris=new ArrayList<>();
    List<CacheItem> copies=new ArrayList<>();
    synchronized(other) {
      for(Map.Entry<String,CacheItem> entry:other.items.entrySet()) {
        uris.add(entry.getKey());
        copies.add(copy(entry.getValue()));
        }
      }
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
    if(!canChange(uri))
      return;
    CacheItem.CacheState state=null;
    synchronized(this) {
      CacheItem item=items.get(uri);
      boolean isNew=item==null;
      if(isNew)
        item=add(uri);
      if(isNew||!equal(item.fileName,path)) {
        item.fileName=path;
        state=item.state;
        }
      }
    report(uri,state);
    }

  /**
   * Target file for a download of uri: the last path segment of the uri (query and fragment
   * dropped, unsafe characters replaced), prefixed with the uri's hash in hex so different uris
   * with the same name do not collide. "http://x/a/ep1.mp3?id=2" gives "<cacheDir>/<hash>_ep1.mp3".
   */
  public String createPath(String uri) {
    String name=uri!=null?uri:"";
    int k=name.indexOf('#');
    if(k>=0)
      name=name.substring(0,k);
    k=name.indexOf('?');
    if(k>=0)
      name=name.substring(0,k);
    while(name.endsWith("/"))
      name=name.substring(0,name.length()-1);
    name=name.substring(name.lastIndexOf('/')+1).replaceAll("[^A-Za-z0-9._-]","_");
    // The end is kept, since it holds the extension.
    if(name.length()>100)
      name=name.substring(name.length()-100);
    if(name.length()==0)
      name="audio";
    return new File(getCacheDir(),Integer.toHexString(uri!=null?uri.hashCode():0)+"_"+name).getAbsolutePath();
    }

  /**
   * Before AudioCacheService has set cacheDir, falls back to "audio_cache" in java.io.tmpdir, which
   * Android points at the app's cache directory.
   */
  public String getCacheDir() {
    String dir=cacheDir;
    if(dir==null||dir.length()<=0)
      dir=new File(System.getProperty("java.io.tmpdir","."),"audio_cache").getAbsolutePath();
    return dir;
    }

  public synchronized CacheItem.CacheState getState(String uri) {
    CacheItem item=uri!=null?items.get(uri):null;
    return item!=null?item.state:CacheItem.CacheState.NONE;
    }

  /**
   * Adds the entry when missing. Always reports, even when the state is unchanged.
   */
  public void setState(String uri,CacheItem.CacheState state) {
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
    if(!canChange(uri))
      return;
    CacheItem.CacheState state=null;
    synchronized(this) {
      CacheItem item=items.get(uri);
      boolean isNew=item==null;
      if(isNew)
        item=add(uri);
      if(isNew||item.isCached!=flag) {
        item.isCached=flag;
        state=item.state;
        }
      }
    report(uri,state);
    }

  // Sets the playback resume position in ms. Reports only a change.
  public void setProgress(String uri,int progress) {
    if(!canChange(uri))
      return;
    CacheItem.CacheState state=null;
    synchronized(this) {
      CacheItem item=items.get(uri);
      boolean isNew=item==null;
      if(isNew)
        item=add(uri);
      if(isNew||item.progress!=progress) {
        item.progress=progress;
        state=item.state;
        }
      }
    report(uri,state);
    }

  /**
   * The live entry for uri, or CacheItem.empty() when there is none.
   */
  public synchronized CacheItem getItem(String uri) {
    CacheItem item=uri!=null?items.get(uri):null;
    return item!=null?item:CacheItem.empty();
    }

  /**
   * Writes every entry in the stored form, as UTF-8. The stream is flushed but not closed. Entries
   * whose uri or path holds a tab or line break are skipped, since the format cannot hold them.
   */
  public void write(OutputStream out) throws IOException {
    StringBuilder text=new StringBuilder();
    synchronized(this) {
      for(Map.Entry<String,CacheItem> entry:items.entrySet()) {
        String uri=entry.getKey();
        CacheItem item=entry.getValue();
        String path=item.fileName!=null?item.fileName:"";
        if(!isStorable(uri)||!isStorable(path))
          continue;
        text.append(uri).append('\t')
          .append(item.state.name()).append('\t')
          .append(item.isCached).append('\t')
          .append(path).append('\t')
          .append(item.progress).append('\n');
        }
      }
    Writer writer=new OutputStreamWriter(out,StandardCharsets.UTF_8);
    writer.write(text.toString());
    writer.flush();
    }

  /**
   * Reads a map in the stored form. Lines with fewer than five fields are skipped; an unknown
   * state reads as NONE and a bad progress as 0. The result has no callbacks. The stream is not
   * closed.
   */
  public static AudioCacheMap read(InputStream in) throws IOException {
    AudioCacheMap map=new AudioCacheMap(null);
    BufferedReader reader=new BufferedReader(new InputStreamReader(in,StandardCharsets.UTF_8));
    String line;
    while((line=reader.readLine())!=null) {
      String[] fields=line.split("\t",-1);
      if(fields.length<5||fields[0].length()<=0)
        continue;
      CacheItem item=new CacheItem();
      try {
        item.state=CacheItem.CacheState.valueOf(fields[1]);
        } catch(IllegalArgumentException e) {
        item.state=CacheItem.CacheState.NONE;
        }
      item.isCached=Boolean.parseBoolean(fields[2]);
      item.fileName=fields[3].length()>0?fields[3]:null;
      try {
        item.progress=Integer.parseInt(fields[4]);
        } catch(NumberFormatException e) {
        item.progress=0;
        }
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

  private static boolean isStorable(String s) {
    return s.indexOf('\t')<0&&s.indexOf('\n')<0&&s.indexOf('\r')<0;
    }
  }
