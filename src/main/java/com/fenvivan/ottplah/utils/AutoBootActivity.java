/*
 * Closes itself at once and, only when it is the root of its task, starts the splash screen as a
 * leanback launcher entry in a new task.
 */
package com.fenvivan.ottplah.utils;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvivan.ottplah.SplashScreenTvActivity;

public class AutoBootActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();

        // isTaskRoot is true only when no other activity sits beneath this one in its task.
        if (isTaskRoot())
        {
            Intent startIntent = new Intent(this, SplashScreenTvActivity.class);
            startIntent.setAction(Intent.ACTION_MAIN);
            startIntent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startIntent);
        }
    }
}
