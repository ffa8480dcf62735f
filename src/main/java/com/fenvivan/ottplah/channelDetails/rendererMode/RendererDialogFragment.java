/*
 * Shows a full-screen dialog that lists three extension renderer modes for one channel and marks
 * the mode currently stored for it. newInstance keeps the channel and a dismiss listener.
 * onCreateDialog builds the window, and onActivityCreated fills the toolbar and the list through
 * RendererOptionsAdapter. That adapter saves the picked mode through AppSettings and dismisses the
 * dialog. Every dismissal, including the one forced in onPause, reaches onDismiss, which forwards
 * it to the listener.
 */
package com.fenvivan.ottplah.channelDetails.rendererMode;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.adapter.Channel;
import com.fenvivan.ottplah.channelDetails.ChannelDetailsActivity;
import com.fenvivan.ottplah.utils.AppSettings;
import com.fenvivan.ottplah.utils.AppUtils;
import com.fenvivan.ottplah.utils.DensityScaler;
import com.fenvivan.ottplah.utils.SystemUiHelper;

import java.util.ArrayList;
import java.util.List;

public class RendererDialogFragment extends DialogFragment {

    /**
     * Created empty by init and filled with three entries in onActivityCreated; the adapter keeps
     * a reference to this same list.
     */
    private List<Renderer> renderers;
    /**
     * Set in onCreateDialog; the toolbar, padding and list steps all look up views through it, so
     * they depend on onCreateDialog having run first.
     */
    private Dialog dialog;
    /**
     * Kept so onConfigurationChanged can resize it to the new action bar height.
     */
    private Toolbar toolbar;
    private DialogInterface.OnDismissListener dismissListener;
    private Channel channel;

    /**
     * The channel and listener are set directly on the new instance before it is shown.
     */
    public static RendererDialogFragment newInstance(Channel channel, DialogInterface.OnDismissListener dismissListener) {
        RendererDialogFragment rendererDialogFragment =  new RendererDialogFragment();
        rendererDialogFragment.init(channel,dismissListener);
        return rendererDialogFragment;
    }

    /**
     * Reads the stored mode id for this channel; the adapter shows the check mark on the row whose
     * id equals it.
     */
    private int getSelectedRendererId(){
        return AppSettings.getRendererMode(channel);
    }

    private void init(Channel channel, DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
        this.channel = channel;
        renderers = new ArrayList<>();
    }

    /**
     * On a TV device the toolbar has no navigation icon; elsewhere a close icon is shown, and
     * tapping it is handled as a back press on the dialog.
     */
    private void setupToolbar(String title) {
        toolbar = dialog.findViewById(R.id.media_track_toolbar);
        toolbar.setTitle(title);
        if (AppUtils.isTvDevice(dialog.getContext())) {
            toolbar.setNavigationIcon(null);
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_24_close);
        }

        toolbar.setNavigationOnClickListener(this::onNavigationClick);
    }

    private void onNavigationClick(View view) {
        dialog.onBackPressed();
    }

    /**
     * The window is created not focusable in onCreateDialog and becomes focusable only here, after
     * it is shown, so key and D-pad input reach the list from then on.
     */
    private void onDialogShow(DialogInterface dialogInterface) {
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * The dialog closes whenever the host pauses, and that dismissal still notifies the listener
     * through onDismiss.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            // requestFeature must run before setContentView below; Android throws if a window
            // feature is requested after content is added.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // Cleared again in onDialogShow once the dialog is visible.
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            dialog.setContentView(R.layout.fragment_media_track);

            // Applied after the content is set so the window fills the screen, with the
            // transparent background set above.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnShowListener(this::onDialogShow);
        }

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateDialog, so the views inside the dialog can already be found.
        setupToolbar(getResources().getString(R.string.renderer_mode_title));

        AppUtils.applyDialogPadding(dialog, getResources().getConfiguration().orientation);

        RecyclerView recyclerView = dialog.findViewById(R.id.media_track_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.linear_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);

        RendererOptionsAdapter rendererOptionsAdapter = new RendererOptionsAdapter(dialog);
        recyclerView.setAdapter(rendererOptionsAdapter);

        // Entries are added in the order OFF, ON, PREFER. Each copies the channel's playlist
        // source, name, source and group name, so a click can rebuild the Channel that AppSettings
        // stores the mode under.
        renderers.add(new Renderer(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF, channel.getPlaylistSource(), channel.getName(), channel.getSource(), channel.getGroupName()));
        renderers.add(new Renderer(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON, channel.getPlaylistSource(), channel.getName(), channel.getSource(), channel.getGroupName()));
        renderers.add(new Renderer(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER, channel.getPlaylistSource(), channel.getName(), channel.getSource(), channel.getGroupName()));

        // If the stored id matches none of the three modes, no row shows the check mark.
        rendererOptionsAdapter.setRenderers(renderers, getSelectedRendererId());

        // Matches the dialog's system UI to the host: immersive when the player is fullscreen,
        // otherwise the activity's own flags. With any other host activity, neither is applied.
        if (getActivity() != null && getActivity() instanceof ChannelDetailsActivity) {
            final ChannelDetailsActivity channelDetailsActivity = (ChannelDetailsActivity) getActivity();
            if (channelDetailsActivity.isFullscreen) {
                SystemUiHelper.setImmersiveMode(dialog);
            } else {
                SystemUiHelper.applyImmersiveFlags(channelDetailsActivity, dialog);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reapplies density and the orientation padding so the dialog follows the new
        // configuration without being recreated.
        DensityScaler.applyDensity(dialog.getContext());
        AppUtils.applyDialogPadding(dialog, newConfig.orientation);
        int actionBarSize = AppUtils.getActionBarSize(dialog.getContext());

        // The cast requires the toolbar's parent in the layout to be a LinearLayout; any other
        // parent throws ClassCastException.
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
        layoutParams.height = actionBarSize;
        toolbar.setMinimumHeight(actionBarSize);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
