/*
 * Drives MainActivity under Robolectric the way a user would, then checks the title, image matrix,
 * dialogs, toasts, started intents and stored preferences that result. Most scenarios start the
 * activity through launch or open, which grant the storage permissions, build the activity with an
 * intent and call Start.settle, so the app's AsyncTask loading and whatever it posts back to the
 * main looper have finished before any assertion. The gesture helper builds multi-finger
 * MotionEvents, and picker, names and click read and tap the list of the file picker dialog. The
 * controller field holds the latest launch, so a test can recreate, relaunch or destroy that
 * activity.
 */
package com.dortatix.svgviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.caverock.androidsvg.SVG;

import easyfilepickerdialog.kingfisher.com.library.view.FilePickerDialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Every file written by svg holds exactly this 200x100 document, whatever its name. The
     * properties test expects its size, title and aspect ratio of 2.00, and the text editor test
     * compares bytes read back with this string.
     */
    private static final String SHAPES = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200\" height=\"100\">"
            + "<title>Two shapes</title><rect x=\"10\" y=\"10\" width=\"80\" height=\"80\" fill=\"red\"/>"
            + "<circle cx=\"150\" cy=\"50\" r=\"40\" fill=\"blue\"/></svg>";
    /**
     * The first test compares this array element by element with what the activity requested, so
     * the order matters as well as the contents.
     */
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests seed and read the activity's keys "lastSVG" and "BackgroundColor" through this default
     * preferences file.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * A theme change recreates the activity, so tests call controller.get() again afterwards
     * instead of keeping the old instance.
     */
    private ActivityController<MainActivity> controller;

    // ---- what the user does

    @Test
    public void launchAsksForStorageAndShowsOpenButtonInGray() throws Exception {
        // This activity is built directly, without launch, so no permission is granted yet and the
        // activity has to ask for both.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A denial shows a dialog titled "Permission request". reset clears it, so the assertNull
        // after the grant only sees dialogs that the grant itself opened.
        activity.onRequestPermissionsResult(11, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission request", title(ShadowDialog.getLatestDialog()));
        ShadowDialog.reset();
        shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(11, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(ShadowDialog.getLatestDialog());

        // With the permissions granted and no stored file, the activity shows the open button
        // layout on the default gray background.
        activity = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals("SVG Viewer", activity.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutFolder).getVisibility());
        assertEquals(Color.GRAY, background(activity));
    }

    @Test
    public void openButtonAndMenuOpenShowThePickerInTheLastFolder() throws Exception {
        // With no file opened before, the picker starts in the Downloads folder of Robolectric's
        // external storage. The first listing shows that notes.txt is left out, while .svg and
        // .svgz files are listed.
        File downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        File sub = new File(downloads, "sub");
        assertTrue(sub.mkdirs());
        svg(downloads, "a.svg");
        svg(downloads, "b.svg");
        svg(downloads, "c.svgz");
        svg(downloads, "notes.txt");
        svg(sub, "d.svg");
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));

        activity.findViewById(R.id.openButton).performClick();
        ListView list = picker(activity);
        // The picker lists ".." first, then folders with a trailing "/", then files, each group
        // sorted by name.
        assertEquals(List.of("..", "sub/", "a.svg", "b.svg", "c.svgz"), names(list));
        click(list, "sub/");
        assertEquals(List.of("..", "d.svg"), names(list));
        click(list, "d.svg");
        // Choosing d.svg loads it in the background, so the title and the stored "lastSVG" are
        // only checked after settle.
        Start.settle();
        assertEquals("160% d.svg", activity.getSupportActionBar().getTitle());
        assertEquals(Uri.fromFile(new File(sub, "d.svg")).toString(), prefs.getString("lastSVG", null));

        // The second open starts in the folder of the last file, sub, rather than in Downloads.
        shadowOf(activity).clickMenuItem(R.id.action_open);
        assertEquals(List.of("..", "d.svg"), names(picker(activity)));
    }

    @Test
    public void viewSendAndNewIntentsOpenTheFile() throws Exception {
        // With a last file stored and the loads queued behind other work, the file asked for wins.
        prefs.edit().putString("lastSVG", Uri.fromFile(svg(folder.getRoot(), "old.svg")).toString()).apply();
        // AsyncTask.execute uses the serial executor, so this blocked task holds back both the
        // stored old.svg load and the intent's a.svg load until countDown releases them.
        CountDownLatch busy = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException ignored) {
            }
        });
        shadowOf(app).grantPermissions(STORAGE);
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(svg(folder.getRoot(), "a.svg")))).setup();
        busy.countDown();
        Start.settle();
        MainActivity activity = controller.get();
        assertEquals("160% a.svg", activity.getSupportActionBar().getTitle());
        assertEquals(Uri.fromFile(new File(folder.getRoot(), "a.svg")).toString(), prefs.getString("lastSVG", null));
        // Once a file is shown, the open button layout is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.layoutFolder).getVisibility());

        Intent send = new Intent(Intent.ACTION_SEND);
        // The URI is given only as ClipData, not as an extra, and that alone is enough for the
        // activity to open b.svg.
        send.setClipData(ClipData.newRawUri("", Uri.fromFile(svg(folder.getRoot(), "b.svg"))));
        controller.newIntent(send);
        Start.settle();
        assertEquals("160% b.svg", activity.getSupportActionBar().getTitle());
        // The theme change recreates the activity, and the new instance still shows b.svg, so the
        // current file survives the recreation.
        shadowOf(activity).clickMenuItem(R.id.action_black);
        Start.settle();
        assertEquals("160% b.svg", controller.get().getSupportActionBar().getTitle());

        controller.newIntent(new Intent(Intent.ACTION_SEND));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("NullPointerException"));
        // The activity is destroyed before the next one is built, so the two activities never run
        // at the same time.
        controller.pause().stop().destroy();

        // Opened before the storage permission is granted: the file comes once it is.
        shadowOf(app).denyPermissions(STORAGE);
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(svg(folder.getRoot(), "c.svg")))).setup();
        Start.settle();
        shadowOf(app).grantPermissions(STORAGE);
        // One grant result is passed for each of the two permissions, and the grant is what starts
        // the pending load of c.svg.
        controller.get().onRequestPermissionsResult(11, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Start.settle();
        assertEquals("160% c.svg", controller.get().getSupportActionBar().getTitle());
    }

    @Test
    public void pinchZoomsAboutTheFingersDragPansDoubleTapFits() throws Exception {
        MainActivity activity = open(svg(folder.getRoot(), "a.svg"));
        View image = activity.findViewById(R.id.imageView1);
        // getValues puts the x scale at index 0, the x translation at index 2 and the y
        // translation at index 5, as the assertions below use them.
        float[] fit = matrix(activity);

        Matrix before = ((ImageView) image).getImageMatrix();
        // (160, 200) is the midpoint of the two fingers in every row of the pinch below, for
        // example (60+260)/2 and (100+300)/2.
        float[] focus = {160, 200};
        Matrix inverse = new Matrix();
        before.invert(inverse);
        // The screen point under the fingers is mapped into image coordinates through the inverse
        // of the fitted matrix. After the pinch it is mapped forward again, and it must land back
        // on (160, 200) within half a pixel.
        inverse.mapPoints(focus);
        // The distance between the fingers grows from about 283 px, from 200 by 200, to about 764
        // px, from 540 by 540, which is about 2.7 times. The test only requires the scale to grow
        // by more than 1.2 times.
        gesture(image, new float[][]{{60, 100, 260, 300}, {0, 40, 320, 360}, {-60, -20, 380, 420}, {-110, -70, 430, 470}});
        Start.settle();
        float[] zoomed = matrix(activity);
        assertTrue(zoomed[0] > fit[0] * 1.2f);
        ((ImageView) image).getImageMatrix().mapPoints(focus);
        assertEquals(160, focus[0], 0.5f);
        assertEquals(200, focus[1], 0.5f);
        // The title shows the x scale times 100, printed by printFloat with two significant
        // digits.
        assertEquals(MainActivity.printFloat(zoomed[0] * 100f, 2) + "% a.svg",
                activity.getSupportActionBar().getTitle());

        // One finger moves from (100, 100) to (200, 160), which is 100 px right and 60 px down, so
        // the translation must shift by exactly those amounts.
        gesture(image, new float[][]{{100, 100}, {150, 130}, {200, 160}});
        Start.settle();
        float[] panned = matrix(activity);
        assertEquals(zoomed[2] + 100, panned[2], 0.5f);
        assertEquals(zoomed[5] + 60, panned[5], 0.5f);

        // Two single-tap gestures at the same point, each followed by 100 ms of idle time, count
        // as a double tap, which restores the fitted matrix and the 160% title.
        gesture(image, new float[][]{{100, 100}});
        gesture(image, new float[][]{{100, 100}});
        Start.settle();
        assertArrayEquals(fit, matrix(activity), 0.01f);
        assertEquals("160% a.svg", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void menuResetFitsAgain() throws Exception {
        MainActivity activity = open(svg(folder.getRoot(), "a.svg"));
        float[] fit = matrix(activity);
        // The image is panned without settle, and reset must still give back the fitted matrix.
        gesture(activity.findViewById(R.id.imageView1), new float[][]{{100, 100}, {150, 130}});
        shadowOf(activity).clickMenuItem(R.id.action_reset);
        Start.settle();
        assertArrayEquals(fit, matrix(activity), 0.01f);
    }

    @Test
    public void leavingAndComingBackRestoresFileZoomAndPosition() throws Exception {
        MainActivity activity = open(svg(folder.getRoot(), "a.svg"));
        gesture(activity.findViewById(R.id.imageView1), new float[][]{{100, 100}, {150, 130}, {200, 160}});
        Start.settle();
        float[] panned = matrix(activity);
        // After destroy, a plain MAIN launch restores the same matrix and file, so the view state
        // outlives the activity.
        controller.pause().stop().destroy();

        activity = launch(new Intent(Intent.ACTION_MAIN));
        assertArrayEquals(panned, matrix(activity), 0.01f);
        assertEquals("160% a.svg", activity.getSupportActionBar().getTitle());
        controller.pause().stop().destroy();

        // A file another app hands over as content comes back the same way.
        Uri content = Uri.parse("content://com.dortatix.svgviewer.stdfileprovider/root"
                + svg(folder.getRoot(), "c.svg").getAbsolutePath());
        launch(new Intent(Intent.ACTION_VIEW, content));
        controller.pause().stop().destroy();
        activity = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals("160% c.svg", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void menuPropertiesDescribesTheFile() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        shadowOf(activity).clickMenuItem(R.id.action_properties);
        // With no file open, the properties dialog says only "No file".
        assertEquals("No file", message(ShadowDialog.getLatestDialog()));

        File file = svg(folder.getRoot(), "a.svg");
        activity = open(file);
        shadowOf(activity).clickMenuItem(R.id.action_properties);
        String text = message(ShadowDialog.getLatestDialog());
        // The path ends with a separator, and the size is the file's own length in bytes.
        assertTrue(text, text.startsWith("Path: " + folder.getRoot().getAbsolutePath() + "/\nFilename: a.svg\n"
                + "File size: " + file.length() + " Bytes\nTitle: Two shapes\n"));
        assertTrue(text, text.contains("Image size: 200x100 \nDPI: 96\nAspect ratio: 2.00\nZoom: 160%"));
    }

    @Test
    public void menuAboutShowsVersionsAndOpensTheStore() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        shadowOf(activity).clickMenuItem(R.id.action_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("Version 1.0", text(about, R.id.tvVersion));
        assertTrue(text(about, R.id.tvLibrary).contains("AndroidSVG library, version " + SVG.getVersion()));
        about.findViewById(R.id.tvMarket).performClick();
        assertEquals(Uri.parse("market://details?id=com.dortatix.svgviewer"),
                shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void menuTextEditorHandsTheFileForReadingAndWriting() throws Exception {
        File file = svg(folder.getRoot(), "a.svg");
        MainActivity activity = open(file);
        // The toolbar used as the action bar holds the menu, which the visibility checks read.
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        assertTrue(bar.getMenu().findItem(R.id.action_text_editor).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_text_editor);
        Intent edit = chosen(activity);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // The URI is MyFileProvider's authority followed by the absolute path, which openFile
        // turns back into this same file.
        assertEquals("content://com.dortatix.svgviewer.MyFileProvider" + file.getAbsolutePath(),
                edit.getData().toString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION, edit.getFlags());
        assertEquals(SHAPES, read(edit.getData()));
        // "wt" opens the file for writing with truncation, so the 6 bytes of "<svg/>" replace all
        // of SHAPES. Without the truncation, the rest of the longer original would remain after
        // them.
        try (OutputStream out = app.getContentResolver().openOutputStream(edit.getData(), "wt")) {
            out.write("<svg/>".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("<svg/>", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        activity = open(svg(folder.getRoot(), "c.svgz"));
        bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        // For the .svgz file the text editor item is hidden, even though its content is the same
        // plain SVG text.
        assertFalse(bar.getMenu().findItem(R.id.action_text_editor).isVisible());
    }

    @Test
    public void menuThemesRecreateTheActivityInTheirColours() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        shadowOf(activity).clickMenuItem(R.id.action_black);
        Start.settle();
        activity = controller.get();
        assertEquals(Color.BLACK, background(activity));

        shadowOf(activity).clickMenuItem(R.id.action_white);
        Start.settle();
        activity = controller.get();
        assertEquals(Color.WHITE, background(activity));
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // The white theme also sets light status bar and navigation bar flags, so the system icons
        // stay visible on white.
        assertTrue((flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        assertTrue((flags & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) != 0);

        shadowOf(activity).clickMenuItem(R.id.action_gray);
        Start.settle();
        assertEquals(Color.GRAY, background(controller.get()));
    }

    @Test
    public void menuFullscreenHidesTheSystemBars() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        shadowOf(activity).clickMenuItem(R.id.action_fullscreen);
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Only these two bits are compared, so any other flags that are set do not affect the
        // result.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                flags & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
    }

    // ---- a file that fails to open, each branch

    @Test
    public void missingFileShowsMessageAndOpenButtonAndIsForgotten() throws Exception {
        // The stored URI names a file that was never created.
        prefs.edit().putString("lastSVG", Uri.fromFile(new File(folder.getRoot(), "gone.svg")).toString()).apply();
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals("File not found", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutFolder).getVisibility());
        assertNull(prefs.getString("lastSVG", null));
    }

    @Test
    public void bitmapOffersViewersThroughTheFileProvider() throws Exception {
        File png = new File(folder.getRoot(), "photo.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // A 4x3 PNG is not drawn; the activity offers to hand it to another viewer instead.
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity activity = open(png);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Image file", title(dialog));
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Intent view = chosen(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.dortatix.svgviewer.stdfileprovider", view.getData().getAuthority());
        // Reading through the resolver must give exactly the PNG's bytes.
        try (InputStream in = app.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(Files.readAllBytes(png.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void brokenSvgOffersToMailItToSupport() throws Exception {
        File broken = new File(folder.getRoot(), "broken.svg");
        // The unclosed tag makes parsing fail, and the mail carries the file as its stream and the
        // exception's name in its text.
        Files.write(broken.toPath(), "<svg><g></svg".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = open(broken);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to help?", title(dialog));
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Intent mail = chosen(activity);
        assertArrayEquals(new String[]{"support@svgviewer.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(Uri.fromFile(broken), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("SVGParseException"));
    }

    @Test
    public void otherExtensionAsksWhatItIs() throws Exception {
        File text = new File(folder.getRoot(), "notes.txt");
        Files.write(text.toPath(), "plain words".getBytes(StandardCharsets.UTF_8));
        open(text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("What is it?", title(dialog));
        // The message quotes the file's extension without its dot.
        assertTrue(message(dialog).startsWith("Your file does have extension \"txt\"."));
    }

    // ---- the rules these rest on

    @Test
    public void zoomTitleKeepsAboutTwoSignificantDigits() {
        // 35.5 rounds to "36" and 5.25 to "5.3", and 0.5 keeps a trailing zero as "0.50", while 1
        // prints as "1".
        assertEquals("100", MainActivity.printFloat(100, 2));
        assertEquals("36", MainActivity.printFloat(35.5, 2));
        assertEquals("5.3", MainActivity.printFloat(5.25, 2));
        assertEquals("0.50", MainActivity.printFloat(0.5, 2));
        assertEquals("1", MainActivity.printFloat(1, 2));
        // The expected values match the ceiling of log10 of the argument: 100 gives 2, 150 gives 3
        // and 0.05 gives -1. A negative argument gives 0.
        assertEquals(2, MainActivity.getPrecision(100));
        assertEquals(3, MainActivity.getPrecision(150));
        assertEquals(-1, MainActivity.getPrecision(0.05));
        assertEquals(0, MainActivity.getPrecision(-3));
    }

    @Test
    public void fileSizesPrintInTheirRange() {
        // Sizes use powers of 1024: 1536 is 1.5 KB, 2097152 is 2.0 MB and 3221225472 is 3.0 GB, a
        // value that needs a long. Zero prints as "none".
        assertEquals("none", MainActivity.bytesToStr(0));
        assertEquals("1023 Bytes", MainActivity.bytesToStr(1023));
        assertEquals("1.5 KB", MainActivity.bytesToStr(1536));
        assertEquals("2.0 MB", MainActivity.bytesToStr(2097152));
        assertEquals("3.0 GB", MainActivity.bytesToStr(3221225472L));
    }

    @Test
    public void anUnknownStoredColourFallsBackToAppTheme() throws Exception {
        // Red is not one of the theme colours offered in the menu, so the activity must fall back
        // to the colorBackground of AppTheme.
        prefs.edit().putInt("BackgroundColor", Color.RED).apply();
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        android.content.res.TypedArray a = app.obtainStyledAttributes(R.style.AppTheme,
                new int[]{android.R.attr.colorBackground});
        assertEquals(a.getColor(0, 0), background(activity));
        // The TypedArray is handed back after use, as obtainStyledAttributes requires.
        a.recycle();
    }

    // ---- helpers

    private MainActivity launch(Intent intent) throws InterruptedException {
        // Permissions are granted before building, so no permission dialog gets in the way of the
        // scenario.
        shadowOf(app).grantPermissions(STORAGE);
        // setup takes the activity through create, start and resume and makes it visible, which
        // the layout and matrix checks rely on.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Start.settle();
        return controller.get();
    }

    private MainActivity open(File file) throws InterruptedException {
        return launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
    }

    private static File svg(File dir, String name) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), SHAPES.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String read(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static int background(MainActivity activity) {
        // The image view's background has to be a ColorDrawable, otherwise this cast throws
        // ClassCastException.
        return ((ColorDrawable) activity.findViewById(R.id.imageView1).getBackground()).getColor();
    }

    private static float[] matrix(MainActivity activity) {
        float[] values = new float[9];
        ((ImageView) activity.findViewById(R.id.imageView1)).getImageMatrix().getValues(values);
        return values;
    }

    private static Intent chosen(MainActivity activity) {
        // Idling first lets a posted startActivity run before the next started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The returned intent is the one wrapped inside the chooser, not the chooser itself.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static ListView picker(MainActivity activity) {
        // Pending transactions are executed first, so the dialog fragment the activity showed is
        // attached. The last fragment in the list is taken to be the picker.
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        FilePickerDialogFragment fragment = (FilePickerDialogFragment) activity.getSupportFragmentManager()
                .getFragments().get(activity.getSupportFragmentManager().getFragments().size() - 1);
        return fragment.getDialog().findViewById(android.R.id.list);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no view to reuse builds each row's text exactly as the dialog shows it,
            // such as ".." or "sub/".
            names.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return names;
    }

    private static void click(ListView list, String name) {
        int position = names(list).indexOf(name);
        // The view argument may be null because the picker's click listener only uses the
        // position. A name that is not listed gives position -1.
        list.performItemClick(null, position, position);
    }

    /**
     * Touches the view with one row of finger positions (x, y pairs) a step: the fingers go down one by
     * one at the first row, move through the others and lift one by one at the last. Then 100 ms pass.
     */
    private static void gesture(View view, float[][] steps) {
        // Each row holds x, y pairs, so a row of 4 values means two fingers. With
        // {60,100,260,300}, the first event is ACTION_DOWN with only (60,100), and the second is
        // ACTION_POINTER_DOWN for index 1 with both points.
        int fingers = steps[0].length / 2;
        List<Integer> actions = new ArrayList<>();
        List<float[]> positions = new ArrayList<>();
        for (int f = 0; f < fingers; f++) {
            // The conditional has the lowest precedence, so for f > 0 the action is
            // ACTION_POINTER_DOWN with the pointer index shifted into its index bits.
            actions.add(f == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN
                    | f << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            // copyOf keeps the first f+1 pointers, so each down event lists only the fingers that
            // are already down.
            positions.add(Arrays.copyOf(steps[0], 2 * f + 2));
        }
        for (int s = 1; s < steps.length; s++) {
            actions.add(MotionEvent.ACTION_MOVE);
            positions.add(steps[s]);
        }
        // Fingers lift in reverse order. Each up event still includes the finger that is lifting,
        // as MotionEvent requires.
        for (int f = fingers - 1; f >= 0; f--) {
            actions.add(f == 0 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP
                    | f << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            positions.add(Arrays.copyOf(steps[steps.length - 1], 2 * f + 2));
        }
        // The whole gesture shares one down time, and each event is stamped 10 ms after the one
        // before, so event times advance even though the looper clock stands still.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < actions.size(); i++) {
            float[] at = positions.get(i);
            int n = at.length / 2;
            MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
            for (int p = 0; p < n; p++) {
                properties[p] = new MotionEvent.PointerProperties();
                properties[p].id = p;
                properties[p].toolType = MotionEvent.TOOL_TYPE_FINGER;
                coords[p] = new MotionEvent.PointerCoords();
                coords[p].x = at[2 * p];
                coords[p].y = at[2 * p + 1];
            }
            // The arguments after the coordinates set meta state, button state, x and y precision
            // of 1, device id, edge flags and flags to zero. The source is the touchscreen.
            MotionEvent event = MotionEvent.obtain(down, down + 10L * i, actions.get(i), n, properties, coords,
                    0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
            view.dispatchTouchEvent(event);
            // Each event is recycled once it has been dispatched, since dispatchTouchEvent has
            // already used it.
            event.recycle();
        }
        // Idling for 100 ms runs callbacks that the gesture detectors posted with a delay, and it
        // also separates gestures, so two taps in a row are seen as distinct taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
