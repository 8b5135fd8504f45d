/*
 * Wraps the nav_menu_premium_card layout, giving typed access to its image, card view and two text
 * views. inflate creates the view tree and passes its root to bind, which finds the four views by
 * id and builds the binding only if all are present. A missing view makes bind throw with that
 * view's resource name.
 */
package com.bravolor.model.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravolor.model.R;
import com.google.android.material.card.MaterialCardView;

public final class NavMenuPremiumCardBinding implements ViewBinding {
  /**
   * Root LinearLayout, returned by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView premiumCardImageView;

  @NonNull
  public final MaterialCardView premiumCardMaterialCardView;

  @NonNull
  public final TextView premiumCardTextView;

  @NonNull
  public final TextView restorePurchases;

  private NavMenuPremiumCardBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView premiumCardImageView,
      @NonNull MaterialCardView premiumCardMaterialCardView,
      @NonNull TextView premiumCardTextView, @NonNull TextView restorePurchases) {
    this.rootView = rootView;
    this.premiumCardImageView = premiumCardImageView;
    this.premiumCardMaterialCardView = premiumCardMaterialCardView;
    this.premiumCardTextView = premiumCardTextView;
    this.restorePurchases = restorePurchases;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavMenuPremiumCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so nothing is attached and no container layout parameters are
    // applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavMenuPremiumCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false stops the inflater from attaching. The parent, if given, still supplies layout
    // parameters.
    View root = inflater.inflate(R.layout.nav_menu_premium_card, parent, false);
    // Attaching requires a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavMenuPremiumCardBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the labeled block to the error below.
    int id;
    // Views are looked up in this order, and the first null result decides which id is reported.
    missingId: {
      id = R.id.premium_card_image_view;
      ImageView premiumCardImageView = ViewBindings.findChildViewById(rootView, id);
      if (premiumCardImageView == null) {
        break missingId;
      }

      id = R.id.premium_card_material_card_view;
      MaterialCardView premiumCardMaterialCardView = ViewBindings.findChildViewById(rootView, id);
      if (premiumCardMaterialCardView == null) {
        break missingId;
      }

      id = R.id.premium_card_text_view;
      TextView premiumCardTextView = ViewBindings.findChildViewById(rootView, id);
      if (premiumCardTextView == null) {
        break missingId;
      }

      id = R.id.restore_purchases;
      TextView restorePurchases = ViewBindings.findChildViewById(rootView, id);
      if (restorePurchases == null) {
        break missingId;
      }

      // All four views were found. The root is cast, so it must be a LinearLayout.
      return new NavMenuPremiumCardBinding((LinearLayout) rootView, premiumCardImageView,
          premiumCardMaterialCardView, premiumCardTextView, restorePurchases);
    }
    // Converts the failing id into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
