/*
 * Follows a first launch from the package's launch intent through the splash screen to the main
 * screen. It then checks that, with no playlist stored, the groups screen shows its empty state
 * and the create button.
 */
package com.fenvivan.ottplah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.fenvivan.ottplah.database.EpgDatabase;
import com.fenvivan.ottplah.database.PlaylistDatabase;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsSplashThenHomeScreenOnFirstRun() throws Exception {
        // Database instances left open by an earlier test would still point at its files.
        PlaylistDatabase.closeInstance();
        EpgDatabase.closeInstance();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The package's launch intent must point at the splash screen, not at the main screen.
        assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();

        // 1500 ms of looper time lets the splash's delayed start run; getNextStartedActivity then
        // returns the intent it started, or null if none was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The groups load on a background thread; their result comes back through the main looper.
        View emptyPlaylist = main.findViewById(R.id.groups_playlist_empty);
        // The wait is at most 200 rounds of 50 ms looper time plus 20 ms of real sleep, so it
        // gives up after at least 4 s of real time. The asserts below then report the failure.
        for (int i = 0; i < 200 && emptyPlaylist.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertNotNull(main.findViewById(R.id.main_toolbar));
        // No playlist stored: the groups screen offers to add one.
        assertEquals(View.VISIBLE, emptyPlaylist.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.playlist_create).getVisibility());
    }
}
