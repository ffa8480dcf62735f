/*
 * Gives typed access to the views of the fragment_billing layout, so callers read fields instead
 * of repeating ID lookups. inflate builds the layout from a LayoutInflater and passes the new root
 * to bind. bind resolves ten child views by ID, all required, and throws if any is absent. Callers
 * that already hold an inflated root can call bind directly. Every field is final and set once in
 * the private constructor, so a binding stays tied to the one view tree it was built from.
 */
package com.fenvivan.ottplah.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fenvivan.ottplah.R;

public final class BillingBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button buyButton1;

  @NonNull
  public final Button buyButton2;

  @NonNull
  public final Button buyButton3;

  @NonNull
  public final TextView descriptionPart1;

  @NonNull
  public final TextView descriptionPart2;

  @NonNull
  public final TextView descriptionPart3;

  @NonNull
  public final TextView errorView;

  @NonNull
  public final ProgressBar loadingSpinner;

  @NonNull
  public final LinearLayout billingLayout;

  @NonNull
  public final TextView titleView;

  /**
   * The parameter order differs from the field order: titleView comes before billingLayout here.
   * Positional callers such as bind must follow this list, and because both are views a swap
   * between same-typed arguments would still compile.
   */
  private BillingBinding(@NonNull ConstraintLayout rootView, @NonNull Button buyButton1,
      @NonNull Button buyButton2, @NonNull Button buyButton3,
      @NonNull TextView descriptionPart1, @NonNull TextView descriptionPart2,
      @NonNull TextView descriptionPart3, @NonNull TextView errorView,
      @NonNull ProgressBar loadingSpinner, @NonNull TextView titleView,
      @NonNull LinearLayout billingLayout) {
    this.rootView = rootView;
    this.buyButton1 = buyButton1;
    this.buyButton2 = buyButton2;
    this.buyButton3 = buyButton3;
    this.descriptionPart1 = descriptionPart1;
    this.descriptionPart2 = descriptionPart2;
    this.descriptionPart3 = descriptionPart3;
    this.errorView = errorView;
    this.loadingSpinner = loadingSpinner;
    this.billingLayout = billingLayout;
    this.titleView = titleView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BillingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false lets the inflater take layout parameters from the
    // parent without attaching. The call therefore returns the inflated root itself rather than
    // the parent, which is what bind needs.
    View root = inflater.inflate(R.layout.fragment_billing, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BillingBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its ID in id before searching. A break out of this labelled block therefore
    // leaves id naming the first view that was not found. On success the method returns from
    // inside the block and never reaches the throw below.
    missingId: {
      id = R.id.billing_buy_button_1;
      Button buyButton1 = rootView.findViewById(id);
      if (buyButton1 == null) {
        break missingId;
      }

      id = R.id.billing_buy_button_2;
      Button buyButton2 = rootView.findViewById(id);
      if (buyButton2 == null) {
        break missingId;
      }

      id = R.id.billing_buy_button_3;
      Button buyButton3 = rootView.findViewById(id);
      if (buyButton3 == null) {
        break missingId;
      }

      id = R.id.billing_description_part_1;
      TextView descriptionPart1 = rootView.findViewById(id);
      if (descriptionPart1 == null) {
        break missingId;
      }

      id = R.id.billing_description_part_2;
      TextView descriptionPart2 = rootView.findViewById(id);
      if (descriptionPart2 == null) {
        break missingId;
      }

      id = R.id.billing_description_part_3;
      TextView descriptionPart3 = rootView.findViewById(id);
      if (descriptionPart3 == null) {
        break missingId;
      }

      id = R.id.billing_error_view;
      TextView errorView = rootView.findViewById(id);
      if (errorView == null) {
        break missingId;
      }

      id = R.id.billing_loading_spinner;
      ProgressBar loadingSpinner = rootView.findViewById(id);
      if (loadingSpinner == null) {
        break missingId;
      }

      id = R.id.billing_title;
      TextView titleView = rootView.findViewById(id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.billing_view;
      LinearLayout billingLayout = rootView.findViewById(id);
      if (billingLayout == null) {
        break missingId;
      }

      // The root itself is cast, so bind also requires the root to be a ConstraintLayout; any
      // other type raises ClassCastException here.
      return new BillingBinding((ConstraintLayout) rootView, buyButton1, buyButton2, buyButton3,
          descriptionPart1, descriptionPart2, descriptionPart3, errorView, loadingSpinner,
          titleView, billingLayout);
    }
    // Worked case: if billing_title is absent, the eight lookups before it succeed, id holds
    // R.id.billing_title, and the exception message ends with that ID's full resource name rather
    // than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
