/*
 * Static hand-off between screens: one screen writes the Uri or bitmap and the next reads it, so
 * the order in which screens run decides what is there. It also gathers the shared permission
 * check and two styling helpers for dialogs and toolbars.
 */
package com.bramerel.clubphoto.wlidanimalphotoeditor.Utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.bramerel.clubphoto.wlidanimalphotoeditor.R;

import java.util.ArrayList;

/**
 * What the screens hand on to each other, and the small helpers they share.
 */
public class AppState {
    /**
     * The picked or captured image, which each screen hands on to the next.
     */
    public static Uri imageUri;
    /**
     * The working cut-out: the eraser's result, then the feathered one, then the saved capture.
     */
    public static Bitmap currentBitmap;

    /**
     * Every permission the editor needs up front; isAllowed checks all of them on each call.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * True when the camera and storage permissions are granted. Otherwise it asks for the missing
     * ones and answers false; the user taps again once they are granted.
     */
    public static boolean isAllowed(Activity activity) {
        // Collects only the ones not yet granted, so the system prompt asks for nothing already
        // held.
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        // Request code 1 comes back in the activity's onRequestPermissionsResult; the answer
        // arrives asynchronously, which is why this call still answers false.
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 1);
        return false;
    }

    /**
     * A progress dialog's message in the text colour of the app's dialogs.
     */
    public static CharSequence getStyledText(Context context, String text) {
        SpannableString styled = new SpannableString(text);
        // The span covers the whole text, from 0 to its length; an empty text gets an empty span.
        styled.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.white)), 0,
                text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styled;
    }

    /**
     * Gives a screen's Toolbar the app's look: white title on black.
     */
    public static void applyToolbarStyle(Context context, Toolbar toolbar) {
        // Only the colours change; the title text and navigation stay as the caller set them.
        toolbar.setBackgroundColor(context.getResources().getColor(R.color.black));
        toolbar.setTitleTextColor(context.getResources().getColor(R.color.white));
    }
}
