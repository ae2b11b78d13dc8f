/* Replacement for the colour picker library that com.a.a names, which no registry here serves; written from MainEditActivity's calls. */
package com.a.a.a;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;

import com.a.a.c_2;
import com.a.a.e;

/**
 * Builds the colour dialog: a strip showing the chosen colour over rows of round swatches, density
 * to a row (full hues, pale hues, dark hues, then greys from black to white). A tap chooses a
 * swatch; the positive button hands the chosen colour on.
 */
public class b {
    private static final int ROWS = 4;

    private final Context context;
    private final int theme;
    private String title;
    private int selectedColor;
    private int density = 10;
    private e colorListener;
    private String positiveText, negativeText;
    private a positiveListener;
    private DialogInterface.OnClickListener negativeListener;

    private b(Context context, int theme) {
        this.context = context;
        this.theme = theme;
    }

    public static b a(Context context, int theme) {
        return new b(context, theme);
    }

    public b a(String title) {
        this.title = title;
        return this;
    }

    /**
     * The colour chosen until a swatch is tapped.
     */
    public b a(int initialColor) {
        this.selectedColor = initialColor;
        return this;
    }

    /**
     * The swatches' look; FLOWER, the only one, draws them round.
     */
    public b a(c_2.a type) {
        return this;
    }

    /**
     * How many swatches a row holds.
     */
    public b b(int density) {
        this.density = density;
        return this;
    }

    public b a(e listener) {
        this.colorListener = listener;
        return this;
    }

    public b a(String text, a listener) {
        this.positiveText = text;
        this.positiveListener = listener;
        return this;
    }

    public b a(String text, DialogInterface.OnClickListener listener) {
        this.negativeText = text;
        this.negativeListener = listener;
        return this;
    }

    public AlertDialog a() {
        int size = Math.round(24 * context.getResources().getDisplayMetrics().density);
        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        final View preview = new View(context);
        preview.setBackgroundColor(selectedColor);
        rows.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size));
        final Integer[] colors = new Integer[density * ROWS];
        for (int r = 0; r < ROWS; r++) {
            LinearLayout row = new LinearLayout(context);
            for (int c = 0; c < density; c++) {
                float hue = 360f * c / density;
                float[] hsv = r == 0 ? new float[]{hue, 1f, 1f} : r == 1 ? new float[]{hue, 0.4f, 1f}
                        : r == 2 ? new float[]{hue, 1f, 0.5f} : new float[]{0f, 0f, c / (density - 1f)};
                final int color = Color.HSVToColor(hsv);
                colors[r * density + c] = color;
                ShapeDrawable petal = new ShapeDrawable(new OvalShape());
                petal.getPaint().setColor(color);
                View swatch = new View(context);
                swatch.setBackground(petal);
                swatch.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        selectedColor = color;
                        preview.setBackgroundColor(color);
                        if (colorListener != null) {
                            colorListener.a(color);
                        }
                    }
                });
                row.addView(swatch, new LinearLayout.LayoutParams(0, size, 1f));
            }
            rows.addView(row);
        }
        return new AlertDialog.Builder(context, theme)
                .setTitle(title)
                .setView(rows)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        positiveListener.onClick(dialog, selectedColor, colors);
                    }
                })
                .setNegativeButton(negativeText, negativeListener)
                .create();
    }
}
