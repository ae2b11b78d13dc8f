/*
 * Checks two helpers. ImageUtils.scaleBitmap is checked against fixed input and output sizes, and
 * AppState.isAllowed is checked before and after Robolectric grants the runtime permissions.
 */
package com.bramerel.clubphoto.wlidanimalphotoeditor;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;

import com.bramerel.clubphoto.wlidanimalphotoeditor.Utility.AppState;
import com.bramerel.clubphoto.wlidanimalphotoeditor.Utility.ImageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Test
    public void scaleBitmapFitsTheBoxKeepingTheAspect() {
        // A 1200x600 image in a 300x300 box is limited by its width, factor 0.25, giving 300x150.
        // A 20x30 image grows by a factor of 10 to 200x300, so small images are scaled up, not
        // left as they are.
        assertSize(300, 150, ImageUtils.scaleBitmap(Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888), 300, 300));
        assertSize(200, 300, ImageUtils.scaleBitmap(Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888), 300, 300));
        // At 200x600 the height limits, factor 0.5, giving 100x300.
        assertSize(100, 300, ImageUtils.scaleBitmap(Bitmap.createBitmap(200, 600, Bitmap.Config.ARGB_8888), 300, 300));
    }

    @Test
    public void isAllowedOnlyWithTheGrantAndAsksForTheMissingPermissions() throws Exception {
        Activity activity = Screens.launch();
        // A fresh launch holds no grant, so the check must fail; the last permission request
        // recorded for the activity must then cover camera, read storage and write storage.
        assertFalse(AppState.isAllowed(activity));
        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.containsAll(Arrays.asList(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        Screens.grantPermissions();
        assertTrue(AppState.isAllowed(activity));
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        // Compares one "WxH" string, so a failure reports both dimensions at once.
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
