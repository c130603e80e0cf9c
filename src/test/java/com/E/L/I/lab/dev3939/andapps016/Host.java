package com.E.L.I.lab.dev3939.andapps016;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * What Android does for the app, under Robolectric: the app's services are created and bound for
 * real, and every intent the app starts is handed to its service.
 */
final class Host implements AutoCloseable {
    final TestServer server;
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();

    /** Background work (AsyncTask) waits here until the host runs it. */
    final Queue<Runnable> tasks = new ArrayDeque<>();

    Host() throws java.io.IOException {
        server = new TestServer();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // A bind goes to the audio service unless its intent is the cache service's.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @Override
    public void close() {
        server.close();
    }

    /** Runs the main looper and the started services until nothing is left to do. */
    void run() throws ClassNotFoundException {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (step());
    }

    /** Runs the next background task, or else hands the next intent the app has started to its service; false when there is neither. */
    @SuppressWarnings("unchecked")
    boolean step() throws ClassNotFoundException {
        final Runnable task = tasks.poll();
        if (task != null) {
            task.run();
            return true;
        }
        final Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null) {
            final Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                audio.onStartCommand(intent, 0, 1);
            } else if (type == AudioCacheService.class) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
            }
        }
        return intent != null;
    }
}
