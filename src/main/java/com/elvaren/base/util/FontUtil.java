package com.elvaren.base.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;

import com.elvaren.base.util.log.Logger;

import java.util.Locale;

/**
 * The app's typefaces, read once from assets/fonts and shared. A font that cannot be read falls
 * back to the matching system family, so callers always get a typeface.
 */
public final class FontUtil {

    private static final String TAG = "FontUtil";
    private static final String APP_FONT = "fonts/app_font.ttf";
    private static final String DATE_FONT = "fonts/date_font.ttf";

    private static Typeface appTypeface;
    private static Typeface dateTypeface;
    private static Typeface defaultTypeface;
    private static Locale defaultTypefaceLocale;

    private FontUtil() {
    }

    /** The app's main typeface (labels, buttons, menus). */
    public static synchronized Typeface getTypeface(Context context) {
        if (appTypeface == null) {
            appTypeface = load(context, APP_FONT, Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        }
        return appTypeface;
    }

    /**
     * The typeface for running text in the user's language (settings rows): the app's typeface
     * when it has glyphs for the language, otherwise the system default, which covers every
     * script the device supports.
     */
    public static synchronized Typeface getDefaultTypeface(Context context) {
        Locale locale = currentLocale(context);
        if (defaultTypeface == null || !locale.equals(defaultTypefaceLocale)) {
            Typeface app = getTypeface(context);
            defaultTypeface = canDraw(app, locale.getDisplayLanguage(locale)) ? app : Typeface.DEFAULT;
            defaultTypefaceLocale = locale;
        }
        return defaultTypeface;
    }

    /** The bold fixed-width typeface of the date stamp. */
    public static synchronized Typeface getDateTypeface(Context context) {
        if (dateTypeface == null) {
            dateTypeface = load(context, DATE_FONT, Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        }
        return dateTypeface;
    }

    private static Typeface load(Context context, String assetPath, Typeface fallback) {
        try {
            return Typeface.createFromAsset(context.getApplicationContext().getAssets(), assetPath);
        } catch (RuntimeException e) {
            Logger.e(TAG, "cannot read " + assetPath + ", using the system font: " + e);
            return fallback;
        }
    }

    private static Locale currentLocale(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        }
        return context.getResources().getConfiguration().locale;
    }

    private static boolean canDraw(Typeface typeface, String sample) {
        if (sample == null || sample.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        Paint paint = new Paint();
        paint.setTypeface(typeface);
        for (int i = 0; i < sample.length(); ) {
            int codePoint = sample.codePointAt(i);
            if (Character.isLetter(codePoint) && !paint.hasGlyph(new String(Character.toChars(codePoint)))) {
                return false;
            }
            i += Character.charCount(codePoint);
        }
        return true;
    }
}
