/*
 * Stand-in for com.yariksoffice.lingver.Lingver (YarikSOffice/lingver), which is published only on
 * JitPack, a registry this build cannot reach. It keeps the members the app calls: init(Application),
 * getInstance(), getLocale(), setLocale(Context, String) and setFollowSystemLocale(Context). As the
 * library does, it remembers the chosen locale in its own SharedPreferences, sets it as the default
 * locale, and applies it to the application's resources, to the given context and to every
 * activity as it is created.
 */
package com.yariksoffice.lingver;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Locale;

public class Lingver {
    private static final String PREFERENCES_NAME = "lingver_preference";
    private static final String LANGUAGE_KEY = "language_key";
    private static final String FOLLOW_SYSTEM_LOCALE_KEY = "follow_system_locale_key";

    private static Lingver instance;

    private final Application application;
    private final SharedPreferences preferences;
    private final Locale systemLocale;
    private Locale locale;

    private Lingver(Application application) {
        this.application = application;
        this.preferences = application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        this.systemLocale = Locale.getDefault();

        // The locale chosen earlier is restored; with none stored, or when following the system,
        // the system locale is used.
        String language = preferences.getString(LANGUAGE_KEY, null);
        if (language == null || preferences.getBoolean(FOLLOW_SYSTEM_LOCALE_KEY, false)) {
            locale = systemLocale;
        } else {
            locale = Locale.forLanguageTag(language);
        }
    }

    /**
     * A later call replaces the instance, so each new Application (one per Robolectric test) gets
     * its own.
     */
    public static Lingver init(Application application) {
        Lingver lingver = new Lingver(application);
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                lingver.apply(activity);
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
        lingver.apply(application);
        instance = lingver;
        return lingver;
    }

    public static Lingver getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Lingver should be initialized first");
        }
        return instance;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Context context, String language) {
        locale = new Locale(language);
        preferences.edit()
                .putString(LANGUAGE_KEY, locale.toLanguageTag())
                .putBoolean(FOLLOW_SYSTEM_LOCALE_KEY, false)
                .apply();
        apply(context);
    }

    public void setFollowSystemLocale(Context context) {
        locale = systemLocale;
        preferences.edit()
                .putString(LANGUAGE_KEY, locale.toLanguageTag())
                .putBoolean(FOLLOW_SYSTEM_LOCALE_KEY, true)
                .apply();
        apply(context);
    }

    private void apply(Context context) {
        Locale.setDefault(locale);
        updateResources(context.getResources());
        if (context != application) {
            updateResources(application.getResources());
        }
    }

    // As in the library, resources that already have the locale are left alone. The copied
    // configuration keeps the rest, such as the app's density.
    @SuppressWarnings("deprecation")
    private void updateResources(Resources resources) {
        Configuration current = resources.getConfiguration();
        if (locale.equals(current.getLocales().get(0))) {
            return;
        }
        Configuration configuration = new Configuration(current);
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
