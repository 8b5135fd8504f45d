/*
 * Binds the eleven child views of the bulk_search_manager layout to typed final fields, including
 * a RecyclerView and a DialogTitle. Callers either inflate the layout, which then calls bind on
 * the new root, or call bind on an existing view. bind checks each id in turn and constructs the
 * object only when every view is present. Otherwise it throws a NullPointerException naming the
 * first missing id, so no partly bound instance can exist.
 */
package com.bravolor.model.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravolor.mainmodel.custom.DialogTitle;
import com.bravolor.model.R;

public final class BulkSearchManagerBinding implements ViewBinding {
  /**
   * Outermost LinearLayout, exposed only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button addSelectedButton;

  @NonNull
  public final ImageView back;

  @NonNull
  public final LinearLayout buttonPanel;

  @NonNull
  public final ImageView close2Button;

  @NonNull
  public final Button closeButton;

  @NonNull
  public final LinearLayout contentPanel;

  @NonNull
  public final DialogTitle dialogTitle;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final Button refreshButton;

  @NonNull
  public final LinearLayout titleTemplate;

  @NonNull
  public final LinearLayout topPanel;

  /**
   * Private, so the only path to an instance is bind, after all eleven lookups have returned
   * non-null.
   */
  private BulkSearchManagerBinding(@NonNull LinearLayout rootView,
      @NonNull Button addSelectedButton, @NonNull ImageView back, @NonNull LinearLayout buttonPanel,
      @NonNull ImageView close2Button, @NonNull Button closeButton,
      @NonNull LinearLayout contentPanel, @NonNull DialogTitle dialogTitle,
      @NonNull RecyclerView recyclerView, @NonNull Button refreshButton,
      @NonNull LinearLayout titleTemplate, @NonNull LinearLayout topPanel) {
    this.rootView = rootView;
    this.addSelectedButton = addSelectedButton;
    this.back = back;
    this.buttonPanel = buttonPanel;
    this.close2Button = close2Button;
    this.closeButton = closeButton;
    this.contentPanel = contentPanel;
    this.dialogTitle = dialogTitle;
    this.recyclerView = recyclerView;
    this.refreshButton = refreshButton;
    this.titleTemplate = titleTemplate;
    this.topPanel = topPanel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BulkSearchManagerBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation: no parent means no container layout parameters and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BulkSearchManagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach. Attaching happens only through addView when
    // requested, which keeps the returned root the inflated layout itself rather than the parent.
    View root = inflater.inflate(R.layout.bulk_search_manager, parent, false);
    // A true attachToParent with a null parent fails at addView, so callers must pair true with a
    // real parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BulkSearchManagerBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the labeled block to the error below.
    int id;
    // Order matters for the error only. If buttonPanel and topPanel are both missing, the message
    // names buttonPanel because its lookup comes first.
    missingId: {
      id = R.id.add_selected_button;
      Button addSelectedButton = ViewBindings.findChildViewById(rootView, id);
      if (addSelectedButton == null) {
        break missingId;
      }

      id = R.id.back;
      ImageView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.buttonPanel;
      LinearLayout buttonPanel = ViewBindings.findChildViewById(rootView, id);
      if (buttonPanel == null) {
        break missingId;
      }

      id = R.id.close2_button;
      ImageView close2Button = ViewBindings.findChildViewById(rootView, id);
      if (close2Button == null) {
        break missingId;
      }

      id = R.id.close_button;
      Button closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.contentPanel;
      LinearLayout contentPanel = ViewBindings.findChildViewById(rootView, id);
      if (contentPanel == null) {
        break missingId;
      }

      id = R.id.dialog_title;
      // The assignment casts the found view to DialogTitle, so a view of another class under
      // dialog_title throws ClassCastException rather than reaching the missing-id error.
      DialogTitle dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.refresh_button;
      Button refreshButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshButton == null) {
        break missingId;
      }

      id = R.id.title_template;
      LinearLayout titleTemplate = ViewBindings.findChildViewById(rootView, id);
      if (titleTemplate == null) {
        break missingId;
      }

      id = R.id.topPanel;
      LinearLayout topPanel = ViewBindings.findChildViewById(rootView, id);
      if (topPanel == null) {
        break missingId;
      }

      // Requires the root passed to bind to be a LinearLayout, since it is cast here.
      return new BulkSearchManagerBinding((LinearLayout) rootView, addSelectedButton, back,
          buttonPanel, close2Button, closeButton, contentPanel, dialogTitle, recyclerView,
          refreshButton, titleTemplate, topPanel);
    }
    // id is the last value assigned before the break, which is the one whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    // The full resource name is appended to the message so the missing view can be identified.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
