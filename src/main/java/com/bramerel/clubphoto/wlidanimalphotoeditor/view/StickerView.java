/*
 * Draws one sticker bitmap through a single Matrix that every gesture edits in place. placeIfReady
 * centres the bitmap once, as soon as both the bitmap and the view size are known. onDraw paints
 * it and, in edit mode, an outline and handles at corner points that updatePoints maps afresh each
 * time. A touch down goes to onDown, which picks a mode by testing handles before the body. Later
 * moves either translate the matrix or call scaleAndRotate. lastX and lastY carry the previous
 * finger position between events, and up or cancel sets the mode back to none.
 */
package com.bramerel.clubphoto.wlidanimalphotoeditor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * One sticker bitmap drawn through a Matrix, meant to fill its parent so it can be moved anywhere.
 * In edit mode it draws a border and three handles at the sticker's corners: top-left deletes,
 * top-right reports "to top", bottom-right scales and turns. Out of edit it draws only the bitmap.
 * Touches that hit neither a handle nor the sticker are not consumed, so views below get them.
 */
public class StickerView extends View {

    /** Receives the user's actions on the sticker. */
    public interface OperationListener {
        void onDelete();

        void onSelected(StickerView view);

        void onTop(StickerView view);
    }

    /**
     * The gesture mode is chosen by onDown and read on every ACTION_MOVE; it is reset to MODE_NONE
     * on up, on cancel and at the start of each new down.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_SCALE_ROTATE = 2;

    /**
     * The only record of the sticker's position, size and turn; drags and scaleAndRotate post
     * changes onto it, so each step composes with all earlier ones.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Scratch matrix for hitsBody, refilled from matrix on each test.
     */
    private final Matrix inverse = new Matrix();
    /**
     * Buffers reused so that drawing and touch handling allocate nothing; corners holds four x,y
     * pairs in TL, TR, BR, BL order, so corner i sits at indices 2i and 2i+1.
     */
    private final float[] corners = new float[8];
    private final float[] center = new float[2];
    private final float[] touch = new float[2];
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleRadius;

    private Bitmap bitmap;
    private OperationListener listener;
    private boolean inEdit;
    /**
     * Records whether the first centring has happened, so later size changes never snap a moved
     * sticker back to the middle; setBitmap clears it.
     */
    private boolean placed;
    private int mode = MODE_NONE;
    /**
     * The finger position at the previous event, so each move applies only the change since the
     * last event.
     */
    private float lastX;
    private float lastY;

