package com.bellato.gymjournal;

import com.bellato.gymjournal.database.entities.BodyPart;
import com.bellato.gymjournal.utils.CommonUtils;

import java.util.List;

/**
 * Cache for global data.
 *
 * @singleton
 */
public class GlobalDataCache
{
    /**
     * Tag passed to every debug log call in this class.
     */
    private static final String TAG = GlobalDataCache.class.getSimpleName();

    /*
     * Singleton fields
     */
    private static GlobalDataCache sInstance;


    /*
     * Caches
     */
    private List<BodyPart> mBodyPartsCache;


    /**
     * Retrieve instance of {@link GlobalDataCache} class. Actual instance will be
     * created only once and subsequent calls to this method will return the same instance.
     *
     * @return {@link GlobalDataCache} object
     */
    public synchronized static GlobalDataCache getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new GlobalDataCache();
        }

        return sInstance;
    }


    /*
     * Caches handling - body parts.
     */
    public void cacheBodyParts(List<BodyPart> bodyPartList)
    {
        // The list is stored by reference, so later changes the caller makes to it show through
        // the cache.
        CommonUtils.logDebug(TAG, "Caching body parts...");
        mBodyPartsCache = bodyPartList;
    }

    public void invalidateBodyPartsCache()
    {
        CommonUtils.logDebug(TAG, "Body parts cache was invalidated");
        // clear() empties the very list that was passed to cacheBodyParts, so any other holder of
        // that list sees it empty too.
        if (mBodyPartsCache != null)
        {
            mBodyPartsCache.clear();
        }

        mBodyPartsCache = null;
    }

    public boolean areBodyPartsCached()
    {
        // An empty list counts as not cached, the same as null.
        final boolean isCached = mBodyPartsCache != null && !mBodyPartsCache.isEmpty();
        CommonUtils.logDebug(TAG, "Body parts cached: " + isCached);
        return isCached;
    }

    public List<BodyPart> getCachedBodyParts()
    {
        // Returns null when nothing is cached or the cached list is empty, so callers must check
        // for null.
        List<BodyPart> result = null;
        if (areBodyPartsCached())
        {
            CommonUtils.logDebug(TAG, "Extracting body part list from cache...");
            result = mBodyPartsCache;
        }

        return result;
    }
}
