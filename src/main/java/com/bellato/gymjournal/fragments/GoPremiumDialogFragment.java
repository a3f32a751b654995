/*
 * Runs the in-app billing flow that upgrades the user to premium, inside a title-less dialog. The
 * steps are chained through callbacks. onActivityCreated builds the billing helper and starts
 * setup. onIabSetupFinished then queries the inventory, and onQueryInventoryFinished either
 * restores an existing premium purchase or reveals the purchase button. A click calls buyPremium,
 * which stores a fresh random payload in mPayload and launches the purchase flow. The outcome
 * returns through onActivityResult to the helper and then to onIabPurchaseFinished, which accepts
 * it only if the payload matches. Every billing callback first checks whether mIabHelper is null
 * and returns early if so, because onDestroy nulls it after disposing the helper.
 */
package com.bellato.gymjournal.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.flurry.android.FlurryAgent;
import com.bellato.gymjournal.R;
import com.bellato.gymjournal.events.OnPremiumPurchasedEvent;
import com.bellato.gymjournal.utils.CommonUtils;
import com.bellato.gymjournal.utils.PreferenceUtil;
import com.bellato.gymjournal.utils.TypefacesHelper;

import de.greenrobot.event.EventBus;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.apache.commons.lang3.StringUtils;

public class GoPremiumDialogFragment extends DialogFragment implements IabHelper.OnIabSetupFinishedListener,
        IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener {

    private final static String TAG = GoPremiumDialogFragment.class.getSimpleName();

    /**
     * Request code handed to launchPurchaseFlow, so that the purchase activity's result can be
     * told apart when it comes back through onActivityResult.
     */
    private final static int BUY_PREMIUM_REQUEST_CODE = 6700;

    /**
     * Stays null if the constructor in onActivityCreated throws, and is set back to null in
     * onDestroy; the callbacks and onActivityResult test it before doing anything.
     */
    private IabHelper mIabHelper;
    /**
     * Generated anew on each buyPremium call and kept only in this instance's memory, so it is
     * null until the first click; verifyDeveloperPayload rejects any purchase while it is null or
     * empty.
     */
    private String mPayload;

    private ProgressBar mProgressBar;
    private Button mPurchaseButton;
    private TextView mReachMoreTextView;

    /**
     * The views are created here, before onActivityCreated runs, so showProgress already has its
     * progress bar, button and text view when setup starts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_go_premium, container, false);
        createUI(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String applicationPublicKey = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";
        // Any exception while creating or setting up the helper logs the error, shows a toast and
        // closes the dialog, so the user never sees a purchase button without a working helper.
        try {
            // create IAB helper
            mIabHelper = new IabHelper(getActivity(), applicationPublicKey);
            mIabHelper.enableDebugLogging(false);

            // setup IAB helper
            mIabHelper.startSetup(this);
            // The purchase button stays hidden behind the progress bar until the inventory query
            // reports that no premium purchase is owned.
            showProgress(true);
        } catch (Exception e) {
            CommonUtils.logIabError(TAG, "Unable to setup IAB", e);
            CommonUtils.showToast(getString(R.string.unable_setup_iab_error));
            dismiss();
        }
    }

    /**
     * Removes the dialog title and makes the window background transparent, so the inflated layout
     * alone shapes how the dialog looks.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    /**
     * Nulling the field after dispose makes any billing callback that arrives later return at its
     * null check instead of touching a disposed helper.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mIabHelper != null) {
            CommonUtils.logIab(TAG, "Destroying helper.");
            try {
                mIabHelper.dispose();
                mIabHelper = null;
            } catch (Exception e) {
                CommonUtils.logIabError(TAG, "Failed to dispose IAB helper", e);
            }
        }
    }

    /**
     * Purchase results reach the helper through here; if the helper was never created or is
     * already disposed, the result is ignored after the superclass call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CommonUtils.logDebug(TAG, "onActivityResult");
        if (mIabHelper == null) {
            return;
        }
        // handleActivityResult returns false for results it does not recognize, and those are
        // passed to the superclass.
        if (!mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            CommonUtils.logIab(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Second step of the chain; on success it starts the inventory query with this fragment as the
     * listener.
     */
    @Override
    public void onIabSetupFinished(IabResult result) {
        CommonUtils.logIab(TAG, "IAB setup finished");
        if (mIabHelper == null) {
            CommonUtils.logIab(TAG, "Activity has been disposed, skipping...");
            return;
        }
        if (!result.isSuccess()) {
            // Oh noes, there was a problem.
            CommonUtils.logIabError(TAG, "Problem setting up in-app billing: " + result);
            CommonUtils.showToast(getString(R.string.iap_failed_to_connect_google_error));
            return;
        }

        // IAB is fully set up. Now, let's get an inventory of stuff we own.
        CommonUtils.logIab(TAG, "IAB setup successful. Querying inventory...");
        // The true argument asks the helper to load product details together with the owned
        // purchases.
        mIabHelper.queryInventoryAsync(true, this);
    }

    /**
     * Third step; it decides whether the user already owns premium.
     */
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        CommonUtils.logIab(TAG, "Query inventory finished");
        if (mIabHelper == null) {
            CommonUtils.logIab(TAG, "Activity has been disposed, skipping...");
            return;
        }

        if (result.isFailure()) {
            CommonUtils.logIabError(TAG, "Failed to query inventory: " + result);
            CommonUtils.showToast(getString(R.string.iap_failed_to_establish_connection_to_google_error));
            return;
        }

        CommonUtils.logIab(TAG, "Query inventory was successful, inventory size: " + inventory.getInventorySize());

        // Do we have the premium purchase?
        Purchase premiumPurchase = inventory.getPurchase("premium_purchase");
        boolean isPremiumUser = (premiumPurchase != null);
        CommonUtils.logIab(TAG, "User is " + (isPremiumUser ? "PREMIUM" : "NOT PREMIUM"));

        // An owned purchase switches premium on in preferences, notifies subscribers through the
        // event bus, records an analytics event and closes the dialog; otherwise the progress bar
        // is swapped back for the button.
        if (isPremiumUser) {
            CommonUtils.logIab(TAG, "User is PREMIUM already, closing the screen");
            CommonUtils.showToast(getString(R.string.iap_already_has_premium));
            PreferenceUtil.setPremiumModeEnabled(true);
            EventBus.getDefault().post(new OnPremiumPurchasedEvent());
            // logging 'premium restored' event
            FlurryAgent.logEvent("PremiumPurchaseRestored");
            dismiss();
        } else {
            showProgress(false);
        }
    }

    /**
     * Called by the helper once the purchase flow launched in buyPremium ends, whether it
     * succeeded, failed or was cancelled.
     */
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        CommonUtils.logIab(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

        if (mIabHelper == null) {
            CommonUtils.logIab(TAG, "Activity has been destroyed, skipping...");
            return;
        }

        if (result.isFailure()) {
            showProgress(false);
            // A user cancellation only restores the button; every other failure also logs the
            // error, shows a toast and records an analytics event.
            if (result.getResponse() != IabHelper.IABHELPER_USER_CANCELLED) {
                CommonUtils.logIabError(TAG, "Error purchasing: " + result);
                CommonUtils.showToast(getString(R.string.iap_failed_finish_purchasing_error));
                FlurryAgent.logEvent("PremiumPurchaseError");
            }
            return;
        }
        // The returned payload must equal the one created in this same instance, so a purchase
        // that completes after the fragment was recreated, when mPayload is null, fails here.
        if (!verifyDeveloperPayload(purchase)) {
            String errorMsg = getString(R.string.iap_failed_to_confirm_purchase_error);
            CommonUtils.logError(TAG, errorMsg);
            CommonUtils.showToast(errorMsg);
            FlurryAgent.logEvent("PremiumPurchaseInvalidPayload");
            showProgress(false);
            return;
        }

        // Success follows the same path as a restored purchase: the preference flag is set and
        // OnPremiumPurchasedEvent is posted.
        CommonUtils.logIab(TAG, "subscription purchased");
        CommonUtils.showToast(getString(R.string.iap_premium_activated));
        PreferenceUtil.setPremiumModeEnabled(true);
        // logging 'premium purchased' event
        FlurryAgent.logEvent("PremiumPurchased");
        EventBus.getDefault().post(new OnPremiumPurchasedEvent());
    }

    /**
     * Looks up the views that showProgress toggles, assigns the fonts and wires the purchase
     * button to buyPremium.
     */
    private void createUI(View view) {
        TextView titleTextView = (TextView) view.findViewById(R.id.go_premium_title_text_view);
        TextView descriptionTextView = (TextView) view.findViewById(R.id.go_premium_description_text_view);
        mPurchaseButton = (Button) view.findViewById(R.id.go_premium_purchase_button);
        mReachMoreTextView = (TextView) view.findViewById(R.id.go_premium_reach_more_text_view);
        mProgressBar = (ProgressBar) view.findViewById(R.id.go_premium_progress_bar);

        // configuring fonts
        Typeface robotoTypeface = TypefacesHelper.getTypeface(TypefacesHelper.TypefaceType.ROBOTO_REGULAR_CONDENSED);
        Typeface robotoLightTypeface = TypefacesHelper.getTypeface(TypefacesHelper.TypefaceType.ROBOTO_LIGHT);
        Typeface robotoBoldTypeface = TypefacesHelper.getTypeface(TypefacesHelper.TypefaceType.ROBOTO_BOLD_CONDENSED);
        titleTextView.setTypeface(robotoBoldTypeface);
        descriptionTextView.setTypeface(robotoLightTypeface);
        mPurchaseButton.setTypeface(robotoBoldTypeface);
        mReachMoreTextView.setTypeface(robotoTypeface);

        // configuring 'buy premium' button
        mPurchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buyPremium();
            }
        });
    }

    /**
     * Hides the button behind the progress bar before launching, so it cannot be pressed again
     * while the flow is running.
     */
    private void buyPremium() {
        CommonUtils.logIab(TAG, "Launching purchase PREMIUM flow");
        FlurryAgent.logEvent("BuyPremiumButtonClicked");
        showProgress(true);

        // creating a payload
        SecureRandom random = new SecureRandom();
        // BigInteger(130, random) is uniform over 0 to 2^130 − 1, and base 32 holds 5 bits per
        // digit, so the payload has at most 26 characters from 0–9 and a–v.
        mPayload = new BigInteger(130, random).toString(32);
        mIabHelper.launchPurchaseFlow(getActivity(), "premium_purchase", BUY_PREMIUM_REQUEST_CODE,
                this, mPayload);
    }

    /**
     * Verifies the developer payload of a purchase. Basically compares this payload with 'mPayload'.
     *
     * @param purchase purchase
     *
     * @return true if payloads match, false otherwise
     */
    private boolean verifyDeveloperPayload(Purchase purchase) {
        String purchasePayload = purchase.getDeveloperPayload();
        // if any of the payloads is empty, the purchase can't be verified
        if (StringUtils.isEmpty(purchasePayload) || StringUtils.isEmpty(mPayload)) {
            CommonUtils.logIabError(TAG, "Failed to verify payload strings: at least one of them is NULL");
            return false;
        }

        // An exact, case-sensitive string comparison: any difference rejects the purchase.
        boolean payloadsMatch = purchasePayload.equals(mPayload);
        if (payloadsMatch) {
            CommonUtils.logIab(TAG, "Successfully verified purchase developer's payload");
        } else {
            CommonUtils.logIabError(TAG, "Developer's payloads do not match");
        }
        return payloadsMatch;
    }

    /**
     * The isAdded guard drops updates that arrive after the fragment has left its activity.
     * Showing uses INVISIBLE, so the button keeps its space in the layout, while hiding uses GONE
     * for the progress bar.
     */
    private void showProgress(boolean show) {
        if (isAdded()) {
            if (show) {
                mProgressBar.setVisibility(View.VISIBLE);
                mPurchaseButton.setVisibility(View.INVISIBLE);
                mReachMoreTextView.setVisibility(View.INVISIBLE);
            } else {
                mProgressBar.setVisibility(View.GONE);
                mPurchaseButton.setVisibility(View.VISIBLE);
                mReachMoreTextView.setVisibility(View.VISIBLE);
            }
        }
    }
}
