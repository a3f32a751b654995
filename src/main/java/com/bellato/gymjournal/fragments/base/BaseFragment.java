/*
 * Base for the app's fragments; getAppCompatActivity casts the host, so a host that is not an
 * AppCompatActivity throws ClassCastException.
 */
package com.bellato.gymjournal.fragments.base;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

/**
 * Base class for all fragments.
 */
public class BaseFragment extends Fragment {

    protected AppCompatActivity getAppCompatActivity(){
        return (AppCompatActivity) getActivity();
    }
}
