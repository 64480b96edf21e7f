/*
 * Loads fonts from the assets fonts folder and caches each Typeface by name in a static map, so
 * repeat calls skip the asset read. A failed load is logged, reported to Crashlytics and returns
 * null; nothing is cached then, so the next call tries again.
 */
package com.welbenia.goodfeet.util;

import android.content.Context;
import android.graphics.Typeface;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;

public class FontUtil {

    private static final String TAG = FontUtil.class.getSimpleName();
    private static final String FONT_DIR = "fonts/";
    private static HashMap<String, Typeface> typefaceHashMap = new HashMap<>();
    private static FirebaseCrashlytics crashlytics;

    public static Typeface getFont(Context context, String fontName) {
        Typeface typeface = typefaceHashMap.get(fontName);

        if (typeface == null) {
            try {
                // Example: fontName "Title.ttf" reads asset "fonts/Title.ttf"; the application
                // context supplies the asset manager.
                typeface = Typeface.createFromAsset(context.getApplicationContext()
                        .getAssets(), FONT_DIR + fontName);
                typefaceHashMap.put(fontName, typeface);
            } catch (Exception e) {
                Logger.e(TAG, "Load font " + fontName + " error: " + e.getMessage());
                crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.log(e.getMessage());
            }
        }
        return typeface;
    }
}
