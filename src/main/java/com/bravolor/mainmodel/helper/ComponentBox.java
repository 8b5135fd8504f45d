/*
 * Abstract activity base that sets shared UI state and hooks for the screens built on it. On
 * creation it enables or disables two app components, the external searching and adding entry
 * points, through the package manager according to Configuration flags. As a lifecycle observer,
 * create and destroy events from the owner it is registered with call
 * onFragmentDialogVisibilityChange with true and then false. It stores visibility, action-mode,
 * description-panel and premium state in fields. Many methods are empty or return null or 0 as
 * defaults, and abstract ones define the description panel and navigation that subclasses must
 * supply.
 */
package com.bravolor.mainmodel.helper;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.MyApplication;
import com.bravolor.mainmodel.ad.AdProvider;
import com.bravolor.mainmodel.billing.PremiumType;
import com.bravolor.mainmodel.utilities.AIManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.List;

import timber.log.Timber;

public abstract class ComponentBox extends ActivityConnection implements DefaultLifecycleObserver {
    public final int REQ_CODE_SPEECH_INPUT = 100;
    /**
     * Changed only by activityPaused and activityResumed, which callers must invoke; this class
     * does not tie it to lifecycle events.
     */
    public boolean activityVisible = false;
    public boolean activityCreated = false;
    private boolean mRemovedWithIAP = false;
    private PremiumType mPremiumType;
    boolean isEnabledMultiSelectActionMode = false;
    boolean isActionModeEnabled = false;
    boolean descriptionLayoutVisibility = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initExternalFeatures();
    }

    @Override
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
        onFragmentDialogVisibilityChange(true);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
        onFragmentDialogVisibilityChange(false);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    public void onFragmentDialogVisibilityChange(boolean isDialogOpened) {
        Timber.v("devlog: onFragmentDialogVisibilityChange: ");
    }

    /**
     * Both steps share one try, so an exception in the searching step skips the adding step; the
     * exception is recorded instead of failing creation.
     */
    private void initExternalFeatures() {
        Timber.v("feature: initExternalFeatures");
        try {
            initExternalSearchingFeature();
            initExternalAddingFeature();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Enabled only when adding words, external adding and quick add are all on; any false flag
     * disables the component. DONT_KILL_APP keeps the running process alive while the state
     * changes.
     */
    private void initExternalAddingFeature() {
        PackageManager packageManager = getPackageManager();
        ComponentName componentName;
        componentName = new ComponentName(getPackageName(), "com.bravolor.mainmodel.adding");

        boolean isAddingWordEnabled = Configuration.isSupportAddWord(this);
        boolean isExternalAddingWordEnabled = Configuration.isSupportExternalAddWord(this);

        int enableState = (isAddingWordEnabled && isExternalAddingWordEnabled && Configuration.isQuickAddEnabled(this))
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        Timber.v("feature: initExternalAddingFeature: componentName: " + componentName + " : " + enableState);
        packageManager.setComponentEnabledSetting(componentName, enableState, PackageManager.DONT_KILL_APP);
    }

    /**
     * Component state follows the quick-search flag alone.
     */
    private void initExternalSearchingFeature() {
        PackageManager packageManager = getPackageManager();
        ComponentName componentName;
        componentName = new ComponentName(getPackageName(), "com.bravolor.mainmodel.searching");

        int enableState = Configuration.isQuickSearchEnabled(this)
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        Timber.v("feature: initExternalSearchingFeature: componentName: " + componentName + " : " + enableState);
        packageManager.setComponentEnabledSetting(componentName, enableState, PackageManager.DONT_KILL_APP);
    }

    public void activityPaused() {
        activityVisible = false;
    }

    public void activityResumed() {
        activityVisible = true;
    }

    public void activityCreated() {
        activityCreated = true;

    }

    public abstract void addWord(String title, String description, Integer categoryId);

    /**
     * Empty default; subclasses override it to act.
     */
    public void requestInAppReview() {

    }

    public abstract void showDescription(int itemId);

    public void showDescription(int itemId, int compactLevel) {

    }

    public void showDescription(int itemId, MainActivity.OnDescriptionShowListener onDescriptionShowListener) {

    }

    public void showDescriptionIfNotOpened(int itemId) {

    }

    public abstract void showDescription(String description);

    public abstract void hideDescriptionView(MainActivity.DescriptionAnimationListener animationListener, boolean isAnimated);

    public abstract void forceHideDescriptionView(MainActivity.DescriptionAnimationListener animationListener);

    public abstract void hideDescriptionView(MainActivity.DescriptionAnimationListener animationListener);

    public abstract void showDescriptionTransitionFragment(int itemId);

    public void showDescriptionTransitionFragment(int itemId, MainActivity.ANIMATION_TYPE animationType) {

    }

    public abstract void showCategoryItems(CategoryItem categoryItem);

    public void sendProcess(Action action) {

    }

    /**
     * Returns null unless overridden, so callers through this type must handle null.
     */
    public FirebaseRemoteConfig remoteConfigHelper() {

        return null;
    }

    public void restart() {
    }

    public void showFrameLayoutDialog(Fragment fragment, @Nullable Integer enterAnimation, @Nullable Integer exitAnimation) {
        Timber.v("devlog: showFrameLayoutDialog: componentbox");
    }

    public void showFrameLayoutDialog2(Fragment fragment, @Nullable Integer enterAnimation, @Nullable Integer exitAnimation) {
    }

    public void dismissFrameLayoutDialog(Fragment fragment) {
    }

    /**
     * Both dialog frame getters, and the tag getters below, return null unless overridden.
     */
    public FrameLayout getDialogFrameInFrontLayout() {
        return null;
    }

    public FrameLayout getDialogFrameLayout() {
        return null;
    }

    /**
     * Returns 0 unless a subclass tracks pages.
     */
    public int getCurrentPageId() {
        return 0;
    }

    public String getDialogFrameLayoutTag() {
        return null;
    }

    public String getDialogFrameInFrontLayoutTag() {
        return null;
    }

    public CategoryItem getLastCategory() {
        return null;
    }

    public void addCategory(CategoryItem categoryItem) {
    }

    public void removeLastCategory(CategoryItem organizationItem) {
    }

    public void removeLastCategory() {
    }

    public abstract void gotoTab(int pageId);

    /**
     * Returns null, not an empty list, unless overridden.
     */
    public List<CategoryItem> getCategories() {
        return null;
    }

    public void pageTransactionCompleted() {
    }

    public void setResizeIconListener(ResizeIconListener resizeIconListener) {
    }

    public abstract void descriptionViewMaximize();

    public abstract void descriptionViewMinimize();

    public abstract void descriptionViewUpdateSize();

    public void showInterstitialAdImmediately() {

    }

    public boolean showAppAds() {
        return false;
    }

    /**
     * Writes the application-wide ad flag as well as the local field.
     */
    public void setAdsRemovedWithIAP(boolean adsRemoved) {
        MyApplication.setAdRemoved(adsRemoved);
        mRemovedWithIAP = adsRemoved;
    }

    /**
     * Depends only on mPremiumType: true once setPremium has stored a type other than
     * PremiumType.Simple.INSTANCE; null counts as not removed, and setAdsRemovedWithIAP does not
     * change the result.
     */
    public boolean isAdsRemoved() {
        return mPremiumType != null && mPremiumType != PremiumType.Simple.INSTANCE;
    }

    public AIManager getAIManager() {
        return null;
    }

    /**
     * Both getters read the same flag, which changes only through setDescriptionViewVisibility.
     */
    public boolean getDescriptionViewVisibility() {
        return descriptionLayoutVisibility;
    }

    public boolean isDescriptionViewHidden() {
        return !descriptionLayoutVisibility;
    }

    public void setDescriptionViewVisibility(boolean isVisible) {
        this.descriptionLayoutVisibility = isVisible;
    }

    public abstract boolean isDescriptionViewMaximized();

    public boolean isActivityVisible() {
        return activityVisible;
    }

    public PremiumType getPremiumType() {
        return mPremiumType;
    }

    public abstract int getFragmentId();

    public AdProvider getAdProvider() {
        return null;
    }

    public void loadInterstitialAd() {

    }

    public void startAuthentication() {
    }

    /**
     * Plain stored flags; setting them does not start or end any action mode.
     */
    public void setEnableActionMode(boolean isEnable) {
        isActionModeEnabled = isEnable;
    }

    public boolean isEnabledActionMode() {
        return isActionModeEnabled;
    }

    public void setEnabledMultiSelectActionMode(boolean isEnable) {
        isEnabledMultiSelectActionMode = isEnable;
    }

    public boolean isEnabledMultiSelectActionMode() {
        return isEnabledMultiSelectActionMode;
    }

    public boolean isActivityCreated() {
        return activityCreated;
    }

    public void setAppTitle(String title) {
    }

    public void setAppTitle(int title) {
    }

    public void setAppBarExpanded(boolean expanded, boolean animate) {
    }

    /**
     * Returns the stored type itself, null until setPremium is called.
     */
    public PremiumType isPremium() {
        return mPremiumType;
    }

    /**
     * Marks ads removed application-wide for any type passed, then stores the type that isPremium,
     * getPremiumType and isAdsRemoved read.
     */
    public void setPremium(PremiumType premiumType) {
        MyApplication.setAdRemoved(true);
        mPremiumType = premiumType;
    }

    public interface ResizeIconListener {
        void onMaximize();

        void onMinimize();
    }


}
