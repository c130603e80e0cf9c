/*
 * Stands in for Android around the app during tests. It creates AudioService and AudioCacheService
 * once, routes every bind to their binders, queues AsyncTask work instead of running it, and
 * starts a TestServer for the screens. run() is the pump that tests call after each action: it
 * idles the main looper, runs queued tasks one at a time and hands each started intent to its
 * service, and it repeats until none of these has work left. Build a Host before starting any
 * activity, because its constructor clears static state, and close it to stop the server.
 */
package com.E.L.I.lab.dev3939.andapps016;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What Android does for the app, under Robolectric: the app's services are created and bound for
 * real, and every intent the app starts is handed to its service. An IntentService keeps one
 * instance and does its work on its own worker thread, as on a device.
 */
final class Host implements AutoCloseable {
    /**
     * Screen class names. Each one also names a <screen>_PlaylistManager class and a
     * <screen>_cache.dat file, and newProcess resets both.
     */
    static final String[] SCREENS = { "Audio54561", "Audio55097", "Audio55147", "Audio55164", "Audio55243", "Audio58670" };
    final TestServer server;
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    /** Background work (AsyncTask) waits here until the host runs it. */
    final Queue<Runnable> tasks = new ArrayDeque<>();
    /**
     * Holds one IntentService per class, created on its first intent and reused afterwards, so a
     * service keeps its state between intents as it would on a device.
     */
    private final Map<Class<?>, IntentService> workers = new HashMap<>();
    /**
     * Shared by all services, so every onStartCommand gets the next id, starting at 1.
     */
    private int startId;

    /** What a previous test's app kept in memory is gone, as with a new process. */
    static void newProcess() throws Exception {
        // Setting the private singleton to null makes the next getInstance build a fresh manager,
        // so receivers registered by an earlier test get nothing.
        final Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // Registers the shared cache file, and then each screen's own file, with null.
        AudioCacheService.registerMap("audio_cache.dat", null);
        for (String screen : SCREENS) {
            AudioCacheService.registerMap(screen + "_cache.dat", null);
            try {
                final Method forget = Class.forName("com.E.L.I.lab.dev3939.andapps016." + screen + "_PlaylistManager")
                        .getDeclaredMethod("setCurrentPlaylist", Playlist.class);
                forget.setAccessible(true);
                // The static setter is private, hence the reflection; passing null drops the
                // screen's current playlist.
                forget.invoke(null, (Playlist) null);
            } catch (ClassNotFoundException e) {
                // that screen is not in the build
            }
        }
    }

    Host() throws Exception {
        // Runs first so that the services built below start from cleared statics.
        newProcess();
        // Robolectric stands in for the audio device: every track plays as one minute of sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        server = new TestServer(SCREENS);
        // From here on an AsyncTask's work is only added to tasks, and step runs it later on the
        // test thread.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // A bind goes to the audio service unless its intent is the cache service's.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        // Each binder is taken once from its service, so every bind to that service gets the same
        // object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.E.L.I.lab.dev3939.andapps016.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @Override
    public void close() {
        server.close();
    }

    /** Starts a screen and lets everything it starts run. */
    <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) throws Exception {
        // setup() takes the screen through create, start, resume and visible; run() then handles
        // whatever that started.
        final ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        run();
        return controller;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The titles of the playlist that a screen's list shows, in order, one space apart. */
    static String rows(Activity activity) {
        final PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        final StringBuilder titles = new StringBuilder();
        // A list with no adapter gives "". Titles Tone and Radio give "Tone Radio".
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.append(i > 0 ? " " : "").append(((AudioItem) adapter.getItem(i)).title);
        }
        return titles.toString();
    }

