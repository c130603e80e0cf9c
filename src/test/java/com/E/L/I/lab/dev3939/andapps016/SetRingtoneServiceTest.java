/*
 * Tests SetRingtoneService end to end through a Host. The intent a screen starts is delivered to
 * the service's worker, the service's RINGTONE_SET or ERROR broadcast is recorded in answers, and
 * the result is read back as the default sound of each type through RingtoneManager and the
 * content resolver.
 */
package com.E.L.I.lab.dev3939.andapps016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps016.SetRingtoneService.";
    private Host host;
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Set before the host and its services start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        final IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after PREFIX, so answers read like "[RINGTONE_SET]".
                answers.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stops the host's test server.
        host.close();
    }

    /** The intent a screen builds in its set-as-sound method. */
    private void setAsSound(AudioItem item, String folder, int type) throws Exception {
        host.app.startService(new Intent(host.app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", folder).putExtra(PREFIX + "RINGTONE_TYPE", type));
        // The host hands the started intent to a SetRingtoneService worker and waits until it has
        // finished.
        host.run();
    }

    /** The size of the default sound of a type, as the media store keeps it. */
    private int size(int type) throws Exception {
        // Reads the stored sound behind the default URI, so its size shows which file was copied.
        try (InputStream in = host.app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(host.app, type))) {
            return in.readAllBytes().length;
        }
    }

    @Test
    public void makesATrackTheDefaultSoundOfItsType() throws Exception {
        final Audio54561 activity = Robolectric.buildActivity(Audio54561.class).setup().get();
        host.run();
        // Calls the screen's private method as its menu would, with track 0 and the ringtone type;
        // the next run() delivers the intent it starts.
        final Method setAsSound = Audio54561.class.getDeclaredMethod("setAsSound", int.class, int.class);
        setAsSound.setAccessible(true);
        setAsSound.invoke(activity, 0, RingtoneManager.TYPE_RINGTONE);
        host.run();
        assertEquals("[RINGTONE_SET]", answers.toString());
        assertEquals(8044, size(RingtoneManager.TYPE_RINGTONE));

        final File file = new File(host.app.getFilesDir(), "beep.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes 100 zero bytes, so a notification sound of that size can only have come from
            // this file.
            out.write(new byte[100]);
        }
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        // No folder is given for a plain file.
        setAsSound(new AudioItem(file.getPath(), "Beep", "", AudioItem.Type.FILE), null, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("[RINGTONE_SET, RINGTONE_SET]", answers.toString());
        assertEquals(100, size(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusesALiveStream() throws Exception {
        setAsSound(new AudioItem("http://127.0.0.1:8765/stream", "Radio", "", AudioItem.Type.STREAM), null, RingtoneManager.TYPE_ALARM);
        // A stream gets an error, and the alarm default stays unset.
        assertEquals("[ERROR]", answers.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
