/*
 * Loads the app's bundled font files from assets on demand and keeps them in a small shared cache.
 * Each TypefaceType maps to one file path under the "fonts/" asset directory, and getTypeface
 * creates the Typeface on a cache miss and stores it. All cache access is synchronized on the
 * cache itself, so concurrent callers never load the same entry twice at once. Before the
 * application instance exists, the system default typeface is returned and nothing is cached.
 */
package com.bellato.gymjournal.utils;

import android.graphics.Typeface;
import android.support.v4.util.LruCache;

import com.bellato.gymjournal.GymjournalApplication;

/**
 * Helper class that holds cache of typefaces used in the application.
 */
public class TypefacesHelper {

    // @formatter:off
    
    public enum TypefaceType {
        ROBOTO_REGULAR_CONDENSED,
        ROBOTO_REGULAR,
        ROBOTO_BOLD_CONDENSED,
        ROBOTO_LIGHT_CONDENSED,
        ROBOTO_LIGHT,
        ROBOTO_THIN,
        OSWALD_REGULAR,
        GOTHAM_MEDIUM,
    }
    
    private static final String TAG = TypefacesHelper.class.getSimpleName();
    
    /**
     * Holds at most five typefaces, fewer than the number of types, so using more than five evicts
     * the least recently used one, which is reloaded from assets on its next request.
     */
    private static LruCache<TypefaceType, Typeface> sTypefaceCache = new LruCache<TypefaceType, Typeface>(5);
    
    private static final String FONT_ASSET_DIR = "fonts/";
    private static final String ROBOTO_REGULAR_CONDENSED = FONT_ASSET_DIR + "roboto_regular_condensed.ttf";
    private static final String ROBOTO_REGULAR = FONT_ASSET_DIR + "roboto_regular.ttf";
    private static final String ROBOTO_BOLD_CONDENSED = FONT_ASSET_DIR + "roboto_bold_condensed.ttf";
    private static final String ROBOTO_LIGHT_CONDENSED = FONT_ASSET_DIR + "roboto_light_condensed.ttf";
    private static final String ROBOTO_LIGHT_ASSET_NAME = FONT_ASSET_DIR + "roboto_light.ttf";
    private static final String ROBOTO_THIN_ASSET_NAME = FONT_ASSET_DIR + "roboto_thin.ttf";
    private static final String GOTHAM_MEDIUM_ASSET_NAME = FONT_ASSET_DIR + "gotham_medium.otf";
    private static final String OSWALD_REGULAR_ASSET_NAME = FONT_ASSET_DIR + "oswald_regular.ttf";
    
    // @formatter:on

    private TypefacesHelper() {

    }
    
    public static Typeface getTypeface(TypefaceType typefaceType) {
        GymjournalApplication application = GymjournalApplication.getInstance();
        // if application is not initialized, return system default typeface
        if (application == null) {
            return Typeface.DEFAULT;
        }
        Typeface t = null;
        // The lookup, load and put happen inside one lock, so a second thread waiting on a missing
        // entry finds it already cached instead of creating it again.
        synchronized (sTypefaceCache) {
            t = sTypefaceCache.get(typefaceType);
            if (t == null) {
                switch (typefaceType) {
                    case ROBOTO_REGULAR_CONDENSED:
                        t = Typeface.createFromAsset(application.getAssets(), ROBOTO_REGULAR_CONDENSED);
                        break;

                    case ROBOTO_REGULAR:
                        t = Typeface.createFromAsset(application.getAssets(), ROBOTO_REGULAR);
                        break;

                    case ROBOTO_BOLD_CONDENSED:
                        t = Typeface.createFromAsset(application.getAssets(), ROBOTO_BOLD_CONDENSED);
                        break;

                    case ROBOTO_LIGHT_CONDENSED:
                        t = Typeface.createFromAsset(application.getAssets(), ROBOTO_LIGHT_CONDENSED);
                        break;

                    case ROBOTO_LIGHT:
                        t = Typeface.createFromAsset(application.getAssets(), ROBOTO_LIGHT_ASSET_NAME);
                        break;

                    case ROBOTO_THIN:
                        t = Typeface.createFromAsset(application.getAssets(), ROBOTO_THIN_ASSET_NAME);
                        break;

                    case OSWALD_REGULAR:
                        t = Typeface.createFromAsset(application.getAssets(), OSWALD_REGULAR_ASSET_NAME);
                        break;

                    case GOTHAM_MEDIUM:
                        t = Typeface.createFromAsset(application.getAssets(), GOTHAM_MEDIUM_ASSET_NAME);
                        break;

                    default:
                        t = Typeface.DEFAULT;
                        break;
                }
                // Whatever was resolved, including the default fallback, is cached under the
                // requested type, so later calls skip asset loading until the entry is evicted.
                sTypefaceCache.put(typefaceType, t);
            }
        }
        return t;
    }
}
