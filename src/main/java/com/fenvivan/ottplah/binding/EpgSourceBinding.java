/*
 * Wraps the EPG source editing screen's inflated view tree. inflate inflates activity_epg_source
 * and hands it to bind. bind checks each required view by id, wraps the days and status includes
 * in ListItemBinding and SwitchListItemBinding, and returns a holder of final references. A
 * missing view makes bind throw, naming that view, instead of returning.
 */
package com.fenvivan.ottplah.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fenvivan.ottplah.R;

public final class EpgSourceBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Binding for the included epg_source_days row, so its own child views are reached through it.
   */
  @NonNull
  public final ListItemBinding days;

  @NonNull
  public final Button deleteButton;

  @NonNull
  public final EditText nameInput;

  @NonNull
  public final ProgressViewBinding progressView;

  @NonNull
  public final EditText sourceInput;

  /**
   * Binding for the included epg_source_status row, built by SwitchListItemBinding.bind.
   */
  @NonNull
  public final SwitchListItemBinding status;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private; bind calls it only once all required views are present.
   */
  private EpgSourceBinding(@NonNull ConstraintLayout rootView, @NonNull ListItemBinding days,
      @NonNull Button deleteButton, @NonNull TextView faq, @NonNull EditText nameInput,
      @NonNull ProgressViewBinding progressView, @NonNull EditText sourceInput,
      @NonNull SwitchListItemBinding status, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.days = days;
    this.deleteButton = deleteButton;
    this.nameInput = nameInput;
    this.progressView = progressView;
    this.sourceInput = sourceInput;
    this.status = status;
    this.toolbar = toolbar;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EpgSourceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EpgSourceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params here; when attachToParent is true it must be non-null,
    // because it is added to below.
    View root = inflater.inflate(R.layout.activity_epg_source, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EpgSourceBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this block skips the constructor and leaves id at the failed lookup, which
    // the exception then reports.
    missingId: {
      id = R.id.epg_source_days;
      View days = rootView.findViewById(id);
      if (days == null) {
        break missingId;
      }
      // Bound only after its presence check, so ListItemBinding.bind never receives null.
      ListItemBinding binding_days = ListItemBinding.bind(days);

      id = R.id.epg_source_delete;
      Button deleteButton = rootView.findViewById(id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.epg_source_faq;
      TextView faq = rootView.findViewById(id);
      if (faq == null) {
        break missingId;
      }

      id = R.id.epg_source_name;
      EditText nameInput = rootView.findViewById(id);
      if (nameInput == null) {
        break missingId;
      }

      id = R.id.epg_source_progress_view;
      View progressView = rootView.findViewById(id);
      if (progressView == null) {
        break missingId;
      }
      ProgressViewBinding binding_progressView = ProgressViewBinding.bind(progressView);

      id = R.id.epg_source_src;
      EditText sourceInput = rootView.findViewById(id);
      if (sourceInput == null) {
        break missingId;
      }

      id = R.id.epg_source_status;
      View status = rootView.findViewById(id);
      if (status == null) {
        break missingId;
      }
      // The status include is wrapped only after it is confirmed present.
      SwitchListItemBinding binding_status = SwitchListItemBinding.bind(status);

      id = R.id.epg_source_toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new EpgSourceBinding((ConstraintLayout) rootView, binding_days, deleteButton, faq,
          nameInput, binding_progressView, sourceInput, binding_status, toolbar);
    }
    // Resolves the failed id to a readable resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
