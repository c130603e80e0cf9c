/*
 * Runs deletes on AsyncTask's background thread and hands one combined result to DeleteCallback on
 * the main thread.
 */
package com.E.L.I.lab.dev3939.andapps016;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and reports once, on the main thread.
 * A file that is already gone counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String,Void,Boolean> {
  public interface DeleteCallback {
    void onDeleteResult(boolean success);
    }

  private final DeleteCallback callback;

  public FileDeleteTask(DeleteCallback callback) {
    this.callback=callback;
    }

  @Override
  protected Boolean doInBackground(String... paths) {
    // Being given no paths at all counts as a failure, so the callback gets false.
    if(paths==null||paths.length==0)
      return false;
    boolean success=true;
    for(String path:paths) {
      // A null or empty path marks the batch as failed, but the loop goes on, so the remaining
      // files are still deleted.
      if(path==null||path.length()<=0)
        success=false;
      else {
        File file=new File(path);
        if(file.exists()&&!file.delete())
          success=false;
        }
      }
    return success;
    }

  @Override
  protected void onPostExecute(Boolean success) {
    // Without a callback the result is dropped; a null Boolean is reported as false.
    if(callback!=null)
      callback.onDeleteResult(success!=null&&success);
    }
  }
