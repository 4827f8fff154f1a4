package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty.BeautyControlListener;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;

/**
 * Taller: stretches the band of rows between the tool's two handles vertically; the rows above and
 * below it are copied unchanged. The picture stands on the bottom of a frame that leaves room above
 * it (30% of its height), and grows upwards into that room, so the bottom handle keeps its place
 * and the top handle follows the band's top.
 * <p>
 * The stretch the bar is shaping (initSpring) is live; afterMove ends it as one undo step, and a
 * new touch on a handle (reset or processSpring(true, ...)) bakes it into the picture so that a new
 * band can be chosen. Handle positions come in the coordinates of the tool's layout, the same frame
 * as the view's top given to setData.
 * <p>
 * The tool hears onSizeChanged(width, frame height) when the picture is set, onLayoutChanged(band
 * top, band bottom, growth, room) with the band in pixels from the picture's current top after each
 * stretch, undo and redo, and onShow when a stretch ends.
 */
public class SpringImageView extends View {

    /** Hears where the top handle stands after the live stretch was baked in. */
    public interface OnTopPositionChangeListener {
        void onPositionChanged(int topPosition);
    }

    /** Room above the picture, as a share of its height. */
    private static final float MAX_GROWTH = 0.3f;
    /** How much a band grows at full progress (before the room limit). */
    private static final float MAX_FACTOR = 1.0f;
    private static final int FULL_PROGRESS = 100;
    private static final long FADE_MILLIS = 200;

    /** Rows top..bottom (source pixels of the picture the step starts from) stretched by factor. */
    private static final class Stretch {
        final float top;
        final float bottom;
        final float factor;

        Stretch(float top, float bottom, float factor) {
            this.top = top;
            this.bottom = bottom;
            this.factor = factor;
        }

        float growth() {
            return (bottom - top) * (factor - 1f);
        }
    }

    private Bitmap source;
    private Bitmap work;
    private Bitmap base;
    private Bitmap display;
    private float scale = 1f;
    private float baseHeight;
    private int frameTop;
    private int frameHeight;
    private int imageTopOnScreen;
    private int handleHalf;
    private int lastTopPosition;

    private final List<Stretch> committed = new ArrayList<>();
    private Stretch live;
    private boolean liveChanged;
    private final ArrayList<List<Stretch>> history = new ArrayList<>();
    private int historyIndex = -1;

    /** The band: its first row from the picture's top and its distance from the picture's bottom. */
    private float bandTop;
    private float bandBottomGap;

    private BeautyControlListener listener;
    private ProgressBar progressBar;
    private RelativeLayout topBar;
    private boolean bandVisible;
    private boolean movingHandles;
    private float bandAlpha;
    private boolean showOriginal;
    private boolean hidden;
    private ValueAnimator fadeAnimator;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint bandPaint = new Paint();
    private final Paint edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SpringImageView(Context context) {
        this(context, null);
    }

