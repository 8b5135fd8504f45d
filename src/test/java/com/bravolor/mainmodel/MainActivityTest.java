package com.bravolor.mainmodel;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.model.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        // a fresh install: the database copy and the page's first load run on the calling thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DatabaseHelper.mDatabaseHelper = null;
    }

    @Test
    public void launcherShowsToolbarDrawerAndPageContainer() {
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity a = c.get();

            // the toolbar is the support action bar: a title set on the action bar shows in it
            Toolbar toolbar = a.findViewById(R.id.toolbar);
            assertTrue(toolbar.isShown());
            // the start page (the added words page) sets its title
            assertEquals(a.getString(R.string.added_words), toolbar.getTitle().toString());
            a.getSupportActionBar().setTitle("page");
            assertEquals("page", toolbar.getTitle().toString());

            assertTrue(a.findViewById(R.id.page_container).isShown());

            DrawerLayout drawer = (DrawerLayout) a.binding.getRoot();
            NavigationView navView = a.findViewById(R.id.nav_view);
            assertFalse(drawer.isDrawerOpen(navView));
            drawer.openDrawer(navView, false);
            shadowOf(getMainLooper()).idle();
            assertTrue(drawer.isDrawerOpen(navView));
            assertTrue(navView.getMenu().size() > 0);

            assertSame(a.findViewById(R.id.dialog_frame_layout), a.getDialogFrameLayout());
            assertSame(a.findViewById(R.id.dialog_frame_in_front_layout), a.getDialogFrameInFrontLayout());
        }
    }
}
