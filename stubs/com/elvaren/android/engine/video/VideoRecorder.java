/*
 * Stand-in for the camera engine's video recorder (the engine is a renderer and a camera device,
 * not rebuilt here). Without the device's encoders (MediaCodec/MediaMuxer do not run here) it
 * records the preview's frames as a Motion-JPEG AVI file, a plain format players read, with no
 * sound, and saves it to the movies directory and the MediaStore.
 */
package com.elvaren.android.engine.video;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;

import com.elvaren.android.engine.base.util.DeviceUtil;
import com.elvaren.android.engine.view.GLPreviewView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposables;

/**
 * Records one preview at a time. Messages to the handler given to start: 5880 when recording
 * starts, 5890 on pause and 5891 on resume, 5881 when it ends, then 5883 after stop (the
 * recording is dropped) or 5885 after finish (the file is ready for saveRecording); 6050 with
 * the reason as obj when writing fails; 6040 or 6041 from checkStorageWarning.
 */
public class VideoRecorder {

    static final int MSG_RECORD_STARTED = 5880;
    static final int MSG_RECORD_ENDED = 5881;
    static final int MSG_STOPPED = 5883;
    static final int MSG_READY_TO_SAVE = 5885;
    static final int MSG_PAUSED = 5890;
    static final int MSG_RESUMED = 5891;
    static final int MSG_STORAGE_LOW = 6040;
    static final int MSG_STORAGE_CRITICAL = 6041;
    static final int MSG_ERROR = 6050;

    private static final String TAG = "VideoRecorder";
    private static final String MIME_TYPE = "video/avi";
    private static final long MB = 1024L * 1024L;
    /** Never ask for less free space than this. */
    private static final int MIN_FREE_SPACE_MB = 20;
    /** Files stay under FAT32's 4 GB limit. */
    private static final int MAX_FILE_SIZE_MB = 4000;
    private static final int JPEG_QUALITY = 80;
    private static final int[] FRAME_WIDTHS = {360, 540, 720};

    private static VideoRecorder instance;

    private GLPreviewView view;
    private Handler handler;
    private MjpegAviWriter writer;
    private File recordingFile;
    private int frameWidth;
    private int frameHeight;
    private int rotation;
    private boolean mirror;
    private boolean paused;
    private long activeSince;
    private long activeMillis;
    private File finishedFile;
    private int finishedWidth;
    private int finishedHeight;
    private long finishedMillis;

    public static synchronized VideoRecorder getInstance() {
        if (instance == null) {
            instance = new VideoRecorder();
        }
        return instance;
    }

