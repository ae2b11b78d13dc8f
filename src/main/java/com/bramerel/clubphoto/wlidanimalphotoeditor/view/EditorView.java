/*
 * Touch sequences become drawing on one mutable bitmap through a Canvas bound to it: a clearing
 * paint for erase and lasso, and a paint whose shader samples an unedited copy for restore. A full
 * copy goes on the undo list before each change, and undo and redo move whole bitmaps between the
 * lists. setImageBitmap must run first, and touches act only after setEditing(true) and a nonzero
 * mode.
 */
package com.bramerel.clubphoto.wlidanimalphotoeditor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Background eraser view. It holds an editable copy of an image, drawn unscaled at 0,0, so view
 * coordinates are bitmap pixel coordinates. Touches edit the pixels according to the mode:
 * 1 erase brush, 2 auto (colour flood) erase, 3 lasso cut, 4 restore brush from the original.
 * Every finished stroke, tap or cut is one undo step.
 */
public class EditorView extends View {

    /** Receives the start of an edit and requests to hide (0) or show (1) the screen's bars. */
    public interface EditorActionListener {
        void onActionStarted(int action);

        void onVisibilityChanged(int visibility);
    }

    /**
     * Mode 0, the default, means no tool, and onTouchEvent then ignores touches.
     */
    public static final int MODE_ERASE = 1;
    public static final int MODE_AUTO = 2;
    public static final int MODE_LASSO = 3;
    public static final int MODE_RESTORE = 4;

    /**
     * The current image; canvas always draws into it, and setEditable is the only place either of
     * them changes.
     */
    private Bitmap bitmap;
    /**
     * Same size as the image and drawn at 0,0, so a restore stroke copies back exactly the pixels
     * under it.
     */
    private Bitmap original;
    private Canvas canvas;
    /**
     * Each entry is a full ARGB_8888 copy owned by the list at 4 bytes a pixel, so a 1000 x 1000
     * image costs 4 MB per step; clearList recycles them.
     */
    private final ArrayList<Bitmap> undoStack = new ArrayList<Bitmap>();
    private final ArrayList<Bitmap> redoStack = new ArrayList<Bitmap>();

    private final Paint clearPaint = new Paint();
    private final Paint restorePaint = new Paint();
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path lassoPath = new Path();
    private int lassoPoints;

    private EditorActionListener listener;
    private int mode;
    private boolean editing;
    /**
     * The brush radius in pixels; the paints stroke at twice this, 40 by default.
     */
    private int radius = 20;
    /**
     * Edits land this many pixels above the finger, so the fingertip does not hide the marker.
     */
    private int offset = 75;
    /**
     * A tolerance per channel: with seed (200, 100, 50), a pixel (230, 70, 80) is taken, but one
     * with red 231 is not.
     */
    private int threshold = 30;
    /**
     * True erases inside a lasso; false erases everything outside it.
     */
    private boolean insideCut = true;

    /**
     * Set only by a DOWN that passed the guards; later MOVE and UP events without it are
     * swallowed, and markers show only while it holds.
     */
    private boolean touching;
    private float lastX;
    private float lastY;

    /** Image before the latest auto erase and its seed point; null once that step is not latest. */
    private Bitmap autoBefore;
    private int autoX;
    private int autoY;

    public EditorView(Context context) {
        super(context);
        clearPaint.setAntiAlias(false);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        setupBrush(clearPaint);
        restorePaint.setAntiAlias(false);
        // SRC with the shader replaces both colour and alpha with the original's, so erased pixels
        // come back.
        restorePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        setupBrush(restorePaint);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(2f);
        markerPaint.setColor(Color.WHITE);
        markerShadowPaint.setStyle(Paint.Style.STROKE);
        markerShadowPaint.setStrokeWidth(4f);
        markerShadowPaint.setColor(Color.BLACK);
    }

    /** Lines ignore the FILL style, so one paint serves for dots, lines and the lasso fill. */
    private void setupBrush(Paint p) {
        p.setStyle(Paint.Style.FILL);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        // The width is the diameter, so line segments match the circle drawn where a stroke
        // starts.
        p.setStrokeWidth(radius * 2f);
    }

    public void setActionListener(EditorActionListener l) {
        listener = l;
    }

    /** Takes copies of b, an editable one and the original for restore; the caller may recycle b. */
    public void setImageBitmap(Bitmap b) {
        setEditable(b.copy(Bitmap.Config.ARGB_8888, true));
        original = b.copy(Bitmap.Config.ARGB_8888, false);
        restorePaint.setShader(new BitmapShader(original, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP));
        requestLayout();
        invalidate();
    }

