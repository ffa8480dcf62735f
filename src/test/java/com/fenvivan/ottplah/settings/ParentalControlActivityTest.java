/*
 * Robolectric tests for the parental control screen, run through its list rows and the password
 * dialog those rows open. Each test clicks a row with the shared click helper from
 * SettingsActivityTest, finds the dialog fragment by its tag, fills its fields and presses
 * activate. The tests then check three things: the field errors, the stored state read through
 * AppUtils and AppPreferences, and the switch shown in the row. The main looper is idled after
 * each press so that work posted by the dialog has run before the assertions.
 */
package com.fenvivan.ottplah.settings;

import static com.fenvivan.ottplah.settings.SettingsActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.utils.AppPreferences;
import com.fenvivan.ottplah.utils.AppUtils;
import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParentalControlActivityTest {

    /**
     * Looks up the fragment the screen shows under the tag "parentalControlFragment" and returns
     * its window. It must be called after a row click has opened the dialog, because the cast and
     * getDialog need the fragment to exist.
     */
    private static Dialog passwordDialog(ParentalControlActivity screen) {
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("parentalControlFragment")).getDialog();
    }

    /**
     * Presses the dialog's activate button, then idles the main looper so that anything the press
     * posted runs before the caller asserts.
     */
    private static void activate(Dialog dialog) {
        dialog.findViewById(R.id.activate_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Asks the adapter for a fresh view of the given row instead of reading an on-screen child.
     * The switch therefore reflects the adapter's current data even if the list has not laid out
     * again.
     */
    private static boolean switchShown(ParentalControlActivity screen, int row) {
        ListView list = screen.findViewById(R.id.parental_control_list);
        View view = list.getAdapter().getView(row, null, list);
        SwitchMaterial switchView = view.findViewById(R.id.list_switch_item);
        return switchView.isChecked();
    }

    @Test
    public void passwordTurnsParentalControlOnAndOff() {
        // setup drives the activity through create, start and resume, so its list and adapter
        // exist before the first click.
        ParentalControlActivity screen = Robolectric.buildActivity(ParentalControlActivity.class).setup().get();
        String enable = screen.getString(R.string.settings_enable_parental_control);

        click(screen, R.id.parental_control_list, enable);
        Dialog dialog = passwordDialog(screen);
        EditText newPassword = dialog.findViewById(R.id.newPassword);
        EditText repeatPassword = dialog.findViewById(R.id.repeatPassword);
        // Too short, then not repeated alike: refused.
        newPassword.setText("12");
        // Two digits trip the length check, so the error lands on the new password field.
        repeatPassword.setText("12");
        activate(dialog);
        assertNotNull(newPassword.getError());
        newPassword.setText("1234");
        // "1243" differs from "1234" by one swapped pair. The length passes, so this time the
        // mismatch error lands on the repeat field.
        repeatPassword.setText("1243");
        activate(dialog);
        assertNotNull(repeatPassword.getError());
        // Neither refused attempt may store a password.
        assertFalse(AppUtils.isParentalControlActive(screen));

        repeatPassword.setText("1234");
        activate(dialog);
        assertTrue(AppUtils.isParentalControlActive(screen));
        assertTrue(AppUtils.checkParentalPassword(screen, "1234"));
        // Row 0 is the enable row, and its switch must follow the new state.
        assertTrue(switchShown(screen, 0));

        // Turning it off asks for the password; a wrong one is refused.
        click(screen, R.id.parental_control_list, enable);
        dialog = passwordDialog(screen);
        EditText oldPassword = dialog.findViewById(R.id.oldPassword);
        // In the turn-off dialog only the old password field is used. The new password field is
        // hidden with GONE, not just left empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.newPassword).getVisibility());
        oldPassword.setText("0000");
        activate(dialog);
        assertNotNull(oldPassword.getError());
        assertTrue(AppUtils.isParentalControlActive(screen));

        oldPassword.setText("1234");
        activate(dialog);
        assertFalse(AppUtils.isParentalControlActive(screen));
        assertFalse(switchShown(screen, 0));
    }

    @Test
    public void hideOptionsWorkOnlyWhileOnAndShowingAgainNeedsThePassword() {
        ParentalControlActivity screen = Robolectric.buildActivity(ParentalControlActivity.class).setup().get();
        AppPreferences prefs = AppPreferences.getInstance(screen);
        String hideGroups = screen.getString(R.string.settings_hide_blocked_groups);

        // While parental control is off the row does nothing.
        click(screen, R.id.parental_control_list, hideGroups);
        // Without a stored password the click changes nothing and opens no dialog.
        assertFalse(prefs.isHideBlockedGroups());

        // Storing a password is enough to make parental control active, as the first test shows
        // after a successful activation.
        AppUtils.saveParentalPassword(screen, "1234");
        click(screen, R.id.parental_control_list, hideGroups);
        assertTrue(prefs.isHideBlockedGroups());
        // Row 1 is the hide-blocked-groups row.
        assertTrue(switchShown(screen, 1));

        click(screen, R.id.parental_control_list, hideGroups);
        // Showing the groups again, unlike hiding them, opens the password dialog.
        Dialog dialog = passwordDialog(screen);
        EditText password = dialog.findViewById(R.id.oldPassword);
        password.setText("9999");
        activate(dialog);
        // The wrong password leaves the option on.
        assertTrue(prefs.isHideBlockedGroups());
        password.setText("1234");
        activate(dialog);
        assertFalse(prefs.isHideBlockedGroups());
    }
}
