/*
 * Checks that ForegroundService, once started by its launch-on-boot action, stops itself when the
 * stop action arrives after the launch-on-startup setting has been turned off.
 */
package com.fenvivan.ottplah;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fenvivan.ottplah.utils.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {

    @Test
    public void stopLaunchOnBootActionWithTheSettingOffStopsTheServiceCleanly() {
        AppSettings.setLaunchOnSystemStartup(true);
        // Start ids 1 and then 2 act as two successive start commands to the same live service
        // instance.
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class,
                new Intent(ForegroundService.ServiceActions.startLaunchOnBootAction)).create().startCommand(0, 1);

        // The setting is turned off, then the stop action arrives; stopSelf leads to onDestroy.
        AppSettings.setLaunchOnSystemStartup(false);
        service.withIntent(new Intent(ForegroundService.ServiceActions.stopLaunchOnBootAction)).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Destroying runs onDestroy, which must not throw for the test to pass.
        service.destroy();
    }
}
