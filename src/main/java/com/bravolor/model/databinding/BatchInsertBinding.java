/*
 * Holds typed references to the ten child views of the batch_insert layout, so callers use fields
 * instead of looking views up by id. Either inflate overload builds the layout and passes its root
 * to bind. bind looks up each view in a fixed order and only then calls the private constructor,
 * so every public field is final and non-null. bind can also be used on a view inflated elsewhere,
 * and a layout missing any listed id makes it throw instead of returning a partly filled binding.
 */
package com.bravolor.model.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravolor.model.R;
import com.google.android.material.textfield.TextInputEditText;

public final class BatchInsertBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout RelativeLayout1;

  @NonNull
  public final ImageView closeBtn;

  @NonNull
  public final Button exportDialogButtonShareFile;

  @NonNull
  public final Button exportDialogButtonShareText;

  @NonNull
  public final CheckBox exportDialogCheckbox;

  @NonNull
  public final TextView exportDialogDescription;

  @NonNull
  public final CheckBox exportDialogIncludeNotesCheckbox;

  @NonNull
  public final Button nextButton;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextInputEditText separatorEditText;

  /**
   * Private, so instances come only from bind, which has already checked that every argument is
   * non-null.
   */
  private BatchInsertBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout RelativeLayout1,
      @NonNull ImageView closeBtn, @NonNull Button exportDialogButtonShareFile,
      @NonNull Button exportDialogButtonShareText, @NonNull CheckBox exportDialogCheckbox,
      @NonNull TextView exportDialogDescription, @NonNull CheckBox exportDialogIncludeNotesCheckbox,
      @NonNull Button nextButton, @NonNull ProgressBar progressBar,
      @NonNull TextInputEditText separatorEditText) {
    this.rootView = rootView;
    this.RelativeLayout1 = RelativeLayout1;
    this.closeBtn = closeBtn;
    this.exportDialogButtonShareFile = exportDialogButtonShareFile;
    this.exportDialogButtonShareText = exportDialogButtonShareText;
    this.exportDialogCheckbox = exportDialogCheckbox;
    this.exportDialogDescription = exportDialogDescription;
    this.exportDialogIncludeNotesCheckbox = exportDialogIncludeNotesCheckbox;
    this.nextButton = nextButton;
    this.progressBar = progressBar;
    this.separatorEditText = separatorEditText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BatchInsertBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached layout: with a null parent, no container layout parameters are applied and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BatchInsertBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never forwarded. Passing false lets the parent supply layout parameters,
    // while any attaching happens through addView below.
    View root = inflater.inflate(R.layout.batch_insert, parent, false);
    // A true attachToParent needs a non-null parent, because addView is then called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BatchInsertBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the labeled block to the error below.
    int id;
    // Lookups run in this order, so when several ids are missing the error names the first one
    // reached. For example, a layout lacking both close_btn and next_button reports close_btn.
    missingId: {
      id = R.id.RelativeLayout1;
      LinearLayout RelativeLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (RelativeLayout1 == null) {
        break missingId;
      }

      id = R.id.close_btn;
      ImageView closeBtn = ViewBindings.findChildViewById(rootView, id);
      if (closeBtn == null) {
        break missingId;
      }

      id = R.id.export_dialog_button_share_file;
      Button exportDialogButtonShareFile = ViewBindings.findChildViewById(rootView, id);
      if (exportDialogButtonShareFile == null) {
        break missingId;
      }

      id = R.id.export_dialog_button_share_text;
      Button exportDialogButtonShareText = ViewBindings.findChildViewById(rootView, id);
      if (exportDialogButtonShareText == null) {
        break missingId;
      }

      id = R.id.export_dialog_checkbox;
      CheckBox exportDialogCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (exportDialogCheckbox == null) {
        break missingId;
      }

      id = R.id.export_dialog_description;
      TextView exportDialogDescription = ViewBindings.findChildViewById(rootView, id);
      if (exportDialogDescription == null) {
        break missingId;
      }

      id = R.id.export_dialog_include_notes_checkbox;
      CheckBox exportDialogIncludeNotesCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (exportDialogIncludeNotesCheckbox == null) {
        break missingId;
      }

      id = R.id.next_button;
      Button nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.separator_edit_text;
      TextInputEditText separatorEditText = ViewBindings.findChildViewById(rootView, id);
      if (separatorEditText == null) {
        break missingId;
      }

      // Reached only after all ten lookups succeed. The cast means the passed root must be a
      // LinearLayout, or a ClassCastException is thrown.
      return new BatchInsertBinding((LinearLayout) rootView, RelativeLayout1, closeBtn,
          exportDialogButtonShareFile, exportDialogButtonShareText, exportDialogCheckbox,
          exportDialogDescription, exportDialogIncludeNotesCheckbox, nextButton, progressBar,
          separatorEditText);
    }
    // id still holds the value assigned just before the failing break, and getResourceName expands
    // it into its full package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    // A failure surfaces as a NullPointerException carrying that name, never as a null return.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
