/*
 * Wraps the settings screen's inflated view tree: a list, a toolbar and a progress view include
 * exposed as a ProgressViewBinding. inflate inflates activity_settings and passes it to bind. bind
 * checks the three views in order, wraps the include, and throws, naming the missing view, if any
 * is absent.
 */
package com.fenvivan.ottplah.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fenvivan.ottplah.R;

public final class SettingsBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ListView settingsList;

  @NonNull
  public final ProgressViewBinding progressView;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private; bind calls it only after all three views are found.
   */
  private SettingsBinding(@NonNull ConstraintLayout rootView, @NonNull ListView settingsList,
      @NonNull ProgressViewBinding progressView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.settingsList = settingsList;
    this.progressView = progressView;
    this.toolbar = toolbar;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params here; it must be non-null when attachToParent is true,
    // since it is added to below.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks out of this block with id unchanged, so the exception names the first
    // missing view.
    missingId: {
      id = R.id.settings_list;
      ListView settingsList = rootView.findViewById(id);
      if (settingsList == null) {
        break missingId;
      }

      id = R.id.settings_progress_view;
      View progressView = rootView.findViewById(id);
      if (progressView == null) {
        break missingId;
      }
      // The include is wrapped only after its root is found, so ProgressViewBinding.bind never
      // receives null.
      ProgressViewBinding binding_progressView = ProgressViewBinding.bind(progressView);

      id = R.id.settings_toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new SettingsBinding((ConstraintLayout) rootView, settingsList, binding_progressView,
          toolbar);
    }
    // Resolves the failing id to a readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
