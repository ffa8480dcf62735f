/*
 * Gives the UI the stored playlists as LiveData from PlaylistDatabase, along with a loading flag.
 * getPlaylists returns null until loadPlaylists has run. Each call to loadPlaylists sets loading
 * to true and replaces the LiveData with a new query, so observers must attach again after it. The
 * caller turns loading off through hideLoading.
 */
package com.fenvivan.ottplah.playlists;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.fenvivan.ottplah.database.PlaylistDatabase;

import java.util.List;

public class PlaylistViewModel extends AndroidViewModel {

    private final PlaylistDatabase database;
    private LiveData<List<Playlist>> playlists;
    private final MutableLiveData<Boolean> loadingState = new MutableLiveData<>();

    public PlaylistViewModel(Application application) {
        super(application);
        database = PlaylistDatabase.getInstance(application);
    }

    LiveData<Boolean> getLoadingState() {
        return loadingState;
    }

    LiveData<List<Playlist>> getPlaylists() {
        return playlists;
    }

    void loadPlaylists() {
        // setValue must be called on the main thread, and the same holds for hideLoading.
        loadingState.setValue(true);
        playlists = database.getPlaylistDao().observeAll();
    }

    void hideLoading() {
        loadingState.setValue(false);
    }
}
