/*
 * Binds the activity_main layout, whose root is a DrawerLayout, to typed fields for the eight
 * child views the main screen uses. Both inflate overloads end in bind, which looks each view up
 * by id in turn. It builds the binding only when all eight are found, and otherwise throws with
 * the resource name of the first id that is missing. Callers get the DrawerLayout back from
 * getRoot.
 */
package com.bravolor.model.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravolor.model.R;
import com.google.android.material.navigation.NavigationView;

/**
 * Holds the eight views of the activity_main layout. bind either fills every field or throws, so no
 * field is ever null.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and typed as DrawerLayout, because bind casts the view it is given to that type.
   */
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final LinearLayout descriptionLayout;

  @NonNull
  public final TextView descriptionTextView;

  @NonNull
  public final TextView descriptionTitle;

  @NonNull
  public final FrameLayout dialogFrameInFrontLayout;

  @NonNull
  public final FrameLayout dialogFrameLayout;

  @NonNull
  public final NavigationView navView;

  @NonNull
  public final FrameLayout pageContainer;

  @NonNull
  public final Toolbar toolbar;

  private ActivityMainBinding(@NonNull DrawerLayout rootView,
      @NonNull LinearLayout descriptionLayout, @NonNull TextView descriptionTextView,
      @NonNull TextView descriptionTitle, @NonNull FrameLayout dialogFrameInFrontLayout, @NonNull FrameLayout dialogFrameLayout,
      @NonNull NavigationView navView, @NonNull FrameLayout pageContainer,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.descriptionLayout = descriptionLayout;
    this.descriptionTextView = descriptionTextView;
    this.descriptionTitle = descriptionTitle;
    this.dialogFrameInFrontLayout = dialogFrameInFrontLayout;
    this.dialogFrameLayout = dialogFrameLayout;
    this.navView = navView;
    this.pageContainer = pageContainer;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root view gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToParent false and adds the view by hand afterwards, so a true
    // flag with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labelled block with id still holding the id that was
    // not found, so the message after the block names that view. For example, if only the toolbar
    // is absent, the first seven lookups pass and the exception names R.id.toolbar.
    missingId: {
      id = R.id.description_layout;
      LinearLayout descriptionLayout = ViewBindings.findChildViewById(rootView, id);
      if (descriptionLayout == null) {
        break missingId;
      }

      id = R.id.description_text_view;
      TextView descriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTextView == null) {
        break missingId;
      }

      id = R.id.description_title;
      TextView descriptionTitle = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTitle == null) {
        break missingId;
      }

      id = R.id.dialog_frame_in_front_layout;
      FrameLayout dialogFrameInFrontLayout = ViewBindings.findChildViewById(rootView, id);
      if (dialogFrameInFrontLayout == null) {
        break missingId;
      }

      id = R.id.dialog_frame_layout;
      FrameLayout dialogFrameLayout = ViewBindings.findChildViewById(rootView, id);
      if (dialogFrameLayout == null) {
        break missingId;
      }

      id = R.id.nav_view;
      NavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      id = R.id.page_container;
      FrameLayout pageContainer = ViewBindings.findChildViewById(rootView, id);
      if (pageContainer == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root view was not inflated from a layout whose
      // root is a DrawerLayout.
      return new ActivityMainBinding((DrawerLayout) rootView, descriptionLayout,
          descriptionTextView, descriptionTitle, dialogFrameInFrontLayout,
          dialogFrameLayout, navView, pageContainer, toolbar);
    }
    // Turns the numeric id into its resource name so that the exception message shows a readable
    // view id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