    public void setMode(int m) {
        mode = m;
    }

    public void setEditing(boolean on) {
        editing = on;
    }

    public void setRadius(int r) {
        radius = r;
        clearPaint.setStrokeWidth(r * 2f);
        restorePaint.setStrokeWidth(r * 2f);
    }

    public void setOffset(int o) {
        offset = o;
    }

    public int getOffset() {
        return offset;
    }

    public void setThreshold(int t) {
        threshold = t;
    }

    public void setInsideCut(boolean inside) {
        insideCut = inside;
    }

    /** Redoes the latest auto erase with the current threshold, replacing that step's result. */
    public void applyThreshold() {
        if (autoBefore == null || bitmap == null) {
            return;
        }
        // Starting from the saved before image makes each call independent: threshold 30 and then
        // 60 gives the result of 60 alone, not of both.
        Bitmap result = autoBefore.copy(Bitmap.Config.ARGB_8888, true);
        floodErase(result, autoX, autoY);
        // The replaced result is in neither list, so it is recycled here; autoBefore stays, so
        // further calls keep working.
        bitmap.recycle();
        setEditable(result);
        invalidate();
    }

    public void undo() {
        // The current image goes to the redo list and the newest undo step becomes current; any
        // new edit empties the redo list.
        swapHistory(undoStack, redoStack);
    }

    public void redo() {
        swapHistory(redoStack, undoStack);
    }

