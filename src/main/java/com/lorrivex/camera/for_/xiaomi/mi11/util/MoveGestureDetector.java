package com.lorrivex.camera.for_.xiaomi.mi11.util;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Detects a drag with one or more fingers, in the manner of {@link android.view.ScaleGestureDetector}:
 * feed it every touch event; it reports the start of the drag, each step of the focus point (the
 * mean of the fingers on the screen) and the end. A step is measured from the focus at the last
 * step the listener consumed, so a listener that returns false from onMove receives the summed
 * movement on the next step. Adding or lifting a finger moves the focus without counting as
 * movement. Nothing is reported until the focus has left the touch slop around where it went down.
 */
public class MoveGestureDetector {

    /** Receives the drag. */
    public interface OnMoveGestureListener {
        /** A step of the drag; true when the step was used (the next one is measured from here). */
        boolean onMove(MoveGestureDetector detector);

        /** The drag starts; false ignores the rest of this gesture. */
        boolean onMoveBegin(MoveGestureDetector detector);

        /** The last finger left the screen (or the gesture was cancelled). */
        void onMoveEnd(MoveGestureDetector detector);
    }

    /** A listener that takes every drag and uses no step; subclasses override what they need. */
    public static class SimpleOnMoveGestureListener implements OnMoveGestureListener {
        @Override
        public boolean onMove(MoveGestureDetector detector) {
            return false;
        }

        @Override
        public boolean onMoveBegin(MoveGestureDetector detector) {
            return true;
        }

        @Override
        public void onMoveEnd(MoveGestureDetector detector) {
            // Like SimpleOnScaleGestureListener.onScaleEnd: the end of a drag asks for nothing
            // unless a subclass wants it.
        }
    }

    private final OnMoveGestureListener listener;
    private final float touchSlop;

    private final PointF downFocus = new PointF();
    private final PointF previousFocus = new PointF();
    private final PointF focusDelta = new PointF();

    private boolean inProgress;
    private boolean slopPassed;

    public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
        this.listener = listener;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** The focus movement since the last consumed step, in pixels. */
    public PointF getFocusDelta() {
        return focusDelta;
    }

    /** Feeds one touch event; true while a drag is being tracked. */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                focusDelta.set(0f, 0f);
                focusOf(event, -1, downFocus);
                previousFocus.set(downFocus);
                slopPassed = false;
                inProgress = listener.onMoveBegin(this);
                return inProgress;

            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP: {
                if (!inProgress) {
                    return false;
                }
                // The focus jumps when the finger count changes; start measuring again from the
                // focus of the fingers that stay.
                int leaving = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
                focusOf(event, leaving, previousFocus);
                if (!slopPassed) {
                    downFocus.set(previousFocus);
                }
                return true;
            }

            case MotionEvent.ACTION_MOVE: {
                if (!inProgress) {
                    return false;
                }
                PointF focus = new PointF();
                focusOf(event, -1, focus);
                if (!slopPassed) {
                    float dx = focus.x - downFocus.x;
                    float dy = focus.y - downFocus.y;
                    if (dx * dx + dy * dy < touchSlop * touchSlop) {
                        return true;
                    }
                    slopPassed = true;
                }
                focusDelta.set(focus.x - previousFocus.x, focus.y - previousFocus.y);
                if (listener.onMove(this)) {
                    previousFocus.set(focus);
                }
                return true;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (inProgress) {
                    inProgress = false;
                    listener.onMoveEnd(this);
                }
                focusDelta.set(0f, 0f);
                return false;

            default:
                return inProgress;
        }
    }

    /** The mean position of the event's pointers, leaving out the pointer at index skip (or none). */
    private static void focusOf(MotionEvent event, int skip, PointF out) {
        float sumX = 0f;
        float sumY = 0f;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skip) {
                continue;
            }
            sumX += event.getX(i);
            sumY += event.getY(i);
            count++;
        }
        if (count == 0) {
            out.set(event.getX(), event.getY());
        } else {
            out.set(sumX / count, sumY / count);
        }
    }
}
