package com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import androidx.documentfile.provider.DocumentFile;
import androidx.exifinterface.media.ExifInterface;

import com.elvaren.android.engine.base.model.Rotation;
import com.elvaren.android.engine.buffer.PixelBuffer;
import com.elvaren.android.engine.config.EngineConfig;
import com.elvaren.android.engine.filter.GLFilter;
import com.elvaren.android.engine.view.FilterRenderer;
import com.elvaren.base.ui.TextDrawableFactory.TextDrawable;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.edit.logo.LogoManager;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.directory.SAFFileWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Writes pictures: the JPEG itself (to a folder, a storage-access tree or a stream the caller
 * opened, such as another app's EXTRA_OUTPUT target), its EXIF data and logo mark, and its
 * MediaStore row, so that the album shows it. The camera calls the single steps from its own
 * save thread; the editor hands whole saves over, which run here on one background thread and
 * report back on the main thread. The editor also filters its working image through here.
 */
public class ImageSaver {

    /** Someone waiting for the saver's results; {@link #removeListener} stops its deliveries. */
    public interface Listener {
    }

    /** Told where an edited picture went. */
    public interface EditResultListener extends Listener {
        /** The picture was written (uri of its row or document) or failed (bitmap null). */
        void onImageSaved(Uri uri, Bitmap bitmap);

        /** The picture was written to the given uri; hasPath: it is also a file on disk. */
        void onUriSaved(Uri uri, boolean hasPath);
    }

    /** Receives a filtered bitmap, or null when there was nothing to filter. */
    public interface OnBitmapReadyListener {
        void onBitmapReady(Bitmap bitmap);
    }

    /** Sent to the handler when an overwrite save is done; obj is the save's time (a Long, ms). */
    private static final int MSG_OVERWRITE_SAVED = 4000;

    private static final String JPEG = "image/jpeg";
    /** The EXIF user comment that marks a picture as carrying a stamped logo (LogoManager reads it). */
    private static final String LOGO_MARK = "L";
    /** Margins of a stamped logo at image scale 1, as the editor shows it (left, bottom). */
    private static final float LOGO_MARGIN_LEFT_DP = 10f;
    private static final float LOGO_MARGIN_BOTTOM_DP = 20f;

    private static volatile ImageSaver instance;
    private static final AtomicInteger pendingCount = new AtomicInteger();
    private static final ConcurrentHashMap<Bitmap, Boolean> recycleMap = new ConcurrentHashMap<>();
    /** The results still to be delivered, over all savers. */
    private static final Set<PendingResult> waiting = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final ExecutorService saveThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ImageSaver");
        thread.setDaemon(true);
        return thread;
    });

    private final Context context;
    private final WeakReference<Handler> resultHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The editor's current working image, used when a call brings no usable bitmap. */
    private volatile Bitmap workingBitmap;

    /** A saver that reports overwrite saves to handler; it becomes {@link #getInstance()}. */
    public ImageSaver(Context context, Handler handler) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.resultHandler = new WeakReference<>(handler);
        instance = this;
    }

    public static ImageSaver create(Context context, Handler handler) {
        return new ImageSaver(context, handler);
    }

    /** The saver made last, or null before any. */
    public static ImageSaver getInstance() {
        return instance;
    }

    /** How many saves are being written right now, over all savers. */
    public int getPendingCount() {
        return pendingCount.get();
    }

    /**
     * Bitmaps the saver is done with but others may still show: the owner recycles them later
     * (value false: seen once, true: recycle on the next sweep).
     */
    public ConcurrentHashMap<Bitmap, Boolean> getRecycleMap() {
        return recycleMap;
    }

    /** Results of saves still running are no longer delivered to listener. */
    public void removeListener(Listener listener) {
        if (listener != null) {
            waiting.removeIf(pending -> pending.listener == listener);
        }
    }

    /** The picture name (without extension) for a capture time: IMG_yyyyMMdd_HHmmssSSS. */
    public static String generateFileName(long time) {
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date(time));
    }

    /** The time as EXIF writes dates: yyyy:MM:dd HH:mm:ss. */
    public static String getDate(long time) {
        return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date(time));
    }

    /**
     * The MediaStore uri of a picture given as a document or file uri, found through its path;
     * the uri itself when it has no row (it can still be opened and shared as it is).
     */
    public static Uri toContentUri(Context context, Uri uri) {
        if (uri == null || MediaStore.AUTHORITY.equals(uri.getAuthority())) {
            return uri;
        }
        String path = StorageUtil.getPathFromUri(context, uri);
        if (path == null) {
            return uri;
        }
        Uri row = findRow(context.getContentResolver(), path);
        return row != null ? row : uri;
    }

    /**
     * Saves the capture's original (already upright) next to the picture as
     * IMG_..._2.jpg in savedPath, with EXIF and a MediaStore row. The bitmap is handed to the
     * recycle map afterwards, as the screen may still show it.
     */
    public Uri saveOriginalImage(long time, Bitmap original, ContentResolver resolver, String savedPath, Location location) throws IOException {
        pendingCount.incrementAndGet();
        try {
            return writePicture(resolver, original, savedPath, generateFileName(time) + "_2.jpg", time, location, null, false);
        } finally {
            pendingCount.decrementAndGet();
            if (original != null && !original.isRecycled()) {
                recycleMap.put(original, false);
            }
        }
    }

    /**
     * Saves a capture's copy as IMG_..._2.jpg in savedPath, first turning it upright when it is
     * still as the sensor gave it (neither rotated nor edited): by the display orientation plus
     * the sensor's quarter turn (back 90, front 270), front pictures mirrored unless the engine
     * flips them itself. The bitmap given is left untouched.
     */
    public Uri saveImage(long time, Bitmap bitmap, ContentResolver resolver, boolean isFront, boolean rotated,
                         boolean edited, int orientation, String savedPath, Location location) throws IOException {
        if (bitmap == null || bitmap.isRecycled()) {
            throw new IOException("no picture to save");
        }
        Bitmap upright = bitmap;
        if (!rotated && !edited) {
            int degrees = ((orientation + (isFront ? 270 : 90)) % 360 + 360) % 360;
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            if (isFront && !EngineConfig.flipFront) {
                matrix.postScale(-1, 1);
            }
            if (!matrix.isIdentity()) {
                upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }
        pendingCount.incrementAndGet();
        try {
            return writePicture(resolver, upright, savedPath, generateFileName(time) + "_2.jpg", time, location, null, false);
        } finally {
            pendingCount.decrementAndGet();
            if (upright != bitmap) {
                upright.recycle();
            }
        }
    }

    /**
     * Stamps the logo onto the bitmap's bottom-left corner, sized and placed as the screen shows
     * it over the picture: scale is the picture's on-screen size against the screen width
     * (its short side over the screen width). Returns whether a logo was drawn; nothing is drawn
     * when visible is false, without a logo or on a bitmap that cannot be drawn on.
     */
    public boolean applyLogo(Bitmap bitmap, TextDrawable logo, float scale, boolean visible) {
        if (!visible || logo == null || bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()) {
            return false;
        }
        Rect bounds = logo.copyBounds();
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            return false;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float screenWidth = CameraConfig.screenSize != null && CameraConfig.screenSize.x > 0
                ? CameraConfig.screenSize.x : Math.min(metrics.widthPixels, metrics.heightPixels);
        float shownScale = scale > 0f ? scale : 1f;
        // On screen the picture's short side is shownScale * screenWidth px and the logo is drawn
        // at its natural size times shownScale; pixels of the bitmap per screen px:
        float perScreenPx = Math.min(bitmap.getWidth(), bitmap.getHeight()) / (shownScale * screenWidth);
        float factor = shownScale * perScreenPx;
        float width = logo.getLogoWidth() * factor;
        float height = logo.getLogoHeight() * factor;
        float left = LOGO_MARGIN_LEFT_DP * metrics.density * factor;
        float bottom = bitmap.getHeight() - LOGO_MARGIN_BOTTOM_DP * metrics.density * factor;

        Canvas canvas = new Canvas(bitmap);
        int saved = canvas.save();
        canvas.translate(left, bottom - height);
        canvas.scale(width / bounds.width(), height / bounds.height());
        canvas.translate(-bounds.left, -bounds.top);
        logo.draw(canvas);
        canvas.restoreToCount(saved);
        return true;
    }

    /** Writes the bitmap as a JPEG (CameraConfig.jpegQuality) to out; out stays open. */
    public void writeBitmap(Bitmap bitmap, OutputStream out) throws IOException {
        if (bitmap == null || bitmap.isRecycled()) {
            throw new IOException("no picture to write");
        }
        if (out == null) {
            throw new IOException("no stream to write to");
        }
        pendingCount.incrementAndGet();
        try {
            compressJpeg(bitmap, out);
        } finally {
            pendingCount.decrementAndGet();
        }
    }

    private static void compressJpeg(Bitmap bitmap, OutputStream out) throws IOException {
        int quality = Math.max(1, Math.min(100, CameraConfig.jpegQuality > 0 ? CameraConfig.jpegQuality : 100));
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
            throw new IOException("JPEG encoding failed");
        }
        out.flush();
    }

    /**
     * Writes the picture's EXIF data: the date (as {@link #getDate}), the orientation in degrees,
     * maker and model, and the place when known. False when the file could not be updated.
     */
    public boolean writeExif(File file, String date, int orientation, Location location) {
        if (file == null || !file.isFile()) {
            return false;
        }
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            if (date != null) {
                exif.setAttribute(ExifInterface.TAG_DATETIME, date);
                exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, date);
                exif.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, date);
            }
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation(orientation)));
            exif.setAttribute(ExifInterface.TAG_MAKE, Build.MANUFACTURER);
            exif.setAttribute(ExifInterface.TAG_MODEL, Build.MODEL);
            if (location != null) {
                exif.setGpsInfo(location);
            }
            exif.saveAttributes();
            return true;
        } catch (IOException | RuntimeException e) {
            Logger.e("ImageSaver writeExif " + file + " : " + e.getMessage());
            return false;
        }
    }

    /**
     * Marks in the EXIF user comment whether the picture carries a stamped logo ("L", followed by
     * the logo's text), the mark the editor reads back; without a logo the mark is removed.
     */
    public boolean writeLogoInfo(String path, LogoManager.LogoSaveInfo info, boolean applied) {
        if (path == null || !new File(path).isFile()) {
            return false;
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            String comment = null;
            if (applied) {
                TextDrawable logo = info != null ? info.getDate() : null;
                comment = logo != null ? LOGO_MARK + ":" + logo.getSource().replace('\n', ' ') : LOGO_MARK;
            }
            exif.setAttribute(ExifInterface.TAG_USER_COMMENT, comment);
            exif.saveAttributes();
            return true;
        } catch (IOException | RuntimeException e) {
            Logger.e("ImageSaver writeLogoInfo " + path + " : " + e.getMessage());
            return false;
        }
    }

    /**
     * Adds the picture's MediaStore row (path, names, mime type, taken time in ms, added and
     * modified times in seconds, size, pixel size, orientation and place) and returns its uri.
     */
    public Uri insertMediaStore(ContentResolver resolver, String title, String displayName, long time, int orientation,
                                String path, long size, Location location) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(displayName != null ? displayName : path));
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, time);
        values.put(MediaStore.MediaColumns.DATE_ADDED, time / 1000L);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, time / 1000L);
        values.put(MediaStore.MediaColumns.SIZE, size);
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
        putPixelSize(values, path);
        if (location != null) {
            values.put("latitude", location.getLatitude());
            values.put("longitude", location.getLongitude());
        }
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Logger.i("ImageSaver MediaStore row " + uri + " for " + path);
        return uri;
    }

    /** The editor's working image changed to bitmap. */
    public void updateBitmap(Bitmap bitmap) {
        workingBitmap = bitmap;
    }

    /**
     * Renders bitmap (or the working image when bitmap is unusable) through the filter on the save
     * thread and hands the result, a new mutable bitmap, to listener on the main thread. The
     * filter is released afterwards; the source is left as it is.
     */
    public void applyFilter(Bitmap bitmap, OnBitmapReadyListener listener, GLFilter filter) {
        final Bitmap source = usable(bitmap) ? bitmap : workingBitmap;
        saveThread.execute(() -> {
            Bitmap result = null;
            if (usable(source)) {
                try {
                    result = render(source, filter);
                } catch (RuntimeException | OutOfMemoryError e) {
                    Logger.e("ImageSaver applyFilter : " + e);
                }
            } else if (filter != null) {
                filter.destroy();
            }
            final Bitmap ready = result;
            mainHandler.post(() -> {
                if (listener != null) {
                    listener.onBitmapReady(ready);
                }
            });
        });
    }

    /**
     * Saves an edited picture as a new file fileName in saveDir (a folder or a storage-access
     * tree), with the logo stamped when shown, EXIF and a MediaStore row, on the save thread.
     * listener hears onImageSaved(uri, bitmap) on the main thread: bitmap is the one given on
     * success, null on failure.
     */
    public void saveImage(Bitmap bitmap, ContentResolver resolver, String fileName, long time, Location location, String saveDir,
                          String displayName, EditResultListener listener, LogoManager.LogoSaveInfo logoInfo,
                          float logoScale, boolean logoVisible) {
        final Bitmap source = usable(bitmap) ? bitmap : workingBitmap;
        final Bitmap copy = usable(source) ? source.copy(Bitmap.Config.ARGB_8888, true) : null;
        final String name = fileName != null && !fileName.isEmpty() ? fileName
                : displayName != null && !displayName.isEmpty() ? displayName : generateFileName(time) + ".jpg";
        final PendingResult result = new PendingResult(listener);
        waiting.add(result);
        pendingCount.incrementAndGet();
        saveThread.execute(() -> {
            Uri uri = null;
            boolean saved = false;
            try {
                if (copy == null) {
                    throw new IOException("no picture to save");
                }
                boolean stamped = applyLogo(copy, logoInfo != null ? logoInfo.getDate() : null, logoScale, logoVisible);
                uri = writePicture(resolver, copy, saveDir, name, time, location, logoInfo, stamped);
                saved = true;
            } catch (IOException | RuntimeException e) {
                Logger.e("ImageSaver edit save failed : " + e.getMessage());
            } finally {
                if (copy != null) {
                    copy.recycle();
                }
            }
            final Uri savedUri = uri;
            final Bitmap reported = saved ? source : null;
            mainHandler.post(() -> {
                pendingCount.decrementAndGet();
                if (waiting.remove(result) && listener != null) {
                    listener.onImageSaved(savedUri, reported);
                }
            });
        });
    }

    /**
     * Writes an edited picture back over its own file filePath (fileName in the save folder when
     * it has none), keeping its logo mark, with the logo stamped when shown, EXIF and its
     * MediaStore row brought up to date. modifiedStamp is the edit's time in ms as text (time when
     * it is not a number): it becomes the row's modified time and is sent to the handler as the
     * Long obj of {@link #MSG_OVERWRITE_SAVED} once the file is written.
     */
    public void saveImage(Context context, long time, Bitmap bitmap, ContentResolver resolver, Location location, String filePath,
                          String fileName, LogoManager.LogoSaveInfo logoInfo, float logoScale, String modifiedStamp,
                          boolean logoVisible) {
        final Bitmap source = usable(bitmap) ? bitmap : workingBitmap;
        final Bitmap copy = usable(source) ? source.copy(Bitmap.Config.ARGB_8888, true) : null;
        long stamp = time;
        if (modifiedStamp != null) {
            try {
                stamp = Long.parseLong(modifiedStamp.trim());
            } catch (NumberFormatException e) {
                Logger.e("ImageSaver overwrite stamp is not a time : " + modifiedStamp);
            }
        }
        final long modified = stamp;
        final ContentResolver target = resolver != null ? resolver : (context != null ? context : this.context).getContentResolver();
        final Handler handler = resultHandler.get();
        pendingCount.incrementAndGet();
        saveThread.execute(() -> {
            boolean saved = false;
            try {
                if (copy == null) {
                    throw new IOException("no picture to save");
                }
                String name = fileName != null && !fileName.isEmpty() ? fileName : generateFileName(time) + ".jpg";
                if (filePath == null || filePath.isEmpty()) {
                    boolean stamped = applyLogo(copy, logoInfo != null ? logoInfo.getDate() : null, logoScale, logoVisible);
                    writePicture(target, copy, CameraConfig.saveDir, name, time, location, logoInfo, stamped);
                } else {
                    overwrite(target, copy, new File(filePath), modified, location, logoInfo, logoScale, logoVisible);
                }
                saved = true;
            } catch (IOException | RuntimeException e) {
                Logger.e("ImageSaver overwrite failed : " + e.getMessage());
            } finally {
                if (copy != null) {
                    copy.recycle();
                }
            }
            final boolean done = saved;
            mainHandler.post(() -> {
                pendingCount.decrementAndGet();
                if (done && handler != null) {
                    Message message = Message.obtain(handler, MSG_OVERWRITE_SAVED, Long.valueOf(modified));
                    handler.sendMessage(message);
                }
            });
        });
    }

    private void overwrite(ContentResolver resolver, Bitmap bitmap, File file, long modified, Location location,
                           LogoManager.LogoSaveInfo logoInfo, float logoScale, boolean logoVisible) throws IOException {
        boolean hadLogo = hasLogoMark(file);
        boolean stamped = applyLogo(bitmap, logoInfo != null ? logoInfo.getDate() : null, logoScale, logoVisible);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
            throw new IOException("no folder for " + file);
        }
        // Written beside the picture first, so a failed write leaves the original whole.
        File part = new File(parent, "." + file.getName() + ".part");
        try (OutputStream out = new FileOutputStream(part)) {
            compressJpeg(bitmap, out);
        } catch (IOException e) {
            part.delete();
            throw e;
        }
        if (!part.renameTo(file)) {
            part.delete();
            throw new IOException("could not replace " + file);
        }
        String path = file.getAbsolutePath();
        writeExif(file, getDate(modified), 0, location);
        writeLogoInfo(path, logoInfo, stamped || hadLogo);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, modified / 1000L);
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
        putPixelSize(values, path);
        int rows = resolver.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.MediaColumns.DATA + " = ?", new String[]{path});
        if (rows == 0) {
            String name = file.getName();
            insertMediaStore(resolver, titleOf(name), name, modified, 0, path, file.length(), location);
        }
    }

    /**
     * Writes the bitmap as fileName into dir: a folder path (EXIF, logo mark and a MediaStore row
     * follow) or a storage-access tree uri (a row follows when the document is a file on disk).
     */
    private Uri writePicture(ContentResolver resolver, Bitmap bitmap, String dir, String fileName, long time,
                             Location location, LogoManager.LogoSaveInfo logoInfo, boolean stamped) throws IOException {
        if (bitmap == null || bitmap.isRecycled()) {
            throw new IOException("no picture to save");
        }
        String folder = dir != null && !dir.isEmpty() ? dir : CameraConfig.saveDirPath;
        if (folder.startsWith(ContentResolver.SCHEME_CONTENT + "://")) {
            return writeDocument(resolver, bitmap, folder, fileName, time, location, logoInfo, stamped);
        }
        File directory = new File(folder);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("could not make " + directory);
        }
        File file = new File(directory, fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            compressJpeg(bitmap, out);
        }
        return registerFile(resolver, file, time, location, logoInfo, stamped);
    }

    private Uri writeDocument(ContentResolver resolver, Bitmap bitmap, String tree, String fileName, long time,
                              Location location, LogoManager.LogoSaveInfo logoInfo, boolean stamped) throws IOException {
        SAFFileWriter writer = SAFFileWriter.getInstance(context);
        DocumentFile document = writer.createFile(writer.getAppDirectory(tree), fileName, JPEG);
        try (OutputStream out = resolver.openOutputStream(document.getUri())) {
            if (out == null) {
                throw new IOException("could not open " + document.getUri());
            }
            compressJpeg(bitmap, out);
        }
        String path = StorageUtil.getPathFromUri(context, document.getUri());
        if (path != null && new File(path).isFile()) {
            return registerFile(resolver, new File(path), time, location, logoInfo, stamped);
        }
        return toContentUri(context, document.getUri());
    }

    private Uri registerFile(ContentResolver resolver, File file, long time, Location location,
                             LogoManager.LogoSaveInfo logoInfo, boolean stamped) {
        String path = file.getAbsolutePath();
        writeExif(file, getDate(time), 0, location);
        writeLogoInfo(path, logoInfo, stamped);
        String name = file.getName();
        return insertMediaStore(resolver, titleOf(name), name, time, 0, path, file.length(), location);
    }

    /** One save's result on its way to its listener. */
    private static final class PendingResult {
        final Listener listener;

        PendingResult(Listener listener) {
            this.listener = listener;
        }
    }

    private static Bitmap render(Bitmap source, GLFilter filter) {
        FilterRenderer renderer = new FilterRenderer(filter);
        PixelBuffer buffer = new PixelBuffer(source.getWidth(), source.getHeight());
        try {
            // the buffer reads rows bottom first: drawn flipped, the picture comes back upright
            renderer.setRotation(Rotation.NORMAL, false, true);
            renderer.setImageBitmap(source, false);
            buffer.setRenderer(renderer);
            Bitmap result = buffer.getBitmap();
            if (result != null && (result == source || !result.isMutable())) {
                Bitmap mutable = result.copy(Bitmap.Config.ARGB_8888, true);
                if (result != source) {
                    result.recycle();
                }
                result = mutable;
            }
            return result;
        } finally {
            buffer.destroy();
            renderer.release();
            if (filter != null) {
                filter.destroy();
            }
        }
    }

    private static Uri findRow(ContentResolver resolver, String path) {
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE};
        try (Cursor cursor = resolver.query(MediaStore.Files.getContentUri("external"), projection,
                MediaStore.MediaColumns.DATA + " = ?", new String[]{path}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(0);
                boolean video = cursor.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                return ContentUris.withAppendedId(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            }
        } catch (RuntimeException e) {
            Logger.e("ImageSaver no MediaStore row for " + path + " : " + e.getMessage());
        }
        return null;
    }

    private static boolean hasLogoMark(File file) {
        if (!file.isFile()) {
            return false;
        }
        try {
            String comment = new ExifInterface(file.getAbsolutePath()).getAttribute(ExifInterface.TAG_USER_COMMENT);
            return comment != null && comment.startsWith(LOGO_MARK);
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static void putPixelSize(ContentValues values, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = new FileInputStream(path)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            Logger.e("ImageSaver cannot read the size of " + path + " : " + e.getMessage());
        }
        if (options.outWidth > 0 && options.outHeight > 0) {
            values.put(MediaStore.MediaColumns.WIDTH, options.outWidth);
            values.put(MediaStore.MediaColumns.HEIGHT, options.outHeight);
        }
    }

    private static int exifOrientation(int degrees) {
        switch (((degrees % 360) + 360) % 360) {
            case 90:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case 180:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case 270:
                return ExifInterface.ORIENTATION_ROTATE_270;
            default:
                return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    private static String mimeTypeOf(String name) {
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".gif")) {
            return "image/gif";
        }
        if (lower.endsWith(".webp")) {
            return "image/webp";
        }
        return JPEG;
    }

    private static String titleOf(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static boolean usable(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }
}
