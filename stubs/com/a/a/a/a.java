/* Replacement for the colour picker library that com.a.a names, which no registry here serves; written from MainEditActivity's calls. */
package com.a.a.a;

import android.content.DialogInterface;

/**
 * The positive button's listener: gets the chosen colour and all the swatches' colours.
 */
public interface a {
    void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors);
}
