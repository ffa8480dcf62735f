package com.fenvivan.ottplah.playlists;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.fenvivan.ottplah.binding.PlaylistBinding;
import com.fenvivan.ottplah.utils.decoration.SkipLastDivider;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the playlists held by the view model, switching between spinner, empty view and list.
 */
public class PlaylistFragment extends Fragment {

    private PlaylistAdapter adapter;
    private PlaylistBinding binding;
    private PlaylistViewModel viewModel;

    // Show the list of playlists
    private void showPlaylists(List<Playlist> playlists) {
        // A null list or a detached fragment leaves the views as they are, but loading is still
        // ended below so the spinner never sticks.
        if (playlists != null && getContext() != null) {
            // The list stays visible even when empty, so the empty view shows over it.
            binding.emptyView.setVisibility(playlists.isEmpty() ? View.VISIBLE : View.GONE);
            binding.playlistList.setVisibility(View.VISIBLE);
            adapter.replaceItems(playlists); // Update the cached copy of the items in the adapter
        }
        // Runs after every emission, including null ones, so each delivery ends the loading state.
        viewModel.hideLoading();
    }

    // Show the loading spinner if data is being loaded
    private void setLoadingVisibility(Boolean isLoading) {
        // A null loading state changes nothing.
        if (isLoading != null) {
            binding.loadingSpinner.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            // While loading, both content views are hidden; when loading ends they stay hidden
            // until showPlaylists runs.
            if (isLoading) {
                binding.emptyView.setVisibility(View.GONE);
                binding.playlistList.setVisibility(View.GONE);
            }
        }
    }

    // Observe changes in the viewModel
    private void observeViewModel() {
        // Observers are tied to getViewLifecycleOwner(), so callbacks stop with that lifecycle and do not touch a
        // cleared binding.
        viewModel.getPlaylists().observe(getViewLifecycleOwner(), this::showPlaylists);
        viewModel.getLoadingState().observe(getViewLifecycleOwner(), this::setLoadingVisibility);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter starts with an empty list and is filled later by replaceItems.
        if (getActivity() != null) {
            // Set up LinearLayoutManager to output items
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());

            // Use the orientation of the LinearLayoutManager for the dividers
            SkipLastDivider dividerItemDecoration =
                    new SkipLastDivider(getActivity(),
                            linearLayoutManager.getOrientation(), false);

            // Bind the dividers to the list
            binding.playlistList.addItemDecoration(dividerItemDecoration);

            // Bind the adapter to the list
            binding.playlistList.setLayoutManager(linearLayoutManager);
            adapter = new PlaylistAdapter(getActivity(), new ArrayList<Playlist>(), 0);
            binding.playlistList.setAdapter(adapter);
        }
        // Observing starts only after the adapter exists, because showPlaylists calls it.
        if (getActivity() != null) {
            // Initialize the viewModel
            viewModel = (new ViewModelProvider(this)).get(PlaylistViewModel.class);
            // Load the playlists
            viewModel.loadPlaylists();
            // Start observing
            observeViewModel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        binding = PlaylistBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropped so the view hierarchy is not kept after the view is gone.
        binding = null;
    }

}
