/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the track, its asset
 * folder and the sound type from extras, writes a copy where that type of sound lives, and
 * registers the copy in the media store with the matching IS_ flag set. It then makes the copy the
 * default for that type. From Android Q the media store creates the file and the bytes go through
 * its output stream; before that the file is written directly and then inserted by path. Every run
 * ends with exactly one local broadcast: RINGTONE_SET on success, or ERROR carrying the exception
 * message.
 */
package com.E.L.I.lab.dev3939.andapps016;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies it to the shared
 * folder for that kind of sound, adds it to the media store as such, and sets it as the default.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without this extra the track becomes the ringtone.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Built before the work starts so the catch block only has to change its action.
        final Intent result = new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // A missing track is reported the same way as a live stream, through the catch below.
            if (item == null || item.type.isLiveStream()) {
                throw new IOException("A live stream has no end to copy");
            }
            // TYPE_ALARM goes to the alarms folder, TYPE_NOTIFICATION to notifications, and any
            // other value to ringtones.
            final String folderName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // Only the last path segment is kept, so "shows/ep1.mp3" becomes "ep1.mp3"; its
            // extension drives the MIME guess, which is null for an unknown extension.
            final String name = new File(item.uri).getName();
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Exactly one of the three flags is true, and only for the three known types.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            final Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store keeps the shared folders: it takes the folder, then the bytes.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(open(item, folder), getContentResolver().openOutputStream(uri));
            } else {
                final File file = new File(Environment.getExternalStoragePublicDirectory(folderName), name);
                // Creates the public folder if it does not exist yet; an existing folder is left
                // as it is.
                file.getParentFile().mkdirs();
                copy(open(item, folder), new FileOutputStream(file));
                // The entry is inserted only after the copy, so it always points at a complete
                // file.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // The new media store entry becomes the system default for the chosen type.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // Any failure, such as a missing asset, a network error or refused storage, turns the
            // broadcast into ERROR; the message may be null.
            result.setAction(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Closes both streams even when a read or write fails, and stops when read returns 0 or -1.
     */
    private static void copy(InputStream from, OutputStream to) throws IOException {
        try (InputStream in = from; OutputStream out = to) {
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets are looked up under the folder when one is given: folder "audio" with uri
            // "a.mp3" opens "audio/a.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.type == AudioItem.Type.REMOTE) {
            // Remote tracks are downloaded from their URL; anything else is read as a local file
            // path.
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri);
    }
}
