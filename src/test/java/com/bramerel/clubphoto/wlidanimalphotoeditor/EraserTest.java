/*
 * Robolectric tests of EraserActivity that drive its EditorView with synthetic touches from
 * Screens and then read pixels from getFinalBitmap. As the assertions show, Screens.photo has red
 * near the top, a darker red on the right and green near the bottom. Because of the 75 px lift, a
 * touch at y 200 edits around y 125. Each tool button sets the mode before its touches, and undo,
 * redo, Done and leaving are reached through menu items and dialogs.
 */
package com.bramerel.clubphoto.wlidanimalphotoeditor;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bramerel.clubphoto.playApps.StartAppActivity;
import com.bramerel.clubphoto.wlidanimalphotoeditor.Activity.EraserActivity;
import com.bramerel.clubphoto.wlidanimalphotoeditor.Activity.FeatherActivity;
import com.bramerel.clubphoto.wlidanimalphotoeditor.Utility.AppState;
import com.bramerel.clubphoto.wlidanimalphotoeditor.view.EditorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The eraser, opened from the launch screen's gallery pick of Screens.photo(). The brush works 75
 * px above the finger, with radius 20 and threshold 30, the screen's defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class EraserTest {
    /**
     * Exact colours for the pixel checks; DARK_RED is 40 away from RED in the red channel, so it
     * survives auto erase at threshold 30 but not at 40.
     */
    private static final int RED = Color.rgb(255, 0, 0);
    private static final int DARK_RED = Color.rgb(215, 0, 0);
    private static final int GREEN = Color.rgb(0, 200, 0);

    @Test
    public void importShowsTheSpinnerThenThePhotoFittedToTheCanvas() throws Exception {
        // After a second of idling the ProgressDialog is still showing, before any editor exists;
        // the settled bitmap is 320x350 with known colours at known points.
        EraserActivity eraser = Screens.pick(Screens.photo());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Screens.settle(() -> Screens.editor(eraser) != null);
        Bitmap shown = Screens.editor(eraser).getFinalBitmap();
        assertEquals("320x350", shown.getWidth() + "x" + shown.getHeight());
        assertEquals(RED, shown.getPixel(20, 20));
        assertEquals(GREEN, shown.getPixel(160, 330));
    }

    @Test
    public void unreadableImageGivesTheImportErrorAndCloses() throws Exception {
        // A path that does not exist makes the import fail, and the screen shows import_error as a
        // toast and finishes.
        EraserActivity eraser = Screens.pick(Uri.fromFile(new File("/nowhere/missing.png")));
        Screens.settle(eraser::isFinishing);
        assertEquals(eraser.getString(R.string.import_error), ShadowToast.getTextOfLatestToast());
        assertTrue(eraser.isFinishing());
    }

    @Test
    public void eraseMakesTheStrokeTransparentAtTheOffset() throws Exception {
        EraserActivity eraser = Screens.openEraser(Screens.photo());
        eraser.findViewById(R.id.erase_btn).performClick();
        EditorView editor = Screens.editor(eraser);
        // Drags from (100,200) to (200,200). With the 75 px lift the stroke runs along y 125, so y
        // 125 and y 140 (within radius 20) are cleared, y 150 (25 px off) keeps its red, and x 60
        // lies before the stroke's start.
        Screens.touch(editor, 100, 200, 150, 200, 200, 200);
        Bitmap result = editor.getFinalBitmap();
        assertEquals(0, Color.alpha(result.getPixel(150, 125)));
        assertEquals(0, Color.alpha(result.getPixel(150, 140)));
        assertEquals(RED, result.getPixel(150, 150));
        assertEquals(RED, result.getPixel(150, 180));
        assertEquals(RED, result.getPixel(60, 125));
    }

    @Test
    public void autoClearsThePlainAreaAndAHigherThresholdClearsMore() throws Exception {
        EraserActivity eraser = Screens.openEraser(Screens.photo());
        eraser.findViewById(R.id.auto_btn).performClick();
        EditorView editor = Screens.editor(eraser);
        // A tap at (60,175) samples (60,100) and clears pixels near that colour, including
        // (150,10); (250,100), 40 off in red, survives at threshold 30.
        Screens.touch(editor, 60, 175, 60, 175);
        Bitmap result = editor.getFinalBitmap();
        assertEquals(0, Color.alpha(result.getPixel(60, 100)));
        assertEquals(0, Color.alpha(result.getPixel(150, 10)));
        assertEquals(DARK_RED, result.getPixel(250, 100));

        ((SeekBar) eraser.findViewById(R.id.threshold_seekbar)).setProgress(40);
        result = editor.getFinalBitmap();
        assertEquals(0, Color.alpha(result.getPixel(250, 100)));
        assertEquals(GREEN, result.getPixel(160, 300));
    }

    @Test
    public void lassoCutsInsideOrOutsideThePath() throws Exception {
        EraserActivity eraser = Screens.openEraser(Screens.photo());
        eraser.findViewById(R.id.lasso_btn).performClick();
        EditorView editor = Screens.editor(eraser);
        // A closed path whose last point repeats the first. With the lift, it encloses about x
        // 40–120 and y 40–120, so (80,80) is inside and (20,80) outside.
        float[] square = {40, 115, 120, 115, 120, 195, 40, 195, 40, 115};
        eraser.findViewById(R.id.inside_cut_lay).performClick();
        Screens.touch(editor, square);
        Bitmap inside = editor.getFinalBitmap();
        assertEquals(0, Color.alpha(inside.getPixel(80, 80)));
        assertEquals(RED, inside.getPixel(20, 80));

        // Undo restores the photo before the second cut, so both cuts start from the same image.
        editor.undo();
        eraser.findViewById(R.id.outside_cut_lay).performClick();
        Screens.touch(editor, square);
        Bitmap outside = editor.getFinalBitmap();
        assertEquals(RED, outside.getPixel(80, 80));
        assertEquals(0, Color.alpha(outside.getPixel(20, 80)));
        assertEquals(0, Color.alpha(outside.getPixel(160, 300)));
    }

    @Test
    public void restoreBringsErasedPixelsBackAndShowsTheTintedPreviewOnlyThen() throws Exception {
        EraserActivity eraser = Screens.openEraser(Screens.photo());
        // The preview is the first child of relative_main; it is visible only while restore is the
        // active tool.
        View preview = ((android.view.ViewGroup) eraser.findViewById(R.id.relative_main)).getChildAt(0);
        EditorView editor = Screens.editor(eraser);
        eraser.findViewById(R.id.erase_btn).performClick();
        assertEquals(View.GONE, preview.getVisibility());
        Screens.touch(editor, 100, 200, 200, 200);
        assertEquals(0, Color.alpha(editor.getFinalBitmap().getPixel(150, 125)));

        eraser.findViewById(R.id.restore_btn).performClick();
        assertEquals(View.VISIBLE, preview.getVisibility());
        Screens.touch(editor, 100, 200, 200, 200);
        // Restoring over the erased stroke brings back the original red.
        assertEquals(RED, editor.getFinalBitmap().getPixel(150, 125));
        eraser.findViewById(R.id.auto_btn).performClick();
        assertEquals(View.GONE, preview.getVisibility());
    }

    @Test
    public void zoomDragsAndPinchesTheCanvasWithEditingOff() throws Exception {
        EraserActivity eraser = Screens.openEraser(Screens.photo());
        eraser.findViewById(R.id.erase_btn).performClick();
        eraser.findViewById(R.id.zoom_btn).performClick();
        View main = eraser.findViewById(R.id.relative_main);
        // With zoom on, touches move the container rather than the image: a drag of (30,40)
        // becomes relative_main's translation, and the pixel at (100,125) stays red.
        Screens.touch(main, 100, 200, 130, 240, 130, 240);
        assertEquals(30f, main.getTranslationX(), 0.01f);
        assertEquals(40f, main.getTranslationY(), 0.01f);
        assertEquals(RED, Screens.editor(eraser).getFinalBitmap().getPixel(100, 125));

        // The second finger goes down at x 150, 50 px from the first at 100; moving it to 200
        // doubles the spread, so the pinch scales by 2.
        MotionEvent.PointerProperties[] ids = {pointer(0), pointer(1)};
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The pointer index 1 is packed into the action's high bits, marking the second finger as
        // the one going down.
        main.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ids, 100, 150));
        main.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, ids, 100, 200));
        assertEquals(2f, main.getScaleX(), 0.01f);
    }

    @Test
    public void undoAndRedoStepBackAndForth() throws Exception {
        EraserActivity eraser = Screens.openEraser(Screens.photo());
        eraser.findViewById(R.id.erase_btn).performClick();
        EditorView editor = Screens.editor(eraser);
        Screens.touch(editor, 100, 200, 200, 200);
        shadowOf(eraser).clickMenuItem(R.id.menu_undo);
        // Undo and redo are waited on rather than checked at once, which allows them to finish
        // asynchronously.
        Screens.settle(() -> editor.getFinalBitmap().getPixel(150, 125) == RED);
        shadowOf(eraser).clickMenuItem(R.id.menu_redo);
        Screens.settle(() -> Color.alpha(editor.getFinalBitmap().getPixel(150, 125)) == 0);
    }

    @Test
    public void doneHandsTheCutOutToTheFeatherScreen() throws Exception {
        Uri photo = Screens.photo();
        EraserActivity eraser = Screens.openEraser(photo);
        eraser.findViewById(R.id.erase_btn).performClick();
        Screens.touch(Screens.editor(eraser), 100, 200, 200, 200);
        // Done passes the edited bitmap through AppState.currentBitmap, while the feather screen
        // receives the original photo's Uri as its data.
        shadowOf(eraser).clickMenuItem(R.id.menu_done);
        android.content.Intent feather = shadowOf(eraser).getNextStartedActivity();
        assertEquals(FeatherActivity.class.getName(), feather.getComponent().getClassName());
        assertEquals(photo, feather.getData());
        assertEquals(0, Color.alpha(AppState.currentBitmap.getPixel(150, 125)));
        assertTrue(eraser.isFinishing());
    }

    @Test
    public void leavingAsksFirstAndYesReturnsToTheStart() throws Exception {
        EraserActivity eraser = Screens.openEraser(Screens.photo());
        // Back asks with leave_page_msg; No only closes the dialog, while Yes after the toolbar's
        // home item opens the start screen and finishes.
        eraser.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(eraser.getString(R.string.leave_page_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(eraser.isFinishing());

        shadowOf(eraser).clickMenuItem(android.R.id.home);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StartAppActivity.class.getName(), shadowOf(eraser).getNextStartedActivity().getComponent().getClassName());
        assertTrue(eraser.isFinishing());
    }

    private static MotionEvent.PointerProperties pointer(int id) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.id = id;
        return properties;
    }

    /**
     * Both fingers sit at y 100, so only their x distance changes between events; the two 1
     * arguments are the x and y precision.
     */
    private static MotionEvent twoFingers(int action, MotionEvent.PointerProperties[] ids, float x1, float x2) {
        MotionEvent.PointerCoords a = new MotionEvent.PointerCoords();
        MotionEvent.PointerCoords b = new MotionEvent.PointerCoords();
        a.x = x1;
        a.y = 100;
        b.x = x2;
        b.y = 100;
        return MotionEvent.obtain(0, 10, action, 2, ids, new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
