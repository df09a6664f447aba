/*
 * Checks that the settings screens write to the AppSettings shared preferences. One test opens
 * Settings from the navigation drawer and flips switches; it expects k_1 to become false, and
 * expects the always-show-dialog switch to turn the speech switch on, leaving k_2 false and k_3
 * true. The other test opens the font dialog from the toolbar menu and changes the size, first
 * with the increase button and then with a simulated drag. It expects k_6 to follow each change
 * and the bar to reopen at the saved position.
 */
package lct.vdispatch.appBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import lct.vdispatch.appBase.ui.activities.master.MasterActivity;
import lct.vdispatch.appBase.ui.activities.settings.SettingsActivity;

public class SettingsTest extends AppTestBase {
    /**
     * Each call reads the file directly, not through any screen, so the assertions see what was
     * written.
     */
    private static SharedPreferences stored() {
        return App.getAppContext().getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
    }

    @Test
    public void switchesPersistAndTextMessagesAreNeverBothSilent() {
        MasterActivity master = signIn();
        ((NavigationView) master.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_item_settings, 0);
        SettingsActivity settings = next(master, SettingsActivity.class);
        Switch autoResume = settings.findViewById(R.id.switchAutoResume);
        Switch speak = settings.findViewById(R.id.switchEnableTextToSpeech);
        Switch dialog = settings.findViewById(R.id.switchAlwaysShowDialog);
        autoResume.performClick();
        // Each read's default is the opposite of the expected value, so an assertion passes only
        // when the value was actually stored.
        assertFalse(stored().getBoolean("k_1", true));
        // Speech is unchecked before the dialog switch is clicked, so turning it on afterwards can
        // only come from that click.
        assertFalse(speak.isChecked());
        dialog.performClick();
        assertTrue(speak.isChecked());
        assertFalse(stored().getBoolean("k_2", true));
        assertTrue(stored().getBoolean("k_3", false));
    }

    @Test
    public void fontSizeFromButtonsAndBarPersistsAndReopensWhereItWasLeft() {
        MasterActivity master = signIn();
        Toolbar toolbar = master.findViewById(R.id.toolbar);
        waitFor("the toolbar menu", () -> toolbar.getMenu().findItem(R.id.action_settings) != null);
        master.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_settings));
        waitFor("the font dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.seek_bar) != null);
        android.app.Dialog font = ShadowDialog.getLatestDialog();
        font.findViewById(R.id.btnIncrease).performClick();
        // Starting from the unset default of 0, one press of increase stores 1.
        assertEquals(1, stored().getInt("k_6", 0));
        SeekBar bar = font.findViewById(R.id.seek_bar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        // The bar's midpoint stands for a stored 0, so max / 2 + 4 maps to 4. The listener is
        // driven by hand with fromUser true, wrapped in start and stop calls as a real drag would
        // be, because setProgress alone is not counted as user input.
        bar.setProgress(bar.getMax() / 2 + 4);
        drag.onProgressChanged(bar, bar.getProgress(), true);
        drag.onStopTrackingTouch(bar);
        assertEquals(4, stored().getInt("k_6", 0));
        font.dismiss();
        idle();
        master.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_settings));
        // The dismissed dialog can still be the latest one, so the wait looks for a different
        // dialog with a seek bar.
        waitFor("the font dialog again", () -> ShadowDialog.getLatestDialog() != font
                && ShadowDialog.getLatestDialog().findViewById(R.id.seek_bar) != null);
        SeekBar reopened = ShadowDialog.getLatestDialog().findViewById(R.id.seek_bar);
        // Reopening must put the bar back at the saved offset, 4 above the midpoint.
        assertEquals(reopened.getMax() / 2 + 4, reopened.getProgress());
    }
}
