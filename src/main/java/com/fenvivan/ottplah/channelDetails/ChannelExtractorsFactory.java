/*
 * Lets ExoPlayer obtain extractors through a single shared factory object that hands each request
 * to a static method of ChannelDetailsActivity, which decides the actual extractor set.
 */
package com.fenvivan.ottplah.channelDetails;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;

public final class ChannelExtractorsFactory implements ExtractorsFactory {

  /**
   * A private constructor makes this the only instance, so callers pass INSTANCE wherever an
   * ExtractorsFactory is needed.
   */
  @NonNull public static final ChannelExtractorsFactory INSTANCE = new ChannelExtractorsFactory();

  private ChannelExtractorsFactory() {}

  @NonNull
  @Override
  public final Extractor[] createExtractors() {
    return ChannelDetailsActivity.createExtractors();
  }
}
