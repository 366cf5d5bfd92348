/*
 * Drives AppRater through repeated MainActivity launches on Robolectric's clock. It checks that
 * the dialog appears only past both the launch and the day limit, that rating opens the store page
 * and stops the prompts, and that Later restarts the counting while No thanks ends it.
 */
package com.belletro.apps.silencemode;

import static android.os.Looper.getMainLooper;
import static com.belletro.apps.silencemode.MainActivityTest.launchLaterRun;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

// Instrumented, so that the app's System.currentTimeMillis() follows Robolectric's clock
@Config(instrumentedPackages = "com.belletro.apps.silencemode")
@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
    /**
     * Returns how many dialogs the whole test has shown so far, so every asserted count is
     * cumulative.
     */
    private static int dialogsAfterLaunches(int launches) {
        for (int i = 0; i < launches; i++)
            launchLaterRun();
        return ShadowDialog.getShownDialogs().size();
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs the work the click posted on the main thread before the test goes on.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void pastBothLimitsRateOpensTheStorePage() {
        // Six launches plus three days, so the seventh launch meets both limits.
        dialogsAfterLaunches(6);
        ShadowSystemClock.advanceBy(Duration.ofDays(3));
        assertEquals(1, dialogsAfterLaunches(1));
        assertEquals("Rate Silence Mode", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        answer(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.belletro.apps.silencemode", store.getDataString());
        // Rating set dont_show_again, so the total stays at one.
        assertEquals(1, dialogsAfterLaunches(1));
    }

    @Test
    public void asksOnlyPastBothLimitsAndNeverAfterNoThanks() {
        // Ten launches within the same moment pass the launch limit but not the day limit.
        assertEquals(0, dialogsAfterLaunches(10));
        ShadowSystemClock.advanceBy(Duration.ofDays(2));
        assertEquals(0, dialogsAfterLaunches(1));
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        assertEquals(1, dialogsAfterLaunches(1));

        // Later: the counting starts again
        answer(DialogInterface.BUTTON_NEUTRAL);
        // Later cleared the counters, so these six launches count from one again and start a new
        // three-day wait.
        assertEquals(1, dialogsAfterLaunches(6));
        ShadowSystemClock.advanceBy(Duration.ofDays(3));
        assertEquals(2, dialogsAfterLaunches(1));

        answer(DialogInterface.BUTTON_NEGATIVE);
        ShadowSystemClock.advanceBy(Duration.ofDays(30));
        // After No thanks, neither launches nor days bring the dialog back.
        assertEquals(2, dialogsAfterLaunches(10));
    }
}
