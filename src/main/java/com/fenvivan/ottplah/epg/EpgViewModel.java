/*
 * Exposes the stored EPG sources as LiveData from the database's source DAO, together with a
 * loading flag that is turned on when loading starts and off once a list has been shown.
 * getEpgList returns null until loadEpg has run.
 */
package com.fenvivan.ottplah.epg;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.fenvivan.ottplah.database.EpgDatabase;

import java.util.List;

public class EpgViewModel extends AndroidViewModel {

    private LiveData<List<EpgSource>> epgList;
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>();
    private final EpgDatabase database;

    public EpgViewModel(Application application) {
        super(application);
        database = EpgDatabase.getInstance(application);
    }

    LiveData<List<EpgSource>> getEpgList() {
        return epgList;
    }

    LiveData<Boolean> getLoading() {
        return loading;
    }

    void loadEpg() {
        loading.setValue(true);
        // Each call replaces the LiveData, and observers attached to an earlier one keep watching
        // that earlier one.
        epgList = database.getSourceDao().observeAll();
    }

    void finishLoading() {
        loading.setValue(false);
    }
}