    static View row(Activity activity, int index) {
        // Returns a child of the list, so only a row that is laid out can be returned; the index
        // counts laid-out rows, not adapter positions.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    /** The entry of a track's menu for an action (its group), or null when it is not offered. */
    static MenuItem entry(Activity activity, int index, int group) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row fills a fresh menu as a long press would, so the entries are the ones the app
        // offers for that track at this moment.
        row(activity, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** A section of the track info dialog, or "-" when it is hidden. */
    static String section(Dialog dialog, int id) {
        final TextView view = dialog.findViewById(id);
        // Both INVISIBLE and GONE give "-".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    void menu(Activity activity, int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        run();
    }

    void choose(Activity activity, int index, int group) throws Exception {
        // Calls the handler directly; when the entry is not offered, the handler gets null.
        activity.onContextItemSelected(entry(activity, index, group));
        run();
    }

    /**
     * Starts downloading a track from its menu, then cancels the download from its menu while the
     * server is still sending the file at path, and waits until the download has ended.
     */
    void downloadAndCancel(Activity activity, int index, String path) throws Exception {
        final CountDownLatch gate = new CountDownLatch(1);
        // The server holds its answer for this path until the gate opens, which keeps the download
        // running while it is cancelled.
        server.gates.put(path, gate);
        activity.onContextItemSelected(entry(activity, index, 12));
        // Only hands the intent over; the cache service downloads on its own worker, not through
        // run().
        deliver(); // the download starts on the downloader's worker
        // Waits at most 100 × 50 ms (five seconds) for the server to see the request, so the
        // cancel cannot arrive before the download has started.
        for (int i = 0; i < 100 && server.hits.get(path) == null; i++) {
            Thread.sleep(50);
        }
        activity.onContextItemSelected(entry(activity, index, 13));
        deliver();
        // Opening the gate lets the held answer finish. Removing the gate keeps later requests for
        // the same path from being held.
        gate.countDown();
        server.gates.remove(path);
        // the downloader's worker answers in its own time
        final String uri = "http://127.0.0.1:8765" + path;
        // Waits five more seconds at most for the item to leave QUEUED or DOWNLOADING, and run()
        // on each turn handles what the worker posts to the main looper. The loop ends without
        // failing, so callers must check the state themselves.
        for (int i = 0; i < 100 && (cache.getItem(uri).state == CacheItem.CacheState.QUEUED
                || cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADING); i++) {
            Thread.sleep(50);
            run();
        }
    }

    /** Runs the main looper, the background tasks and the started services until nothing is left to do. */
    void run() throws Exception {
        // step() may post work to the main looper, so the loop goes on while step did work or left
        // the looper busy.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (step() || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * Runs the next background task, or else hands the next intent the app has started to its
     * service and waits until the service's worker is done with it; false when there is neither.
     */
    boolean step() throws Exception {
        // Queued tasks go first, one per call, so whatever a task posts is seen on the next pass.
        final Runnable task = tasks.poll();
        if (task != null) {
            task.run();
            return true;
        }
        final IntentService worker = deliver();
        if (worker != null) {
            // An IntentService handles its intents on the looper held in this private field.
            // Idling that looper runs onHandleIntent for the intent just delivered.
            final Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            shadowOf((Looper) looper.get(worker)).idle();
        }
        // Also returns true when more started intents are waiting, even if this one went to the
        // audio or cache service.
        return worker != null || shadowOf(app).peekNextStartedService() != null;
    }

    /** Hands the next started intent to its service; the IntentService that got it, if one did. */
    @SuppressWarnings("unchecked")
    IntentService deliver() throws ClassNotFoundException {
        final Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return null;
        }
        // A started intent must name its component, and that class decides which service receives
        // it.
        final Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (type == AudioService.class) {
            // The audio and cache services are the instances the constructor built, so binding and
            // starting reach the same object.
            audio.onStartCommand(intent, 0, ++startId);
            return null;
        }
        if (type == AudioCacheService.class) {
            cache.onStartCommand(intent, 0, ++startId);
            return null;
        }
        // Any other started service is cast to an IntentService and created here on its first
        // intent.
        final IntentService worker = workers.computeIfAbsent(type,
                t -> Robolectric.buildIntentService((Class<? extends IntentService>) t).create().get());
        worker.onStartCommand(intent, 0, ++startId);
        return worker;
    }
}
