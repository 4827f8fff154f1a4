package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.elvaren.base.ui.BaseDialog;
import com.lorrivex.camera.for_.xiaomi.mi11.R;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The album's details sheet for one picture or video: its name, folder, size on disk, date of
 * last change and its resolution (and for a video its length), read from the file itself. One
 * OK button closes it.
 */
public class CustomInfoDialog extends BaseDialog {

    public CustomInfoDialog(Activity activity, String path, boolean isVideo) {
        super(activity, activity.getString(R.string.info_dialog_title), describe(activity, path, isVideo), null);
        setDialogType(DialogType.CUSTOM);
        setAlertButtonPosi(android.R.string.ok);
    }

    @Override
    protected void onInitLayout() {
        super.onInitLayout();
        if (tv_msg != null) {
            tv_msg.setGravity(Gravity.START);
        }
        TextView negative = getNegativeButton();
        if (negative != null) {
            negative.setVisibility(View.GONE);
        }
    }

    /** The lines of the sheet, "label: value" each. */
    private static String describe(Context context, String path, boolean isVideo) {
        File file = path != null ? new File(path) : null;
        StringBuilder text = new StringBuilder();
        if (file == null || !file.isFile()) {
            if (file != null) {
                line(text, context, R.string.info_dialog_name, file.getName());
            }
            text.append(context.getString(R.string.info_dialog_missing));
            return text.toString();
        }
        String unknown = context.getString(R.string.info_dialog_unknown);
        line(text, context, R.string.info_dialog_name, file.getName());
        File parent = file.getParentFile();
        line(text, context, R.string.info_dialog_folder, parent != null ? parent.getAbsolutePath() : unknown);
        line(text, context, R.string.info_dialog_size, Formatter.formatFileSize(context, file.length()));
        String date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new Date(file.lastModified()));
        line(text, context, R.string.info_dialog_date, date);
        if (isVideo) {
            describeVideo(text, context, file, unknown);
        } else {
            int[] size = imageSize(file);
            line(text, context, R.string.info_dialog_resolution, size != null ? size[0] + " x " + size[1] : unknown);
        }
        // No line break after the last line.
        text.setLength(text.length() - 1);
        return text.toString();
    }

    private static void describeVideo(StringBuilder text, Context context, File file, String unknown) {
        String resolution = unknown;
        String duration = unknown;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (width != null && height != null) {
                boolean turned = rotation != null && (rotation.equals("90") || rotation.equals("270"));
                resolution = turned ? height + " x " + width : width + " x " + height;
            }
            if (millis != null) {
                duration = formatDuration(Long.parseLong(millis));
            }
        } catch (RuntimeException e) {
            // Not a readable video: the values stay unknown.
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // Nothing more to free.
            }
        }
        line(text, context, R.string.info_dialog_resolution, resolution);
        line(text, context, R.string.info_dialog_duration, duration);
    }

    /** The picture's width and height as shown (EXIF turns by a quarter swap them), or null. */
    private static int[] imageSize(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int width = options.outWidth;
        int height = options.outHeight;
        try {
            int orientation = new ExifInterface(file.getAbsolutePath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270
                    || orientation == ExifInterface.ORIENTATION_TRANSPOSE || orientation == ExifInterface.ORIENTATION_TRANSVERSE) {
                return new int[]{height, width};
            }
        } catch (Exception e) {
            // No EXIF: the stored size is the shown size.
        }
        return new int[]{width, height};
    }

    /** 65000 ms reads "1:05", 3725000 ms "1:02:05". */
    private static String formatDuration(long millis) {
        long seconds = Math.max(0L, millis) / 1000L;
        long hours = seconds / 3600L;
        long minutes = (seconds / 60L) % 60L;
        long secs = seconds % 60L;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    private static void line(StringBuilder text, Context context, int labelRes, String value) {
        text.append(context.getString(labelRes)).append(": ").append(value).append('\n');
    }
}
