package com.bravolor.mainmodel

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import com.bravolor.mainmodel.appads.AdController
import com.bravolor.mainmodel.appads.AppAds
import com.bravolor.mainmodel.dialogs.DonateManager
import com.bravolor.mainmodel.helper.CategoryItem
import com.bravolor.mainmodel.helper.ComponentBox
import com.bravolor.mainmodel.helper.Configuration
import com.bravolor.model.databinding.ActivityMainBinding
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import androidx.lifecycle.ViewModelProvider

/**
 * Screen that also listens for drawer navigation, donation results, app-ads and ad-controller
 * results; ComponentBox supplies the description-view and word operations overridden here.
 */
class MainActivity : ComponentBox(), NavigationView.OnNavigationItemSelectedListener,
    DonateManager.Listener, AppAds.AppAdsListener,
    AdController.AdControllerListener {
    lateinit var binding: ActivityMainBinding
    /**
     * Assigned in onCreate; lateinit, so reading it before then throws.
     */
    private lateinit var mAuth: FirebaseAuth
    /**
     * ViewModelProvider(this) returns the same MainViewModel after configuration changes, so the
     * data observed in onCreate outlives a rotation.
     */
    lateinit var viewModel: MainViewModel

    override fun getFragmentId(): Int {
        TODO("Not yet implemented")
    }

    override fun isDescriptionViewMaximized(): Boolean {
        TODO("Not yet implemented")
    }

    override fun descriptionViewMaximize() {
        TODO("Not yet implemented")
    }

    override fun descriptionViewMinimize() {
        TODO("Not yet implemented")
    }

    override fun descriptionViewUpdateSize() {
        TODO("Not yet implemented")
    }

    override fun addWord(title: String, description: String, lang: Int?) {

    }

    override fun showDescription(id: Int) {
        TODO("Not yet implemented")
    }

    override fun showDescription(title: String) {
        TODO("Not yet implemented")
    }

    override fun showDescriptionTransitionFragment(id: Int) {
        TODO("Not yet implemented")
    }

    override fun hideDescriptionView(listener: MainActivity.DescriptionAnimationListener) {
        TODO("Not yet implemented")
    }

    override fun hideDescriptionView(
        listener: MainActivity.DescriptionAnimationListener,
        showAds: Boolean
    ) {
        TODO("Not yet implemented")
    }

    override fun onPurchaseSucceed() {
        TODO("Not yet implemented")
    }

    override fun onPurchaseCanceled() {
        TODO("Not yet implemented")
    }

    override fun forceHideDescriptionView(listener: MainActivity.DescriptionAnimationListener) {
        TODO("Not yet implemented")
    }

    override fun gotoTab(pageId: Int) {
        TODO("Not yet implemented")
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        TODO("Not yet implemented")
    }

    override fun onAppAdsStarted() {
        TODO("Not yet implemented")
    }

    override fun onAppAdsFinished(result: AppAds.AppAdsResult) {
        TODO("Not yet implemented")
    }

    override fun onAdControllerFinished(result: AdController.ProcessResult) {
        TODO("Not yet implemented")
    }

    override fun showCategoryItems(categoryItem: CategoryItem) {
        TODO("Not yet implemented")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // set the app theme here
        Configuration.setTheme(Configuration.isNightModeEnabled(applicationContext), this)

        // The theme is set before super.onCreate so that views created from here on use it; moving
        // it after would leave them on the previous theme.
        super.onCreate(savedInstanceState)
        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance()
        // Inflated after super.onCreate so the inflater works with the themed activity context.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        binding.navView.setNavigationItemSelectedListener(this)

        // Create view model
        viewModel = ViewModelProvider(this)[MainViewModel::class.java]

        // Observe the LiveData
        viewModel._data.observe(this) {

        }
    }

    override fun getDialogFrameLayout(): FrameLayout {
        return binding.dialogFrameLayout
    }

    override fun getDialogFrameInFrontLayout(): FrameLayout {
        return binding.dialogFrameInFrontLayout
    }

    interface DescriptionAnimationListener

    interface OnDescriptionShowListener

    enum class ANIMATION_TYPE

    /**
     * Told by DatabaseHelper when a database operation fails, and asked by pages to show the
     * error to the user.
     */
    interface DatabaseErrorListener {
        fun onErrorOccurred()
        fun onShowErrorMessage()
    }

}
