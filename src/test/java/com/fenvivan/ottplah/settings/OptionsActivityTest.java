/*
 * Robolectric tests of OptionsActivity, a list screen whose choices depend on the integer extra
 * "OptionsType". The tests use 2 for buffer sizes, 0 and 1 for the two density choices, and 11 for
 * the app language. open() lays the RecyclerView out at a fixed size so its rows exist as child
 * views. row() finds a child by its title text, choose() clicks it and idles the looper, and
 * checked() reads whether its selection mark is visible. Results are read back from
 * AppPreferences, from the resource configuration or from a reopened screen.
 */
package com.fenvivan.ottplah.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.utils.AppPreferences;
import com.fenvivan.ottplah.utils.DensityScaler;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OptionsActivityTest {

    private static OptionsActivity open(int optionsType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OptionsActivity.class).putExtra("OptionsType", optionsType);
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class, intent).setup().get();
        RecyclerView list = options.findViewById(R.id.options_recycler_view);
        // The list is measured and laid out by hand at 1080 by 4000 pixels so that its rows are
        // attached as children, which row() depends on.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return options;
    }

    private static View row(OptionsActivity options, int titleId) {
        RecyclerView list = options.findViewById(R.id.options_recycler_view);
        // Only attached children are searched, so a row scrolled out of the laid-out area would
        // not be found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.options_title);
            if (title.getText().toString().equals(options.getString(titleId))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + options.getString(titleId));
    }

    private static void choose(OptionsActivity options, int titleId) {
        row(options, titleId).performClick();
        // Idling lets the choice take effect before anything is read back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean checked(OptionsActivity options, int titleId) {
        // A row counts as chosen when its selection image is visible.
        return row(options, titleId).findViewById(R.id.options_selected_image).getVisibility() == View.VISIBLE;
    }

    @Test
    public void bufferSizeChoiceSetsThePlayerBuffersAndIsMarkedWhenReopened() {
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        // Before any choice the maximum buffer is 50000.
        assertEquals(50000, prefs.getBufferValue("MaxBufferMs"));

        // A single choice in the buffer list sets all four buffer values read below.
        choose(open(2), R.string.settings_app_density_large);
        assertEquals(90000, prefs.getBufferValue("MinBufferMs"));
        assertEquals(150000, prefs.getBufferValue("MaxBufferMs"));
        assertEquals(5000, prefs.getBufferValue("BufferForPlaybackMs"));
        assertEquals(10000, prefs.getBufferValue("BufferForPlaybackAfterRebufferMs"));

        // A reopened screen marks the stored choice and no other.
        OptionsActivity reopened = open(2);
        assertEquals(true, checked(reopened, R.string.settings_app_density_large));
        assertEquals(false, checked(reopened, R.string.settings_app_density_normal));
    }

    @Test
    public void densityChoicesRescaleTheScreens() {
        Application app = RuntimeEnvironment.getApplication();
        // System values are taken as the base that the chosen scales multiply.
        int systemDpi = Resources.getSystem().getDisplayMetrics().densityDpi;
        float systemFontScale = Resources.getSystem().getConfiguration().fontScale;

        choose(open(0), R.string.settings_app_density_large);
        choose(open(1), R.string.settings_app_density_huge);
        DensityScaler.applyDensity(app);
        // Large multiplies the dpi by 1.2 and rounds it, so 320 becomes 384; huge multiplies the
        // font scale by 1.45, so 1.0 becomes 1.45.
        assertEquals(Math.round(systemDpi * 1.2F), app.getResources().getConfiguration().densityDpi);
        assertEquals(systemFontScale * 1.45F, app.getResources().getConfiguration().fontScale, 0.001F);

        // Every screen created afterwards gets the chosen densities too.
        OptionsActivity next = open(0);
        assertEquals(Math.round(systemDpi * 1.2F), next.getResources().getConfiguration().densityDpi);
        // The new screen is scaled too and still marks large in the first list.
        assertEquals(true, checked(next, R.string.settings_app_density_large));
    }

    @Test
    public void languageChoiceIsAppliedToTheResources() {
        Application app = RuntimeEnvironment.getApplication();
        String system = app.getResources().getConfiguration().getLocales().get(0).getLanguage();
        // The system language must not already be German, or the checks below would prove nothing.
        assertNotEquals("de", system);

        choose(open(11), R.string.item_app_language_german);
        assertEquals("de", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // Screens opened afterwards also get German resources.
        assertEquals("de", open(11).getResources().getConfiguration().getLocales().get(0).getLanguage());

        // "Auto" goes back to the system language.
        choose(open(11), R.string.app_auto);
        assertEquals(system, app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // Auto also restores the default Locale, not only the resources.
        assertEquals(system, Locale.getDefault().getLanguage());
    }
}
