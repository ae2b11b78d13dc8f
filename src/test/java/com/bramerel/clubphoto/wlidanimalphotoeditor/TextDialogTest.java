/*
 * Tests the editor's text dialog only through its views. Each test opens the main editor, clicks
 * imgText and takes the newest dialog from ShadowDialog, then clicks tabs and buttons and reads
 * back the preview TextView, the latest toast and the editor's canvas. The type helper fills the
 * add-text panel the way a user would (open it, set the field, confirm), so later style tabs find
 * text already present. Tests that inspect the editor after the dialog closes hold their own
 * editor instance.
 */
package com.bramerel.clubphoto.wlidanimalphotoeditor;

import android.app.Dialog;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bramerel.clubphoto.wlidanimalphotoeditor.Activity.MainEditActivity;
import com.bramerel.clubphoto.wlidanimalphotoeditor.view.StickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The text dialog, as imgText opens it in the main editor.
 */
@RunWith(RobolectricTestRunner.class)
public class TextDialogTest {

    @Test
    public void addTextShowsTheConfirmedTextAndRefusesEmptyText() throws Exception {
        // Pressing Done while the field is still empty must raise a toast and leave the preview
        // empty; only after real text is typed must the panel turn GONE.
        Dialog dialog = openDialog();
        TextView text = dialog.findViewById(R.id.tvMainText);
        dialog.findViewById(R.id.llAddText).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.rlAddText).getVisibility());
        dialog.findViewById(R.id.imgBtnAddTextDone).performClick();
        assertEquals("add text first", ShadowToast.getTextOfLatestToast());
        assertEquals("", text.getText().toString());

        type(dialog, "Hello");
        assertEquals("Hello", text.getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.rlAddText).getVisibility());
    }

    @Test
    public void eachStyleAsksForTextFirst() throws Exception {
        Dialog dialog = openDialog();
        int[] tabs = {R.id.llTextColor, R.id.llTextStyle, R.id.llTextPattern, R.id.llTextSize, R.id.llTextBlur};
        for (int tab : tabs) {
            // Reset first, so each tab's own toast is checked rather than one left over from the
            // previous tab.
            ShadowToast.reset();
            dialog.findViewById(tab).performClick();
            assertEquals(dialog.getContext().getString(R.string.please_add_text_first), ShadowToast.getTextOfLatestToast());
        }
        // None of the refusals may close the dialog.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void colourFontPatternSizeAndBlurChangeTheTextsLook() throws Exception {
        Dialog dialog = openDialog();
        type(dialog, "Hello");
        TextView text = dialog.findViewById(R.id.tvMainText);

        dialog.findViewById(R.id.llTextColor).performClick();
        Screens.chooseColour(0, 8);
        // The expected colour is hue 240 at full saturation and full value, which is opaque blue,
        // 0xFF0000FF.
        assertEquals(Color.HSVToColor(new float[]{240f, 1f, 1f}), text.getCurrentTextColor());

        // Kept only to compare identity: assertNotSame passes as long as the font click installs a
        // different Typeface object.
        Typeface before = text.getTypeface();
        dialog.findViewById(R.id.llTextStyle).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.rlTextStyle).getVisibility());
        RecyclerView fonts = dialog.findViewById(R.id.gvFontstyle);
        // Clicking child 1 needs at least two rows to exist, so the condition asks for more than
        // one child; the pattern list below needs more than two for child 2.
        Screens.settle(() -> fonts.getChildCount() > 1);
        fonts.getChildAt(1).performClick();
        assertNotSame(before, text.getTypeface());

        dialog.findViewById(R.id.llTextPattern).performClick();
        RecyclerView patterns = dialog.findViewById(R.id.gvTextPattern);
        Screens.settle(() -> patterns.getChildCount() > 2);
        patterns.getChildAt(2).performClick();
        // A pattern must be applied as a BitmapShader on the preview's paint, so the shader's type
        // shows whether the click took effect.
        assertTrue(text.getPaint().getShader() instanceof BitmapShader);

        // This pins one point of the dialog's mapping from progress to size: progress 20 must give
        // a getTextSize of 50, in pixels, within 0.01.
        dialog.findViewById(R.id.llTextSize).performClick();
        ((SeekBar) dialog.findViewById(R.id.skbTextSize)).setProgress(20);
        assertEquals(50f, text.getTextSize(), 0.01f);

        // RadioGroup.check fires the group's listener, so rbNormal must install a BlurMaskFilter,
        // and rbNone must then remove the mask filter entirely rather than weaken it.
        dialog.findViewById(R.id.llTextBlur).performClick();
        ((RadioGroup) dialog.findViewById(R.id.rg)).check(R.id.rbNormal);
        assertTrue(text.getPaint().getMaskFilter() instanceof BlurMaskFilter);
        ((RadioGroup) dialog.findViewById(R.id.rg)).check(R.id.rbNone);
        assertNull(text.getPaint().getMaskFilter());
    }

    @Test
    public void saveTurnsTheTextIntoAStickerCutToItsGlyphs() throws Exception {
        // Holds the editor itself, because after saving the test reads its canvas and the static
        // savedBitmap.
        MainEditActivity editor = Screens.openMainEdit();
        Dialog dialog = openDialog(editor);
        // Saving with no text must be refused with a toast and must keep the dialog open.
        dialog.findViewById(R.id.imgSave).performClick();
        assertEquals(editor.getString(R.string.add_text_first_to_continue), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        type(dialog, "Hi");
        TextView text = dialog.findViewById(R.id.tvMainText);
        // The preview must have a real width before saving, because the size comparison below
        // measures the sticker against it.
        Screens.settle(() -> text.getWidth() > 0);
        // The child count is taken before saving, so the new StickerView must be appended at
        // exactly this index.
        int children = MainEditTest.canvas(editor).getChildCount();
        dialog.findViewById(R.id.imgSave).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(MainEditTest.canvas(editor).getChildAt(children) instanceof StickerView);
        android.graphics.Bitmap sticker = MainEditActivity.savedBitmap;
        // Because it is cut to the glyphs, the sticker must be strictly smaller than the TextView
        // in both width and height.
        assertTrue(sticker.getWidth() < text.getWidth() && sticker.getHeight() < text.getHeight());
        // The pixel in column 9 at mid-height must be fully transparent, while column 10 must hold
        // a visible pixel in some row, so the glyphs are expected to begin at x = 10.
        assertEquals(0, Color.alpha(sticker.getPixel(9, sticker.getHeight() / 2)));
        boolean glyphAtTheMargin = false;
        for (int y = 0; y < sticker.getHeight(); y++) {
            // The |= collects a hit from any row without stopping early, so one visible pixel
            // anywhere in the column is enough.
            glyphAtTheMargin |= Color.alpha(sticker.getPixel(10, y)) > 0;
        }
        assertTrue(glyphAtTheMargin);
    }

    @Test
    public void backClosesTheDialogAndOtherKeysReachTheText() throws Exception {
        MainEditActivity editor = Screens.openMainEdit();
        Dialog dialog = openDialog(editor);
        // imgBack closes the dialog outright.
        dialog.findViewById(R.id.imgBack).performClick();
        assertFalse(dialog.isShowing());

        // A second dialog from the same editor; getLatestDialog now returns this one and not the
        // closed one.
        Dialog again = openDialog(editor);
        again.findViewById(R.id.llAddText).performClick();
        EditText edit = again.findViewById(R.id.edtText);
        edit.setText("Hi!");
        // The cursor is placed after the '!' (index 3 of "Hi!"), so DEL removes the last character
        // and leaves "Hi".
        edit.setSelection(3);
        edit.requestFocus();
        // The field has to be laid out and focused, so that key events sent to the dialog reach it
        // through the window's focused view.
        Screens.settle(() -> edit.getWidth() > 0);
        // Both halves of the key press are sent. DEL must edit the field and must not close the
        // dialog.
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertTrue(again.isShowing());
        assertEquals("Hi", edit.getText().toString());
        // BACK, unlike DEL, must close the dialog.
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(again.isShowing());
    }

    private static Dialog openDialog() throws Exception {
        return openDialog(Screens.openMainEdit());
    }

    /**
     * Relies on the click opening the dialog at once; getLatestDialog returns whichever dialog was
     * shown last, so a click that opened nothing would hand back an older one.
     */
    private static Dialog openDialog(MainEditActivity editor) {
        editor.findViewById(R.id.imgText).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * setText replaces whatever the field held, and Done then copies it to the preview and closes
     * the panel.
     */
    private static void type(Dialog dialog, String words) {
        dialog.findViewById(R.id.llAddText).performClick();
        ((EditText) dialog.findViewById(R.id.edtText)).setText(words);
        dialog.findViewById(R.id.imgBtnAddTextDone).performClick();
    }
}
