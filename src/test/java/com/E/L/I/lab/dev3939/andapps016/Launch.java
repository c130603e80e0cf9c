/*
 * Launches one screen as the launcher would and reports what it shows. main puts the screen name
 * into the system property "screen" and runs App through JUnit. App's test builds a Host, finds
 * the launcher activity for that name, starts it and lets the host run everything the activity
 * started. It then prints the action bar title, the titles of the laid-out rows and a player line
 * when the screen has one, and it draws the window into a PNG under target/.
 */
package com.E.L.I.lab.dev3939.andapps016;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts one screen the way Android does, through its launcher entry, under Robolectric (the
 * app's host here), prints what it shows and writes a picture of it to target/SCREEN.png.
 * The host stands in for the audio device, as in the tests.
 */
public class Launch {
    /**
     * Native graphics make draw() produce real pixels. The window is laid out at 360 by 640 dp,
     * which is 720 by 1280 pixels at xhdpi's 2 px per dp.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class App {
        @Test
        public void run() throws Exception {
                // Closing the host stops its test server, even when show throws.
                try (Host host = new Host()) {
                show(host);
            }
        }

        private void show(Host host) throws Exception {
            // Shows Audio54561 when the property is not set.
            final String screen = System.getProperty("screen", "Audio54561");
            final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            Intent start = null;
            for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
                // Matching on "." plus the name keeps a screen value of "54561" from matching a
                // class named Audio54561. If several entries match, the last one wins.
                if (info.activityInfo.name.endsWith("." + screen)) {
                    start = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
                }
            }
            if (start == null) {
                throw new IllegalArgumentException("No launcher entry for " + screen);
            }
            @SuppressWarnings("unchecked")
            final Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(start.getComponent().getClassName());
            // Starts the activity with the resolved intent, so it sees ACTION_MAIN and the
            // launcher category, as when it is opened from the home screen.
            final Activity activity = Robolectric.buildActivity(type, start).setup().get();
            host.run();
            System.out.println("Screen: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
            final RecyclerView list = activity.findViewById(R.id.recycler);
            // Only rows that are laid out are children, so rows scrolled out of view are not
            // printed.
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  row " + i + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
            }
            // Only screens with a player layout print this line. A visible play button means the
            // player is paused.
            if (activity.findViewById(R.id.track_title) != null) {
                System.out.println("Player: " + ((TextView) activity.findViewById(R.id.track_title)).getText() + "  "
                        + ((TextView) activity.findViewById(R.id.time_current)).getText() + " / "
                        + ((TextView) activity.findViewById(R.id.time_total)).getText() + "  "
                        + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "[play]" : "[pause]"));
            }
            final View root = activity.getWindow().getDecorView();
            // Takes its size from the laid-out decor view, so it has to come after setup() and
            // host.run().
            final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            final String out = "target/" + screen + ".png";
            // Throws if the target folder does not exist.
            try (FileOutputStream f = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
            }
            System.out.println("Picture: " + out);
        }
    }

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("screen", args[0]);
        }
        // Runs App in this JVM; each failure prints its stack trace and makes the exit code 1.
        final Result result = JUnitCore.runClasses(App.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1); // Robolectric's main thread is not a daemon
    }
}
