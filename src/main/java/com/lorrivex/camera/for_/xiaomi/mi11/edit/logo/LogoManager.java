/*
 * Keeps one process-wide set of date-stamp drawables built from a photo's capture time, along with
 * the stamp settings kept in SharedPreferences. A caller sets the time source with loadExif, then
 * calls updateLogos or refreshLogos. These blank logoList to one null slot per date format, then
 * fill one slot or all of them by formatting the date with the matching SimpleDateFormat.
 * LogoAdapter reads the same list object through getLogoList. loadExifInfo separately reads the
 * last image's user comment into a LogoSaveInfo, and savePreferences writes
 * CameraConfig.activeFilterId back so the constructor can restore it.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit.logo;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.ExifInterface;
import android.os.Build;
import android.text.format.DateFormat;

import com.elvaren.base.ui.TextDrawableFactory;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogoManager {
    /**
     * Guards the lazy creation in getInstance so that concurrent first calls build only one
     * instance.
     */
    private static final Object lock = new Object();
    private static LogoManager instance;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private final String historyKey = "sign_data";

    private TextDrawableFactory textFactory;
    /**
     * Slot i holds the drawable for dateFormats.get(i), or null. The list stays empty until the
     * first updateLogos call.
     */
    private ArrayList<TextDrawableFactory.TextDrawable> logoList;
    private ArrayList<HistoryItem> historyList;
    private ArrayList<SimpleDateFormat> dateFormats;
    /**
     * Raw EXIF DateTime text set by loadExif; null when the read failed or the tag is absent.
     */
    private String shotDate;
    private String lastDate = null;

    public interface OnLoadDoneListener {
        void onLoadDone();
    }

    private LogoSaveInfo saveInfo;

    /**
     * Result of loadExifInfo: whether the last image's user comment marks it as tagged, plus a
     * date drawable that reset clears.
     */
    public static class LogoSaveInfo {
        private TextDrawableFactory.TextDrawable date;
        private boolean tagged;

        public void setDate(TextDrawableFactory.TextDrawable item) {
            date = item;
        }

        public void setTagged(boolean input) {
            tagged = input;
        }

        public TextDrawableFactory.TextDrawable getDate() {
            return date;
        }

        public boolean isTagged() {
            return tagged;
        }

        public void reset() {
            date = null;
            tagged = false;
        }

        @Override
        public String toString() {
            return "LogoSaveInfo date : " + date + ", isTag : " + tagged;
        }

    }

    public static LogoManager getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                // Holds the application context rather than the caller's, so the singleton does
                // not keep a short-lived Activity alive.
                instance = new LogoManager(context.getApplicationContext());
            }
            return instance;
        }
    }

    private LogoManager(Context context) {
        preferences = context.getSharedPreferences(CameraConfig.PREF_NAME, Context.MODE_PRIVATE);
        editor = preferences.edit();
        textFactory = new TextDrawableFactory(context);
        // Restores the index written by savePreferences. -1, which is also the default when
        // nothing is stored, counts as stamp off; any other index turns burstMode on.
        CameraConfig.activeFilterId = preferences.getInt("isTimestampIndex", -1);
        if (CameraConfig.activeFilterId > -1) {
            CameraConfig.burstMode = true;
        }
        logoList = new ArrayList<>();
        initDateFormats(context);

        saveInfo = new LogoSaveInfo();
    }

    /**
     * Resets logoList to exactly dateFormats.size() nulls, 11 with the formats built here, so
     * set(i, ...) in applyDate always has a slot to replace.
     */
    private void clearLogoList() {
        if (dateFormats != null) {
            if (logoList != null) {
                logoList.clear();
                for (int i = 0; i < dateFormats.size(); i++) {
                    logoList.add(null);
                }
            }
        }
    }

    /**
     * Two items are equal when their key strings are equal.
     */
    private class HistoryItem {
        private String key;

        @Override
        public boolean equals(Object o) {
            if (o instanceof HistoryItem) {
                return ((HistoryItem) o).key.equals(key);
            }
            return false;
        }
    }

    public void save() {
        saveHistory();
    }

    /**
     * Builds 11 formats in a fixed order that matches the logoList slot indexes, so the order here
     * decides which slot shows which style.
     */
    private void initDateFormats(Context context) {
        if (dateFormats == null) {
            dateFormats = new ArrayList<>();
        }
        dateFormats.clear();

        // Month and weekday names are always formatted in US text. On API 18 and later, the field
        // order and separators of several patterns come from the device locale through
        // getBestDateTimePattern.
        Locale contextLocale = Locale.US;
        Locale deviceLocale = null;

        if (context != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                deviceLocale = context.getResources().getConfiguration().getLocales().get(0);
            } else {
                //noinspection deprecation
                deviceLocale = context.getResources().getConfiguration().locale;
            }
        }

        // yyyy MM dd
        if (deviceLocale == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            dateFormats.add(new SimpleDateFormat("yyyy MM dd", contextLocale));
        } else {
            dateFormats.add(new SimpleDateFormat(getBestPattern(deviceLocale, "yyyy MM dd"), contextLocale));
        }

        // yy/MM/dd
        if (deviceLocale == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            dateFormats.add(new SimpleDateFormat("yy/MM/dd", contextLocale));
        } else {
            dateFormats.add(new SimpleDateFormat(getBestPattern(deviceLocale, "yy/MM/dd"), contextLocale));
        }

        dateFormats.add(new SimpleDateFormat("MMM d \u2018yy", contextLocale));
        dateFormats.add(new SimpleDateFormat("EEE, MMM d", contextLocale));
        dateFormats.add(new SimpleDateFormat("EEE, d\nMMM yyyy", contextLocale));
        if (deviceLocale == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            dateFormats.add(new SimpleDateFormat("hh:mm aaa", contextLocale));
        } else {
            dateFormats.add(new SimpleDateFormat(getBestPattern(deviceLocale, "hh:mm aaa"), contextLocale));
        }
        if (deviceLocale == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            dateFormats.add(new SimpleDateFormat("yy-MM-dd\nhh:mm", contextLocale));
        } else {
            // Only the date part is localized; the time line is appended unchanged after a
            // newline.
            dateFormats.add(new SimpleDateFormat(getBestPattern(deviceLocale, "yy-MM-dd") + "\nhh:mm", contextLocale));
        }
        dateFormats.add(new SimpleDateFormat("MMM d \u2018yy\nhh:mm aaa", contextLocale));
        if (deviceLocale == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            dateFormats.add(new SimpleDateFormat("yyyy.MM.dd\nHH:mm z", contextLocale));
        } else {
            dateFormats.add(new SimpleDateFormat(getBestPattern(deviceLocale, "yyyy.MM.dd") + "\nHH:mm z", contextLocale));
        }
        dateFormats.add(new SimpleDateFormat("EEE, MMM d\nh 'o''clock' a", contextLocale));
        dateFormats.add(new SimpleDateFormat("h 'o''clock' a,\nzzzz", contextLocale));
    }

    /**
     * Requires API 18, and every caller checks JELLY_BEAN_MR2 before calling it.
     */
    @TargetApi(18)
    private String getBestPattern(Locale locale, String skeleton) {
        return DateFormat.getBestDateTimePattern(locale, skeleton);
    }


    public void loadExif(String path) {
        // A null path leaves the previous shotDate in place. A read failure or a file without a
        // DateTime tag sets it to null.
        if (path == null) {
            return;
        }
        ExifInterface exifInterface = null;
        try {
            exifInterface = new ExifInterface(path);
            shotDate = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
        } catch (Exception e) {
            shotDate = null;
            e.printStackTrace();
        }
    }

    /**
     * Every call first blanks all slots, so with update false only the slot at index is refilled
     * and the rest stay null. index -1 with update false leaves every slot null.
     */
    public void updateLogos(int index, boolean update) {
        if (logoList == null) {
            return;
        }
        clearLogoList();

        // Tries the dash form first, then the yyyy:MM:dd HH:mm:ss colon form used by EXIF
        // DateTime, which fails the first parse and matches the second. If both fail, or no date
        // was read, the current time is used.
        if (shotDate != null) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = format.parse(shotDate);
                applyDate(date, index, update);
                return; // success parse.
            } catch (Exception e) {
                Logger.e("Failed parse method1 " + e.getLocalizedMessage());
            }

            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                Date date = format.parse(shotDate);
                applyDate(date, index, update);
                return; // success parse.
            } catch (Exception e) {
                Logger.e("Failed parse method2. Use default " + e.getLocalizedMessage());
                applyDate(new Date(), index, update);
                return;
            }
        } else {
            Logger.e("ShotDate is null. Use default");
            applyDate(new Date(), index, update);
            return;
        }
    }

    /**
     * Rebuilds every slot; index is ignored when update is true.
     */
    public void refreshLogos() {
        updateLogos(0, true);
    }

    private void applyDate(Date date, int index, boolean update) {
        if (update) {
            for (int i = 0; i < dateFormats.size(); i++) {
                // Slot i gets the text formatted with format i, so slot order follows
                // initDateFormats.
                logoList.set(i, textFactory.create(dateFormats.get(i).format(date), TextDrawableFactory.Type.DATE, 0.300f));
            }
        } else {
            // index must be below dateFormats.size(), or the get and set calls throw
            // IndexOutOfBoundsException.
            if (index > -1) {
                logoList.set(index, textFactory.create(dateFormats.get(index).format(date), TextDrawableFactory.Type.DATE, 0.300f));
            }
        }
    }

    public ArrayList<TextDrawableFactory.TextDrawable> getLogoList() {
        return logoList;
    }

    public void resetSaveInfo() {
        saveInfo.reset();
    }

    /**
     * isTimestamp is true only when activeFilterId is above -1. The index itself is stored for the
     * constructor to read back, and isWaterMarkChange is always set true. apply writes to disk in
     * the background.
     */
    public void savePreferences() {
        if (editor != null) {
            if (CameraConfig.activeFilterId > -1) {
                editor.putBoolean("isTimestamp", true);
            } else {
                editor.putBoolean("isTimestamp", false);
            }
            editor.putInt("isTimestampIndex", CameraConfig.activeFilterId);
            editor.putBoolean("isWaterMarkChange", true);
            editor.apply();
        }
    }

    /**
     * Writes nothing while historyList is null. Otherwise it stores each key as a {"name": key}
     * object in a JSON array under sign_data.
     */
    private void saveHistory() {
        if (historyList == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray();
            for (int i = 0; i < historyList.size(); i++) {
                JSONObject object = new JSONObject();
                object.put("name", historyList.get(i).key);
                array.put(object);
            }
            if (editor != null) {
                editor.putString(historyKey, array.toString());
                editor.apply();
            }
        } catch (Exception e) {
            Logger.d("HJ", "History Save Failed : " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Reads the last saved image if its path is set, and the temp URI path otherwise. The listener
     * runs only when the read succeeds; on any exception the trace is printed and the listener is
     * not called.
     */
    public void loadExifInfo(OnLoadDoneListener listener) {
        ExifInterface exifInterface = null;
        try {
            if (CameraConfig.lastImagePath != null) {
                exifInterface = new ExifInterface(CameraConfig.lastImagePath);
            } else {
                exifInterface = new ExifInterface(CameraConfig.tempUri.getPath());
            }
            if (saveInfo != null) {
                resetSaveInfo();

                String userComment = exifInterface.getAttribute(ExifInterface.TAG_USER_COMMENT);
                if (userComment != null) {
                    // The image counts as tagged when the comment contains a capital L anywhere.
                    saveInfo.setTagged(userComment.contains("L"));
                } else {
                    saveInfo.setTagged(false);
                }
            }

            if (listener != null) {
                listener.onLoadDone();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the result of the latest loadExifInfo; false before any read.
     */
    public boolean isTagged() {
        if (saveInfo != null) {
            return saveInfo.isTagged();
        }
        return false;
    }

    public LogoSaveInfo getSaveInfo() {
        return saveInfo;
    }

}
