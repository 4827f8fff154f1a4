/*
 * Hosts a screen's content and slides one sheet child up from the bottom edge. sheetTranslation
 * tracks how many pixels of the sheet show, from 0 up to the sheet's height or the layout's,
 * whichever is smaller. showWithSheetView adds the view in PREPARING, waits for its first pre-draw
 * so it has a height, then animates it to the peek. Touch handling drags it between 0 and that
 * maximum, and on release settle picks PEEKED, EXPANDED or dismissal. Every movement goes through
 * applyTranslation, which sets translationY and invalidates so drawChild repaints the dim behind
 * the sheet. removeSheet is the one place the view is removed and the dismissed listeners are
 * told.
 */
package com.elvaren.base.ui.bottomsheet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A FrameLayout that wraps a screen's content and can slide a sheet view up over it from the
 * bottom edge. A new sheet first peeks (shows the peek height, a third of the layout unless set),
 * can be dragged up to its full height and down again, and is dismissed by dragging it away, by a
 * tap on the dimmed content (while content touches are intercepted) or from code.
 */
public class BottomSheetLayout extends FrameLayout {

    /**
     * HIDDEN covers both no sheet and a sheet sliding out. PREPARING means added but not yet
     * sized. PEEKED and EXPANDED are set as soon as an animation towards that resting place
     * starts.
     */
    private enum State { HIDDEN, PREPARING, PEEKED, EXPANDED }

    private static final long ANIMATION_MS = 250L;
    /**
     * Alpha the dim reaches once the sheet shows at least its peek height.
     */
    private static final int MAX_DIM_ALPHA = 0x99;

    private final List<OnSheetDismissedListener> dismissedListeners = new ArrayList<>();
    private final Paint dimPaint = new Paint();
    private final Rect hitRect = new Rect();
    private final int touchSlop;
    /**
     * Four times the system minimum fling velocity in px per second, so only a deliberate flick
     * counts as a fling in settle.
     */
    private final int minFlingVelocity;

    private View sheetView;
    private State state = State.HIDDEN;
    /**
     * Visible height of the sheet in px, measured up from the bottom edge; 0 means the sheet sits
     * fully below the layout.
     */
    private float sheetTranslation;
    /**
     * A negative value means a third of the layout height is used.
     */
    private float peekSheetTranslation = -1f;
    private boolean interceptContentTouch = true;
    private ValueAnimator animator;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    /**
     * Translation when the touch or drag began; drag moves are applied relative to it, and settle
     * uses it to tell a flick down from the expanded state.
     */
    private float downTranslation;
    private boolean dragging;
    /**
     * Whether the current gesture began above the sheet, on the dimmed content.
     */
    private boolean touchOutside;

    public BottomSheetLayout(Context context) {
        this(context, null);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity() * 4;
        // Only the alpha changes later, in drawChild.
        dimPaint.setColor(0xFF000000);
    }

    /** With true (the default) a shown sheet keeps touches from the content, and a tap there dismisses it. */
    public void setInterceptContentTouch(boolean intercept) {
        this.interceptContentTouch = intercept;
    }

    /** How much of the sheet, in px from the bottom edge, shows while it peeks. */
    public void setPeekSheetTranslation(float translation) {
        this.peekSheetTranslation = translation;
        // Only a peeking sheet that is not under the finger re-animates now; otherwise the new
        // peek takes effect at the next settle or layout.
        if (state == State.PEEKED && !dragging) {
            animateTo(getPeekTarget(), State.PEEKED);
        }
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        if (listener != null) {
            // Null listeners are ignored, so the dismiss loop never meets one.
            dismissedListeners.add(listener);
        }
    }

