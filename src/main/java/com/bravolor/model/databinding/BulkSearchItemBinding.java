/*
 * Gives typed field access to the eight child views of the bulk_search_item layout. inflate builds
 * the layout, optionally attaches it to a parent, and passes the root to bind. bind looks up each
 * view by id under that root and calls the private constructor only when all are found, so every
 * public field is assigned once and never null. A missing view stops binding with an exception
 * naming its resource id.
 */
package com.bravolor.model.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravolor.model.R;
import com.google.android.material.button.MaterialButton;

public final class BulkSearchItemBinding implements ViewBinding {
  /**
   * Root of the layout, reachable only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton addButton;

  @NonNull
  public final CheckBox checkbox;

  @NonNull
  public final TextView description;

  @NonNull
  public final ImageView foundIcon;

  @NonNull
  public final MaterialButton foundLayout;

  @NonNull
  public final ImageView notFoundIcon;

  @NonNull
  public final LinearLayout sdd;

  @NonNull
  public final TextView title;

  private BulkSearchItemBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton addButton, @NonNull CheckBox checkbox,
      @NonNull TextView description, @NonNull ImageView foundIcon,
      @NonNull MaterialButton foundLayout, @NonNull ImageView notFoundIcon,
      @NonNull LinearLayout sdd, @NonNull TextView title) {
    this.rootView = rootView;
    this.addButton = addButton;
    this.checkbox = checkbox;
    this.description = description;
    this.foundIcon = foundIcon;
    this.foundLayout = foundLayout;
    this.notFoundIcon = notFoundIcon;
    this.sdd = sdd;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BulkSearchItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BulkSearchItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching. The parent is still used for layout parameters, and
    // the explicit addView below handles attaching.
    View root = inflater.inflate(R.layout.bulk_search_item, parent, false);
    // When attachToParent is true, parent must be non-null because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BulkSearchItemBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the labeled block to the error below.
    int id;
    // The first absent id in this order is the one reported. For example, if only title is
    // missing, binding fails after the seven earlier lookups succeed.
    missingId: {
      id = R.id.add_button;
      MaterialButton addButton = ViewBindings.findChildViewById(rootView, id);
      if (addButton == null) {
        break missingId;
      }

      id = R.id.checkbox;
      CheckBox checkbox = ViewBindings.findChildViewById(rootView, id);
      if (checkbox == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.found_icon;
      ImageView foundIcon = ViewBindings.findChildViewById(rootView, id);
      if (foundIcon == null) {
        break missingId;
      }

      id = R.id.found_layout;
      // The generic lookup result is cast to MaterialButton at this assignment, so a view of
      // another type under found_layout throws ClassCastException here.
      MaterialButton foundLayout = ViewBindings.findChildViewById(rootView, id);
      if (foundLayout == null) {
        break missingId;
      }

      id = R.id.not_found_icon;
      ImageView notFoundIcon = ViewBindings.findChildViewById(rootView, id);
      if (notFoundIcon == null) {
        break missingId;
      }

      id = R.id.sdd;
      LinearLayout sdd = ViewBindings.findChildViewById(rootView, id);
      if (sdd == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast limits bind to roots that are LinearLayouts.
      return new BulkSearchItemBinding((LinearLayout) rootView, addButton, checkbox, description,
          foundIcon, foundLayout, notFoundIcon, sdd, title);
    }
    // id holds the value from the failing lookup, converted to its full resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
