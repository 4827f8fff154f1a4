/*
 * Stand-in for the camera engine's GL preview surface (the engine is a renderer and a camera
 * device, not rebuilt here): a plain View that draws the camera's current frame through the
 * preview shader on the CPU, ten times a second while the preview runs.
 */
package com.elvaren.android.engine.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.elvaren.android.engine.fps.FpsMeter;
import com.elvaren.android.engine.shader.ShaderGroup;
import com.elvaren.android.engine.video.VideoRecorder;
import com.elvaren.android.engine.view.preview.PreviewMode;

/**
 * Shows the frames of the {@link CameraManager} it is set on. Messages to the manager's
 * handler: 5858 when attached to a window, 5859 when it has a size, 5860 when detached, 807 when
 * the first frame after a preview start has been drawn.
 */
public class GLPreviewView extends View {

    static final int MSG_SURFACE_CREATED = 5858;
    static final int MSG_SURFACE_CHANGED = 5859;
    static final int MSG_SURFACE_DESTROYED = 5860;
    static final int MSG_FRAME_AVAILABLE = 807;

    private static final long FRAME_INTERVAL_MS = 100;
    /** Frames are rendered at most this long on their longer side, then scaled to the view. */
    private static final int RENDER_MAX_SIDE = 640;

    private final Handler frameHandler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Runnable frameTask = this::onFrameTick;
    private CameraManager manager;
    private ShaderGroup shader;
    private FpsMeter fpsMeter;
    private Camera.PreviewCallback previewCallback;
    private PreviewMode previewMode = PreviewMode.STILL_IMAGE;
    private boolean running;
    private boolean firstFrame;
    private boolean takingPicture;
    private Bitmap shownFrame;
    private int finalWidth;
    private int finalHeight;
    private float previewScaleRatio = 1f;
    private float maxScreenSizeRatio = 1f;

    public GLPreviewView(Context context) {
        super(context);
    }

    void attachManager(CameraManager manager) {
        this.manager = manager;
        if (manager == null) {
            stopFrames();
        }
    }

    public void setFps(FpsMeter meter) {
        this.fpsMeter = meter;
    }

    public void setShader(ShaderGroup shader) {
        this.shader = shader;
        refreshPreview();
    }

    public ShaderGroup getShader() {
        return shader;
    }

    /** Frames go to the callback as NV21 at the camera's preview size; null stops them. */
    public void setPreviewCallback(Camera.PreviewCallback callback) {
        this.previewCallback = callback;
    }

    public void setPreviewMode(PreviewMode mode) {
        this.previewMode = mode != null ? mode : PreviewMode.STILL_IMAGE;
    }

    /** Draws the current frame again (after a setting of the shader changed, say). */
    public void refreshPreview() {
        if (running) {
            renderFrame();
        }
        invalidate();
    }

    /** Hands a picture of the preview as shown to the activity (see CameraManager). */
    public void takeSnapshot() {
        if (manager != null && running) {
            manager.takeSnapshot();
        }
    }

    public boolean isTakingPicture() {
        return takingPicture;
    }

    void setTakingPicture(boolean takingPicture) {
        this.takingPicture = takingPicture;
    }

    public boolean isRecording() {
        return VideoRecorder.getInstance().isRecording(this);
    }

    public boolean isPaused() {
        return VideoRecorder.getInstance().isPaused(this);
    }

    /** Pauses a running recording, or resumes a paused one. */
    public void togglePause() {
        VideoRecorder.getInstance().togglePause(this);
    }

    /** True in video mode while frames are coming, so a recording can start. */
    public boolean isRecorderReady() {
        return previewMode == PreviewMode.VIDEO && running && getWidth() > 0 && getHeight() > 0;
    }

    /** The size the preview is rendered at; the view measures to it. */
    public void setFinalWidth(int width) {
        this.finalWidth = width;
        requestLayout();
    }

    public void setFinalHeight(int height) {
        this.finalHeight = height;
        requestLayout();
    }

    int getFinalWidth() {
        return finalWidth;
    }

    int getFinalHeight() {
        return finalHeight;
    }

    /** Extra scale of the frame beyond filling the view (1 = just fills it). */
    public void setPreviewScaleRatio(float ratio) {
        this.previewScaleRatio = ratio > 0 ? ratio : 1f;
        invalidate();
    }

