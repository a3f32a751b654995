/*
 * Reduces the Play Services availability check to a small state object: getPlayServicesState
 * queries the library once and stores the returned code, and isAvailable compares that code with
 * SUCCESS.
 */
package com.bellato.gymjournal.utils;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Helper class to check Play Services state.
 */
public final class PlayServicesStateChecker
{
    /**
     * The private constructor leaves the class usable only through its static method.
     */
    private PlayServicesStateChecker(){}

    /**
     * Simple container class for various Play Services state fields.
     */
    public static class PlayServicesState
    {
        private int resultCode;

        public int getResultCode()
        {
            return resultCode;
        }

        public void setResultCode(int resultCode)
        {
            this.resultCode = resultCode;
        }

        public boolean isAvailable()
        {
            // Any other code reports unavailable, while getResultCode keeps the exact reason.
            return this.resultCode == ConnectionResult.SUCCESS;
        }
    }

    public static PlayServicesState getPlayServicesState(Context context)
    {
        PlayServicesState playServicesState = new PlayServicesState();

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        playServicesState.setResultCode(resultCode);

        return playServicesState;
    }

}
