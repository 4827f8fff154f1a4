package com.lorrivex.camera.for_.xiaomi.mi11.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.StorageUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/** Small helpers shared by the camera, album and editor. */
public final class AppUtil {

    private static final Random RANDOM = new Random();

    /** Orientation of the back and front camera sensors, read once; null until then. */
    private static int[] sensorOrientations;

    private AppUtil() {
    }

    /** One emoji picked at random from CameraConfig.emojiCodePoints. */
    public static String getRandomEmoji() {
        int[] codePoints = CameraConfig.emojiCodePoints;
        if (codePoints == null || codePoints.length == 0) {
            return "";
        }
        return new String(Character.toChars(codePoints[RANDOM.nextInt(codePoints.length)]));
    }

    /**
     * The day of a MediaStore date (seconds since the epoch) as "yyyy.MM.dd" in the device's time
     * zone; the album groups its items under this key.
     */
    public static String paserTimeToYM(long seconds) {
        return new SimpleDateFormat("yyyy.MM.dd", Locale.US).format(new Date(seconds * 1000L));
    }

    /**
     * The file path behind a uri: the path of a file uri, the _data column of a MediaStore uri,
     * the volume path of an external-storage document; null when the uri has none.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            return StorageUtil.getPathFromUri(context, uri);
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index != -1) {
                    return cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            Logger.e("getRealPathFromURI " + uri + " : " + e.getMessage());
        }
        return null;
    }

    /**
     * The size of an image of width x height scaled, with its aspect ratio kept, to fit inside
     * maxWidth x maxHeight; null when a size is not positive. Example: 1080x1440 in 1080x2280
     * stays 1080x1440.
     */
    public static Point adjustImageScaling(int maxWidth, int maxHeight, int width, int height) {
        if (maxWidth <= 0 || maxHeight <= 0 || width <= 0 || height <= 0) {
            return null;
        }
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        return new Point(Math.round(width * scale), Math.round(height * scale));
    }

    /**
     * Whether a bitmap of width x height with the given bytes per pixel fits into the memory the
     * VM can still hand out.
     */
    public static boolean checkBitmapFitsInMemory(long width, long height, int bytesPerPixel) {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        long available = runtime.maxMemory() - used;
        long needed = width * height * bytesPerPixel;
        boolean fits = needed < available;
        if (!fits) {
            Logger.e("bitmap " + width + "x" + height + " needs " + needed + " bytes, " + available + " available");
        }
        return fits;
    }

    /** The value held within [min, max]. */
    public static float range(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Whether this device is a Sol Prime, told by "sol" and "prime" in its model or device name. */
    public static boolean isSolPrimeDevice() {
        String name = (Build.MODEL + " " + Build.DEVICE + " " + Build.PRODUCT).toLowerCase(Locale.US);
        return name.contains("sol") && name.contains("prime");
    }

    /** Whether the front sensor is mounted upside down (orientation 90 where 270 is usual). */
    public static boolean isFrontCameraFlipModel() {
        return sensorOrientation(Camera.CameraInfo.CAMERA_FACING_FRONT) == 90;
    }

    /** Whether the back sensor is mounted upside down (orientation 270 where 90 is usual). */
    public static boolean isBackCameraFlipModel() {
        return sensorOrientation(Camera.CameraInfo.CAMERA_FACING_BACK) == 270;
    }

    /** The sensor orientation of the first camera facing that way, or -1 when there is none. */
    private static synchronized int sensorOrientation(int facing) {
        if (sensorOrientations == null) {
            int[] orientations = {-1, -1};
            try {
                Camera.CameraInfo info = new Camera.CameraInfo();
                for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
                    Camera.getCameraInfo(id, info);
                    if ((info.facing == Camera.CameraInfo.CAMERA_FACING_BACK || info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                            && orientations[info.facing] == -1) {
                        orientations[info.facing] = info.orientation;
                    }
                }
            } catch (RuntimeException e) {
                Logger.e("camera info : " + e.getMessage());
            }
            sensorOrientations = orientations;
        }
        return sensorOrientations[facing];
    }
}
