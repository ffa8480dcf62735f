package com.fenvivan.ottplah.playlists;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.a0;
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
        if (playlists != null && A() != null) {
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
        // Observers are tied to X(), so callbacks stop with that lifecycle and do not touch a
        // cleared binding.
        viewModel.getPlaylists().g(X(), this::showPlaylists);
        viewModel.getLoadingState().g(X(), this::setLoadingVisibility);
    }

    @Override
    public void k0(Bundle savedInstanceState) {
        super.k0(savedInstanceState);
        // The adapter starts with an empty list and is filled later by replaceItems.
        if (s() != null) {
            // Set up LinearLayoutManager to output items
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(s());

            // Use the orientation of the LinearLayoutManager for the dividers
            SkipLastDivider dividerItemDecoration =
                    new SkipLastDivider(s(),
                            linearLayoutManager.t2(), false);

            // Bind the dividers to the list
            binding.playlistList.h(dividerItemDecoration);

            // Bind the adapter to the list
            binding.playlistList.setLayoutManager(linearLayoutManager);
            adapter = new PlaylistAdapter(s(), new ArrayList<Playlist>(), 0);
            binding.playlistList.setAdapter(adapter);
        }
        // Observing starts only after the adapter exists, because showPlaylists calls it.
        if (s() != null) {
            // Initialize the viewModel
            viewModel = (new a0(this)).a(PlaylistViewModel.class);
            // Load the playlists
            viewModel.loadPlaylists();
            // Start observing
            observeViewModel();
        }
    }

    @Override
    public View u0(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        binding = PlaylistBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void v0() {
        super.v0();
        // Dropped so the view hierarchy is not kept after the view is gone.
        binding = null;
    }

}