    public SpringImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpringImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        edgePaint.setStyle(Paint.Style.STROKE);
        edgePaint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
        setThemeColor(0xFF1ED8C5);
    }

    private void setThemeColor(int color) {
        bandPaint.setColor(Color.argb(80, Color.red(color), Color.green(color), Color.blue(color)));
        edgePaint.setColor(color);
    }

    /**
     * Takes the picture: half the handle height, the display size, the view's top in the tool's
     * frame, the band colour, the progress bar and the tool. Starts without any stretch; the tool
     * hears onSizeChanged(width, frame height).
     */
    public void setData(Bitmap bitmap, int half, int[] imageSize, int imageTop, int color, ProgressBar progress,
                        BeautyControlListener l) {
        listener = l;
        progressBar = progress;
        handleHalf = half;
        imageTopOnScreen = imageTop;
        setThemeColor(color);
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        recyclePreviews();
        source = bitmap;
        int width = imageSize != null && imageSize.length > 1 && imageSize[0] > 0 ? imageSize[0] : bitmap.getWidth();
        int height = imageSize != null && imageSize.length > 1 && imageSize[1] > 0 ? imageSize[1] : bitmap.getHeight();
        int viewHeight = getHeight() > 0 ? getHeight() : height;
        scale = Math.min(width / (float) bitmap.getWidth(),
                Math.min(height / (float) bitmap.getHeight(), viewHeight / (bitmap.getHeight() * (1f + MAX_GROWTH))));
        int previewWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int previewHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, previewWidth, previewHeight, true);
        work = scaled == bitmap || scaled.getConfig() != Bitmap.Config.ARGB_8888 ? scaled.copy(Bitmap.Config.ARGB_8888, false) : scaled;
        if (scaled != bitmap && scaled != work) {
            scaled.recycle();
        }
        frameHeight = Math.round(bitmap.getHeight() * scale * (1f + MAX_GROWTH));
        frameTop = (viewHeight - frameHeight) / 2;
        committed.clear();
        live = null;
        liveChanged = false;
        history.clear();
        history.add(new ArrayList<>());
        historyIndex = 0;
        bandTop = bitmap.getHeight() * 0.6f;
        bandBottomGap = bitmap.getHeight() * 0.2f;
        rebuildBase();
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        if (listener != null) {
            listener.onSizeChanged(previewWidth, frameHeight);
        }
    }

    /** Where the handles stand (their top margins) and half their height. */
    public void setPosition(int topPosition, int bottomPosition, int half) {
        handleHalf = half;
        lastTopPosition = topPosition;
        setBandFromHandles(topPosition + half, bottomPosition + half);
        invalidate();
    }

    /** The top handle the view hides while the original is shown or while the tool leaves. */
    public void setTopBar(RelativeLayout bar) {
        topBar = bar;
        updateTopBar();
    }

    private void updateTopBar() {
        if (topBar != null) {
            topBar.setVisibility(showOriginal || hidden ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /** Remembers where the tool put the top handle (its top margin). */
    public void setLastTopPosition(int topPosition) {
        lastTopPosition = topPosition;
    }

    /** How far the picture's top stands below the frame's top: the room left to grow into. */
    public int getInitBitmapCoords() {
        return Math.max(0, Math.round(frameHeight - baseHeight * scale));
    }

    private float currentImageTop() {
        float height = display != null ? display.getHeight() : baseHeight * scale;
        return frameTop + frameHeight - height;
    }

    private void setBandFromHandles(int topCentre, int bottomCentre) {
        if (base == null) {
            return;
        }
        float imageTop = frameTop + frameHeight - baseHeight * scale;
        float top = (topCentre - imageTopOnScreen - imageTop) / scale;
        float bottom = (bottomCentre - imageTopOnScreen - imageTop) / scale;
        top = Math.max(0f, Math.min(baseHeight, top));
        bottom = Math.max(top, Math.min(baseHeight, bottom));
        bandTop = top;
        bandBottomGap = baseHeight - bottom;
    }

    /**
     * A handle is being dragged: the band follows the handle centres given (the live stretch, if
     * any, is baked in first). With immediate the band is shown at full strength at once.
     */
    public void setMoving(boolean moving, int topCentre, int bottomCentre, boolean immediate) {
        movingHandles = moving;
        if (live != null) {
            bake();
        }
        setBandFromHandles(topCentre, bottomCentre);
        if (immediate) {
            cancelFade();
            bandAlpha = 1f;
        }
        invalidate();
    }

    /** Bakes the live stretch in when commit is set, and shows or hides the band. */
    public void processSpring(boolean commit, boolean showBand) {
        if (commit && live != null) {
            bake();
        }
        bandVisible = showBand;
        invalidate();
    }

    /** Bakes the live stretch in and tells the listener where the top handle stands. */
    public void reset(OnTopPositionChangeListener positionListener) {
        bake();
        if (base != null) {
            // The band's top row stays where it was; the handle's margin puts its centre there.
            lastTopPosition = Math.round(imageTopOnScreen + currentImageTop() + bandTop * scale) - handleHalf;
        }
        if (positionListener != null) {
            positionListener.onPositionChanged(lastTopPosition);
        }
    }

    private void bake() {
        if (live == null) {
            return;
        }
        committed.add(live);
        baseHeight += live.growth();
        if (base != null && base != display) {
            base.recycle();
        }
        base = display;
        live = null;
        invalidate();
    }

    /**
     * Stretches the band by the bar's progress (0..100), live; the growth is limited to the room
     * above the picture. Throws IllegalStateException without a picture or band, and
     * IllegalArgumentException when the picture was recycled under the view.
     */
    public void initSpring(int progress) {
        if (base == null || source == null) {
            throw new IllegalStateException("No picture to stretch");
        }
        if (source.isRecycled() || base.isRecycled()) {
            throw new IllegalArgumentException("The picture was changed");
        }
        float top = bandTop;
        float bottom = baseHeight - bandBottomGap;
        if ((bottom - top) * scale < 1f) {
            throw new IllegalStateException("The band is empty");
        }
        float factor = 1f + MAX_FACTOR * Math.max(0, Math.min(FULL_PROGRESS, progress)) / FULL_PROGRESS;
        float room = getInitBitmapCoords();
        float growth = (bottom - top) * (factor - 1f) * scale;
        if (growth > room) {
            factor = 1f + room / ((bottom - top) * scale);
        }
        live = new Stretch(top, bottom, factor);
        liveChanged = true;
        Bitmap stretched = stretch(base, top * scale, bottom * scale, factor);
        if (display != null && display != base) {
            display.recycle();
        }
        display = stretched;
        invalidate();
        if (listener != null) {
            int grown = display.getHeight() - base.getHeight();
            listener.onLayoutChanged(Math.round(top * scale), Math.round((top + (bottom - top) * factor) * scale), grown, Math.round(room));
        }
    }

    /** The bar was let go: the stretch becomes one undo step and the tool hears onShow. */
    public void afterMove() {
        if (liveChanged) {
            pushHistory();
        }
        if (listener != null) {
            listener.onShow();
        }
    }

    private void pushHistory() {
        while (history.size() > historyIndex + 1) {
            history.remove(history.size() - 1);
        }
        List<Stretch> state = new ArrayList<>(committed);
        if (live != null) {
            state.add(live);
        }
        history.add(state);
        historyIndex = history.size() - 1;
        liveChanged = false;
    }

    public boolean isUndo() {
        return historyIndex > 0;
    }

    public boolean isRedo() {
        return historyIndex >= 0 && historyIndex < history.size() - 1;
    }

    public void undo() {
        if (isUndo()) {
            historyIndex--;
            restore(history.get(historyIndex));
        }
    }

    public void redo() {
        if (isRedo()) {
            historyIndex++;
            restore(history.get(historyIndex));
        }
    }

    private void restore(List<Stretch> state) {
        committed.clear();
        committed.addAll(state);
        live = null;
        liveChanged = false;
        rebuildBase();
        if (listener != null) {
            listener.onLayoutChanged(Math.round(bandTop * scale), Math.round((baseHeight - bandBottomGap) * scale), 0, getInitBitmapCoords());
        }
    }

    private void rebuildBase() {
        if (work == null || source == null) {
            return;
        }
        Bitmap next = work.copy(Bitmap.Config.ARGB_8888, false);
        float height = source.getHeight();
        for (Stretch step : committed) {
            Bitmap stretched = stretch(next, step.top * scale, step.bottom * scale, step.factor);
            next.recycle();
            next = stretched;
            height += step.growth();
        }
        if (display != null && display != base) {
            display.recycle();
        }
        if (base != null) {
            base.recycle();
        }
        base = next;
        display = next;
        baseHeight = height;
        bandTop = Math.min(bandTop, baseHeight);
        bandBottomGap = Math.min(bandBottomGap, baseHeight - bandTop);
        invalidate();
    }

    /**
     * A new bitmap: rows above top copied, rows top..bottom stretched by factor, rows below copied
     * after them.
     */
    private static Bitmap stretch(Bitmap in, float top, float bottom, float factor) {
        int width = in.getWidth();
        int height = in.getHeight();
        int t = Math.max(0, Math.min(height, Math.round(top)));
        int b = Math.max(t, Math.min(height, Math.round(bottom)));
        int band = Math.round((b - t) * factor);
        Bitmap out = Bitmap.createBitmap(width, height - (b - t) + band, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        if (t > 0) {
            canvas.drawBitmap(in, new Rect(0, 0, width, t), new Rect(0, 0, width, t), null);
        }
        if (b > t) {
            Paint filter = new Paint(Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(in, new Rect(0, t, width, b), new Rect(0, t, width, t + band), filter);
        }
        if (b < height) {
            canvas.drawBitmap(in, new Rect(0, b, width, height), new Rect(0, t + band, width, out.getHeight()), null);
        }
        return out;
    }

    /**
     * Every stretch (baked and live) replayed on a copy of the source, or null without a picture.
     * The work runs when the Single is subscribed to.
     */
    public Single<Bitmap> saveBitmap() {
        if (source == null || source.isRecycled()) {
            return null;
        }
        final Bitmap from = source;
        final List<Stretch> steps = new ArrayList<>(committed);
        if (live != null) {
            steps.add(live);
        }
        return Single.fromCallable(() -> {
            Bitmap result = from.copy(Bitmap.Config.ARGB_8888, true);
            for (Stretch step : steps) {
                Bitmap stretched = stretch(result, step.top, step.bottom, step.factor);
                result.recycle();
                result = stretched;
            }
            return result;
        });
    }

    /** Fades the band in (a handle was touched). */
    public void startFadeInAnimation() {
        fadeTo(1f);
    }

    /** Fades the band out (the handle was let go). */
    public void startFadeOutAnimation() {
        movingHandles = false;
        fadeTo(0f);
    }

    private void fadeTo(float target) {
        cancelFade();
        fadeAnimator = ValueAnimator.ofFloat(bandAlpha, target);
        fadeAnimator.setDuration(FADE_MILLIS);
        fadeAnimator.addUpdateListener(animation -> {
            bandAlpha = (float) animation.getAnimatedValue();
            invalidate();
        });
        fadeAnimator.start();
    }

    private void cancelFade() {
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
            fadeAnimator = null;
        }
    }

    /** Shows the picture without any stretch while true. */
    public void showOriginalBitmap(boolean show) {
        showOriginal = show;
        updateTopBar();
        invalidate();
    }

    /** Hides the band and the top handle (while the tool leaves). */
    public void setHideStatus(boolean hide) {
        hidden = hide;
        updateTopBar();
        invalidate();
    }

    /** Releases the pictures and the stretches; setData starts afresh. */
    public void destory() {
        cancelFade();
        recyclePreviews();
        committed.clear();
        history.clear();
        historyIndex = -1;
        live = null;
        source = null;
    }

    private void recyclePreviews() {
        if (display != null && display != base) {
            display.recycle();
        }
        if (base != null) {
            base.recycle();
        }
        if (work != null && work != source) {
            work.recycle();
        }
        display = null;
        base = null;
        work = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap shown = showOriginal ? work : display;
        if (shown == null || shown.isRecycled()) {
            return;
        }
        float left = (getWidth() - shown.getWidth()) / 2f;
        float top = frameTop + frameHeight - shown.getHeight();
        canvas.drawBitmap(shown, left, top, bitmapPaint);
        if (hidden || showOriginal || !(bandVisible || movingHandles || bandAlpha > 0f)) {
            return;
        }
        float alpha = movingHandles ? Math.max(bandAlpha, 0.5f) : bandAlpha;
        if (alpha <= 0f) {
            return;
        }
        float imageTop = currentImageTop();
        float bandStart = imageTop + bandTop * scale;
        float bandEnd = frameTop + frameHeight - bandBottomGap * scale;
        int fillAlpha = bandPaint.getAlpha();
        bandPaint.setAlpha(Math.round(fillAlpha * alpha));
        edgePaint.setAlpha(Math.round(255 * alpha));
        canvas.drawRect(left, bandStart, left + shown.getWidth(), bandEnd, bandPaint);
        canvas.drawLine(left, bandStart, left + shown.getWidth(), bandStart, edgePaint);
        canvas.drawLine(left, bandEnd, left + shown.getWidth(), bandEnd, edgePaint);
        bandPaint.setAlpha(fillAlpha);
    }
}
