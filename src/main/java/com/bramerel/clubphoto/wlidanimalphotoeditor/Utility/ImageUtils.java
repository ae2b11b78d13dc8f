/*
 * Stateless static helpers: a two-pass sampled decode for picked images, exact and aspect-fitting
 * scaling, dp-to-pixel conversion, and flattening a transparent capture onto white before JPEG
 * saving.
 */
package com.bramerel.clubphoto.wlidanimalphotoeditor.Utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decoding, scaling and unit helpers shared by the editing screens.
 */
public class ImageUtils {

    /**
     * Decodes the image behind a content: or file: Uri, sampled down by powers of two while both
     * sides stay at least size. Null when it can't be decoded; an IOException when it can't be
     * opened.
     */
    public static Bitmap decodeUriBitmap(Uri uri, Context context, int size) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the bounds into outWidth and outHeight and allocates no
        // pixels.
        options.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        int sample = 1;
        // Doubles the sample while the shorter side after the next halving still reaches size:
        // 4000 x 3000 at size 1000 stops at 2, since 3000/2 = 1500 fits but 3000/4 = 750 does not,
        // giving 2000 x 1500. A size of 0 or less keeps the full resolution.
        while (size > 0 && Math.min(options.outWidth, options.outHeight) / (sample * 2) >= size) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        in = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        return bitmap;
    }

    /**
     * The drawable resId as a bitmap of exactly width x height.
     */
    public static Bitmap decodeResourceBitmap(Context context, int resId, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static int dpToPx(Context context, int dp) {
        // For example, 72 dp at density 1.5 gives 108 px; the value is rounded, not truncated.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Fits the bitmap inside maxWidth x maxHeight, keeping its aspect, scaling up or down. For
     * example 100 x 50 in a 300 x 300 box becomes 300 x 150.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        // Math.max keeps each side at least 1 px: 1000 x 1 fitted into 100 x 100 scales by 0.1,
        // the height rounds to 0 and is raised to 1.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * The capture drawn over white, since the JPEG it is saved as keeps no alpha and would turn
     * transparent parts black.
     */
    public static Bitmap processBitmap(Bitmap capture) {
        Bitmap result = Bitmap.createBitmap(capture.getWidth(), capture.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(capture, 0, 0, null);
        return result;
    }
}
