package com.fenvivan.ottplah.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

/**
 * Scales the app's display density by the two density settings: the density type sizes the whole
 * layout, the scale type sizes text on top of that. The system's own density and font scale are
 * the base, so applying again gives the same result. A configuration change brings back the
 * system's values, which is why screens and adapters apply it again before inflating.
 */
public class DensityScaler {
    private final Application application;

    public DensityScaler(Application application) {
        this.application = application;
    }

    /**
     * Applies the densities to the application now and to every activity as it is created.
     */
    public void register() {
        applyDensity(application);
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                applyDensity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    @SuppressWarnings("deprecation")
    public static void applyDensity(Context context) {
        AppPreferences preferences = AppPreferences.getInstance(context);
        Resources resources = context.getResources();

        // A copy of the current configuration keeps everything else, the app's locale included.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.densityDpi = Math.round(Resources.getSystem().getDisplayMetrics().densityDpi * getScale(preferences.getDensityTextType()));
        // The system's font scale is kept, and the scale type is applied over it.
        configuration.fontScale = Resources.getSystem().getConfiguration().fontScale * getScale(preferences.getDensityScaleType());
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    // Types are the option ids: 6 tiny, 0 small, 1 normal, 2 medium, 3 large, 4 extra large, 5 huge.
    private static float getScale(int type) {
        switch (type) {
            case 6:
                return 0.75F;
            case 0:
                return 0.85F;
            case 2:
                return 1.1F;
            case 3:
                return 1.2F;
            case 4:
                return 1.3F;
            case 5:
                return 1.45F;
            case 1:
            default:
                return 1.0F;
        }
    }
}
