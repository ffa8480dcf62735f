/*
 * Base activity for the app's screens: after the framework handles each configuration change, it
 * reapplies density scaling and then the app locale to this activity.
 */
package com.fenvivan.ottplah;

import android.annotation.SuppressLint;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvivan.ottplah.utils.AppUtils;
import com.fenvivan.ottplah.utils.DensityScaler;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {

    // Handle configuration change
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        DensityScaler.applyDensity(this);

        AppUtils.applyLocale(this);
    }
}
