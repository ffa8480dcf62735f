/*
 * Owns one ChannelListLiveData, created lazily by getChannels, and a loading flag for the UI.
 * loadChannels sets the flag and starts a load only once getChannels has created the LiveData.
 * Only hideLoading resets the flag. disposeChannels cancels running loads, and clearChannels
 * releases the LiveData and drops it.
 */
package com.fenvivan.ottplah.channelList;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.fenvivan.ottplah.adapter.Channel;

import java.util.List;

public class ChannelListViewModel extends AndroidViewModel {

    private ChannelListLiveData channels;
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>();

    public ChannelListViewModel(Application application) {
        super(application);
    }

    /**
     * Cancels running loads but keeps the same LiveData so it can load again.
     */
    public void disposeChannels() {
        if (channels != null) {
            channels.stopLoading();
        }
    }

    public void clearChannels() {
        if (channels != null) {
            channels.release();
            // The cleared LiveData takes no new loads, so the next getChannels makes a new one.
            channels = null;
        }
    }

    /**
     * Built with the application context, so the LiveData holds no activity.
     */
    public LiveData<List<Channel>> getChannels() {
        if (channels == null) {
            channels = new ChannelListLiveData(getApplication());
        }
        return channels;
    }

    public MutableLiveData<Boolean> getLoading() {
        return loading;
    }

    /**
     * Cancelling first means an earlier load's result is never delivered after this one starts.
     * Before getChannels has been called, only the flag changes.
     */
    public void loadChannels(String playlistName) {
        loading.setValue(Boolean.TRUE);
        if (channels != null) {
            channels.stopLoading();
            channels.loadChannels(playlistName);
        }
    }

    /**
     * The load itself never sets loading to false; callers reset it here.
     */
    public void hideLoading() {
        loading.setValue(Boolean.FALSE);
    }
}
