/*
 * Checks MainActivity through its launcher entry. It covers the first-run tutorial and shortcut,
 * the notification policy access request when access is missing, the saved sensitivity and OFF
 * state on start, and the toolbar menu. launch, launchLaterRun, prefs and text are shared helpers
 * that the other test classes import.
 */
package com.belletro.apps.silencemode;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.Menu;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // Starts MainActivity as the launcher does, through the manifest's launcher entry
    static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest's launcher entry stops pointing at MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    // A later run, with the notification policy access granted: no dialog at start
    static MainActivity launchLaterRun() {
        // commit writes at once, so the activity already reads first_run as false when it starts.
        prefs().edit().putBoolean("first_run", false).commit();
        Application app = RuntimeEnvironment.getApplication();
        // With access granted no policy dialog appears, so any dialog a later run shows comes from
        // elsewhere, such as AppRater.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        return launch();
    }

    static SharedPreferences prefs() {
        // The same file name SensorService opens, so tests see what both the service and the
        // activity save.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.belletro.apps.silentmode", Context.MODE_PRIVATE);
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsTitleSavedSensitivityAndState() {
        MainActivity activity = launch();
        assertEquals("Silence Mode", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // The default threshold 0.97 shows as sensitivity 7 at slider position 70.
        assertEquals("7", text(activity, R.id.sensitivity_text));
        assertEquals(70, ((SeekBar) activity.findViewById(R.id.sensitivity_sbar)).getProgress());
        assertEquals(activity.getString(R.string.behavior_text_off), text(activity, R.id.status_tv));
    }

    @Test
    public void firstRunWalksTheTutorialThenAsksForPolicyAccess() {
        // A first run clears first_run, broadcasts a home-screen shortcut request and opens the
        // tutorial.
        MainActivity activity = launch();
        assertFalse(prefs().getBoolean("first_run", true));
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT",
                shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());

        AlertDialog tutorial = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Welcome!", shadowOf(tutorial).getTitle());
        Button forward = tutorial.getButton(DialogInterface.BUTTON_POSITIVE);
        Button back = tutorial.getButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Start", forward.getText().toString());
        // Five forward steps from Start reach the last stage, whose button reads Finish.
        for (int stage = 1; stage <= 5; stage++)
            forward.performClick();
        assertEquals("Finish", forward.getText().toString());
        // Back from the last stage returns to a middle stage, labelled Next and Back.
        back.performClick();
        assertEquals("Next", forward.getText().toString());
        assertEquals("Back", back.getText().toString());
        shadowOf(getMainLooper()).idle();
        // The buttons move between stages without dismissing the dialog.
        assertTrue(tutorial.isShowing());
        forward.performClick();
        // The first click returns to the last stage, the second closes the tutorial.
        forward.performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(tutorial.isShowing());

        // Closing the tutorial leads on to the policy access request, since this test never grants
        // access.
        Dialog access = ShadowDialog.getLatestDialog();
        assertTrue(access.isShowing());
        assertEquals(activity.getString(R.string.perm_notif_policy_text),
                ((TextView) access.findViewById(android.R.id.message)).getText().toString());
        ((androidx.appcompat.app.AlertDialog) access).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The positive button opens the system screen for notification policy access.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutPolicyAccessLaterRunAndButtonAskForIt() {
        // A later run without granted access, so the request shows at start.
        prefs().edit().putBoolean("first_run", false).commit();
        MainActivity activity = launch();
        Dialog atStart = ShadowDialog.getLatestDialog();
        assertTrue(atStart.isShowing());
        assertEquals(activity.getString(R.string.perm_notif_policy_text),
                ((TextView) atStart.findViewById(android.R.id.message)).getText().toString());

        atStart.dismiss();
        activity.findViewById(R.id.status_ibtn).performClick();
        // Without access the status button asks again instead of starting SensorService.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void menuTogglesSoundsAndOpensTutorialAndAbout() {
        MainActivity activity = launchLaterRun();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals(4, menu.size());
        // Android 8+ always shows the service's notification
        assertFalse(menu.findItem(R.id.action_notification).isEnabled());

        // Each press flips the "sounds" preference and retitles the item with the opposite action.
        menu.performIdentifierAction(R.id.action_sounds, 0);
        assertEquals("Turn sounds on", menu.findItem(R.id.action_sounds).getTitle().toString());
        assertFalse(prefs().getBoolean("sounds", true));
        menu.performIdentifierAction(R.id.action_sounds, 0);
        assertEquals("Turn sounds off", menu.findItem(R.id.action_sounds).getTitle().toString());
        assertTrue(prefs().getBoolean("sounds", false));

        // The widget install item reopens the same tutorial.
        menu.performIdentifierAction(R.id.action_widget_install, 0);
        assertEquals("Welcome!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        menu.performIdentifierAction(R.id.action_about, 0);
        assertEquals(activity.getString(R.string.about_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
