package com.bravolor.mainmodel

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import com.bravolor.mainmodel.appads.AdController
import com.bravolor.mainmodel.appads.AppAds
import com.bravolor.mainmodel.dialogs.BulkSearchManager
import com.bravolor.mainmodel.dialogs.DonateManager
import com.bravolor.mainmodel.helper.Action
import com.bravolor.mainmodel.helper.CategoryItem
import com.bravolor.mainmodel.helper.ComponentBox
import com.bravolor.mainmodel.helper.Configuration
import com.bravolor.mainmodel.helper.DatabaseHelper
import com.bravolor.mainmodel.helper.DictItem
import com.bravolor.mainmodel.helper.FragmentConnection
import com.bravolor.mainmodel.helper.LanguageContextWrapper
import com.bravolor.mainmodel.helper.LanguageManager
import com.bravolor.mainmodel.screen.addedwords.PageAddedWords
import com.bravolor.model.R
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
    /**
     * Back hides an open article first; enabled only while one is shown.
     */
    private val descriptionBackCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            closeDescription()
        }
    }
    /**
     * Back goes to the dialog in the dialog frame first (it closes itself); enabled while one is
     * shown.
     */
    private val dialogBackCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            (supportFragmentManager.findFragmentById(R.id.dialog_frame_layout) as? FragmentConnection)?.onBackPressed()
        }
    }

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
        // The article has a fixed share of the screen below the page: there is no size to update.
    }

    /**
     * Stores the word as one the user added and tells the pages and dialogs; the added words page,
     * when it is the page shown, is opened again to list it. A title the dictionary already has is
     * not stored again: its article opens instead.
     */
    override fun addWord(title: String, description: String, lang: Int?) {
        val db = DatabaseHelper.newInstance(this, null)
        db.getItem(title, false, false)?.let { showDescription(it.id); return }
        val item = DictItem()
        item.title = title
        item.description = description
        item.lang = lang ?: 0
        if (!db.addItem(item)) return
        sendProcess(Action.ManualAction("word_added", mapOf("title" to title, "id" to item.id)))
        if (supportFragmentManager.findFragmentById(R.id.page_container) is PageAddedWords) gotoTab(18)
    }

    /**
     * Shows the word's article (its body as HTML) in the description panel.
     */
    override fun showDescription(id: Int) {
        val item = DatabaseHelper.newInstance(this, null).getItem(id, false, true) ?: return
        binding.descriptionTitle.text = item.title
        binding.descriptionTextView.text = HtmlCompat.fromHtml(item.getBody(this), HtmlCompat.FROM_HTML_MODE_LEGACY)
        binding.descriptionLayout.visibility = View.VISIBLE
        descriptionViewVisibility = true
        descriptionBackCallback.isEnabled = true
    }

    override fun showDescription(itemId: Int, compactLevel: Int) {
        showDescription(itemId)
    }

    override fun showDescription(title: String) {
        val item = DatabaseHelper.newInstance(this, null).getItem(title, false, false) ?: return
        showDescription(item.id)
    }

    override fun showDescriptionTransitionFragment(id: Int) {
        TODO("Not yet implemented")
    }

    override fun hideDescriptionView(listener: MainActivity.DescriptionAnimationListener) {
        closeDescription()
    }

    override fun hideDescriptionView(
        listener: MainActivity.DescriptionAnimationListener,
        showAds: Boolean
    ) {
        closeDescription()
    }

    override fun onPurchaseSucceed() {
        TODO("Not yet implemented")
    }

    override fun onPurchaseCanceled() {
        TODO("Not yet implemented")
    }

    override fun forceHideDescriptionView(listener: MainActivity.DescriptionAnimationListener) {
        closeDescription()
    }

    private fun closeDescription() {
        binding.descriptionLayout.visibility = View.GONE
        descriptionViewVisibility = false
        descriptionBackCallback.isEnabled = false
    }

    /**
     * Shows the page with this id in the page container; an id of a page the app does not have
     * changes nothing.
     */
    override fun gotoTab(pageId: Int) {
        val page = when (pageId) {
            18 -> PageAddedWords.newInstance()
            else -> return
        }
        supportFragmentManager.beginTransaction().replace(R.id.page_container, page).commit()
    }

    /**
     * Hands the action to every page and dialog fragment attached; each skips its own.
     */
    override fun sendProcess(action: Action) {
        for (fragment in supportFragmentManager.fragments)
            if (fragment is FragmentConnection) fragment.onReceiveAction(action)
    }

    override fun restart() {
        recreate()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_added_words -> gotoTab(18)
            R.id.nav_settings -> startActivity(Intent(this, SettingActivity::class.java))
        }
        binding.root.closeDrawers()
        return true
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
        // The main colour picked in Settings, on the toolbar and the status bar as there.
        binding.toolbar.setBackgroundColor(Configuration.getPrimaryColor(this))
        window.statusBarColor = Configuration.getPrimaryColor(this)
        binding.navView.setNavigationItemSelectedListener(this)
        binding.navView.menu.findItem(R.id.nav_added_words).isVisible = Configuration.getPageVisibility(this, 18)
        val drawerToggle = ActionBarDrawerToggle(this, binding.root, binding.toolbar,
            R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        binding.root.addDrawerListener(drawerToggle)
        drawerToggle.syncState()
        onBackPressedDispatcher.addCallback(this, descriptionBackCallback)
        onBackPressedDispatcher.addCallback(this, dialogBackCallback)

        // At first start the default start page opens; the added words page when the app has
        // no page of that id. A recreated activity keeps the page it had.
        if (savedInstanceState == null) {
            val startPage = Configuration.getDefaultStartPage(this)
            gotoTab(if (resources.getIntArray(R.array.tab_pages).contains(startPage)) startPage else 18)
            showWordFromAlarm(intent)
            receiveText(intent)
        }

        // Create view model
        viewModel = ViewModelProvider(this)[MainViewModel::class.java]

        // Observe the LiveData
        viewModel._data.observe(this) {

        }
    }

    /**
     * A tapped reminder notification (AlarmReceiver) brings the screen back with its word.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        showWordFromAlarm(intent)
    }

    /**
     * Opens the article of the word a reminder notification showed.
     */
    private fun showWordFromAlarm(intent: Intent) {
        val itemId = intent.getIntExtra("item_id_from_alarm", -1)
        if (itemId > -1) showDescription(itemId)
    }

    /**
     * Text another app sent to one of the aliases, one word a line: added as words, or searched;
     * one word the dictionary has opens its article, else the bulk search lists them.
     */
    private fun receiveText(intent: Intent) {
        val text = (intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)
            ?: intent.getCharSequenceExtra(Intent.EXTRA_TEXT))?.toString() ?: return
        val words = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        when (intent.component?.className) {
            "com.bravolor.mainmodel.adding" -> words.forEach { addWord(it, "", 0) }
            "com.bravolor.mainmodel.searching" -> {
                val item = if (words.size == 1) DatabaseHelper.newInstance(this, null).getItem(words[0], false, false) else null
                if (item != null) showDescription(item.id)
                else if (words.isNotEmpty()) showFrameLayoutDialog(BulkSearchManager.newInstance(words), null, null)
            }
        }
    }

    /**
     * Shows a dialog (a plain fragment) in the dialog frame, over the page.
     */
    override fun showFrameLayoutDialog(fragment: Fragment, enterAnimation: Int?, exitAnimation: Int?) {
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(enterAnimation ?: 0, exitAnimation ?: 0)
            .add(R.id.dialog_frame_layout, fragment)
            .commit()
        dialogBackCallback.isEnabled = true
    }

    override fun dismissFrameLayoutDialog(fragment: Fragment) {
        supportFragmentManager.beginTransaction().remove(fragment).commit()
        dialogBackCallback.isEnabled = false
    }

    /**
     * The screen's language, as on the settings screen.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageContextWrapper.wrap(newBase, LanguageManager.getLanguage(newBase)))
    }

    /**
     * The settings screen flags a recreate (layout, language, colour) or a night mode switch; the
     * screen is rebuilt with them when it comes back.
     */
    override fun onResume() {
        super.onResume()
        if (Configuration.isActivityRecreate(this) || Configuration.isNightModeChanged(this)) {
            Configuration.setActivityRecreate(this, false)
            Configuration.setNightModeChanged(false, this)
            recreate()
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
