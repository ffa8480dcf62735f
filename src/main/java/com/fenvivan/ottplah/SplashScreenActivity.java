/*
 * Launch screen that resets the two ChannelState start-up completion flags, applies the locale
 * and, when the app starts from the last channel and that channel has a non-empty source, shows
 * the channel's name. Every path, including one where setup throws, schedules a delayed move to
 * MainActivity, and onDestroy cancels it if the screen goes away first.
 */
package com.fenvivan.ottplah;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvivan.ottplah.adapter.Channel;
import com.fenvivan.ottplah.utils.AppUtils;
import com.fenvivan.ottplah.utils.ChannelState;

public class SplashScreenActivity extends BaseActivity {

    /**
     * Created with the activity on the main thread, so the delayed action runs there.
     */
    private final Handler navigationHandler = new Handler();
    /**
     * One instance, so onDestroy removes exactly the callback that was posted.
     */
    private final Runnable navigateAction = this::navigateToMain;

    // Navigate to the main screen
    private void navigateToMain() {
        Intent newIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and drops activities
        // above it; finish then takes the splash off the back stack.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(newIntent);
        finish();
    }

    // Schedule navigation to the main screen
    private void scheduleNavigation() {
        navigationHandler.postDelayed(navigateAction, 1500); // 1.5 seconds delay
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);

        ChannelState.setStartAppFromFavouritesCompleted(false);
        ChannelState.setStartAppFromLastChannelCompleted(false);

        try {
            AppUtils.applyLocale(this);

            // view layout
            LinearLayout splashScreenLayout = findViewById(R.id.splash_screen_layout);

            // set channel title if exist
            if (ChannelState.isStartAppFromLastChannel()) {
                Channel item = ChannelState.getLastOpenedChannel();

                // With an empty source, the layout keeps whatever visibility the layout file gives
                // it.
                if (!item.getSource().isEmpty()) {
                    splashScreenLayout.setVisibility(View.VISIBLE);

                    TextView title = findViewById(R.id.splash_screen_title);
                    title.setText(item.getName());
                }
            } else {
                splashScreenLayout.setVisibility(View.GONE);
            }

            // Schedule navigation to the main screen
            scheduleNavigation();
        } catch (Exception e) {
            // A setup failure still schedules navigation, so it does not leave the app on this
            // screen.
            e.printStackTrace();

            // Schedule navigation to the main screen
            scheduleNavigation();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Remove the scheduled navigation action
        navigationHandler.removeCallbacks(navigateAction);
    }
}
