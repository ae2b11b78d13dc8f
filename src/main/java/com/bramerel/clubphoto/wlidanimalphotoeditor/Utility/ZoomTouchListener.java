/*
 * Drives a view's translation and scale straight from raw touch events. Each event is copied and
 * mapped into parent coordinates; down events record a start point or finger spacing, and move
 * events apply deltas. The gesture state lives in the listener, so sharing one instance between
 * views mixes their gestures.
 */
package com.bramerel.clubphoto.wlidanimalphotoeditor.Utility;

import android.view.MotionEvent;
import android.view.View;

/**
 * Set on a view, it lets one finger drag that view and two fingers pinch-scale it, never below
 * the minimum scale. The touches are read in the parent's coordinates, which the view's own moves
 * don't change.
 */
public class ZoomTouchListener implements View.OnTouchListener {
    private boolean zoomEnabled = true;
    private float minScale = 0.5f;
    private float lastX, lastY;
    private float startSpacing, startScale;

    /**
     * With false, two fingers no longer scale; the drag stays.
     */
    public ZoomTouchListener setZoomEnabled(boolean enabled) {
        this.zoomEnabled = enabled;
        return this;
    }

    public ZoomTouchListener setMinScale(float scale) {
        this.minScale = scale;
        return this;
    }

    public boolean onTouch(View view, MotionEvent event) {
        MotionEvent parentEvent = MotionEvent.obtain(event);
        // The view's matrix takes the touch out of the view's own translation and scale, so the
        // drag delta does not change as the view moves under the finger.
        parentEvent.transform(view.getMatrix());
        switch (parentEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = parentEvent.getX();
                lastY = parentEvent.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                startSpacing = spacing(parentEvent);
                // The pinch scale is relative to the scale at the moment the second finger landed;
                // only X is read because both axes are always set equal.
                startScale = view.getScaleX();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The drag goes on from the finger that stays.
                int stays = parentEvent.getActionIndex() == 0 ? 1 : 0;
                lastX = parentEvent.getX(stays);
                lastY = parentEvent.getY(stays);
                break;
            case MotionEvent.ACTION_MOVE:
                if (parentEvent.getPointerCount() > 1) {
                    if (zoomEnabled && startSpacing > 0) {
                        // Starting from 1.0 with fingers 200 px apart, spreading to 300 gives 1.5,
                        // and closing to 50 gives 0.25, which is raised to the minimum. A
                        // startSpacing of 0 would divide by zero, hence the guard.
                        float scale = Math.max(minScale, startScale * spacing(parentEvent) / startSpacing);
                        view.setScaleX(scale);
                        view.setScaleY(scale);
                    }
                } else {
                    view.setTranslationX(view.getTranslationX() + parentEvent.getX() - lastX);
                    view.setTranslationY(view.getTranslationY() + parentEvent.getY() - lastY);
                    lastX = parentEvent.getX();
                    lastY = parentEvent.getY();
                }
                break;
        }
        // The copy from obtain is recycled, and returning true claims the whole gesture for this
        // view.
        parentEvent.recycle();
        return true;
    }

    private static float spacing(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
