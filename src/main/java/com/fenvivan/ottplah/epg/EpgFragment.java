/*
 * Shows the stored EPG sources in a list, with a spinner while they load and an empty view when
 * there are none. onCreateView inflates the binding, and onActivityCreated sets up the list and
 * adapter, then gets the view model, starts the load and observes it. Each list emission fills the
 * adapter, stores the count in preferences and clears the loading flag, which hides the spinner.
 */
package com.fenvivan.ottplah.epg;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvivan.ottplah.binding.FragmentEpgBinding;
import com.fenvivan.ottplah.utils.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class EpgFragment extends Fragment {

    private FragmentEpgBinding binding;
    private EpgViewModel viewModel;
    private EpgSourceAdapter adapter;

    /**
     * Runs on every emission of the source list; finishLoading is called even when the list or the
     * context is null, so the spinner is always hidden afterwards.
     */
    private void showEpgList(List<EpgSource> epgList) {

        if (epgList != null && getContext() != null) {
            binding.emptyView.setVisibility(epgList.isEmpty() ? View.VISIBLE : View.GONE);
            binding.sourceList.setVisibility(View.VISIBLE);
            adapter.setSources(epgList);
            AppPreferences.getInstance(getContext()).setEpgSourcesCount(epgList.size());
        }

        viewModel.finishLoading();

    }

    private void updateLoadingState(Boolean isLoading) {
        if (isLoading != null) {
            binding.loadingSpinner.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            // While loading, the list and the empty view are both hidden, and showEpgList shows
            // them again.
            if (isLoading) {
                binding.emptyView.setVisibility(View.GONE);
                binding.sourceList.setVisibility(View.GONE);
            }
        }
    }

    private void observeData() {
        viewModel.getEpgList().observe(getViewLifecycleOwner(), this::showEpgList);
        viewModel.getLoading().observe(getViewLifecycleOwner(), this::updateLoadingState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getContext() != null) {

            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            binding.sourceList.setLayoutManager(layoutManager);
            binding.sourceList.addItemDecoration(new DividerItemDecoration(getContext(), layoutManager.getOrientation()) {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // The last adapter position gets no offset, so no divider is drawn below the
                    // final row.
                    int position = parent.getChildAdapterPosition(view);
                    if (position == state.getItemCount() - 1) {
                        //hide divider
                        outRect.setEmpty();
                    } else {
                        super.getItemOffsets(outRect, view, parent, state);
                    }
                }
            });

            // Starts with an empty list that showEpgList refills on each emission.
            adapter = new EpgSourceAdapter(getContext(), new ArrayList<>());
            binding.sourceList.setAdapter(adapter);

        }

        if (getActivity() != null) {
            viewModel = new ViewModelProvider(this).get(EpgViewModel.class);
            // loadEpg must run before observeData, because getEpgList returns null until loadEpg
            // has assigned it.
            viewModel.loadEpg();
            observeData();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentEpgBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The binding refers to the destroyed views, so clearing it stops them from being held
        // after the view is gone.
        binding = null;
    }

}
