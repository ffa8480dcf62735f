/*
 * Binds EPG sources to list rows that show the name and url, with a red background for inactive
 * sources, and opens the edit screen when a row is tapped. The adapter keeps its own list, which
 * setSources empties and refills before redrawing every row.
 */
package com.fenvivan.ottplah.epg;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvivan.ottplah.R;

import java.util.ArrayList;
import java.util.List;

public class EpgSourceAdapter extends RecyclerView.Adapter<EpgSourceAdapter.EpgSourceHolder> {

    private final ArrayList<EpgSource> sources;
    private final Context context;

    EpgSourceAdapter(Context context, ArrayList<EpgSource> sources) {
        this.sources = sources;
        this.context = context;
    }

    static class EpgSourceHolder extends RecyclerView.ViewHolder {

        View cellView;

        EpgSourceHolder(View v) {
            super(v);
            cellView = v;
        }
    }

    /**
     * The edit screen reads the id, name, url, update_frequency and is_active extras back in
     * populateFields, and it treats the presence of any extras as edit mode.
     */
    private void openSource(int position, boolean isActive, View cellView) {
        Intent intent = new Intent(context, EpgSourceActivity.class);
        intent.putExtra("id", sources.get(position).id);
        intent.putExtra("name", sources.get(position).name);
        intent.putExtra("url", sources.get(position).url);
        intent.putExtra("update_frequency", sources.get(position).updateFrequency);
        intent.putExtra("last_updated", sources.get(position).lastUpdated);
        intent.putExtra("is_active", isActive);
        context.startActivity(intent);
    }

    @Override
    public void onBindViewHolder(EpgSourceHolder holder, int position) {
        TextView name = holder.cellView.findViewById(R.id.epg_source_name);
        TextView source = holder.cellView.findViewById(R.id.epg_source_src);
        boolean isActive = sources.get(position).isActive;
        holder.cellView.setBackground(context.getDrawable(isActive ? R.drawable.cell_background : R.drawable.cell_background_red));
        name.setText(sources.get(position).name);
        source.setText(sources.get(position).url);
        // Position and isActive are captured when the row is bound, so a tap opens the source that
        // was at this position at bind time.
        holder.cellView.setOnClickListener(view -> openSource(position, isActive, view));
    }

    @Override
    public EpgSourceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_epg_item, parent, false);
        return new EpgSourceHolder(view);
    }

    /**
     * The final list is cleared and refilled instead of replaced; a null newSources leaves the
     * adapter empty, and every row is redrawn either way.
     */
    void setSources(List<EpgSource> newSources) {
        if (sources != null) {
            sources.clear();
            if (newSources != null) {
                sources.addAll(newSources);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return sources == null ? 0 : sources.size();
    }

}
