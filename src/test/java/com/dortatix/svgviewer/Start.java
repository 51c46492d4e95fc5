/*
 * Starts the app once, outside the normal test run, and holds the helpers that MainActivityTest
 * shares. settle is called after each launch or action to wait until background loading and its
 * posts back to the UI thread have run. screenshot draws the window's decor view into a bitmap,
 * which start saves as a PNG.
 */
package com.dortatix.svgviewer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app's start under Robolectric, its host here, kept out of the test run:
 * {@code mvn -q test -Dtest=Start [-Dsvg=file]}. It grants the storage permissions as a user
 * tapping Allow, launches MainActivity (with a VIEW intent of the file, if one is named), lets
 * loading finish, prints the action bar title and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // With no "svg" property, or an empty one, the activity starts as from the launcher.
        String svg = System.getProperty("svg", "");
        if (!svg.isEmpty()) {
            // getAbsoluteFile turns a path relative to the working directory into an absolute one
            // before it becomes a file URI.
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(svg).getAbsoluteFile()));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        File screen = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(screen)) {
            screenshot(activity.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screen.getAbsolutePath());
    }

    static Bitmap screenshot(View view) {
        // The view must already have been laid out, since createBitmap throws
        // IllegalArgumentException for a width or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Waits for the AsyncTask work that the app started, and for what it posted to the UI thread. */
    static void settle() throws InterruptedException {
        // Three rounds cover work that is chained, where a task posts to the UI thread and that
        // post starts another task.
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            // AsyncTask.execute runs on the serial executor, so this latch opens only after every
            // task queued before it has finished.
            AsyncTask.execute(done::countDown);
            // After 20 seconds the wait gives up quietly and returns false, without failing the
            // test.
            done.await(20, TimeUnit.SECONDS);
            // Idling runs everything the finished tasks posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