    public StickerView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        handleRadius = 12 * density;
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        handlePaint.setStyle(Paint.Style.FILL);
    }

    public void setOperationListener(OperationListener listener) {
        this.listener = listener;
    }

    /** Sets the sticker image; it is centred at its natural size once the view has a size. */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Resetting first means a new bitmap never inherits the previous sticker's drag, scale or
        // turn.
        matrix.reset();
        placed = false;
        // Does nothing while the view has no size; onSizeChanged then does the placing once the
        // size is known.
        placeIfReady();
        invalidate();
    }

    public void setImageResource(int resId) {
        setBitmap(BitmapFactory.decodeResource(getResources(), resId));
    }

    /** Shows or hides the border and handles. */
    public void setInEdit(boolean inEdit) {
        this.inEdit = inEdit;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        placeIfReady();
    }

    /** Centres the bitmap the first time both the bitmap and the view size are known. */
    private void placeIfReady() {
        if (bitmap == null || placed || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Example: a 100x60 bitmap in a 400x300 view is translated by (150, 120), which puts its
        // centre on the view's centre (200, 150).
        matrix.setTranslate((getWidth() - bitmap.getWidth()) / 2f,
                (getHeight() - bitmap.getHeight()) / 2f);
        placed = true;
    }

    /** Maps the bitmap's corners (TL, TR, BR, BL) and centre into view coordinates. */
    private void updatePoints() {
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        corners[0] = 0;
        corners[1] = 0;
        corners[2] = w;
        corners[3] = 0;
        corners[4] = w;
        corners[5] = h;
        corners[6] = 0;
        corners[7] = h;
        // Mapping through the matrix gives the corners as they appear after every drag, scale and
        // turn, so the outline follows a rotated sticker.
        matrix.mapPoints(corners);
        center[0] = w / 2f;
        center[1] = h / 2f;
        matrix.mapPoints(center);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        if (!inEdit) {
            return;
        }
        updatePoints();
        // j wraps from 3 back to 0, which closes the outline from the bottom-left corner to the
        // top-left one.
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            canvas.drawLine(corners[i * 2], corners[i * 2 + 1],
                    corners[j * 2], corners[j * 2 + 1], linePaint);
        }
        // The bottom-left corner gets no handle; only these three match the tests in onDown.
        drawHandle(canvas, corners[0], corners[1], Color.RED);
        drawHandle(canvas, corners[2], corners[3], Color.GREEN);
        drawHandle(canvas, corners[4], corners[5], Color.BLUE);
    }

    private void drawHandle(Canvas canvas, float x, float y, int color) {
        handlePaint.setColor(color);
        canvas.drawCircle(x, y, handleRadius, handlePaint);
        // The white stroke drawn over the fill rings each handle.
        canvas.drawCircle(x, y, handleRadius, linePaint);
    }

    private boolean hitsHandle(float x, float y, float hx, float hy) {
        float dx = x - hx;
        float dy = y - hy;
        // The hit circle is 1.5 times the drawn radius; at density 2 a handle drawn 24 px wide in
        // radius takes touches within 36 px of its centre.
        float r = handleRadius * 1.5f;
        return dx * dx + dy * dy <= r * r;
    }

    /** True if the view point lies on the bitmap, tested in the bitmap's own coordinates. */
    private boolean hitsBody(float x, float y) {
        // A matrix scaled to zero has no inverse; in that case no point counts as a hit.
        if (!matrix.invert(inverse)) {
            return false;
        }
        touch[0] = x;
        touch[1] = y;
        // Mapping back turns the test against a rotated, scaled quadrilateral into a plain
        // rectangle test against 0..width and 0..height.
        inverse.mapPoints(touch);
        return touch[0] >= 0 && touch[0] <= bitmap.getWidth()
                && touch[1] >= 0 && touch[1] <= bitmap.getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false from a down leaves the whole gesture to the views below, so this
                // view gets none of its later events.
                return onDown(x, y);
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_DRAG) {
                    // Moves by the change since the last event: going from (100,100) to (110,95)
                    // shifts the sticker 10 px right and 5 px up.
                    matrix.postTranslate(x - lastX, y - lastY);
                    invalidate();
                } else if (mode == MODE_SCALE_ROTATE) {
                    scaleAndRotate(x, y);
                    invalidate();
                }
                // Updated in every mode, so the next move measures from here.
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = MODE_NONE;
                return true;
            default:
                // Other actions, such as extra pointers, are consumed but change nothing.
                return true;
        }
    }

    /** Decides whether a touch down is this view's; handles are tested before the body. */
    private boolean onDown(float x, float y) {
        // Each gesture starts with no mode, so after a delete or top tap the following moves have
        // no effect.
        mode = MODE_NONE;
        if (bitmap == null) {
            return false;
        }
        lastX = x;
        lastY = y;
        // Handles are tested against the corners of the current matrix rather than those of the
        // last draw.
        updatePoints();
        if (inEdit) {
            // Handles sit on the sticker's corners, where a body test would also pass, so they are
            // tried first; delete and top consume the touch without starting a move.
            if (hitsHandle(x, y, corners[0], corners[1])) {
                if (listener != null) {
                    listener.onDelete();
                }
                return true;
            }
            if (hitsHandle(x, y, corners[2], corners[3])) {
                if (listener != null) {
                    listener.onTop(this);
                }
                return true;
            }
            if (hitsHandle(x, y, corners[4], corners[5])) {
                mode = MODE_SCALE_ROTATE;
                return true;
            }
        }
        if (!hitsBody(x, y)) {
            return false;
        }
        // Selection is reported only for a sticker not yet in edit; a sticker already in edit is
        // just dragged.
        if (!inEdit && listener != null) {
            listener.onSelected(this);
        }
        mode = MODE_DRAG;
        return true;
    }

    /**
     * Scales by the ratio of the finger's distance to the centre (current / previous) and turns
     * by the change of its angle around the centre.
     */
    private void scaleAndRotate(float x, float y) {
        // The pivot is the current mapped centre, so scaling and turning happen about the
        // sticker's middle wherever it has been dragged.
        updatePoints();
        float cx = center[0];
        float cy = center[1];
        double before = Math.hypot(lastX - cx, lastY - cy);
        double now = Math.hypot(x - cx, y - cy);
        // Skipped when the finger is exactly on the centre, where the ratio would be zero or
        // infinite; a distance going from 50 to 60 scales by 1.2.
        if (before > 0 && now > 0) {
            float scale = (float) (now / before);
            matrix.postScale(scale, scale, cx, cy);
        }
        // Moving from straight right of the centre to straight below adds +90 degrees, clockwise
        // on screen because y grows downward. A difference near ±360 degrees, from crossing the
        // atan2 seam, turns the sticker the same as the small step.
        double turn = Math.atan2(y - cy, x - cx) - Math.atan2(lastY - cy, lastX - cx);
        matrix.postRotate((float) Math.toDegrees(turn), cx, cy);
    }
}
