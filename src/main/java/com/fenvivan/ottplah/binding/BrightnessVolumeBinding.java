/*
 * Wraps an already inflated brightness-and-volume overlay. bind takes its root view and finds two
 * ThumbCentricSeekBar controls, their FrameLayout holders, an ImageView, a TextView, a
 * LinearLayout and a ConstraintLayout by id, then hands them to the private constructor, which
 * exposes most of them as final fields. Lookups run in a fixed order and stop at the first absent
 * view, so the exception names exactly one id. The root itself must be a FrameLayout, because it
 * is cast to that type for both the private root field and rootView2, which therefore refer to the
 * same object.
 */
package com.fenvivan.ottplah.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.utils.ThumbCentricSeekBar;

/**
 * Instances only come from bind, since the constructor is private, and every field is set once.
 */
public final class BrightnessVolumeBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ThumbCentricSeekBar brightnessSeekBar;

  @NonNull
  public final FrameLayout brightnessControlLayout;

  @NonNull
  public final ImageView imageViewVolumeBrightness;

  @NonNull
  public final TextView textViewVolumeBrightness;

  @NonNull
  public final FrameLayout rootView2;

  @NonNull
  public final ConstraintLayout levelLayout;

  @NonNull
  public final ThumbCentricSeekBar volumeSeekBar;

  @NonNull
  public final FrameLayout volumeControlLayout;

  /**
   * volumeBrightnessItems is required as an argument but no field receives it, and the
   * ConstraintLayout arrives as volumeBrightnessLayout and is stored as levelLayout.
   */
  private BrightnessVolumeBinding(@NonNull FrameLayout rootView,
      @NonNull ThumbCentricSeekBar brightnessControl,
      @NonNull FrameLayout brightnessControlLayout, @NonNull ImageView imageViewVolumeBrightness,
      @NonNull TextView textViewVolumeBrightness, @NonNull FrameLayout rootView2,
      @NonNull LinearLayout volumeBrightnessItems,
      @NonNull ConstraintLayout volumeBrightnessLayout,
      @NonNull ThumbCentricSeekBar volumeControl, @NonNull FrameLayout volumeControlLayout) {
    this.rootView = rootView;
    this.brightnessSeekBar = brightnessControl;
    this.brightnessControlLayout = brightnessControlLayout;
    this.imageViewVolumeBrightness = imageViewVolumeBrightness;
    this.textViewVolumeBrightness = textViewVolumeBrightness;
    this.rootView2 = rootView2;
    this.levelLayout = volumeBrightnessLayout;
    this.volumeSeekBar = volumeControl;
    this.volumeControlLayout = volumeControlLayout;
  }

  @NonNull
  public static BrightnessVolumeBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the id of the first missing one is reported.
    int id;
    // Each failed lookup breaks out of this labelled block with id still holding the id just
    // tried; success returns from inside, so the code after the block runs only after a break.
    missingId: {
      id = R.id.brightness_control;
      // A view with this id but of another class fails here with ClassCastException at the
      // assignment, not with the missing-view error.
      ThumbCentricSeekBar brightnessControl = rootView.findViewById(id);
      if (brightnessControl == null) {
        break missingId;
      }

      id = R.id.brightness_control_layout;
      FrameLayout brightnessControlLayout = rootView.findViewById(id);
      if (brightnessControlLayout == null) {
        break missingId;
      }

      id = R.id.image_view_volume_brightness;
      ImageView imageViewVolumeBrightness = rootView.findViewById(id);
      if (imageViewVolumeBrightness == null) {
        break missingId;
      }

      id = R.id.text_view_volume_brightness;
      TextView textViewVolumeBrightness = rootView.findViewById(id);
      if (textViewVolumeBrightness == null) {
        break missingId;
      }

      // This cast needs no lookup; a root that is not a FrameLayout throws ClassCastException
      // here, after the four lookups above have already succeeded.
      FrameLayout rootView2 = (FrameLayout) rootView;

      id = R.id.volume_brightness_items;
      LinearLayout volumeBrightnessItems = rootView.findViewById(id);
      if (volumeBrightnessItems == null) {
        break missingId;
      }

      id = R.id.volume_brightness_layout;
      ConstraintLayout volumeBrightnessLayout = rootView.findViewById(id);
      if (volumeBrightnessLayout == null) {
        break missingId;
      }

      id = R.id.volume_control;
      ThumbCentricSeekBar volumeControl = rootView.findViewById(id);
      if (volumeControl == null) {
        break missingId;
      }

      id = R.id.volume_control_layout;
      FrameLayout volumeControlLayout = rootView.findViewById(id);
      if (volumeControlLayout == null) {
        break missingId;
      }

      return new BrightnessVolumeBinding((FrameLayout) rootView, brightnessControl,
          brightnessControlLayout, imageViewVolumeBrightness, textViewVolumeBrightness, rootView2,
          volumeBrightnessItems, volumeBrightnessLayout, volumeControl, volumeControlLayout);
    }
    // getResourceName renders the id as package:type/entry text, so a missing volume_control gives
    // a message ending in id/volume_control.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
