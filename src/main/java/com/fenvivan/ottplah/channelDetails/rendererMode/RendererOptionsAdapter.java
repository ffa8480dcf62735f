/*
 * Binds a list of Renderer entries to one-row option views and shows a check mark on the entry
 * whose id equals the selected id. Tapping a row stores that mode for a Channel rebuilt from the
 * entry's fields, but only when it differs from the selected id. Every tap then dismisses the
 * owning dialog.
 */
package com.fenvivan.ottplah.channelDetails.rendererMode;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.adapter.Channel;
import com.fenvivan.ottplah.utils.AppSettings;

import java.util.List;

public class RendererOptionsAdapter extends RecyclerView.Adapter<RendererOptionsAdapter.RendererViewHolder> {

    /**
     * Null until setRenderers is called, and getItemCount reads its size, so setRenderers must be
     * called before the list is laid out.
     */
    private List<Renderer> renderers;
    private final Dialog dialog;
    /**
     * The stored mode id passed to setRenderers; taps do not change it.
     */
    private int selectedId;

    RendererOptionsAdapter(Dialog dialog) {
        this.dialog = dialog;
    }

    @NonNull
    @Override
    public RendererViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_options_list_item_one_row, parent, false);
        return new RendererOptionsAdapter.RendererViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RendererOptionsAdapter.RendererViewHolder holder, int position) {
        holder.bind(renderers.get(position));
    }

    /**
     * Keeps the caller's list rather than a copy and rebinds every row.
     */
    public void setRenderers(List<Renderer> renderers, int selectedId) {
        this.renderers = renderers;
        this.selectedId = selectedId;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return renderers.size();
    }

    public class RendererViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final ImageView selectedImageView;

        RendererViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.options_title);
            selectedImageView = itemView.findViewById(R.id.options_selected_image);
        }

        /**
         * For example, with selectedId equal to MODE_OFF, tapping the MODE_PREFER row saves
         * MODE_PREFER and then dismisses. Tapping the MODE_OFF row saves nothing and only
         * dismisses.
         */
        private void onRendererClicked(final Renderer renderer, final View view) {
            selectedImageView.setVisibility(View.VISIBLE);
            if (renderer.getRendererId() != selectedId) {
                RendererOptionsAdapter.this.notifyItemChanged(this.getAdapterPosition());

                // Only the four copied fields are set; this Channel is built solely as the key
                // passed to AppSettings.setRendererMode.
                Channel channel = Channel.builder()
                        .playlistSource(renderer.getPlaylistSource())
                        .name(renderer.getChannelName())
                        .source(renderer.getChannelSource())
                        .groupName(renderer.getGroupName())
                        .build();

                AppSettings.setRendererMode(channel, renderer.getRendererId());
            }

            dialog.dismiss();
        }

        void bind(Renderer renderer) {
            // The check mark is visible only on the row whose id equals the stored mode.
            selectedImageView.setVisibility(renderer.getRendererId() == selectedId ? View.VISIBLE : View.GONE);

            // An id outside these three cases sets no text, so the row keeps whatever text its
            // recycled view last had.
            switch (renderer.getRendererId()) {
                case DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF:
                    titleView.setText(itemView.getContext().getResources().getString(R.string.renderer_mode_hardware));
                    break;
                case DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON:
                    titleView.setText(itemView.getContext().getResources().getString(R.string.renderer_mode_prefer_hardware));
                    break;
                case DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER:
                    titleView.setText(itemView.getContext().getResources().getString(R.string.renderer_mode_prefer_software));
                    break;
            }

            // The listener is replaced on every bind so that a recycled view acts for the renderer
            // it now shows.
            itemView.setOnClickListener(view -> onRendererClicked(renderer, view));
        }
    }
}
