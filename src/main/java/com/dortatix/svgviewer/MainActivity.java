/*
 * Shows one SVG file in a zoomable, pannable ImageView, loaded from a view or send intent, from a
 * file picker dialog, or from the file kept from the last session. openSVG parses the file on a
 * background thread, hands a PictureDrawable to the view on the UI thread, and records the uri as
 * "lastSVG" in default shared preferences, where later opens, menus and dialogs find it. All zoom
 * and pan state is one Matrix, drawMatrix: the gesture listeners and resetImage change it,
 * moveImage pushes it to the view, onPause saves its nine values and onStart restores them. The
 * stored background colour picks the theme, so changing it recreates the activity. Loading waits
 * for storage permissions, and a uri opened before the grant is held until
 * onRequestPermissionsResult.
 */
package com.dortatix.svgviewer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuCompat;
import androidx.preference.PreferenceManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.caverock.androidsvg.SVG;

import easyfilepickerdialog.kingfisher.com.library.model.DialogConfig;
import easyfilepickerdialog.kingfisher.com.library.model.SupportFile;
import easyfilepickerdialog.kingfisher.com.library.view.FilePickerDialogFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Uri waiting for the storage grant, opened with createFromStream true in
     * onRequestPermissionsResult. It is set only when requestPermissions has just launched a
     * request, so a non-null value after processIntent tells onCreate that a request dialog is up.
     */
    private Uri uriToOpen;
    /**
     * REQUEST_CODE_STORAGE_PERMISSIONS is the code onRequestPermissionsResult compares against
     * before retrying the pending open.
     */
    private static final int CHOOSE_FILE_REQUESTCODE = 10,
            REQUEST_CODE_STORAGE_PERMISSIONS= 11,
            CHOOSE_FILE_REQUESTCODE2 = 12;
    /**
     * These views are null until ButterKnife.bind runs in onCreate, so nothing may touch them
     * before that call.
     */
    @BindView(R.id.imageView1)
    ImageView imageView1;
    @BindView(R.id.progressBar1)
    ProgressBar progressBar1;
    @BindView(R.id.layoutFolder)
    LinearLayout layoutFolder;

    private Context context;
    private SharedPreferences prefs;
    private String svgName;
    /**
     * width and height are the view's size in pixels. imgWidth and imgHeight are the intrinsic
     * size of the last decoded picture and stay 0 until a load succeeds. They are written on the
     * loading thread and read by resetImage.
     */
    private int width, height, imgWidth, imgHeight;
    /**
     * Maps image coordinates to view coordinates. It takes effect because the view uses the MATRIX
     * scale type and moveImage hands it over with setImageMatrix.
     */
    private Matrix drawMatrix;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mPanDetector;
    /**
     * True from the moment a load is queued until its background task ends. It is set on the UI
     * thread and cleared on the worker thread.
     */
    private boolean imgLoading;
    /**
     * Focus point of the latest pinch step, written by ScaleListener.
     */
    float lastFocusX;
    float lastFocusY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences must be ready before setTheme, because getMyTheme reads the stored colour.
        // The theme must be set before setContentView so that the inflated views use it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setTheme(getMyTheme());
        setContentView(R.layout.activity_main);

        ButterKnife.bind(this);
        // Application context, later handed to ownUri to build this app's provider authority.
        context = getApplicationContext();
        drawMatrix = new Matrix();
        mScaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        mPanDetector = new GestureDetector(this, new PanListener());

        // With MATRIX the ImageView neither fits nor centres the drawable by itself; placement
        // comes entirely from drawMatrix.
        imageView1.setScaleType(ImageView.ScaleType.MATRIX);
        // Makes the view draw through a software layer, which renders the PictureDrawable's
        // recorded picture on a software canvas.
        imageView1.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
        // The view background takes the theme's colorBackground, so it follows the colour picked
        // in the menu.
        int color = getThemeColor();
        imageView1.setBackgroundColor(color);

        // Title text shown until a load replaces it with the file's last path segment.
        svgName = "SVG Viewer";
        imgLoading = false;

        // Both detectors see every event so that a pinch and a one-finger drag can each be
        // recognised. Returning true keeps the following move and up events coming to this
        // listener.
        imageView1.setOnTouchListener((view, event) -> {
            mScaleDetector.onTouchEvent(event);
            mPanDetector.onTouchEvent(event);
            return true;
        });

        // width and height hold the current view size. resetImage uses them to fit the image.
        imageView1.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Only a real change of bounds updates the stored size; a relayout with the same
            // bounds returns here.
            boolean changed = left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom;
            if (!changed) return;

            width = right - left;
            height = bottom - top;
        });

        // Without the storage permission, openSVG asks for it and keeps the intent's uri for after
        // the grant, and a launch with no file asks here. Returning then skips registering the
        // light bar listener below. A recreated activity leaves the launch intent alone, as
        // onStart reopens the file shown last.
        if (savedInstanceState == null) processIntent(getIntent());
        if (uriToOpen != null || requestPermissions())
            return; //wait for a permissions granted

        // With the white theme on Android M or later, dark status bar icons are turned on, and on
        // O or later dark navigation bar icons too. This runs whenever the main layout's bounds
        // change, so the flags are set after the first layout and set again after any resize.
        findViewById(R.id.mainLayout).addOnLayoutChangeListener(
            (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                if ((left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) &&
                    getMyTheme() == R.style.AppThemeWhite &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int flags = getWindow().getDecorView().getSystemUiVisibility();
                    flags = flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        flags = flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                    }
                    getWindow().getDecorView().setSystemUiVisibility(flags);
                }
            });
    }

    /**
     * Maps the stored background colour to a style. Gray is the default when nothing is stored,
     * and any colour other than white, gray or black gives AppTheme. onCreate, the light-bar
     * listener and the file picker all use it.
     */
    private int getMyTheme() {
        int backgroundColor = prefs.getInt("BackgroundColor", Color.GRAY);
        switch (backgroundColor) {
            case Color.WHITE:
                return R.style.AppThemeWhite;
            case Color.GRAY:
                return R.style.AppThemeGray;
            case Color.BLACK:
                return R.style.AppThemeBlack;
            default:
                return R.style.AppTheme;
        }
    }

    /**
     * ACTION_VIEW opens the intent's data uri. ACTION_SEND opens the first clip item, on Jelly
     * Bean or later. Other actions, such as a plain launcher start, open nothing. Any exception
     * here, for example a send intent without clip data, is shown as a toast instead of ending the
     * activity.
     */
    private void processIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        try {
            if (Intent.ACTION_VIEW.equals(action)) {
                Uri uri = intent.getData();
                openSVG(uri, true);
            } else if (Intent.ACTION_SEND.equals(action) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Only the first shared item is used; further items in the clip are ignored.
                Uri uri = intent.getClipData().getItemAt(0).getUri();
                openSVG(uri, true);
            }
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs when an already running instance receives a new view or send intent, so that file opens
     * in the same activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processIntent(intent);
    }

    /**
     * Returns true when either the read or the write permission is missing, after launching the
     * system request for both. The answer arrives later in onRequestPermissionsResult, so callers
     * take true as a signal to stop and wait.
     */
    private boolean requestPermissions() {
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
             || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_CODE_STORAGE_PERMISSIONS);
            return true;
        }
        return false;
    }

    @OnClick(R.id.openButton)
    void openFileChooser() {
        openFile("*/*");
    }

    /**
     * createFromStream is true for user-opened files, which reset the zoom and are remembered as
     * lastSVG. It is false when onStart reopens lastSVG, so the matrix restored there is kept. The
     * permission check comes before the null check so that a pending uri is stored for retry after
     * the grant. The onStart reopen doesn't replace a uri that is already pending.
     */
    private void openSVG(Uri uri, boolean createFromStream) {

        // A call made while another load is running is dropped, not queued.
        if (imgLoading) return; //double check

        if (requestPermissions()) {
            if (createFromStream || uriToOpen == null) uriToOpen = uri;
            return; //wait for permissions granted
        }
        // The null check follows the permission check, so a null uri can still be stored as
        // pending, and openSVG then returns here when the grant retries it.
        if (uri == null) return;

        // The spinner stays visible and layoutFolder hidden until the load finishes; on failure
        // showLargeIcon shows layoutFolder again.
        progressBar1.setVisibility(View.VISIBLE);
        layoutFolder.setVisibility(View.GONE);

        // The loading flag is set before the task is queued, so that a second call, such as the
        // lastSVG reopen in onStart, returns above. It is cleared at the end of the task whether
        // decoding succeeded or failed.
        imgLoading = true;

        //async execution of the loading
        AsyncTask.execute(() -> {

            try {
                SVG svg;
                // Try-with-resources closes the stream even when parsing throws. A missing file
                // makes openInputStream throw FileNotFoundException, which the first catch below
                // handles.
                try (InputStream is = getContentResolver().openInputStream(uri)) {
                    svg = SVG.getFromInputStream(is);
                }

                // The SVG is recorded once into a Picture; its size becomes the drawable's
                // intrinsic size, which resetImage uses to fit the image.
                PictureDrawable pictureDrawable = new PictureDrawable(svg.renderToPicture());
                imgWidth = pictureDrawable.getIntrinsicWidth();
                imgHeight = pictureDrawable.getIntrinsicHeight();

                //Get back to UI-thread
                runOnUiThread(() -> {
                    imageView1.setImageDrawable(pictureDrawable);
                    // The reset runs after the drawable is set so that the fit uses the new image
                    // size, and is posted so that it follows the first layout, which sets the view size.
                    if (createFromStream) imageView1.post(this::resetImage);
                    try {
                        // For a file picked at /sdcard/pics/a.svg the title name becomes "a.svg".
                        svgName = uri.getLastPathSegment();
                    } catch (Exception e) {
                        svgName = "SVG Viewer";
                    }
                });

                if (createFromStream) {
                    // A file's path is kept, wrapped as a file URI. A content URI from another app
                    // is kept whole, as only its provider can open it again. openFile,
                    // onPrepareOptionsMenu, showDialogProperties and showTextEditor all read this
                    // stored value.
                    Uri lastUri = ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) ? uri
                            : Uri.fromFile(new File(uri.getPath()));
                    prefs.edit()
                            .putString("lastSVG", lastUri.toString())
                            .apply();
                }

            } catch (FileNotFoundException | SecurityException e) {
                // The entry is dropped so that onStart does not try to reopen a file that failed,
                // or a content URI whose read grant has lapsed.
                prefs.edit().remove("lastSVG").apply();
                // showLargeIcon touches views, so it is posted to the UI thread.
                runOnUiThread(() -> {
                    showLargeIcon("File not found");
                });
            } catch (Exception e) {
                //Wrong file
                prefs.edit().remove("lastSVG").apply();
                // Fallback for content that is not valid SVG. inJustDecodeBounds makes
                // BitmapFactory read only the image header; outWidth and outHeight stay -1 when
                // the data is not a decodable bitmap.
                runOnUiThread(() -> {
                    boolean isBitmap = false;
                    try {
                        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                        bmOptions.inJustDecodeBounds = true;
                        final InputStream is = getContentResolver().openInputStream(uri);
                        BitmapFactory.decodeStream(is, null, bmOptions);
                        if (is != null) is.close();
                        if (bmOptions.outWidth != -1 && bmOptions.outHeight != -1) {
                            isBitmap = true;
                        }
                    } catch (Exception ex) { }

                    if (isBitmap) {
                        //The file decodes as a bitmap, so offer a bitmap viewer instead
                        showLargeIcon("");
                        // Wraps the file path in a content uri from this app's ".stdfileprovider"
                        // authority, so that another app can be granted read access to it.
                        Uri providerUri = FileProvider.getUriForFile(getApplicationContext(),
                                getPackageName() + ".stdfileprovider",
                                new File(uri.getPath()));
                        new AlertDialog.Builder(dialogContext())
                                .setTitle("Image file")
                                .setMessage("The file looks like a usual bitmap image. It is better to use a usual Gallery to open the file.")
                                .setPositiveButton("Go on", (dialog, i) -> {
                                    Intent intent = new Intent().setAction(Intent.ACTION_VIEW)
                                            .setDataAndType(providerUri, "image/*")
                                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                            .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(Intent.createChooser(intent,"Choose bitmap viewer..."));
                                })
                                .setNegativeButton("Back", null)
                                .show();
                    } else {
                        // Example: path /sdcard/pics/a.svgz gives i at the last dot, extension
                        // ".svgz" and the text 'have extension "svgz"'; a path with no dot after
                        // the first character gives "not have any extension".
                        String message;
                        String ext = uri.getPath();
                        int i = ext.lastIndexOf(".");
                        String extension = i > 0 ? ext.substring(i) : "";
                        if (i > 0) {
                            ext = "have extension \""+ext.substring(i+1)+"\"";
                        } else {
                            ext = "not have any extension";
                        }
                        showLargeIcon(e.toString());

                        // The comparison is case-sensitive, so ".SVG" leads to the rename hint. A
                        // file named .svg or .svgz that still fails to parse leads to the offer to
                        // send it in by email.
                        if (".svg".equals(extension) || ".svgz".equals(extension)) {
                            message = e.toString();
                            emailDialog(uri, message);
                        } else {
                            new AlertDialog.Builder(dialogContext())
                                    .setTitle("What is it?")
                                    .setMessage("Your file does "+ext+". SVG Viewer can handle" +
                                            " SVG- and SVGZ-files only. Please change the file extension and try once again, if you think that is an SVG file.")
                                    .setPositiveButton("Ok", null)
                                    .show();
                        }
                    }
                });
            }

            // This closing step runs after the success path and after either catch block. Posts
            // from one thread run on the UI thread in the order they were made, so the title is
            // set after the drawable has been set or cleared.
            runOnUiThread(() -> {
                setTitle();
                progressBar1.setVisibility(View.GONE);
            });
            // Cleared on the worker thread, possibly before the UI posts above have run.
            imgLoading = false;
        });
    }

    /**
     * An empty message skips the toast. Clearing the drawable also makes setTitle fall back to the
     * app name.
     */
    private void showLargeIcon(String message) {
        if (!"".equals(message)) {
            Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
        }
        imageView1.setImageDrawable(null);
        layoutFolder.setVisibility(View.VISIBLE);
    }

    /**
     * Fits the image inside the view and centres it. Example: a 200x100 image in a 1000x800 view
     * is moved by (-100,-50), scaled by min(5, 8) = 5 and moved by (500,400), so it fills the
     * width, 500 px tall, with its top at y=150. When the image size is still 0 the matrix stays
     * identity.
     */
    private void resetImage() {
        drawMatrix.reset();
        if (imgWidth != 0 && imgHeight != 0) {
            Matrix m = new Matrix();
            m.postTranslate(-imgWidth / 2f, -imgHeight / 2f); //move image center to the origin
            float minScale = Math.min(width/(float)imgWidth, height/(float)imgHeight);
            m.postScale(minScale, minScale);
            m.postTranslate(width/2f, height/2f); //move image to the center of the view
            drawMatrix.postConcat(m);
        }
        moveImage();
    }

    public void openFile(String minType) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() +
                File.separator + Environment.DIRECTORY_DOWNLOADS;

        Uri uri = Uri.parse(prefs.getString("lastSVG", ""));
        if (uri != null && !"".equals(uri.getPath())) {
            path = new File(uri.getPath()).getParent();
        }

        // The picker lists .svg and .svgz files with their own icons and uses the activity's
        // current theme.
        DialogConfig configs = new DialogConfig.Builder()
                .initialDirectory(path)
                .supportFiles(new SupportFile(".svg", R.drawable.file_icon_svg),
                        new SupportFile(".svgz", R.drawable.file_icon_svgz))
                .setTheme(getMyTheme())
                .build();

        FilePickerDialogFragment dialog = new FilePickerDialogFragment.Builder()
                .configs(configs)
                .onFilesSelected(files -> {
                    // Only the first selected file is opened, and an empty selection does nothing.
                    if (files.size() > 0) {
                        openSVG(Uri.fromFile(files.get(0)), true);
                    }
                })
                .build();
        dialog.show(getSupportFragmentManager(), null);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Scales about the pinch focus: the focus is moved to the origin, scaled, then moved
            // back, so the point under the fingers stays put. Example: focus (300,400) and factor
            // 1.1 leave (300,400) fixed and send (400,400) to (410,400). postConcat applies the
            // step after the existing transform, in view coordinates.
            Matrix m = new Matrix();
            // Pinch to scale
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            m.postTranslate(-focusX, -focusY);
            m.postScale(detector.getScaleFactor(), detector.getScaleFactor());
            m.postTranslate(focusX, focusY);
            drawMatrix.postConcat(m);
            lastFocusX = focusX;
            lastFocusY = focusY;
            moveImage();
            return true;
        }
    }

    private class PanListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float dx, float dy) {
            // translate when moving the finger with 1 finger
            drawMatrix.postTranslate(-dx, -dy);
            moveImage();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            //reset zoom on double tap
            resetImage();
            return super.onDoubleTap(motionEvent);
        }
    }

    /**
     * Updates the title at once with the new zoom percentage. Setting the matrix takes a round
     * trip through a background thread back to the UI thread, and the lambda reads drawMatrix only
     * when it runs, so the view gets the matrix as it stands at that moment.
     */
    private void moveImage() {
        setTitle();
        AsyncTask.execute(() -> {
            runOnUiThread(() -> imageView1.setImageMatrix(drawMatrix));
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Draws dividers between the menu's item groups.
        MenuCompat.setGroupDividerEnabled(menu, true);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The text editor item is shown only when the stored path ends in ".svg", in any letter
        // case; a compressed ".svgz" file hides it.
        String path = Uri.parse(prefs.getString("lastSVG", "")).getPath();
        menu.findItem(R.id.action_text_editor).setVisible(path.toLowerCase().endsWith(".svg"));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_text_editor:
                showTextEditor();
                break;
            case R.id.action_gray:
                changeBackground(Color.GRAY);
                break;
            case R.id.action_black:
                changeBackground(Color.BLACK);
                break;
            case R.id.action_white:
                changeBackground(Color.WHITE);
                break;
            case R.id.action_fullscreen:
                // Hides the status and navigation bars in immersive mode; a swipe from the screen
                // edge brings the bars back and clears these flags.
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                         | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                break;
            case R.id.action_about:
                showDialogAbout();
                break;
            case R.id.action_open:
                openFileChooser();
                break;
            case R.id.action_reset:
                resetImage();
                break;
            case R.id.action_properties:
                showDialogProperties();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Builds a plain-text summary of the stored file. The file is opened and parsed again to read
     * its metadata, and any exception appends "Error ..." after whatever lines were already
     * collected.
     */
    private void showDialogProperties() {
        String htmlText = "";
        StringBuilder desc = new StringBuilder();
        try {
            Uri uri = Uri.parse(prefs.getString("lastSVG", ""));
            // An empty stored value means no file has been opened, and only "No file" is shown.
            if ("".equals(uri.toString())) {
                desc.append("No file");
            } else {
                desc.append("Path: ");
                // The directory part is the path minus its last segment: /sdcard/pics/a.svg gives
                // "/sdcard/pics/".
                desc.append(uri.getPath().substring(0, uri.getPath().length() - uri.getLastPathSegment().length()));
                desc.append("\n");
                desc.append("Filename: ");
                desc.append(uri.getLastPathSegment());
                desc.append("\n");

                InputStream stream = getContentResolver().openInputStream(uri);
                // The size comes from stream.available(), read before parsing consumes the stream.
                int size = stream.available();
                SVG svg = SVG.getFromInputStream(stream);
                stream.close();
                float[] floats = new float[9];
                drawMatrix.getValues(floats);

                desc.append("File size: ");
                desc.append(bytesToStr(size));
                desc.append("\n");
                if (!"".equals(svg.getDocumentTitle())) {
                    desc.append("Title: ");
                    desc.append(svg.getDocumentTitle());
                    desc.append("\n");
                }
                if (!"".equals(svg.getDocumentDescription())) {
                    desc.append("Desc: ");
                    desc.append(svg.getDocumentDescription());
                    desc.append(" \n");
                }
                desc.append("Image size: ");
                // A document without a positive width gets "unknown" instead of a size.
                if (svg.getDocumentWidth() > 0) {
                    desc.append(String.format(Locale.ENGLISH, "%.0fx%.0f",
                            svg.getDocumentWidth(), svg.getDocumentHeight()));
                } else {
                    desc.append("unknown");
                }
                desc.append(" \n");

                desc.append("DPI: ");
                desc.append(String.format(Locale.ENGLISH, "%.0f", svg.getRenderDPI()));
                desc.append("\n");
                desc.append("Aspect ratio: ");
                desc.append(String.format(Locale.ENGLISH, "%.2f", svg.getDocumentAspectRatio()));
                desc.append("\n");

                if (svg.getDocumentSVGVersion() != null) {
                    desc.append("Version: ");
                    desc.append(svg.getDocumentSVGVersion());
                    desc.append(" \n");
                }
                desc.append("Zoom: ");
                // The zoom is the matrix's x scale as a percentage, so a scale of 2.5 shows as
                // "250%".
                desc.append(printFloat(floats[Matrix.MSCALE_X] * 100f, 2) + "%\n");
            }
        } catch (Exception e) {
            htmlText = "Error " + e.toString();
        }

        new AlertDialog.Builder(dialogContext())
                .setTitle("Properties")
                .setMessage(desc.toString() + htmlText)
                .setPositiveButton("Ok", null)
                .show();
    }

    /**
     * The version name comes from the package info, falling back to "1.0" when lookup fails.
     * Tapping the icon, title or store text opens this app's store page through a market: uri.
     */
    private void showDialogAbout() {
        @SuppressLint("InflateParams") View messageView = getLayoutInflater().inflate(R.layout.about, null);
        String versionName;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName="1.0";
        }
        ((TextView) messageView.findViewById(R.id.tvVersion)).setText(getString(R.string.version, versionName));
        View.OnClickListener onClickListener = view -> {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getPackageName())));
        };
        messageView.findViewById(R.id.ivIcon).setOnClickListener(onClickListener);
        messageView.findViewById(R.id.tvTitle).setOnClickListener(onClickListener);
        messageView.findViewById(R.id.tvMarket).setOnClickListener(onClickListener);
        //Show library's version
        String html = getString(R.string.library, SVG.getVersion());
        ((TextView) messageView.findViewById(R.id.tvLibrary)).setText(Html.fromHtml(html));
        //Make link clickable
        ((TextView) messageView.findViewById(R.id.tvLibrary)).setMovementMethod(LinkMovementMethod.getInstance());
        //Make link clickable
        ((TextView) messageView.findViewById(R.id.tvShortDescription)).setMovementMethod(LinkMovementMethod.getInstance());
        new AlertDialog.Builder(dialogContext())
                .setTitle("About")
                .setView(messageView)
                .setPositiveButton("Ok", null)
                .show();
    }

    /**
     * Rewrites the stored uri into this app's provider form and asks a text editor to edit it.
     * Errors, such as no app handling ACTION_EDIT, are logged and shown as a toast.
     */
    private void showTextEditor() {
        boolean granted = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED);
        try {
            Uri uri = ownUri(Uri.parse(prefs.getString("lastSVG", "")), context);
            Intent intent = new Intent()
                    .setAction(Intent.ACTION_EDIT)
                    .setDataAndType(uri , "text/plain")
                    .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            //allow other application to access the file We must allow all possibly handlers
            List<ResolveInfo> resInfoList = getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            startActivity(Intent.createChooser(intent,"Editor..."));
        } catch (Exception e) {
            Log.e("MyApp", e.toString());
            Toast.makeText(MainActivity.this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    private static Uri ownUri(Uri uri, Context context) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT);
        builder.authority(context.getPackageName()+".MyFileProvider");
        String newPath = uri.getPath();
        builder.path(newPath);
        return builder.build();
    }

    /**
     * Every dialog here is built with this wrapper, so it uses AppCompatAlertDialogStyle whatever
     * the activity theme.
     */
    private ContextThemeWrapper dialogContext() {
        return new ContextThemeWrapper(this, R.style.AppCompatAlertDialogStyle);
    }

    /**
     * apply updates the in-memory preferences at once, and recreate only schedules the relaunch,
     * so the new onCreate's getMyTheme reads the new colour.
     */
    private void changeBackground(int color) {
        recreate(); //activity appearance could be changed only by recreation
        prefs.edit().putInt("BackgroundColor", color).apply();
    }
    /**
     * Shows the app name when no drawable is set, otherwise the zoom and the file name: an x scale
     * of 1.5 gives "150% a.svg".
     */
    private void setTitle() {
        String title;
        if (imageView1.getDrawable() == null) {
            title = getResources().getString(R.string.app_name);
        } else {
            float[] floats = new float[9];
            drawMatrix.getValues(floats);
            // drawMatrix only ever gets uniform scales and translations. Its scale X is
            // therefore the zoom factor, and 1.0 shows as "100%".
            title = printFloat(floats[Matrix.MSCALE_X] * 100f, 2) + "% " + svgName;
        }
        getSupportActionBar().setTitle(title);
    }

    /**
     * Runs each time the activity becomes visible. It queues the reopen with createFromStream
     * false, then restores the saved matrix right away. When a load is still running, as after
     * onCreate opened an intent's file, the reopen returns early and the reset posted by that load
     * later replaces the restored matrix.
     */
    @Override
    protected void onStart() {
        super.onStart();
        //Load last file and saved scale and position
        String uriStr = prefs.getString("lastSVG", null);
        // Nothing is restored before the first successful user-opened file, as only that stores
        // "lastSVG".
        if (uriStr != null) {
            Uri uri = Uri.parse(uriStr);
            openSVG(uri, false);

            String matrixStr = prefs.getString("DrawMatrix", null);
            if (matrixStr != null) {
                float[] floats = new float[9];
                // Reads the onPause format of nine values each followed by ";". split drops the
                // trailing empty piece, leaving exactly nine strings.
                String[] str = matrixStr.split(";");
                for (int i = 0; i < 9; i++) {
                    floats[i] = Float.valueOf(str[i]);
                }
                drawMatrix.setValues(floats);
                // Logs the values set and the values read back from the matrix.
                Log.d("MyApp", "DrawMatrix load1 " + Arrays.toString(floats));
                float[] floats2 = new float[9];
                drawMatrix.getValues(floats2);
                Log.d("MyApp", "DrawMatrix load2 " + Arrays.toString(floats2));
                moveImage();
            }
        }
    }

    /**
     * Only calls through to super.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the matrix as text, e.g. identity is "1.0;0.0;0.0;0.0;1.0;0.0;0.0;0.0;1.0;". onStart
     * reads this form.
     */
    @Override
    protected void onPause() {
        super.onPause();

        //Save scale and position
        float[] floats = new float[9];
        drawMatrix.getValues(floats);
        StringBuilder dt = new StringBuilder();
        for (int i = 0; i < 9; i++) {
            dt.append(floats[i]);
            dt.append(";");
        }
        prefs.edit()
                .putString("DrawMatrix", dt.toString())
                .apply();
        Log.d("MyApp", "DrawMatrix save " + dt.toString());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only the first result, the read permission, is checked. A denial, or an empty result
        // array from a cancelled request, shows the explanation dialog instead.
        if (grantResults.length>0
            && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
            if (requestCode == REQUEST_CODE_STORAGE_PERMISSIONS) { //opening an svg file after a permissions granted
                // Retries the pending uri as a user open, so it resets the zoom and is remembered.
                // A null uriToOpen makes openSVG return after its null check.
                openSVG(uriToOpen, true);
            }
        } else {
            new AlertDialog.Builder(dialogContext())
                    .setTitle("Permission request")
                    .setMessage("Data is being opened from general storage. Please confirm read permission request on opening.")
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
        }
    }

    /**
     * Offered only when a file named .svg or .svgz fails to parse; confirming builds the report in
     * email.
     */
    void emailDialog(Uri uri, String errorText) {
        new AlertDialog.Builder(dialogContext())
                .setTitle("Do you want to help?")
                .setMessage("We've checked a lot of static SVG-files and they all displayed correctly in the viewer. Your SVG-file somehow failed to be opened. You could send your file to us and let us to improve the application.")
                .setPositiveButton("Send an Email", (dialog, id) -> email(uri, errorText))
                .setNegativeButton("Cancel", null)
                .show();
    }

    void email(Uri uri, String errorText) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/html");

        // The query uses the text/html type; when a matching activity of a particular mail app is
        // found, the intent targets it directly and skips the chooser.
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(emailIntent, 0);
        boolean known = false;
        for (ResolveInfo info : resInfo) {
            if (info.activityInfo.packageName.equals("com.google.android.gm")) {
                String destPackage = info.activityInfo.name;
                if (destPackage != null && !destPackage.isEmpty()) {
                    emailIntent.setClassName("com.google.android.gm", destPackage);
                    known = true;
                    break;
                }
            }
        }

        String versionName;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName="1.0";
        }
        String to = "support@svgviewer.example";
        String subject = "SVG-file for SVG Viewer";
        String message = "Hi,\n" +
                "\n" +
                "I've got an error on opening the attached SVG-file in SVG-Viewer "+versionName+ ".\n" +
                "\n" +
                errorText + "\n" +
                "\n" +
                "Could  you take a look?\n" +
                "\n" +
                "BR,\n" +
                "The User";
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // This replaces the earlier text/html type, so the intent is sent as text/plain.
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        // The failing file's uri is attached so the receiving app can read it.
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

        if (known) {
            startActivity(emailIntent);
        } else {
            startActivity(Intent.createChooser(emailIntent, "Send email..."));
        }
    }

    private int getThemeColor() {
        // On Lollipop and later the framework attribute is used; on older versions the attribute
        // is looked up by name in this app's package.
        int colorId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                android.R.attr.colorBackground :
                getResources().getIdentifier("colorBackground", "attr", getPackageName());
        TypedValue color = new TypedValue();
        // resolveRefs true follows references, so data holds the final colour value.
        this.getTheme().resolveAttribute(colorId, color, true);
        return color.data;

    }

    /**
     * Formats a byte count with binary units: 0 gives "none", 512 gives "512 Bytes", 1536 gives
     * "1.5 KB", 5242880 gives "5.0 MB". Counts of 1 TiB and up get the "indefinite bytes [n]"
     * text.
     */
    static String bytesToStr(long count){
        if (count == 0) return "none";
        if (count < 1024L)        return String.format(Locale.ROOT, "%d Bytes", count);
        if (count < 1048576L)     return String.format(Locale.ROOT, "%.1f KB", count / 1024f);
        if (count < 1073741824L)  return String.format(Locale.ROOT, "%.1f MB", count / 1048576f);
        if (count < 1099511627776L)
                                  return String.format(Locale.ROOT, "%.1f GB", count / 1073741824f);
        if (count < 0)            return String.format(Locale.ROOT, "%.1f TB", count / 1099511627776f);
                                  return String.format(Locale.ROOT, "indefinite bytes [%d]", count);
    }

    /**
     * Chooses the number of decimals as toMaxPrecision minus the digits before the point, with
     * none for 0 and 1. With toMaxPrecision 2: 150 has 3 digits and prints "150", 50 prints "50",
     * 1.5 has one digit and prints "1.5", and 0.5 gets precision 0 and prints "0.50".
     */
    public static String printFloat(double value, int toMaxPrecision) {
        int precisionNow = getPrecision(value);  //the number of numbers after dot
        String str;
        str = "%." + ((value==0 || value == 1) ? 0 : (precisionNow <= toMaxPrecision ?
                (toMaxPrecision - precisionNow) : 0)) + "f";

        return String.format(Locale.ROOT, str, value);
    }
    /**
     * For a value above 1, counts powers of ten until one reaches the value: 150 gives 3 and 10
     * gives 1. For 0 < value <= 1 it steps down by tenths until one falls below the value, then
     * adds one, so 0.5 gives 0 and 0.05 gives -1. Zero and negative values give 0.
     */
    static int getPrecision(final double value) {
        double d = 1;
        int pow = 0;
        if (value > 1) {
            while (value - d > 0) {
                d = d * 10;
                ++pow;
            }
        } else if (value > 0) {
            while (value - d < 0) {
                d = d * 0.1f;
                --pow;
            }
            ++pow;
        }
        return pow;
    }

}
