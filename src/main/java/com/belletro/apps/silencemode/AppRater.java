/*
 * Counts launches in its own "apprater" preferences and shows a rating dialog once both limits are
 * passed: at least 7 counted launches and at least 3 days since the first counted one. The
 * dialog's buttons write back to the same preferences, so the next appLaunched call sees the
 * answer: rating and refusing stop all counting, while Later clears both counters so the limits
 * start over.
 */
package com.belletro.apps.silencemode;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts the app's launches and, once it has been used for a while, asks the user to rate it.
 */
public class AppRater {
    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; the L keeps the product a long.
     */
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    public static void appLaunched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dont_show_again", false))
            return;

        long now = System.currentTimeMillis();
        long launchCount = prefs.getLong("launch_count", 0) + 1;
        // With no stored date, now becomes the first launch and is written back, so later launches
        // measure from that same moment.
        long firstLaunch = prefs.getLong("date_first_launch", now);
        prefs.edit().putLong("launch_count", launchCount).putLong("date_first_launch", firstLaunch).apply();

        // Both limits must hold, e.g. 10 launches within 2 days still shows nothing.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT && now >= firstLaunch + DAYS_UNTIL_PROMPT * DAY_MILLIS)
            showRateDialog(context, prefs);
    }

    private static void showRateDialog(Context context, SharedPreferences prefs) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.rate_title);
        builder.setMessage(R.string.rate_text);
        builder.setPositiveButton(R.string.rate_now, (dialog, which) -> {
            prefs.edit().putBoolean("dont_show_again", true).apply();
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + context.getPackageName())));
        });
        // Later: the counting starts again
        builder.setNeutralButton(R.string.rate_later,
                (dialog, which) -> prefs.edit().remove("launch_count").remove("date_first_launch").apply());
        builder.setNegativeButton(R.string.rate_never,
                (dialog, which) -> prefs.edit().putBoolean("dont_show_again", true).apply());
        builder.create().show();
    }
}