    /** Where saved recordings go: the shared movies directory. */
    public static String getOutputDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath();
    }

    /** Storage is watched while the shared storage is mounted. */
    public static boolean isStorageCheckEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The file being recorded, or null when no recording runs. */
    public static String getCurrentFilePath() {
        File file = getInstance().recordingFile;
        return file != null ? file.getPath() : null;
    }

    /**
     * The free space a recording needs to go on: ten more seconds at the rate written so far,
     * at least 20 MB.
     */
    public static int getMinFreeSpaceMb() {
        VideoRecorder recorder = getInstance();
        long millis = recorder.recordedMillis();
        if (recorder.writer == null || millis <= 0) {
            return MIN_FREE_SPACE_MB;
        }
        long bytesPerSecond = recorder.writer.length() * 1000L / millis;
        return (int) Math.max(MIN_FREE_SPACE_MB, bytesPerSecond * 10 / MB);
    }

    public int getMaxFileSizeMb() {
        return MAX_FILE_SIZE_MB;
    }

    /** Tells the handler 6041 when free space is under the minimum, 6040 when under three times it. */
    public void checkStorageWarning() {
        long free = DeviceUtil.getAvailableMb(new File(getOutputDirectory()));
        int min = getMinFreeSpaceMb();
        if (free < min) {
            send(handler, MSG_STORAGE_CRITICAL, null);
        } else if (free < 3L * min) {
            send(handler, MSG_STORAGE_LOW, null);
        }
    }

    /**
     * Starts recording the view's frames: frames of the ratio (the screen's width x height for
     * PIC_FULL), as wide as the quality allows (0: 360, 1: 540, 2 and up: 720 pixels, never over
     * the screen width), turned by the rotation and mirrored when asked. False when a recording
     * already runs, the view is not ready or the file cannot be made.
     */
    public boolean start(GLPreviewView view, VideoRatio ratio, int rotation, boolean mirror, Handler handler,
                         int width, int height, int quality) {
        if (this.view != null || view == null || !view.isRecorderReady()) {
            return false;
        }
        int frameW = FRAME_WIDTHS[Math.max(0, Math.min(FRAME_WIDTHS.length - 1, quality))];
        if (width > 0) {
            frameW = Math.min(frameW, width);
        }
        int frameH;
        if (ratio == VideoRatio.PIC_1X1) {
            frameH = frameW;
        } else if (ratio == VideoRatio.PIC_FULL && width > 0 && height > 0) {
            frameH = Math.round(frameW * (height / (float) width));
        } else {
            frameH = Math.round(frameW * 4f / 3f);
        }
        frameW -= frameW % 2;
        frameH -= frameH % 2;
        int turn = ((rotation % 360) + 360) % 360;
        boolean sideways = turn % 180 != 0;
        File dir = VideoConfig.getCacheDir();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        File file = new File(dir, "recording_" + SystemClock.uptimeMillis() + ".avi");
        try {
            writer = new MjpegAviWriter(file, sideways ? frameH : frameW, sideways ? frameW : frameH);
        } catch (IOException e) {
            Log.e(TAG, "cannot create " + file + ": " + e);
            return false;
        }
        discardFinished();
        this.view = view;
        this.handler = handler;
        this.recordingFile = file;
        this.frameWidth = frameW;
        this.frameHeight = frameH;
        this.rotation = turn;
        this.mirror = mirror;
        this.paused = false;
        this.activeMillis = 0;
        this.activeSince = SystemClock.uptimeMillis();
        send(handler, MSG_RECORD_STARTED, null);
        return true;
    }

    /** Ends the view's recording and drops it. */
    public void stop(GLPreviewView view) {
        if (view == null || view != this.view) {
            return;
        }
        Handler target = handler;
        closeRecording();
        if (recordingFile != null && recordingFile.exists() && !recordingFile.delete()) {
            Log.w(TAG, "cannot delete " + recordingFile);
        }
        recordingFile = null;
        send(target, MSG_RECORD_ENDED, null);
        send(target, MSG_STOPPED, null);
    }

    /** Ends the view's recording and keeps the file for saveRecording. */
    public void finish(GLPreviewView view) {
        if (view == null || view != this.view) {
            return;
        }
        Handler target = handler;
        long millis = recordedMillis();
        int width = writer != null ? writer.width : frameWidth;
        int height = writer != null ? writer.height : frameHeight;
        boolean written = closeRecording();
        if (written) {
            finishedFile = recordingFile;
            finishedWidth = width;
            finishedHeight = height;
            finishedMillis = millis;
        } else if (recordingFile != null && recordingFile.exists() && !recordingFile.delete()) {
            Log.w(TAG, "cannot delete " + recordingFile);
        }
        recordingFile = null;
        send(target, MSG_RECORD_ENDED, null);
        if (written) {
            send(target, MSG_READY_TO_SAVE, null);
        } else {
            send(target, MSG_ERROR, "no frames recorded");
        }
    }

    /**
     * Moves the finished recording into the movies directory as VID_yyyyMMdd_HHmmss.avi, adds
     * its MediaStore row (with the location, when given) and hands the row's Uri (the file's
     * when the row cannot be added) to the observer's onNext; errors go to onError. The
     * observer is called on the handler's thread when a handler is given. The display width the
     * recording was framed for is not needed here: the row takes the frames' own size.
     */
    public void saveRecording(GLPreviewView view, Handler handler, ContentResolver resolver,
                              Observer<Uri> observer, int displayWidth, Location location) {
        File source = finishedFile;
        finishedFile = null;
        Runnable delivery;
        if (source == null || !source.isFile()) {
            delivery = () -> {
                observer.onSubscribe(Disposables.empty());
                observer.onError(new IllegalStateException("no finished recording to save"));
            };
        } else {
            Uri result;
            Throwable failure = null;
            File target = null;
            try {
                target = moveToOutput(source);
            } catch (IOException e) {
                failure = e;
            }
            result = target != null ? insertRow(resolver, target, location) : null;
            final Uri uri = result;
            final Throwable error = failure;
            delivery = () -> {
                observer.onSubscribe(Disposables.empty());
                if (error != null) {
                    observer.onError(error);
                } else {
                    observer.onNext(uri);
                }
            };
        }
        if (handler != null) {
            handler.post(delivery);
        } else {
            delivery.run();
        }
    }

    /** True while the view records (paused or not). */
    public boolean isRecording(GLPreviewView view) {
        return view != null && view == this.view;
    }

    public boolean isPaused(GLPreviewView view) {
        return isRecording(view) && paused;
    }

    /** Pauses the view's running recording, or resumes it when paused. */
    public void togglePause(GLPreviewView view) {
        if (!isRecording(view)) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (paused) {
            paused = false;
            activeSince = now;
            send(handler, MSG_RESUMED, null);
        } else {
            activeMillis += now - activeSince;
            paused = true;
            send(handler, MSG_PAUSED, null);
        }
    }

    /** A frame the view has drawn: written while the view records and is not paused. */
    public void onFrame(GLPreviewView view, Bitmap frame) {
        if (!isRecording(view) || paused || writer == null || frame == null || frame.isRecycled()) {
            return;
        }
        Bitmap shaped = shape(frame);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        shaped.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg);
        shaped.recycle();
        try {
            writer.addFrame(jpeg.toByteArray());
        } catch (IOException e) {
            Log.e(TAG, "writing a frame failed: " + e);
            Handler target = handler;
            stop(view);
            send(target, MSG_ERROR, "video write failed: " + e.getMessage());
        }
    }

    private long recordedMillis() {
        if (view == null) {
            return 0;
        }
        return activeMillis + (paused ? 0 : SystemClock.uptimeMillis() - activeSince);
    }

    /** Ends the recording; true when a playable file with at least one frame was written. */
    private boolean closeRecording() {
        long millis = recordedMillis();
        boolean written = false;
        if (writer != null) {
            try {
                written = writer.close(millis);
            } catch (IOException e) {
                Log.e(TAG, "closing the recording failed: " + e);
            }
        }
        writer = null;
        view = null;
        handler = null;
        paused = false;
        return written;
    }

    /** The frame cut to the recording's shape (centred), scaled, turned and mirrored. */
    private Bitmap shape(Bitmap frame) {
        Bitmap out = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
        float scale = Math.max(frameWidth / (float) frame.getWidth(), frameHeight / (float) frame.getHeight());
        int cropW = Math.min(frame.getWidth(), Math.round(frameWidth / scale));
        int cropH = Math.min(frame.getHeight(), Math.round(frameHeight / scale));
        int left = (frame.getWidth() - cropW) / 2;
        int top = (frame.getHeight() - cropH) / 2;
        new Canvas(out).drawBitmap(frame, new Rect(left, top, left + cropW, top + cropH),
                new Rect(0, 0, frameWidth, frameHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
        if (rotation == 0 && !mirror) {
            return out;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        if (mirror) {
            matrix.postScale(-1, 1);
        }
        Bitmap turned = Bitmap.createBitmap(out, 0, 0, frameWidth, frameHeight, matrix, true);
        if (turned != out) {
            out.recycle();
        }
        return turned;
    }

    private void discardFinished() {
        if (finishedFile != null && finishedFile.exists() && !finishedFile.delete()) {
            Log.w(TAG, "cannot delete " + finishedFile);
        }
        finishedFile = null;
    }

    private static File moveToOutput(File source) throws IOException {
        File dir = new File(getOutputDirectory());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        String name = "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File target = new File(dir, name + ".avi");
        for (int n = 1; target.exists(); n++) {
            target = new File(dir, name + "_" + n + ".avi");
        }
        if (!source.renameTo(target)) {
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            if (!source.delete()) {
                Log.w(TAG, "cannot delete " + source);
            }
        }
        return target;
    }

    private Uri insertRow(ContentResolver resolver, File file, Location location) {
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, file.getPath());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.Media.TITLE, file.getName().replaceFirst("\\.avi$", ""));
        values.put(MediaStore.Video.Media.MIME_TYPE, MIME_TYPE);
        values.put(MediaStore.Video.Media.DATE_TAKEN, now);
        values.put(MediaStore.Video.Media.DATE_ADDED, now / 1000);
        values.put(MediaStore.Video.Media.DATE_MODIFIED, file.lastModified() / 1000);
        values.put(MediaStore.Video.Media.SIZE, file.length());
        values.put(MediaStore.Video.Media.DURATION, finishedMillis);
        values.put(MediaStore.Video.Media.WIDTH, finishedWidth);
        values.put(MediaStore.Video.Media.HEIGHT, finishedHeight);
        if (location != null) {
            values.put(MediaStore.Video.Media.LATITUDE, location.getLatitude());
            values.put(MediaStore.Video.Media.LONGITUDE, location.getLongitude());
        }
        Uri uri = null;
        try {
            uri = resolver != null ? resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values) : null;
        } catch (RuntimeException e) {
            Log.w(TAG, "MediaStore insert failed: " + e);
        }
        return uri != null ? uri : Uri.fromFile(file);
    }

    private static void send(Handler target, int what, Object obj) {
        if (target != null) {
            target.sendMessage(Message.obtain(target, what, obj));
        }
    }

    /**
     * Writes an AVI (RIFF) file holding one Motion-JPEG video stream: the headers, a 'movi'
     * list of '00dc' frame chunks and an 'idx1' index, the frame count and rate filled in on
     * close.
     */
    private static final class MjpegAviWriter {
        private static final int HEADER_SIZE = 224;
        private static final int MOVI_FOURCC_OFFSET = 220;

        private final RandomAccessFile file;
        private final int width;
        private final int height;
        private final List<long[]> index = new ArrayList<>();
        private int largestFrame;

        MjpegAviWriter(File target, int width, int height) throws IOException {
            this.width = width;
            this.height = height;
            this.file = new RandomAccessFile(target, "rw");
            file.setLength(0);
            file.write(header(0, 0, 0));
        }

        long length() {
            try {
                return file.length();
            } catch (IOException e) {
                return 0;
            }
        }

        void addFrame(byte[] jpeg) throws IOException {
            long position = file.length();
            ByteBuffer chunk = ByteBuffer.allocate(8 + jpeg.length + (jpeg.length & 1)).order(ByteOrder.LITTLE_ENDIAN);
            chunk.put("00dc".getBytes(StandardCharsets.US_ASCII)).putInt(jpeg.length).put(jpeg);
            file.seek(position);
            file.write(chunk.array());
            index.add(new long[]{position - MOVI_FOURCC_OFFSET, jpeg.length});
            largestFrame = Math.max(largestFrame, jpeg.length);
        }

        /** Writes the index and the final headers; false (and nothing playable) without frames. */
        boolean close(long durationMillis) throws IOException {
            try {
                if (index.isEmpty()) {
                    return false;
                }
                long indexPosition = file.length();
                ByteBuffer idx = ByteBuffer.allocate(8 + 16 * index.size()).order(ByteOrder.LITTLE_ENDIAN);
                idx.put("idx1".getBytes(StandardCharsets.US_ASCII)).putInt(16 * index.size());
                for (long[] entry : index) {
                    idx.put("00dc".getBytes(StandardCharsets.US_ASCII)).putInt(0x10)
                            .putInt((int) entry[0]).putInt((int) entry[1]);
                }
                file.seek(indexPosition);
                file.write(idx.array());
                long micros = Math.max(1L, durationMillis) * 1000L / index.size();
                file.seek(0);
                file.write(header(file.length(), indexPosition, (int) Math.max(1L, micros)));
                return true;
            } finally {
                file.close();
            }
        }

        private byte[] header(long fileLength, long indexPosition, int microsPerFrame) {
            int frames = index.size();
            int bytesPerSecond = microsPerFrame > 0 ? (int) (largestFrame * (1000000L / microsPerFrame)) : 0;
            ByteBuffer b = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
            b.put(ascii("RIFF")).putInt((int) Math.max(0, fileLength - 8)).put(ascii("AVI "));
            b.put(ascii("LIST")).putInt(192).put(ascii("hdrl"));
            b.put(ascii("avih")).putInt(56);
            b.putInt(microsPerFrame).putInt(bytesPerSecond).putInt(0).putInt(0x10).putInt(frames)
                    .putInt(0).putInt(1).putInt(largestFrame).putInt(width).putInt(height)
                    .putInt(0).putInt(0).putInt(0).putInt(0);
            b.put(ascii("LIST")).putInt(116).put(ascii("strl"));
            b.put(ascii("strh")).putInt(56);
            b.put(ascii("vids")).put(ascii("MJPG")).putInt(0).putShort((short) 0).putShort((short) 0)
                    .putInt(0).putInt(Math.max(1, microsPerFrame)).putInt(1000000).putInt(0).putInt(frames)
                    .putInt(largestFrame).putInt(-1).putInt(0)
                    .putShort((short) 0).putShort((short) 0).putShort((short) width).putShort((short) height);
            b.put(ascii("strf")).putInt(40);
            b.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24).put(ascii("MJPG"))
                    .putInt(width * height * 3).putInt(0).putInt(0).putInt(0).putInt(0);
            b.put(ascii("LIST")).putInt(indexPosition > 0 ? (int) (indexPosition - MOVI_FOURCC_OFFSET) : 4)
                    .put(ascii("movi"));
            return b.array();
        }

        private static byte[] ascii(String fourcc) {
            return fourcc.getBytes(StandardCharsets.US_ASCII);
        }
    }
}