    void removeOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.remove(listener);
    }

    /** The sheet on show, or null. */
    View getSheetView() {
        return sheetView;
    }

    /** Slides {@code view} up as the sheet; a sheet already shown is taken away first. */
    public void showWithSheetView(final View view) {
        if (sheetView != null) {
            // Replacing a sheet goes through removeSheet, so listeners hear of the old sheet's
            // dismissal before the new one shows.
            removeSheet();
        }
        // addView would fail for a view that still has a parent, so it is detached first.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        LayoutParams params;
        ViewGroup.LayoutParams given = view.getLayoutParams();
        // FrameLayout params are reused; any other params keep only their height, and the view
        // becomes full width with wrap_content as the default height.
        if (given instanceof LayoutParams) {
            params = (LayoutParams) given;
        } else {
            params = new LayoutParams(LayoutParams.MATCH_PARENT,
                    given != null ? given.height : LayoutParams.WRAP_CONTENT);
        }
        // Gravity is always overwritten so the sheet's bottom lines up with the layout's bottom.
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        sheetView = view;
        state = State.PREPARING;
        // Translation 0 puts the view fully below the bottom edge once it is laid out.
        sheetTranslation = 0f;
        // Laid out with nothing showing (see onLayout); the peek starts once it has a size.
        addView(view, params);
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing from an observer that is no longer alive throws, so the check comes
                // first; the listener runs only once either way.
                if (view.getViewTreeObserver().isAlive()) {
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                // A sheet that was replaced or dismissed before its first draw is not animated.
                if (sheetView == view && state == State.PREPARING) {
                    // Now that the view has its real height, this pushes it fully below the edge
                    // before the slide-up begins.
                    applyTranslation(0f);
                    animateTo(getPeekTarget(), State.PEEKED);
                }
                // Returning true lets this frame be drawn.
                return true;
            }
        });
    }

    /** Slides the sheet down and takes it away; the dismissed listeners hear of it at the end. */
    public void dismissSheet() {
        // With no sheet, or one already sliding out, nothing happens, so repeated calls start only
        // one animation.
        if (sheetView == null || state == State.HIDDEN) {
            return;
        }
        dragging = false;
        cancelAnimation();
        // The end callback compares against this view, so a new sheet shown during the slide-out
        // is not removed.
        final View dismissing = sheetView;
        animator = ValueAnimator.ofFloat(sheetTranslation, 0f);
        animator.setDuration(ANIMATION_MS);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> applyTranslation((float) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
                if (sheetView == dismissing) {
                    removeSheet();
                }
            }
        });
        // HIDDEN is set at once so touches stop being handled; drawChild keeps dimming until the
        // translation reaches 0.
        state = State.HIDDEN;
        animator.start();
    }

    /** Takes the sheet away at once and tells the listeners. */
    void removeSheet() {
        // cancelAnimation drops the animator's listeners first, so a pending end callback from
        // dismissSheet cannot call removeSheet again.
        cancelAnimation();
        View removed = sheetView;
        sheetView = null;
        state = State.HIDDEN;
        sheetTranslation = 0f;
        dragging = false;
        if (removed != null) {
            removeView(removed);
            // The offset is reset so the detached view is not left shifted.
            removed.setTranslationY(0f);
            invalidate();
            // A copy is iterated because a listener may remove itself during the call, as
            // BottomSheetFragment's does.
            for (OnSheetDismissedListener listener : new ArrayList<>(dismissedListeners)) {
                listener.onDismissed(this);
            }
        }
    }

    private float getMaxTranslation() {
        // Capped by the layout height, so a sheet taller than the layout stops with its top at the
        // layout's top.
        return sheetView == null ? 0f : Math.min(sheetView.getHeight(), getHeight());
    }

    private float getPeekTarget() {
        // For a 1500 px layout with no peek set, the peek is 500; for a 300 px sheet, the min
        // lowers it to 300.
        float peek = peekSheetTranslation >= 0f ? peekSheetTranslation : getHeight() / 3f;
        return Math.min(peek, getMaxTranslation());
    }

    private void applyTranslation(float translation) {
        sheetTranslation = translation;
        if (sheetView != null) {
            // With a 600 px sheet, translation 200 gives translationY 400, leaving 200 px showing
            // above the bottom edge.
            sheetView.setTranslationY(sheetView.getHeight() - translation);
        }
        invalidate();
    }

    private void cancelAnimation() {
        if (animator != null) {
            ValueAnimator running = animator;
            animator = null;
            // Listeners are removed before cancel, because cancel fires onAnimationEnd, which for
            // a dismissal would remove the sheet.
            running.removeAllListeners();
            running.cancel();
        }
    }

    private void animateTo(float target, State targetState) {
        cancelAnimation();
        // The state is set at the start, so touches and onLayout already see the destination
        // during the animation.
        state = targetState;
        animator = ValueAnimator.ofFloat(sheetTranslation, target);
        animator.setDuration(ANIMATION_MS);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> applyTranslation((float) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
            }
        });
        animator.start();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A sheet whose height changed (its content loaded, say) is put back where its state says.
        if (sheetView != null && animator == null && !dragging) {
            if (state == State.PEEKED) {
                applyTranslation(getPeekTarget());
            } else if (state == State.EXPANDED) {
                applyTranslation(getMaxTranslation());
            } else {
                // PREPARING and HIDDEN keep the current translation, reapplied against the view's
                // new height.
                applyTranslation(sheetTranslation);
            }
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child == sheetView && sheetTranslation > 0f) {
            float peek = getPeekTarget();
            // The dim grows with the translation up to the peek: with a peek of 500, a translation
            // of 250 gives half of MAX_DIM_ALPHA; beyond the peek it stays full.
            float strength = peek > 0f ? Math.min(1f, sheetTranslation / peek) : 1f;
            dimPaint.setAlpha((int) (MAX_DIM_ALPHA * strength));
            // Drawn right before the sheet itself, covering only the area above the sheet's top
            // edge.
            canvas.drawRect(0, 0, getWidth(), getHeight() - sheetTranslation, dimPaint);
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    private boolean isSheetShown() {
        return sheetView != null && (state == State.PEEKED || state == State.EXPANDED);
    }

    private boolean isOnSheet(float y) {
        // With a 1500 px layout and a translation of 500, any y of 1000 or more is on the sheet.
        return y >= getHeight() - sheetTranslation;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isSheetShown()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downTranslation = sheetTranslation;
                dragging = false;
                touchOutside = !isOnSheet(downY);
                // Touches on the content are taken only while interceptContentTouch is set;
                // touches on the sheet go to its children first.
                return touchOutside && interceptContentTouch;
            case MotionEvent.ACTION_MOVE:
                if (touchOutside) {
                    return interceptContentTouch;
                }
                float dy = event.getY() - downY;
                float dx = event.getX() - downX;
                // Only a mainly vertical move beyond the touch slop can start a drag, so
                // horizontal scrolling inside the sheet is left alone.
                if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                    // A peeking sheet drags either way. An expanded one drags only downward, and
                    // only when the content under the finger, in the sheet's own coordinates, is
                    // already scrolled to its top, so inner lists scroll first.
                    boolean draggable = state == State.PEEKED
                            || (dy > 0 && !canScrollUp(sheetView, downX, downY - sheetView.getTop() - sheetView.getTranslationY()));
                    if (draggable) {
                        startDrag(event);
                        return true;
                    }
                }
                return false;
            default:
                return false;
        }
    }

    private void startDrag(MotionEvent event) {
        dragging = true;
        cancelAnimation();
        // Re-basing at the point where the slop is crossed keeps the sheet from jumping by the
        // slop distance.
        downY = event.getY();
        downTranslation = sheetTranslation;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isSheetShown()) {
            return super.onTouchEvent(event);
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downTranslation = sheetTranslation;
                touchOutside = !isOnSheet(downY);
                // Reached when no child took the down; true keeps the gesture here, and a touch on
                // the content is dropped when interception is off.
                return !touchOutside || interceptContentTouch;
            case MotionEvent.ACTION_MOVE:
                if (touchOutside) {
                    return true;
                }
                // Here the layout itself decides when the drag begins, since no child claimed the
                // gesture.
                if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
                    startDrag(event);
                }
                if (dragging) {
                    // A finger moving 100 px down from a translation of 500 gives 400; the result
                    // is clamped to 0..max.
                    float next = downTranslation - (event.getY() - downY);
                    applyTranslation(Math.max(0f, Math.min(getMaxTranslation(), next)));
                }
                return true;
            case MotionEvent.ACTION_UP:
                // 1000 gives px per second, the same unit as minFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000);
                float velocityY = velocityTracker.getYVelocity();
                finishTouch();
                if (touchOutside) {
                    // Dismissal needs the finger released above the sheet too, so a touch that
                    // began on the content but ends on the sheet does nothing.
                    if (interceptContentTouch && !isOnSheet(event.getY())) {
                        dismissSheet();
                    }
                } else if (dragging) {
                    dragging = false;
                    settle(velocityY);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                finishTouch();
                if (dragging) {
                    dragging = false;
                    // A cancelled drag settles by position alone, as if released with no velocity.
                    settle(0f);
                }
                return true;
            default:
                return true;
        }
    }

    private void finishTouch() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /** Sends a released sheet on to the nearest resting place, or where it was flung. */
    private void settle(float velocityY) {
        float peek = getPeekTarget();
        float max = getMaxTranslation();
        float t = sheetTranslation;
        // An upward fling (negative velocity) stops at the peek when released below it, and
        // otherwise expands.
        if (velocityY < -minFlingVelocity) {
            if (t < peek) {
                animateTo(peek, State.PEEKED);
            } else {
                animateTo(max, State.EXPANDED);
            }
        } else if (velocityY > minFlingVelocity) {
            // A downward fling that both started and ended above the peek drops back to the peek;
            // any other downward fling dismisses.
            if (t > peek && downTranslation > peek) {
                animateTo(peek, State.PEEKED);
            } else {
                dismissSheet();
            }
        } else if (t < peek / 2f) {
            dismissSheet();
        } else if (t < (peek + max) / 2f || max <= peek) {
            animateTo(peek, State.PEEKED);
        } else {
            animateTo(max, State.EXPANDED);
        }
    }

    /** Whether the view, or one of its children under (x, y), can still scroll its content up. */
    private boolean canScrollUp(View view, float x, float y) {
        // canScrollVertically(-1) is true while the view is not scrolled to its top.
        if (view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are checked from the last, topmost-drawn one down, and the point is shifted
            // into each child's frame, including its translation, before recursing.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() != VISIBLE) {
                    continue;
                }
                child.getHitRect(hitRect);
                if (hitRect.contains((int) x, (int) y)
                        && canScrollUp(child, x - child.getLeft() - child.getTranslationX(), y - child.getTop() - child.getTranslationY())) {
                    return true;
                }
            }
        }
        return false;
    }
}
