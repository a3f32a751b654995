package com.bellato.gymjournal.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.bellato.gymjournal.utils.TypefacesHelper;

public abstract class BaseActivity extends FragmentActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Runs after super.onCreate so the window and its action bar views exist before they are
        // looked up.
        super.onCreate(savedInstanceState);
        setupCustomAbTypefaces();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Started here and ended in onStop so each visible period of the activity is one session.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Change typeface of action-bar title and subtitle
     */
    private void setupCustomAbTypefaces()
    {
        final Typeface typeface = TypefacesHelper.getTypeface(TypefacesHelper.TypefaceType.ROBOTO_BOLD_CONDENSED);

        // The action bar title views are looked up by name in the "android" package; getIdentifier
        // returns 0 when no such id exists, and a window without them gets no custom typeface.
        final int resId_ActionBarTitle      = getResources().getIdentifier("action_bar_title",      "id", "android");
        final int resId_ActionBarSubTitle   = getResources().getIdentifier("action_bar_subtitle",   "id", "android");

        final TextView actionBarTitleTV     = (TextView) findViewById(resId_ActionBarTitle);
        final TextView actionBarSubTitleTV  = (TextView) findViewById(resId_ActionBarSubTitle);

        if (actionBarTitleTV != null) actionBarTitleTV.setTypeface(typeface);
        if (actionBarSubTitleTV != null) actionBarSubTitleTV.setTypeface(typeface);
    }

}
