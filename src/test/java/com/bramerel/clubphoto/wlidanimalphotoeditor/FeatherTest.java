/*
 * Robolectric tests of FeatherActivity, each reached through openFeatherAfterAStroke. It erases
 * one stroke on Screens.photo() in the eraser, presses Done, and waits until main_img has a
 * drawable. The cut-out travels through the static AppState.currentBitmap. The tests use
 * assertSame to tell whether smoothing made a new bitmap or passed the same object on. release
 * sets a smooth level and then fires the seek bar listener's stop-tracking callback by hand.
 */
package com.bramerel.clubphoto.wlidanimalphotoeditor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.bramerel.clubphoto.wlidanimalphotoeditor.Activity.EraserActivity;
import com.bramerel.clubphoto.wlidanimalphotoeditor.Activity.FeatherActivity;
import com.bramerel.clubphoto.wlidanimalphotoeditor.Activity.MainEditActivity;
import com.bramerel.clubphoto.wlidanimalphotoeditor.Utility.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The feather screen, opened by the eraser's Done on Screens.photo() with one stroke erased.
 */
@RunWith(RobolectricTestRunner.class)
public class FeatherTest {
    private static final int RED = Color.rgb(255, 0, 0);

    @Test
    public void showsTheEraserCutOutOverTheFirstBackground() throws Exception {
        // The cut-out keeps the erased hole at (150,125). The 320x365 background under it has the
        // colour of the last entry in the cycle tested below.
        FeatherActivity feather = openFeatherAfterAStroke();
        Bitmap shown = shown(feather, R.id.main_img);
        assertEquals(0, Color.alpha(shown.getPixel(150, 125)));
        assertEquals(RED, shown.getPixel(20, 20));
        Bitmap background = shown(feather, R.id.tbg_img);
        assertEquals("320x365", background.getWidth() + "x" + background.getHeight());
        assertEquals(0xFFCFD8DC, background.getPixel(10, 10));
    }

    @Test
    public void backgroundButtonCyclesTheFiveBackgroundsAndItsIcon() throws Exception {
        FeatherActivity feather = openFeatherAfterAStroke();
        ImageView button = feather.findViewById(R.id.imgbgtransparent);
        // Starting from that background, each click moves one step, the fifth returns to the
        // start, and the button's icon changes in step.
        int[] backgrounds = {0xFF000000, 0xFF00C853, 0xFF808080, 0xFFFFFFFF, 0xFFCFD8DC};
        int[] icons = {R.drawable.icon_bg_black, R.drawable.icon_bg_green, R.drawable.icon_gray_bg,
                R.drawable.icon_bg_white, R.drawable.icon_bg_transparent};
        for (int i = 0; i < 5; i++) {
            button.performClick();
            assertEquals(backgrounds[i], shown(feather, R.id.tbg_img).getPixel(10, 10));
            assertEquals(icons[i], shadowOf(button.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void smoothShowsThePhotoWithinASoftInsetEdgeAndZeroHandsOnTheCutOutAsItCame() throws Exception {
        FeatherActivity feather = openFeatherAfterAStroke();
        // At smooth level 6, x 2 is fully clear, x 8 partly clear and x 40 unchanged, so the edge
        // fades inward from the border; the erased hole stays clear.
        Bitmap smooth = release(feather, 6);
        assertEquals(0, Color.alpha(smooth.getPixel(2, 100)));
        int edge = Color.alpha(smooth.getPixel(8, 100));
        assertTrue("soft edge alpha " + edge, edge > 0 && edge < 255);
        assertEquals(RED, smooth.getPixel(40, 100));
        assertEquals(0, Color.alpha(smooth.getPixel(150, 125)));

        Bitmap cutOut = AppState.currentBitmap;
        // Level 0 gives back the very bitmap held in AppState.currentBitmap, and Done then leaves
        // that same object in place.
        assertSame(cutOut, release(feather, 0));
        shadowOf(feather).clickMenuItem(R.id.menu_done);
        Screens.settle(feather::isFinishing);
        assertSame(cutOut, AppState.currentBitmap);
    }

    @Test
    public void doneOpensTheMainEditorWithTheSmoothedCutOut() throws Exception {
        FeatherActivity feather = openFeatherAfterAStroke();
        Bitmap smooth = release(feather, 6);
        shadowOf(feather).clickMenuItem(R.id.menu_done);
        Screens.settle(feather::isFinishing);
        Intent editor = shadowOf(feather).getNextStartedActivity();
        assertEquals(MainEditActivity.class.getName(), editor.getComponent().getClassName());
        // The editor receives AppState.imageUri as data and, through AppState, the identical
        // smoothed bitmap.
        assertEquals(AppState.imageUri, editor.getData());
        assertSame(smooth, AppState.currentBitmap);
    }

    @Test
    public void backReopensTheEraserOnTheCutOutItHad() throws Exception {
        FeatherActivity feather = openFeatherAfterAStroke();
        // Home finishes this screen and reopens the eraser with isFromMain true, editing the
        // current cut-out rather than the raw photo.
        shadowOf(feather).clickMenuItem(android.R.id.home);
        assertTrue(feather.isFinishing());
        EraserActivity eraser = Screens.next(feather, EraserActivity.class);
        assertTrue(eraser.getIntent().getBooleanExtra("isFromMain", false));
        Bitmap editing = Screens.editor(eraser).getFinalBitmap();
        assertEquals(0, Color.alpha(editing.getPixel(150, 125)));
        assertEquals(RED, editing.getPixel(20, 20));
    }

    private static FeatherActivity openFeatherAfterAStroke() throws Exception {
        EraserActivity eraser = Screens.openEraser(Screens.photo());
        eraser.findViewById(R.id.erase_btn).performClick();
        Screens.touch(Screens.editor(eraser), 100, 200, 200, 200);
        shadowOf(eraser).clickMenuItem(R.id.menu_done);
        FeatherActivity feather = Screens.next(eraser, FeatherActivity.class);
        // The cut-out appears only after loading, so the helper waits for main_img's drawable.
        Screens.settle(() -> ((ImageView) feather.findViewById(R.id.main_img)).getDrawable() != null);
        return feather;
    }

    private static Bitmap release(FeatherActivity feather, int level) {
        SeekBar bar = feather.findViewById(R.id.seekbar_smooth);
        bar.setProgress(level);
        // setProgress does not call onStopTrackingTouch, so the listener's callback is invoked
        // directly to apply the level.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        return shown(feather, R.id.main_img);
    }

    private static Bitmap shown(FeatherActivity feather, int id) {
        return ((BitmapDrawable) ((ImageView) feather.findViewById(id)).getDrawable()).getBitmap();
    }
}
