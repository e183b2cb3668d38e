/*
 * Shows a launch screen that starts the first network loads, animates a progress bar from how many
 * loading calls have finished, and then sends the user to the home screen or to onboarding.
 * onCreate starts the country list and configuration requests, a translation reload and a
 * force-update check. Each showLoading call counts as a started request and each hideLoading call
 * as a finished one. When the loading count falls to zero, hideLoading runs checkState, which
 * picks the destination. While the screen is paused, a dialog is open or an update is required,
 * navigation is held in mNextState and replayed later by checkRedirects.
 */
package com.taltavik.tastykhana.activities;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.animation.DecelerateInterpolator;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.analytics.Ad4Push;
import com.taltavik.tastykhana.analytics.GTMUtils;
import com.taltavik.tastykhana.analytics.TrackingMaster;
import com.taltavik.tastykhana.callbacks.NewPushVoucherEvent;
import com.taltavik.tastykhana.callbacks.addressHandler.LanguageChangedEvent;
import com.taltavik.tastykhana.custom.activities.FoodPandaActivity;
import com.taltavik.tastykhana.custom.fragments.FPDialogFragment;
import com.taltavik.tastykhana.custom.views.CustomProgressBar;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.data.models.Country;
import com.taltavik.tastykhana.data.models.CountryLocalData;
import com.taltavik.tastykhana.data.models.configuration.ApiConfiguration;
import com.taltavik.tastykhana.fragments.UpdateDialog;
import com.taltavik.tastykhana.fragments.vouchers.NewVoucherDialogFragment;
import com.taltavik.tastykhana.net.base.ApiError;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.requests.GetAllCountriesRequest;
import com.taltavik.tastykhana.net.requests.GetCountryRequest;
import com.taltavik.tastykhana.net.requests.ShouldForceUpdateRequest;
import com.taltavik.tastykhana.utils.AddressUtils;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.NavigationUtils;
import com.taltavik.tastykhana.utils.TranslationUtils;
import com.taltavik.tastykhana.utils.Utils;
import com.taltavik.tastykhana.utils.serverUtils.Network;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Splash screen that loads the initial data and then redirects to the home screen or the onboarding.
 */
