/*
 * Holds the drawable and string resource ids for one navigation drawer entry; both are set only in
 * the constructor and read back through getters.
 */
package com.bellato.gymjournal.model;

public class NavigationDrawerItem {

    private int mImgResId;
    
    private int mTitleResId;
    
    public NavigationDrawerItem(int imgResId, int titleResId) {
        mImgResId = imgResId;
        mTitleResId = titleResId;
    }

    public int getImgResId() {
        return mImgResId;
    }

    public int getTitleResId() {
        return mTitleResId;
    }
    
}
