/*
 * Inflates the playlist list header layout into this frame and rotates its arrow image between two
 * positions on demand.
 */
package com.fenvivan.ottplah.playlists;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenvivan.ottplah.R;

public class CustomDropDownButtonView extends FrameLayout {

    public CustomDropDownButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateHeader();
    }

    private void inflateHeader() {
        // A null root means addView below gives the header this frame's default layout params.
        View header = inflate(getContext(), R.layout.content_playlist_list_header_item, null);
        addView(header);
    }

    public void toggleArrow() {
        ImageView arrowView = findViewById(R.id.playlist_list_image);
        // Any rotation other than exactly 0 animates back to 0, including one read mid-animation;
        // 0 goes to -180.
        arrowView.animate().rotation(arrowView.getRotation() == 0 ? -180 : 0)
                .setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(300).start();
    }

}
