/*
 * Helpers that drive the app as a user would. launch builds the activity the manifest names, and
 * pick, openEraser, openFeather and openMainEdit feed each screen's result into the next. settle
 * advances the main looper alongside real time until a condition holds. Helpers that read a
 * started activity take its intent off the shadow's queue, so one intent cannot be read twice. The
 * same class holds the test photo, the colour-picker tap, synthetic touch sequences and a minimal
 * media provider registered on every launch.
 */
package com.bramerel.clubphoto.wlidanimalphotoeditor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bramerel.clubphoto.wlidanimalphotoeditor.Activity.EraserActivity;
import com.bramerel.clubphoto.wlidanimalphotoeditor.Activity.FeatherActivity;
import com.bramerel.clubphoto.wlidanimalphotoeditor.Activity.MainEditActivity;
import com.bramerel.clubphoto.wlidanimalphotoeditor.view.EditorView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the start as Android does it, letting the app run until it settles, and
 * opening the screen that a screen started.
 */
public final class Screens {

    /**
     * Serves the apps list and starts the launcher activity that the manifest names.
     */
    public static Activity launch() throws Exception {
        // Called on every launch; the launch screen's app list comes from what this serves.
        AppsServer.start();
        // Registers MediaStoreScan under the media authority, so calls the framework makes there
        // get an answer.
        Robolectric.setupContentProvider(MediaStoreScan.class, MediaStore.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        // The package manager's launch intent comes from the manifest, so tests follow whichever
        // activity it names.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, resume and visible, so views are laid out when this returns.
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    public static void grantPermissions() {
        // Camera and both storage permissions; pick grants them again because MainEditTest has no
        // @Before.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Runs the main looper, its clock keeping pace, while background threads go on, until done
     * holds; fails after 20 s.
     */
    public static void settle(BooleanSupplier done) throws InterruptedException {
        // A wall-clock deadline, since this loop itself advances the looper's clock.
        long end = System.currentTimeMillis() + 20000;
        // Checked before the first idle, so a condition that already holds returns at once.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not settle");
            }
            // The real sleep lets background threads progress; the equal idleFor then runs
            // main-thread work and any delayed posts that have become due.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Creates the activity that from started last, checking that it is the one expected.
     */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        // Takes the intent off the shadow's queue, so a second call sees the next one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Built with that same intent, so its data and extras reach the new activity.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /**
     * The test photo, 160 x 175, which the eraser fits to its 320 x 350 canvas at twice the size:
     * above y 100 its left half is red and its right half a darker red (40 apart in R); below,
     * green.
     */
    public static Uri photo() throws Exception {
        Bitmap photo = Bitmap.createBitmap(160, 175, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        Paint paint = new Paint();
        canvas.drawColor(Color.rgb(0, 200, 0));
        paint.setColor(Color.rgb(255, 0, 0));
        canvas.drawRect(0, 0, 80, 100, paint);
        paint.setColor(Color.rgb(215, 0, 0));
        canvas.drawRect(80, 0, 160, 100, paint);
        // Always the same cache file; each call overwrites it.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Picks the image from the launch screen's gallery: the eraser that it opens.
     */
    public static EraserActivity pick(Uri image) throws Exception {
        grantPermissions();
        Activity start = launch();
        start.findViewById(R.id.c_playcreation).performClick();
        // The gallery result is answered against the chooser intent that was started.
        Intent chooser = shadowOf(start).getNextStartedActivityForResult().intent;
        shadowOf(start).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        return next(start, EraserActivity.class);
    }

    /**
     * Picks the image and waits until the eraser shows it.
     */
    public static EraserActivity openEraser(Uri image) throws Exception {
        EraserActivity eraser = pick(image);
        // The eraser adds its editor view after start; waiting for it keeps callers from touching
        // a screen not yet built.
        settle(() -> editor(eraser) != null);
        return eraser;
    }

    /**
     * Taps a swatch of the colour picker that is showing (row 0 holds the full hues) and OK.
     */
    public static void chooseColour(int row, int column) {
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The custom view's first child holds the rows; its child 0 is not a swatch row, hence row
        // + 1.
        ViewGroup rows = (ViewGroup) ((ViewGroup) picker.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        ((ViewGroup) rows.getChildAt(row + 1)).getChildAt(column).performClick();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the OK click posted, so the chosen colour is applied before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static EditorView editor(EraserActivity eraser) {
        RelativeLayout main = eraser.findViewById(R.id.relative_main);
        // relative_main gets its second child only once the editor view is added; until then this
        // returns null.
        return main.getChildCount() == 2 ? (EditorView) main.getChildAt(1) : null;
    }

    /**
     * The photo through the eraser (untouched) and its Done.
     */
    public static FeatherActivity openFeather() throws Exception {
        EraserActivity eraser = openEraser(photo());
        shadowOf(eraser).clickMenuItem(R.id.menu_done);
        return next(eraser, FeatherActivity.class);
    }

    /**
     * The photo through the eraser and the feather screen's Done, once the ad stand-in fails.
     */
    public static MainEditActivity openMainEdit() throws Exception {
        FeatherActivity feather = openFeather();
        shadowOf(feather).clickMenuItem(R.id.menu_done);
        settle(feather::isFinishing);
        MainEditActivity editor = next(feather, MainEditActivity.class);
        // Waits until the background image has a drawable, which is set after setup returns.
        settle(() -> ((android.widget.ImageView) editor.findViewById(R.id.image)).getDrawable() != null);
        return editor;
    }

    /**
     * A finger down at the first point, moving through the others and up at the last.
     */
    public static void touch(View view, float... xy) {
        long time = 0;
        for (int i = 0; i < xy.length; i += 2) {
            // The first pair is DOWN, the last pair UP and the rest MOVE; with a single pair, as
            // in touch(v, 100, 100), the only event is DOWN.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Event times run 10, 20, 30 ms and so on, so each event follows the one before.
            MotionEvent event = MotionEvent.obtain(0, time += 10, action, xy[i], xy[i + 1], 0);
            view.dispatchTouchEvent(event);
            // Recycled right after dispatch, so a view must not keep the event.
            event.recycle();
        }
    }

    /**
     * The device's media store as far as the framework asks it when a file: Uri leaves the app
     * (targetSdkVersion 23): scanning a file answers a Uri that reads it.
     */
    public static class MediaStoreScan extends ContentProvider {
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            // Every call, whatever its method, answers a file Uri for the path it was given.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        public boolean onCreate() {
            // true tells the framework the provider loaded.
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Nothing is stored; every data operation returns null or 0.
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
