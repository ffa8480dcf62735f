/*
 * Holds the channel list of one playlist as LiveData. loadChannels reads the list through
 * ChannelListUtils on an IO thread and posts it on the main thread; a failed read posts an empty
 * list instead. Each subscription goes into one CompositeDisposable. stopLoading clears it so it
 * can still be used, while release disposes it for good.
 */
package com.fenvivan.ottplah.channelList;

import android.content.Context;

import androidx.lifecycle.LiveData;

import com.fenvivan.ottplah.adapter.Channel;
import com.fenvivan.ottplah.utils.ChannelListUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

class ChannelListLiveData extends LiveData<List<Channel>> {

    private final Context context;
    private final CompositeDisposable disposables = new CompositeDisposable();

    ChannelListLiveData(Context context) {
        this.context = context;
    }

    // Read the channels of the given playlist
    private void readChannels(String playlistName, SingleEmitter<List<Channel>> emitter) {
        // Skips the read when the subscription was already cancelled before it started.
        if (!emitter.isDisposed()) {
            emitter.onSuccess(ChannelListUtils.getChannels(context, playlistName));
        }
    }

    /**
     * clear disposes the running loads but leaves the container able to accept new ones.
     */
    void stopLoading() {
        if (!disposables.isDisposed()) {
            disposables.clear();
        }
    }

    /**
     * After dispose, every disposable added later is disposed at once, so any subsequent
     * loadChannels delivers nothing.
     */
    void release() {
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    // Asynchronous operation: Load channels
    void loadChannels(String playlistName) {
        // Each call starts a new subscription. Its disposable is tracked so stopLoading or release can
        // stop it.
        Single
                .<List<Channel>>create(emitter -> readChannels(playlistName, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<List<Channel>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // If release already ran, adding disposes d immediately; readChannels then
                        // sees the emitter disposed and skips the read.
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(List<Channel> playlist) {
                        // setValue must run on the main thread, which observeOn above ensures.
                        ChannelListLiveData.this.setValue(playlist);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An exception thrown by the read in create arrives here. Observers still
                        // receive a value, an empty list, so they are not left waiting.
                        e.printStackTrace();
                        ChannelListLiveData.this.setValue(new ArrayList<>());
                    }
                });
    }
}