    /** Returns a copy of the edited image at its original size, or null when there is none. */
    public Bitmap getFinalBitmap() {
        return bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (bitmap == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(bitmap.getWidth(), bitmap.getHeight());
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        if (bitmap == null) {
            return;
        }
        c.drawBitmap(bitmap, 0, 0, null);
        // Markers are drawn only during a gesture, over the image and never into it.
        if (!touching) {
            return;
        }
        if (mode == MODE_LASSO) {
            c.drawPath(lassoPath, markerShadowPaint);
            c.drawPath(lassoPath, markerPaint);
        }
        float r = (mode == MODE_ERASE || mode == MODE_RESTORE) ? radius : 6f;
        c.drawCircle(lastX, lastY, r, markerShadowPaint);
        c.drawCircle(lastX, lastY, r, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!editing || mode == 0 || bitmap == null) {
            // Returning false on DOWN leaves the whole gesture to other handlers.
            return false;
        }
        float x = event.getX();
        float y = event.getY() - offset;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    // The bars are hidden before the action is reported, and shown again on UP or
                    // CANCEL.
                    listener.onVisibilityChanged(0);
                    listener.onActionStarted(mode);
                }
                touching = true;
                if (mode == MODE_ERASE || mode == MODE_RESTORE) {
                    // One copy before the first dot makes the whole stroke a single undo step.
                    pushUndo();
                    canvas.drawCircle(x, y, radius, brush());
                } else if (mode == MODE_LASSO) {
                    lassoPath.reset();
                    lassoPath.moveTo(x, y);
                    lassoPoints = 1;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!touching) {
                    return true;
                }
                if (mode == MODE_ERASE || mode == MODE_RESTORE) {
                    canvas.drawLine(lastX, lastY, x, y, brush());
                } else if (mode == MODE_LASSO) {
                    lassoPath.lineTo(x, y);
                    lassoPoints++;
                }
                break;
            case MotionEvent.ACTION_UP:
            // CANCEL commits like UP, so an interrupted gesture still cuts or auto erases.
            case MotionEvent.ACTION_CANCEL:
                if (!touching) {
                    return true;
                }
                touching = false;
                if (listener != null) {
                    listener.onVisibilityChanged(1);
                }
                if (mode == MODE_ERASE || mode == MODE_RESTORE) {
                    canvas.drawLine(lastX, lastY, x, y, brush());
                } else if (mode == MODE_AUTO) {
                    // An auto erase seeds at the lift point, not the press point; the cast
                    // truncates toward zero.
                    autoErase((int) x, (int) y);
                } else if (mode == MODE_LASSO) {
                    lassoCut(x, y);
                }
                invalidate();
                return true;
            default:
                return true;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    private Paint brush() {
        return mode == MODE_RESTORE ? restorePaint : clearPaint;
    }

    /** Closes the lasso path and erases inside or outside it; fewer than 3 points cut nothing. */
    private void lassoCut(float x, float y) {
        lassoPath.lineTo(x, y);
        lassoPoints++;
        // Three points need the press, at least one move and the lift; a press and lift with no
        // move gives 2, which cuts nothing and records no undo step.
        if (lassoPoints >= 3) {
            lassoPath.close();
            lassoPath.setFillType(insideCut ? Path.FillType.WINDING
                    : Path.FillType.INVERSE_WINDING);
            pushUndo();
            canvas.drawPath(lassoPath, clearPaint);
        }
        lassoPath.reset();
        lassoPath.setFillType(Path.FillType.WINDING);
        lassoPoints = 0;
    }

    /** Auto erase at a tap; records a step (and remembers it for applyThreshold) only on change. */
    private void autoErase(int x, int y) {
        // A lift above the image, such as y 40 with offset 75, which gives -35, is ignored and
        // records no step.
        if (x < 0 || y < 0 || x >= bitmap.getWidth() || y >= bitmap.getHeight()) {
            return;
        }
        // The copy has to come before floodErase, which edits the image in place.
        Bitmap before = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (!floodErase(bitmap, x, y)) {
            before.recycle();
            return;
        }
        clearList(redoStack);
        // addUndo clears autoBefore, so autoBefore is set after it; the same bitmap is both the
        // undo entry and the before image.
        addUndo(before);
        autoBefore = before;
        autoX = x;
        autoY = y;
    }

    /**
     * Makes transparent the 4-connected area around (x, y) whose pixels are not transparent and
     * differ from the seed colour by at most the threshold in each of R, G and B.
     * Returns whether any pixel changed.
     */
    private boolean floodErase(Bitmap target, int x, int y) {
        int w = target.getWidth();
        int h = target.getHeight();
        // One int per pixel: a 1000 x 800 image needs 800,000 ints, 3.2 MB.
        int[] px = new int[w * h];
        target.getPixels(px, 0, w, 0, 0, w, h);
        int seed = px[y * w + x];
        // Tapping a transparent pixel changes nothing and records no step.
        if (Color.alpha(seed) == 0) {
            return false;
        }
        int sr = Color.red(seed);
        int sg = Color.green(seed);
        int sb = Color.blue(seed);
        int[] stack = new int[1024];
        int top = 0;
        // Pixels are cleared when pushed, not when popped, so each one enters the stack once and
        // cleared ones fail the alpha test.
        px[y * w + x] = 0;
        stack[top++] = y * w + x;
        while (top > 0) {
            int i = stack[--top];
            // Turns the index back into coordinates: with w 100, i 250 is (50, 2).
            int cx = i % w;
            int cy = i / w;
            for (int n = 0; n < 4; n++) {
                int nx = cx + (n == 0 ? -1 : n == 1 ? 1 : 0);
                int ny = cy + (n == 2 ? -1 : n == 3 ? 1 : 0);
                if (nx < 0 || ny < 0 || nx >= w || ny >= h) {
                    continue;
                }
                int j = ny * w + nx;
                int c = px[j];
                // Colours are compared with the seed, not with the neighbour, so a slow gradient
                // stops once it drifts past the threshold.
                if (Color.alpha(c) == 0
                        || Math.abs(Color.red(c) - sr) > threshold
                        || Math.abs(Color.green(c) - sg) > threshold
                        || Math.abs(Color.blue(c) - sb) > threshold) {
                    continue;
                }
                px[j] = 0;
                if (top == stack.length) {
                    int[] grown = new int[stack.length * 2];
                    System.arraycopy(stack, 0, grown, 0, top);
                    stack = grown;
                }
                stack[top++] = j;
            }
        }
        target.setPixels(px, 0, w, 0, 0, w, h);
        return true;
    }

    /** Saves a copy of the current image as an undo step and clears the redo history. */
    private void pushUndo() {
        clearList(redoStack);
        addUndo(bitmap.copy(Bitmap.Config.ARGB_8888, true));
    }

    private void addUndo(Bitmap b) {
        autoBefore = null;
        undoStack.add(b);
    }

    /** Moves the current image onto {@code to} and restores the top of {@code from}. */
    private void swapHistory(ArrayList<Bitmap> from, ArrayList<Bitmap> to) {
        if (from.isEmpty() || bitmap == null) {
            return;
        }
        autoBefore = null;
        // Bitmaps move between the lists without copying, and nothing is recycled here.
        to.add(bitmap);
        setEditable(from.remove(from.size() - 1));
        invalidate();
    }

    /**
     * A Canvas draws into the bitmap it was made with, so it must be rebuilt whenever the image
     * changes.
     */
    private void setEditable(Bitmap b) {
        bitmap = b;
        canvas = new Canvas(b);
    }

    private static void clearList(ArrayList<Bitmap> list) {
        for (Bitmap b : list) {
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
        list.clear();
    }
}