    /** 0 shows the frame in a centred square only; other values show all of the view. */
    public void setMaxScreenSizeRatio(float ratio) {
        this.maxScreenSizeRatio = ratio;
        invalidate();
    }

    /** Stops drawing frames and lets go of them. */
    public void release() {
        stopFrames();
        previewCallback = null;
        fpsMeter = null;
        shownFrame = null;
        invalidate();
    }

    void startFrames() {
        running = true;
        firstFrame = true;
        frameHandler.removeCallbacks(frameTask);
        frameHandler.post(frameTask);
    }

    void stopFrames() {
        running = false;
        frameHandler.removeCallbacks(frameTask);
    }

    private void onFrameTick() {
        if (!running || manager == null) {
            return;
        }
        renderFrame();
        invalidate();
        if (fpsMeter != null) {
            fpsMeter.tick();
        }
        if (firstFrame && shownFrame != null) {
            firstFrame = false;
            sendMessage(MSG_FRAME_AVAILABLE);
        }
        Camera.PreviewCallback callback = previewCallback;
        if (callback != null) {
            byte[] nv21 = manager.previewNv21();
            if (nv21 != null) {
                callback.onPreviewFrame(nv21, manager.getCameraHelper().getCamera());
            }
        }
        if (shownFrame != null) {
            VideoRecorder.getInstance().onFrame(this, shownFrame);
        }
        if (running) {
            frameHandler.postDelayed(frameTask, FRAME_INTERVAL_MS);
        }
    }

    private void renderFrame() {
        if (manager == null) {
            return;
        }
        int width = finalWidth > 0 ? finalWidth : getWidth();
        int height = finalHeight > 0 ? finalHeight : getHeight();
        if (width <= 0 || height <= 0) {
            Camera.Size size = manager.getCameraHelper().getPreviewSize();
            if (size == null) {
                return;
            }
            width = Math.min(size.width, size.height);
            height = Math.max(size.width, size.height);
        }
        float scale = Math.min(1f, RENDER_MAX_SIDE / (float) Math.max(width, height));
        int renderWidth = Math.max(1, Math.round(width * scale));
        int renderHeight = Math.max(1, Math.round(height * scale));
        Bitmap frame = manager.previewFrame(renderWidth, renderHeight);
        ShaderGroup current = shader;
        Bitmap rendered = current != null ? current.apply(frame) : frame;
        Bitmap previous = shownFrame;
        shownFrame = rendered;
        if (previous != null && previous != frame && previous != rendered && !previous.isRecycled()) {
            previous.recycle();
        }
    }

    private void sendMessage(int what) {
        Handler handler = manager != null ? manager.getMessageHandler() : null;
        if (handler != null) {
            handler.sendMessage(Message.obtain(handler, what));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = finalWidth > 0 ? resolveSize(finalWidth, widthMeasureSpec)
                : getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = finalHeight > 0 ? resolveSize(finalHeight, heightMeasureSpec)
                : getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        sendMessage(MSG_SURFACE_CREATED);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            sendMessage(MSG_SURFACE_CHANGED);
            refreshPreview();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopFrames();
        sendMessage(MSG_SURFACE_DESTROYED);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        Bitmap frame = shownFrame;
        if (frame == null || frame.isRecycled()) {
            return;
        }
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        RectF area = new RectF(0, 0, viewWidth, viewHeight);
        if (maxScreenSizeRatio == 0f) {
            float side = Math.min(viewWidth, viewHeight);
            area.set((viewWidth - side) / 2f, (viewHeight - side) / 2f, (viewWidth + side) / 2f, (viewHeight + side) / 2f);
        }
        float scale = Math.max(area.width() / frame.getWidth(), area.height() / frame.getHeight()) * previewScaleRatio;
        float drawWidth = frame.getWidth() * scale;
        float drawHeight = frame.getHeight() * scale;
        RectF target = new RectF(area.centerX() - drawWidth / 2f, area.centerY() - drawHeight / 2f,
                area.centerX() + drawWidth / 2f, area.centerY() + drawHeight / 2f);
        canvas.save();
        canvas.clipRect(area);
        canvas.drawBitmap(frame, new Rect(0, 0, frame.getWidth(), frame.getHeight()), target, paint);
        canvas.restore();
    }
}
