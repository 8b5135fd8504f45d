package com.bravolor.mainmodel.helper;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's activities that host FragmentConnection pages.
 */
public abstract class ActivityConnection extends AppCompatActivity {
}
