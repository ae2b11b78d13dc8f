/*
 * Exercises the main editor, reached through the full eraser, feather screen and editor flow that
 * Screens.openMainEdit runs for each test. The checks read pixels: of the shown background, of
 * bitmaps rendered from views by drawn, and of the JPEG saved on Done. They also check the intents
 * the editor starts. The background is random on open, so its colour is matched against the frame
 * drawables sampled at one pixel. Saved pixels are compared with a tolerance because JPEG encoding
 * shifts colours.
 */
package com.bramerel.clubphoto.wlidanimalphotoeditor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bramerel.clubphoto.playApps.FileUtils;
import com.bramerel.clubphoto.playApps.StartAppActivity;
import com.bramerel.clubphoto.wlidanimalphotoeditor.Activity.FeatherActivity;
import com.bramerel.clubphoto.wlidanimalphotoeditor.Activity.MainEditActivity;
import com.bramerel.clubphoto.wlidanimalphotoeditor.Activity.ShareActivity;
import com.bramerel.clubphoto.wlidanimalphotoeditor.Utility.AppState;
import com.bramerel.clubphoto.wlidanimalphotoeditor.view.StickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main editor, opened by the feather screen's Done on Screens.photo(). Backgrounds (300 x 300)
 * fit its 318 x 363 box as 318 x 318; the cut-out (320 x 350) is centred over them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainEditTest {
    /**
     * Matches the red of the left block in Screens.photo and of LaunchTest.writeImage.
     */
    private static final int RED = Color.rgb(255, 0, 0);

    @Test
    public void opensOnARandomBackgroundWithTheCutOutThatDragsAndPinches() throws Exception {
        MainEditActivity editor = Screens.openMainEdit();
        Bitmap background = shown(editor, R.id.image);
        assertEquals("318x318", background.getWidth() + "x" + background.getHeight());
        assertEquals(318, canvas(editor).getLayoutParams().width);
        boolean known = false;
        // The background is chosen at random, so the test only requires its pixel 150,150 to equal
        // that pixel of some drawable in FileUtils.frameResIds.
        for (int id : FileUtils.frameResIds) {
            known |= colour(editor, id) == background.getPixel(150, 150);
        }
        assertTrue(known);
        ImageView cutOut = editor.findViewById(R.id.erased_image);
        // assertSame: the view shows the shared AppState bitmap object itself.
        assertSame(AppState.currentBitmap, ((BitmapDrawable) cutOut.getDrawable()).getBitmap());

        // Down at 100,100, move to 150,120, up there: the translation equals the finger's offset,
        // 50 and 20.
        Screens.touch(cutOut, 100, 100, 150, 120, 150, 120);
        assertEquals(50f, cutOut.getTranslationX(), 0.01f);
        assertEquals(20f, cutOut.getTranslationY(), 0.01f);
        // A single finger down and up at one point must leave the scale at 1.
        Screens.touch(cutOut, 100, 100, 100, 100);
        assertEquals(1f, cutOut.getScaleX(), 0.01f);
    }

    @Test
    public void frameStripSetsTheTappedBackgroundAndSizesTheCanvas() throws Exception {
        MainEditActivity editor = Screens.openMainEdit();
        // Set to MATCH_PARENT first, so the 318 read afterwards can only come from the tap.
        canvas(editor).setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        RecyclerView frames = editor.findViewById(R.id.frame_recycleview);
        Screens.settle(() -> frames.getChildCount() > 2);
        // Child 2 of the strip maps to bg3, and the tapped frame keeps the 318 x 318 box.
        frames.getChildAt(2).performClick();
        assertEquals(colour(editor, R.drawable.bg3), shown(editor, R.id.image).getPixel(10, 10));
        assertEquals(318, canvas(editor).getLayoutParams().width);
        assertEquals(318, canvas(editor).getLayoutParams().height);
    }

    @Test
    public void colourPickerPaintsTheCanvasTheChosenColour() throws Exception {
        MainEditActivity editor = Screens.openMainEdit();
        editor.findViewById(R.id.colorback).performClick();
        // Column 4 of the full-hue row is expected to give hue 120 at full saturation and value, a
        // pure green.
        Screens.chooseColour(0, 4);
        int chosen = Color.HSVToColor(new float[]{120f, 1f, 1f});
        assertEquals(chosen, ((ColorDrawable) canvas(editor).getBackground()).getColor());
        // shown calls getBitmap on the drawable, so this passes only while the image view keeps a
        // BitmapDrawable whose bitmap is null.
        assertEquals(null, shown(editor, R.id.image));
    }

    @Test
    public void galleryAndCameraImagesBecomeTheBackgroundAndAnUnreadableOneIsRefused() throws Exception {
        MainEditActivity editor = Screens.openMainEdit();
        editor.findViewById(R.id.gal1).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The 160 x 175 photo fitted to width 318 gives 318 * 175 / 160 = 347.8, which becomes
        // 348, and the canvas takes that height.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Screens.photo()));
        assertEquals("318x348", shown(editor, R.id.image).getWidth() + "x" + shown(editor, R.id.image).getHeight());
        assertEquals(348, canvas(editor).getLayoutParams().height);

        editor.findViewById(R.id.gal1).performClick();
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/nowhere.png"))));
        assertEquals(editor.getString(R.string.import_error), ShadowToast.getTextOfLatestToast());

        editor.findViewById(R.id.cam1).performClick();
        Intent capture = shadowOf(editor).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The editor's camera writes to temp1.jpg, a different file from the launch screen's
        // temp.jpg.
        assertEquals("temp1.jpg", new File(output.getPath()).getName());
        LaunchTest.writeImage(new File(output.getPath()));
        shadowOf(editor).receiveResult(capture, Activity.RESULT_OK, new Intent());
        // writeImage's 40 x 20 red image at width 318 gives height 159.
        assertEquals("318x159", shown(editor, R.id.image).getWidth() + "x" + shown(editor, R.id.image).getHeight());
        assertEquals(RED, shown(editor, R.id.image).getPixel(100, 100));
    }

    @Test
    public void stickersAreAddedMovedScaledTurnedAndDeleted() throws Exception {
        MainEditActivity editor = Screens.openMainEdit();
        editor.findViewById(R.id.imgSticker).performClick();
        RecyclerView strip = editor.findViewById(R.id.sticker_recycleview);
        assertEquals(View.VISIBLE, strip.getVisibility());
        Screens.settle(() -> strip.getChildCount() > 1);
        int before = canvas(editor).getChildCount();
        strip.getChildAt(1).performClick();
        // The new sticker is appended as the canvas's last child, at the index the count had
        // before the tap.
        StickerView square = (StickerView) canvas(editor).getChildAt(before);
        Screens.settle(() -> square.getWidth() > 0);
        int blue = 0xFF1E88E5;
        // Child 1 of the strip is a blue square; 159,159 is the centre of its rendered view.
        assertEquals(blue, drawn(square).getPixel(159, 159));
        // A touch at 20,20, away from the square, is not consumed, so it can reach views below.
        assertFalse(square.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 20, 20, 0)));

        // Dragging 30 right and 10 down moves the centre to 189,169: x 225 is now blue, while x
        // 130, left of the moved square, is transparent.
        Screens.touch(square, 159, 159, 189, 169, 189, 169);
        assertEquals(blue, drawn(square).getPixel(225, 169));
        assertEquals(0, Color.alpha(drawn(square).getPixel(130, 169)));
        // The corner handle, from 48,48 off the centre to 0,136: twice the size, a quarter turn.
        Screens.touch(square, 237, 217, 189, 305, 189, 305);
        // Pixels 89 above and 101 right of the centre 189,169 must now be covered by the enlarged
        // square.
        assertEquals(blue, drawn(square).getPixel(189, 80));
        assertEquals(blue, drawn(square).getPixel(290, 169));

        // Child 0 adds a second sticker; its pixel 111,111, 48 up and left of its centre 159,159,
        // is red while the sticker is selected.
        strip.getChildAt(0).performClick();
        StickerView circle = (StickerView) canvas(editor).getChildAt(before + 1);
        Screens.settle(() -> circle.getWidth() > 0);
        assertEquals(Color.RED, drawn(circle).getPixel(111, 111));
        canvas(editor).performClick();
        // A tap on the canvas deselects it, and that pixel turns transparent.
        assertEquals(0, Color.alpha(drawn(circle).getPixel(111, 111)));
        // A tap on the centre selects it again, then a tap at 111,111 removes it: the count drops
        // back and the square keeps its index.
        Screens.touch(circle, 159, 159, 159, 159);
        Screens.touch(circle, 111, 111, 111, 111);
        assertEquals(before + 1, canvas(editor).getChildCount());
        assertSame(square, canvas(editor).getChildAt(before));
    }

    @Test
    public void doneSavesTheCanvasAsAJpegAndSharesIt() throws Exception {
        MainEditActivity editor = Screens.openMainEdit();
        // Sampled before anything moves, so it is a background pixel.
        int backdrop = shown(editor, R.id.image).getPixel(10, 10);
        // The cut-out is dragged 100 right; the square added next is dragged 80 left, to centre
        // 79,159.
        Screens.touch(editor.findViewById(R.id.erased_image), 100, 100, 200, 100, 200, 100);
        editor.findViewById(R.id.imgSticker).performClick();
        RecyclerView strip = editor.findViewById(R.id.sticker_recycleview);
        Screens.settle(() -> strip.getChildCount() > 1);
        strip.getChildAt(1).performClick();
        StickerView square = (StickerView) canvas(editor).getChildAt(canvas(editor).getChildCount() - 1);
        Screens.settle(() -> square.getWidth() > 0);
        Screens.touch(square, 159, 159, 79, 159, 79, 159);

        shadowOf(editor).clickMenuItem(R.id.menu_done);
        // Saving finishes the editor before ShareActivity is read, so the test waits on
        // isFinishing.
        Screens.settle(editor::isFinishing);
        ShareActivity share = Screens.next(editor, ShareActivity.class);
        File saved = new File(share.getIntent().getStringExtra("path"));
        assertEquals(new File(StartAppActivity.saveFolderPath).getCanonicalPath(), saved.getParentFile().getCanonicalPath());
        // The name is eight digits, an underscore, six digits, then .jpeg.
        assertTrue(saved.getName(), saved.getName().matches("\\d{8}_\\d{6}\\.jpeg"));
        assertTrue(saved.getPath().contains("/Pictures/" + editor.getString(R.string.app_name) + "/"));
        Bitmap jpeg = BitmapFactory.decodeFile(saved.getPath());
        assertEquals("318x318", jpeg.getWidth() + "x" + jpeg.getHeight());
        // 10,300 lies left of the moved cut-out and below the square.
        assertClose(backdrop, jpeg.getPixel(10, 300));
        // Canvas 200,60 maps back through the 100 px drag and the centring of 320 over 318 (x
        // offset -1) and 350 over 318 (y offset -16) to 101,76 of the cut-out. That point is
        // inside its left red block of 0 to 160 by 0 to 200.
        assertClose(RED, jpeg.getPixel(200, 60));
        assertClose(0xFF1E88E5, jpeg.getPixel(79, 159));
        // 31,111 is 48 up and left of the square's centre, where a selected sticker draws its red
        // control. The saved image must show background there, which the moved cut-out no longer
        // covers.
        assertClose(backdrop, jpeg.getPixel(31, 111));

        share.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        // The share chooser wraps an ACTION_SEND whose stream Uri must give the saved file's path.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(saved.getPath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        share.onBackPressed();
        // Back from sharing returns to the launch activity.
        assertEquals(StartAppActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backReturnsToTheFeatherScreenWithThePhoto() throws Exception {
        MainEditActivity editor = Screens.openMainEdit();
        Uri photo = editor.getIntent().getData();
        // The toolbar's home item must return to FeatherActivity with the same photo Uri and
        // finish the editor.
        shadowOf(editor).clickMenuItem(android.R.id.home);
        Intent feather = shadowOf(editor).getNextStartedActivity();
        assertEquals(FeatherActivity.class.getName(), feather.getComponent().getClassName());
        assertEquals(photo, feather.getData());
        assertNotEquals(null, photo);
        assertTrue(editor.isFinishing());
    }

    static RelativeLayout canvas(MainEditActivity editor) {
        // The RelativeLayout holding background, cut-out and stickers; its layout params carry the
        // canvas size.
        return editor.findViewById(R.id.rel);
    }

    private static Bitmap shown(Activity activity, int id) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }

    private static int colour(Activity activity, int drawable) {
        // Decodes the resource afresh and samples pixel 150,150, near the middle of a 300 x 300
        // drawable.
        return BitmapFactory.decodeResource(activity.getResources(), drawable).getPixel(150, 150);
    }

    private static Bitmap drawn(View view) {
        // Renders the view at its own size into a new bitmap, so coordinates are view-local. It
        // needs a laid-out view of non-zero size, which the tests wait for.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void assertClose(int expected, int actual) {
        // Sums the absolute R, G and B differences and ignores alpha; under 24 passes. For
        // example, 255,0,0 against 245,6,3 gives 19.
        int off = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(Integer.toHexString(expected) + " ~ " + Integer.toHexString(actual), off < 24);
    }
}
