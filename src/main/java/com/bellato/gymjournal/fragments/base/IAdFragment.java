package com.bellato.gymjournal.fragments.base;

/**
 * Interface that indicates that fragment can show ad depending on user account.
 */
public interface IAdFragment {

    /**
     * @return true if ad container may be shown for current user,
     * false if ad container should be hidden for current user, e.g. user is premium.
     */
    public boolean shouldDisplayAd();
}
