/*
 * Launches the app's first activity and waits until the launch grid has cells whose icons are all
 * drawn. It then draws the whole decor view into an ARGB bitmap and saves it as a PNG. Finally it
 * walks the view tree once, sorting each visible text into app names (the c_appname views) or
 * everything else, and prints both lists in tree order.
 */
package com.bramerel.clubphoto.wlidanimalphotoeditor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README): starts the app inside Robolectric as Android does, lets the launch
 * screen settle, writes it to target/launch-screen.png and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = Screens.launch();
        RecyclerView grid = activity.findViewById(R.id.c_exgv_maindata);
        // The child count check must come first, because iconsShown returns true on an empty grid;
        // without it the capture could happen before any cell exists.
        Screens.settle(() -> grid.getChildCount() > 0 && iconsShown(grid));
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the window must already be measured
        // and laid out; a zero width or height would make createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        // The path is relative, so the file lands in the target folder under the working
        // directory, and that folder must already exist or FileOutputStream throws.
        File png = new File("target/launch-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality value 100 has no effect here, because PNG is lossless.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> buttons = new ArrayList<>();
        List<String> apps = new ArrayList<>();
        collect(window, buttons, apps);
        System.out.println("Started " + activity.getClass().getName() + ", screen written to " + png.getAbsolutePath());
        System.out.println("Buttons: " + String.join(" | ", buttons));
        System.out.println("Linked apps: " + String.join(" | ", apps));
    }

    /**
     * Returns true only when every child's c_appicon ImageView has a drawable, so every child must
     * contain that view; with zero children the loop never runs and the result is true.
     */
    private static boolean iconsShown(RecyclerView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((ImageView) grid.getChildAt(i).findViewById(R.id.c_appicon)).getDrawable() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks depth first and tests each view before its children, so texts are listed in tree
     * order. Buttons and EditTexts are TextViews too, so they are caught here, and isShown also
     * skips views inside a hidden ancestor.
     */
    private static void collect(View view, List<String> buttons, List<String> apps) {
        if (view instanceof TextView && view.isShown()) {
            // Only views with the c_appname id count as linked apps; every other shown text, plain
            // labels included, goes to buttons.
            String text = ((TextView) view).getText().toString();
            (view.getId() == R.id.c_appname ? apps : buttons).add(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), buttons, apps);
            }
        }
    }
}