public class SplashScreenActivity extends FoodPandaActivity implements FPDialogFragment.FPDialogInterface,
        UpdateDialog.UpdateDialogListener {

    /**
     * Values for mNextState, which holds a redirect that was deferred while the screen was frozen;
     * -1 means nothing is pending.
     */
    private static final int NEXT_STATE_HOME = 1;
    private static final int NEXT_STATE_ONBOARDING = 2;

    public static final String SCREEN_NAME = "Splash Screen";

    /**
     * Set in onCreate and reset to 0 after the app start is tracked, so the open and app-start
     * tracking calls run at most once per instance.
     */
    private long mLaunchTime;
    private int mNextState = -1;
    /**
     * Count of open dialogs reported through onDialogCreated and onDialogDismissed; it is clamped
     * at 0 and any positive value freezes navigation.
     */
    private int mDialogsShown = 0;
    private boolean mIsPaused = false;
    private int mLoadingMessage = R.string.NEXTGEN_LOADING;
    /**
     * Incremented on every showLoading call and used as the denominator of the progress
     * percentage.
     */
    private int mStartedRequestsCount = 0;
    /**
     * Last percentage animated onto the bar; it only ever grows.
     */
    private int mCurrentProgress = 0;
    private boolean mIsUpdateNeeded = false;
    /**
     * Read from launch intent extras by newIntent; when set, it changes both how startAllRequests
     * reloads data and the first branch of checkState.
     */
    private String mGroupCountryCode;
    private CustomProgressBar mFakeProgressIndicator;
    /**
     * If a country is stored locally, the stored country is replaced by the matching entry from
     * the fresh list and its configuration is requested. If the stored code is missing from a
     * non-empty list, the stored country is cleared through AddressUtils and no configuration
     * request is sent. With an empty or null list, the configuration request for the stored code
     * is still sent.
     */
    private VolleyListener<ArrayList<Country>> mCountriesListener = new VolleyListener<ArrayList<Country>>() {
        @Override
        public void onResponse(ArrayList<Country> response) {
            CountryLocalData existingConfiguration = ConfigurationStore.getConfiguration();
            boolean sendConfigurationRequest = true;
            if (existingConfiguration != null && existingConfiguration.getCountry() != null) {
                Country currentCountry = Utils.getCountryWithCode(existingConfiguration.getCountry().getCode(), response);
                if (currentCountry != null) {
                    existingConfiguration.setCountry(currentCountry);
                } else if (response != null && response.size() > 0) {
                    sendConfigurationRequest = false;
                    new AddressUtils(SplashScreenActivity.this, true).updateCountryData((Country) null);
                }
                if (sendConfigurationRequest) {
                    GetCountryRequest request = new GetCountryRequest(SplashScreenActivity.this,
                            mCountryConfigListener,
                            false,
                            existingConfiguration.getCountry().getCode());
                    request.start();
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Only an ApiError triggers a full reload with the selected address downloaded again;
            // any other Volley error is ignored.
            if (error instanceof ApiError) {
                updateAllData(true);
            }
        }
    };
    private VolleyListener<ApiConfiguration> mCountryConfigListener = new VolleyListener<ApiConfiguration>() {
        @Override
        public void onResponse(ApiConfiguration response) {
            // Nothing to do on success.
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (error instanceof ApiError) {
                updateAllData(true);
            }
        }
    };

    /**
     * Reads the group country code from the given intent, if present.
     */
    private void newIntent(Intent intentUsed) {
        // The group code is taken only when the "s" extra equals "g" and a "c" extra is present;
        // otherwise any earlier value is kept.
        if (intentUsed.getExtras() != null && "g".equals(intentUsed.getExtras().getString("s"))
                && intentUsed.hasExtra("c")) {
            mGroupCountryCode = intentUsed.getExtras().getString("c");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        newIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launch that only brings an existing task to the front, without a "from" extra,
        // finishes at once without loading anything.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0 && !getIntent().hasExtra("from")) {
            finish();
        } else {
            // On recreation from saved state the intent is not read again, so mGroupCountryCode
            // stays null in the new instance.
            if (savedInstanceState == null) {
                newIntent(getIntent());
            }
            mLaunchTime = System.currentTimeMillis();
            // When more than one activity has been created, loading is skipped and home opens
            // straight away, without a layout being set; nothing is frozen yet at this point.
            if (getActivitiesCreated() > 1) {
                goToHomeActivityAndFinish();
            } else {
                setContentView(R.layout.splash_screen);
                mFakeProgressIndicator = (CustomProgressBar) findViewById(R.id.fakeProgressBar);
                updateLoadingMessage(mLoadingMessage);
                startAllRequests(true);
                // Registration is guarded so it happens once; onDestroy removes it.
                if (!EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().register(this);
                }
            }
        }
    }

    @Override
    protected boolean hasActionBar() {
        return false;
    }

    /**
     * Starts all the initial download of data.
     *
     * @param forceDownloadSelectedAddress If the last selected address data must be downloaded again.
     */
    private void startAllRequests(boolean forceDownloadSelectedAddress) {
        Network.init(getApplicationContext());
        // With a group code, a matching stored country only needs a country refresh; a different
        // or missing one needs a full reload with the group code applied. Without a group code,
        // only the country refresh runs.
        if (!TextUtils.isEmpty(mGroupCountryCode)) {
            CountryLocalData currentData = ConfigurationStore.getConfiguration();
            if (currentData != null && currentData.getCountry() != null
                    && TextUtils.equals(mGroupCountryCode, currentData.getCountry().getCode())) {
                updateCountryData();
            } else {
                updateAllData(forceDownloadSelectedAddress);
            }
        } else {
            updateCountryData();
        }
        // Translations and the update check always run, whichever data path was chosen above.
        TranslationUtils.getInstance().reloadData(this);
        checkUpdate();
    }

    /**
     * Updates all data regarding to the user interaction and app configuration.
     *
     * @param forceDownloadSelectedAddress If the last selected address data must be downloaded again.
     */
    private void updateAllData(boolean forceDownloadSelectedAddress) {
        AddressUtils utils = new AddressUtils(ConfigurationStore.getConfiguration(), this, false);
        // The group country is applied before the reload, so the reload uses it.
        if (mGroupCountryCode != null) {
            utils.updateCountryData(mGroupCountryCode);
        }
        if (forceDownloadSelectedAddress) {
            utils.reloadData();
        }
    }

    /**
     * Updates country configuration data.
     */
    private void updateCountryData() {
        CountryLocalData localData = ConfigurationStore.getConfiguration();
        // Nothing is requested here when no country is stored locally.
        if (localData != null && localData.getCountry() != null) {
            GetAllCountriesRequest request = new GetAllCountriesRequest(this, mCountriesListener);
            request.start();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        TrackingMaster.trackScreen("Splash screen");
    }

    /**
     * Redirects the user to the correct screen if needed.
     */
    private void checkRedirects() {
        // While frozen, nothing runs and any pending state is kept. Otherwise the pending redirect
        // is replayed, or, when none is pending and no load is running, the requests are restarted
        // without forcing the address download. For example, if loading ends while the app is in
        // the background, goToHomeActivityAndFinish stores NEXT_STATE_HOME, and onResume then
        // opens home.
        if (!isActivityFreezed()) {
            if (mNextState == NEXT_STATE_HOME) {
                goToHomeActivityAndFinish();
            } else if (mNextState == NEXT_STATE_ONBOARDING) {
                goToOnboarding();
            } else if (mLoadingHandler.getCurrentLoadingCount() <= 0) {
                startAllRequests(false);
            }
            mNextState = -1;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This clears only the pause flag; open dialogs and a required update still keep the
        // screen frozen.
        mIsPaused = false;
        checkRedirects();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsPaused = true;
    }

    public void onEvent(LanguageChangedEvent event) {
        Utils.setLocaleLanguage(event.newLanguage, SplashScreenActivity.this);
    }

    public void onEvent(NewPushVoucherEvent event) {
        /**
         * Display a dialog indicating the new voucher.
         */
        if (event.voucher != null) {
            NewVoucherDialogFragment.showNewVoucherDialog(event.voucher, this, null);
        }
    }

    /**
     * Returns true if the activity behavior should be stopped.
     */
    private boolean isActivityFreezed() {
        // Any of the three conditions blocks navigation; the navigation methods then store their
        // target instead of leaving.
        return mIsPaused || mIsUpdateNeeded || mDialogsShown > 0;
    }

    /**
     * Goes to the home screen and finishes this activity.
     */
    private void goToHomeActivityAndFinish() {
        if (isActivityFreezed()) {
            mNextState = NEXT_STATE_HOME;
        } else {
            if (mLaunchTime != 0) {
                GTMUtils.callOpen();
                TrackingMaster.trackAppStart(mLaunchTime);
                mLaunchTime = 0;
            }
            Intent i = NavigationUtils.goToHomeActivity(SplashScreenActivity.this);
            // The "s" extra marks that an area is already selected. Launch intent extras are
            // copied afterwards, so a launch extra with the same key overwrites it.
            if (ConfigurationStore.getConfiguration() != null
                    && ConfigurationStore.getConfiguration().getSelectedArea() != null) {
                i.putExtra("s", "s");
            }
            if (getIntent() != null && getIntent().getExtras() != null) {
                i.putExtras(getIntent().getExtras());
            }
            startActivity(i);
            finish();
        }
    }

    /**
     * Goes to the onboarding and finishes this activity.
     */
    private void goToOnboarding() {
        if (isActivityFreezed()) {
            mNextState = NEXT_STATE_ONBOARDING;
        } else {
            if (mLaunchTime != 0) {
                GTMUtils.callOpen();
                TrackingMaster.trackAppStart(mLaunchTime);
                mLaunchTime = 0;
            }
            Intent i = NavigationUtils.goToOnBoarding(SplashScreenActivity.this);
            startActivity(i);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * @return returns an integer representing the percentage of finished requests
     */
    public int getPercentRequestsFinished() {
        // Until something has started, the last shown value is returned. Example: with 4 started
        // and 1 still loading, (4 − 1) × 100 / 4 = 75.
        double newProgress = mCurrentProgress;
        int requestsFinished = mStartedRequestsCount - mLoadingHandler.getCurrentLoadingCount();
        if (mStartedRequestsCount > 0) {
            newProgress = requestsFinished * 100.0 / mStartedRequestsCount;
        }
        return (int) newProgress;
    }

    /**
     * Updates the loading text.
     *
     * @param messageResId String resource ID.
     */
    private void updateLoadingMessage(int messageResId) {
        // Non-positive resource ids fall back to the default loading text.
        if (messageResId <= 0) {
            messageResId = R.string.NEXTGEN_LOADING;
        }
        mLoadingMessage = messageResId;
        FoodPandaTextView loadingTextView = (FoodPandaTextView) findViewById(R.id.loadingText);
        if (loadingTextView != null) {
            loadingTextView.setCustomText(messageResId);
        }
        int newProgress = getPercentRequestsFinished();
        // The bar never moves backwards. Example: at 2 of 2 finished it shows 100; a third
        // showLoading gives 2 of 3, which is 66, so the bar stays at 100.
        if (newProgress > mCurrentProgress && mFakeProgressIndicator != null) {
            mCurrentProgress = newProgress;
            // Animates the bar's "progress" property from its current value to the new percentage
            // over 500 ms.
            ObjectAnimator animator = ObjectAnimator.ofInt(mFakeProgressIndicator, "progress", mCurrentProgress);
            animator.setDuration(500);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.start();
        }
    }

    @Override
    public void showLoading(boolean blockUserInteraction, int loadingMessage) {
        // The handler is updated first so the count and message read afterwards include this call.
        mLoadingHandler.showLoading(blockUserInteraction, loadingMessage);
        mStartedRequestsCount++;
        updateLoadingMessage(mLoadingHandler.getCurrentLoadingMessage());
    }

    @Override
    public void hideLoading(boolean blockUserInteraction, int loadingMessage) {
        mLoadingHandler.hideLoading(blockUserInteraction, loadingMessage);
        // Once the last load finishes, the stored city and area are sent to push tracking and the
        // destination is chosen.
        if (mLoadingHandler.getCurrentLoadingCount() <= 0) {
            CountryLocalData data = ConfigurationStore.getConfiguration();
            if (data != null) {
                if (data.getCity() != null && data.getCity().getName() != null) {
                    Ad4Push.trackCity(data.getCity().getName());
                }
                if (data.getCity() != null && data.getSelectedArea() != null) {
                    Ad4Push.trackAddress(data.getSelectedArea().toString());
                }
            }
            checkState();
        }
        // Runs after the count drops, so the final step to 100 percent is animated.
        updateLoadingMessage(mLoadingHandler.getCurrentLoadingMessage());
    }

    /**
     * Checks if the app is up to date.
     */
    private void checkUpdate() {
        ShouldForceUpdateRequest request = new ShouldForceUpdateRequest(new ShouldForceUpdateListener(), this);
        request.start();
    }

    /**
     * Starts the next movement depending the last selected address, city, etc.
     */
    private void checkState() {
        // Skipped when finishing, because the screen has already navigated away or closed.
        if (!isFinishing()) {
            CountryLocalData data = ConfigurationStore.getConfiguration();
            // A complete configuration plus a group code goes home. Otherwise, a stored
            // configuration with a city also goes home. Anything else, including no stored
            // configuration, goes to onboarding.
            if (data != null && data.getCountry() != null && data.getApiConfiguration() != null
                    && data.getLanguage() != null && mGroupCountryCode != null) {
                goToHomeActivityAndFinish();
            } else if (data != null && (data == null || data.getCity() != null)) {
                goToHomeActivityAndFinish();
            } else {
                goToOnboarding();
            }
        }
    }

    @Override
    public void onDialogCreated(FPDialogFragment dialog) {
        // Opening a dialog freezes navigation until every dialog is dismissed.
        mDialogsShown++;
        mIsPaused = true;
    }

    @Override
    public void onDialogDismissed(FPDialogFragment dialog) {
        mDialogsShown--;
        // The count is clamped at zero, the pause flag is cleared and a pending redirect is
        // replayed, even if the activity itself is still paused.
        if (mDialogsShown <= 0) {
            mDialogsShown = 0;
            mIsPaused = false;
            checkRedirects();
        }
    }

    @Override
    public void updateDialogClosed(boolean closeApp) {
        // When the app must close, the update flag stays set, so the freeze is permanent, and the
        // activity finishes. Otherwise the flag is cleared and any pending redirect is replayed.
        mIsUpdateNeeded = closeApp;
        if (closeApp) {
            mNextState = -1;
            finish();
        } else {
            checkRedirects();
        }
    }

    /**
     * Validates the result from {@link ShouldForceUpdateRequest}.
     */
    private class ShouldForceUpdateListener implements VolleyListener<HashMap<String, String>> {

        @Override
        public void onResponse(HashMap<String, String> response) {
            // A shown update dialog freezes navigation until updateDialogClosed reports the user's
            // choice.
            if (UpdateDialog.showUpdateDialogIfNeeded(response, SplashScreenActivity.this)) {
                mIsUpdateNeeded = true;
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // When the request fails, the stored force-update values decide instead of a server
            // response.
            if (UpdateDialog.showUpdateDialogIfNeeded(ConfigurationStore.getForceUpdateValues(), SplashScreenActivity.this)) {
                mIsUpdateNeeded = true;
            }
        }
    }

}
