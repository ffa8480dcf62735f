/*
 * Gives typed access to the views of the fragment_program_guide layout: a ListView of guide
 * entries, an empty-state text and a spinner frame. inflate builds the layout and passes its root
 * to bind. bind looks up four views by ID, all required, and throws on the first that is absent.
 * The private constructor sets final fields once.
 */
package com.fenvivan.ottplah.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fenvivan.ottplah.R;

public final class ProgramGuideBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView emptyView;

  @NonNull
  public final FrameLayout loadingSpinnerBackground;

  @NonNull
  public final ListView programGuideList;

  /**
   * The parameters take the list first, then the empty view, spinner and spinner background, and
   * bind passes them in that order. No field exposes loadingSpinnerProgramGuide.
   */
  private ProgramGuideBinding(@NonNull ConstraintLayout rootView,
      @NonNull ListView programGuideList, @NonNull TextView emptyView,
      @NonNull ProgressBar loadingSpinnerProgramGuide,
      @NonNull FrameLayout loadingSpinnerBackground) {
    this.rootView = rootView;
    this.programGuideList = programGuideList;
    this.emptyView = emptyView;
    this.loadingSpinnerBackground = loadingSpinnerBackground;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProgramGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes the inflater return the inflated root itself. When attachToParent
    // is true, parent must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.fragment_program_guide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProgramGuideBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its ID in id, so breaking out leaves id naming the first missing
    // view; success returns from inside the block.
    missingId: {
      id = R.id.list_program_guide;
      ListView programGuideList = rootView.findViewById(id);
      if (programGuideList == null) {
        break missingId;
      }

      id = R.id.program_guide_empty_view;
      TextView emptyView = rootView.findViewById(id);
      if (emptyView == null) {
        break missingId;
      }

      // program_guide_loading_spinner must exist for bind to succeed, even though no field exposes
      // it.
      id = R.id.program_guide_loading_spinner;
      ProgressBar loadingSpinnerProgramGuide = rootView.findViewById(id);
      if (loadingSpinnerProgramGuide == null) {
        break missingId;
      }

      id = R.id.program_guide_loading_spinner_bg;
      FrameLayout loadingSpinnerBackground = rootView.findViewById(id);
      if (loadingSpinnerBackground == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout or the cast throws ClassCastException.
      return new ProgramGuideBinding((ConstraintLayout) rootView, programGuideList, emptyView,
          loadingSpinnerProgramGuide, loadingSpinnerBackground);
    }
    // Worked case: if program_guide_empty_view is absent, only the list lookup succeeds, id holds
    // R.id.program_guide_empty_view, and the message ends with that ID's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
