/*
 * Process start-up that installs a default uncaught-exception handler, initializes MMKV storage,
 * registers a process lifecycle observer and a density scaler, replaces RxJava's global error
 * handler with one that ignores errors, and initializes Lingver.
 */
package com.fenvivan.ottplah;

import android.app.Application;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.yariksoffice.lingver.Lingver;

import com.fenvivan.ottplah.utils.CustomizedExceptionHandler;
import com.fenvivan.ottplah.utils.DensityScaler;
import com.fenvivan.ottplah.utils.LifecycleObserverHelper;
import com.tencent.mmkv.MMKV;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

public class MyApplication extends Application {

    @Override
    public void onCreate() {

        // Installed before super.onCreate, so the handler is in place for the rest of start-up.
        Thread.setDefaultUncaughtExceptionHandler(new CustomizedExceptionHandler("/storage/emulated/0/"));

        super.onCreate();

        // Initialized before the observer, scaler and other start-up steps that follow.
        MMKV.initialize(this);

        ProcessLifecycleOwner.get().getLifecycle().addObserver(new LifecycleObserverHelper());

        DensityScaler scaler = new DensityScaler(this);
        scaler.register();

        RxJavaPlugins.setErrorHandler(e -> {});

        Lingver.init(this);

    }
}
