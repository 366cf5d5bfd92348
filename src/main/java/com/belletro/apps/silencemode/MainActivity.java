package com.belletro.apps.silencemode;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.DecimalFormat;

public class MainActivity extends AppCompatActivity {
    private final static String TAG = "MAIN_ACTIVITY";
    private static final int REQ_ASK_NOTPOL_PERMISSIONS = 1001;

    // Register SharedPreferences
    private SharedPreferences prefs;

    // For formatting numbers
    private final DecimalFormat df = new DecimalFormat("#.#");
    private String deviceName = Build.MODEL;

    // The UI
    private TextView sensitivityText;
    private ImageButton behaviorIB;
    private TextView behaviorTV;
    private boolean mServiceBound = false;
    private boolean mBindRequested = false;
    private Handler mHandler;

    // Stuff for the AdMob banner and ad popping
    private AdView mAdBanner = null;
    private InterstitialAd ad = null, ad2 = null;
    private boolean loaded2 = false, loaded = false;

    // So, this can be improved. But for now, we don't want to allow more than one ad every, say, 8 presses of the button
    private int adGap = 0;
    private long timeAtStep2, timeAtStep3;

    private SensorService.SensorBinder sBinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);

        // Preferences, also used to detect the first run
        prefs = getApplicationContext().getSharedPreferences("com.belletro.apps.silentmode", Context.MODE_PRIVATE);

        //TextView to show that nice value to the user
        sensitivityText = findViewById(R.id.sensitivity_text);

        // Sensitivity seek bar
        SeekBar sensitivity = findViewById(R.id.sensitivity_sbar);
        sensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private int current = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the last reported progress is kept; the threshold is applied when the drag
                // ends, not on every step.
                current = progress;
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is in thousandths above 0.9; e.g. progress 70 gives a threshold of
                // 0.97, and (0.97 - 0.9) × 100 is shown as "7".
                float threshold = 0.9f + current / 1000.0f;

                // Until onServiceConnected has run, sBinder is unset, so the new threshold is only
                // shown and not sent.
                if (mServiceBound)
                    sBinder.setThreshold(threshold);

                // Scale the threshold to a 0-10 value
                String m_value = df.format((threshold - 0.9f) * 100);

                // And we output the formatted value
                sensitivityText.setText(m_value.equals("10") ? getString(R.string.precision_max) :
                        (m_value.equals("0") ? getString(R.string.precision_min) : m_value));
            }
        });
        // Default: 0,97 which is 970 / 1000
        float threshold = prefs.getFloat("threshold", 0.97f);
        // Here the stored threshold is offset by 0.9 before scaling; e.g. the default 0.97 gives
        // 0.07 × 100, shown as "7".
        String m_value = df.format((threshold - 0.9f) * 100);
        sensitivityText.setText(m_value.equals("10") ? getString(R.string.precision_max) :
                (m_value.equals("0") ? getString(R.string.precision_min) : m_value));
        sensitivity.setProgress(Math.round((threshold - 0.9f) * 1000));

        // Handle button click = init the SensorService
        behaviorIB = findViewById(R.id.status_ibtn);
        // Our awesome textview, no more having users to press the button without any clue of WTF is this app going to do
        behaviorTV = findViewById(R.id.status_tv);

        // Cycles the behavior and sends the new status to the SensorService
        behaviorIB.setOnClickListener(v -> {
            Log.i(TAG, "Clicked on the behavior button. Let's rock and roll.");

            // Should we ask for policy access permissions?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NotificationManager notificationManager = (NotificationManager)
                        getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // Check if the user let us amend full policy stuff
                if (notificationManager != null && !notificationManager.isNotificationPolicyAccessGranted()) {
                    requestNotificationPolicyPermissions();
                    return;
                }
            }

            // Get the behavior status
            BehaviorStatus status = SensorService.getBehaviorStatus();

            //Log current behavior
            Log.i(TAG, "Service reports status: " + status);

            // Default, update to vibrate
            BehaviorStatus newState;
            // A null status is handled like OFF, so the first press always goes to VIBRATE. The
            // cycle is OFF, then VIBRATE, then MUTE, then OFF again.
            if (status == BehaviorStatus.OFF || status == null) {
                newState = BehaviorStatus.VIBRATE;
                behaviorTV.setText(getString(R.string.behavior_text_vibrate));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    behaviorIB.setImageDrawable(this.getDrawable (R.drawable.vibrador_mode));
                else
                    behaviorIB.setImageResource(R.drawable.vibrador_mode);
            } else if (status == BehaviorStatus.VIBRATE) {
                newState = BehaviorStatus.MUTE;
                behaviorTV.setText(getString(R.string.behavior_text_mute));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    behaviorIB.setImageDrawable(this.getDrawable (R.drawable.silent_mode));
                else
                    behaviorIB.setImageResource(R.drawable.silent_mode);
            } else {
                newState = BehaviorStatus.OFF;
                behaviorTV.setText(getString(R.string.behavior_text_off));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    behaviorIB.setImageDrawable(this.getDrawable (R.drawable.off));
                else
                    behaviorIB.setImageResource(R.drawable.off);
            }

            // Fire the new value to the service
            updateService(newState);

            // Let's see if we need to pop that ad
            if (loaded2 && ad2 != null) {
                // Post-increment means the ad shows on the ninth counted press after a reset.
                // adGap only grows once the ad has loaded.
                if (adGap++ >= 8) {
                    ad2.show();
                    adGap = 0;
                }
            }
        });

        // Contrary to popular belief, we have to show welcomeScreen only when user is in fact a noob
        if (prefs.getBoolean("first_run", true)) {
            showWidgetInstructions();
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("first_run", false);
            edit.apply();

            //Create shortcut
            createShortcutIcon();
        } else {
            ad2 = new InterstitialAd(this);
            ad2.setAdUnitId(getString(R.string.ad_id));
            // Create ad request
            AdRequest.Builder adRequestBuilder2 = new AdRequest.Builder();
            // Set the adLoaded listener, so we know we should set our own loaded2 variable...
            ad2.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    loaded2 = true;
                }
                @Override
                public void onAdClosed() {
                    // The flag is cleared before reloading, so show() is not called on an ad that
                    // has already been used.
                    loaded2 = false;
                    // And pop'em asap
                    ad2.loadAd(adRequestBuilder2.build());
                }
            });
            // To load the ad!!!
            ad2.loadAd(adRequestBuilder2.build());

            // Should we ask for policy access permissions?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NotificationManager notificationManager = (NotificationManager)
                        getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // Check if the user let us amend full policy stuff
                if (notificationManager != null && !notificationManager.isNotificationPolicyAccessGranted())
                    requestNotificationPolicyPermissions();
            }
        }

        // No matter first run or not, warn user if that happens
        // This check only works on LOLLIPOP or above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            boolean isDeviceFixedVolume = audioManager.isVolumeFixed();
            // With a fixed volume the app still runs; the user just gets a warning toast.
            if (isDeviceFixedVolume) {
                Log.i(TAG, "This device has fixed volume setting on. We cannot control stream volumes or modes while in this mode (" + deviceName + ")");

                Toast.makeText(
                        this,
                        "Audio service is not available in this smartphone! Sorry for that.",
                        Toast.LENGTH_LONG
                ).show();
            } else
                Log.i(TAG, "OK, the app should work fine in this device! (" + deviceName + ")");
        } else
            Log.i(TAG, "Cannot check for privileged media streams on this API");

        // AdView, at the bottom of the screen
        mAdBanner = findViewById(R.id.main_ad_banner);

        // AppRater. Should the user rate the app?
        AppRater.appLaunched(this);
    }

    private void updateService(@NonNull BehaviorStatus newState) {
        Log.i(TAG, "About to update status...");

        // We only bind it if we need to
        if (!mServiceBound) {
            Log.i(TAG, "Service is not bound, trying to bind to it...");

            // Bind to the service
            Intent serviceIntent = new Intent(this, SensorService.class);
            // Sent as the enum name, so the receiving side has to parse it back with the same
            // names.
            serviceIntent.putExtra("status", newState.name());

            // Our widget to update (if necessary @ the SensorService)
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, SilentModeWidgetProvider.class));
            // Widget ids go along with the start intent so the service can update the home screen
            // widgets too.
            if (appWidgetIds != null)
                serviceIntent.putExtra("appWidgetIds", appWidgetIds);

            // On API 26 and up a service started from here must be started as a foreground
            // service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            // Binding after starting means the service keeps running after the activity unbinds in
            // onDestroy.
            bindService(serviceIntent, mServiceConnection, Context.BIND_IMPORTANT);
            mBindRequested = true;
        } else
            sBinder.setCurrentBehavior(newState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Does the user want us to show notifications?
        MenuItem notification = menu.findItem(R.id.action_notification);

        // Notifications? Big no no.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification.setEnabled(false);
        } else {
            // Both preferences default to true, so an unset value counts as enabled. The title
            // offers the opposite action.
            if (prefs.getBoolean("notifications", true)) {
                // Enabled, offer to disable it
                notification.setTitle(R.string.action_disable_notification);
            } else {
                // Disabled, offer to enable it
                notification.setTitle(R.string.action_enable_notification);
            }
        }

        // Do the same with sounds
        MenuItem sounds = menu.findItem(R.id.action_sounds);

        if (prefs.getBoolean("sounds", true)) {
            // Enabled, offer to disable it
            sounds.setTitle(R.string.action_disable_sounds);
        } else {
            // Disabled, offer to enable it
            sounds.setTitle(R.string.action_enable_sounds);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_notification) {
            SharedPreferences.Editor editor = prefs.edit();

            // The pref and the title are flipped together, so the menu keeps matching the stored
            // value.
            if (prefs.getBoolean("notifications", true)) {
                // Our beloved popup MUST be shown no more, sorry
                item.setTitle (R.string.action_enable_notification);
                editor.putBoolean("notifications", false);
            } else {
                // We show ze popup!
                item.setTitle (R.string.action_disable_notification);
                editor.putBoolean("notifications", true);
            }
            editor.apply();

            return true;
        } else if (item.getItemId() == R.id.action_sounds) {
            SharedPreferences.Editor editor = prefs.edit();

            if (prefs.getBoolean("sounds", true)) {
                // No more sounds
                item.setTitle (R.string.action_enable_sounds);
                editor.putBoolean("sounds", false);
            } else {
                // Sounds back on
                item.setTitle (R.string.action_disable_sounds);
                editor.putBoolean("sounds", true);
            }
            editor.apply();

            return true;
        } else if (item.getItemId() == R.id.action_widget_install) {
            showWidgetInstructions();
        } else if (item.getItemId() == R.id.action_about) {
            showAbout();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Unbinding without a bindService call would throw, hence the check. A binding stays
        // until unbound, even before it connects or after the service disconnects.
        if (mBindRequested)
            unbindService(mServiceConnection);

        super.onDestroy();
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "Service disconnected.");
            // Only the flag is cleared; the next updateService call starts and binds the service
            // again.
            mServiceBound = false;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is stored before mServiceBound is set, so anything that checks the flag
            // finds sBinder ready.
            sBinder = (SensorService.SensorBinder) service;
            // Brings the button in line with the service state, which a widget may have changed.
            updateActivity();

            Log.i(TAG, "Service connected");
            mServiceBound = true;
        }
    };

    private void updateActivity() {
        // Update UI
        BehaviorStatus status = SensorService.getBehaviorStatus();
        if (status == BehaviorStatus.VIBRATE) {
            // User's on the previous status, so update the interface
            behaviorTV.setText(getString(R.string.behavior_text_vibrate));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                behaviorIB.setImageDrawable(this.getDrawable(R.drawable.vibrador_mode));
            else
                behaviorIB.setImageResource(R.drawable.vibrador_mode);
        } else if (status == BehaviorStatus.MUTE) {
            // User's on the previous status, so update the interface
            behaviorTV.setText(getString(R.string.behavior_text_mute));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                behaviorIB.setImageDrawable(this.getDrawable(R.drawable.silent_mode));
            else
                behaviorIB.setImageResource(R.drawable.silent_mode);
        } else {
            //OFF
            // Make sure to set it off again, in case it was updated by a widget
            behaviorTV.setText(getString(R.string.behavior_text_off));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                behaviorIB.setImageDrawable(this.getDrawable(R.drawable.off));
            else
                behaviorIB.setImageResource(R.drawable.off);
        }

        // Log
        Log.i (TAG, "Behavior ImageButton updated, current status = " + status);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Same mapping as updateActivity, but it runs every time the activity comes back, so
        // changes made by a widget while the app was paused show up. A null status is shown as
        // OFF.
        BehaviorStatus status = SensorService.getBehaviorStatus();
        if (status != BehaviorStatus.OFF && status != null) {
            if (status == BehaviorStatus.VIBRATE) {
                // User's on the previous status, so update the interface
                behaviorTV.setText(getString(R.string.behavior_text_vibrate));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    behaviorIB.setImageDrawable(this.getDrawable (R.drawable.vibrador_mode));
                else
                    behaviorIB.setImageResource(R.drawable.vibrador_mode);
            } else {
                // User's on the previous status, so update the interface
                behaviorTV.setText(getString(R.string.behavior_text_mute));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    behaviorIB.setImageDrawable(this.getDrawable (R.drawable.silent_mode));
                else
                    behaviorIB.setImageResource(R.drawable.silent_mode);
            }
        } else {
            //OFF
            // Make sure to set it off again, in case it was updated by a widget
            behaviorTV.setText(getString(R.string.behavior_text_off));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                behaviorIB.setImageDrawable(this.getDrawable (R.drawable.off));
            else
                behaviorIB.setImageResource(R.drawable.off);
        }

        // Enable banner ad
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("9D4ADD3193EDE7719DC482CA0EA83F90").build();
        // The banner is loaded again on every resume.
        mAdBanner.loadAd(adRequest);
    }

    /**
     * Each state holds the string resource used for its status text.
     */
    protected enum BehaviorStatus {
        OFF (R.string.status_off), VIBRATE (R.string.status_vibrate), MUTE(R.string.status_mute);

        public int getTextId() {
            return textId;
        }
        private int textId;
        BehaviorStatus(int textId) {
            this.textId = textId;
        }
    }

    /**
     * Each call builds a new interstitial and replaces the old one in ad, so the listeners below
     * always act on the newest ad.
     */
    private void showWidgetInstructions() {
        // Only for this dialog
        ad = new InterstitialAd(this);
        ad.setAdUnitId(getString(R.string.ad_id));
        // Create ad request
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // Set the adLoaded listener, so we know we should set our own loaded variable...
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                loaded = true;
            }
            @Override
            public void onAdClosed() {
                loaded = false;
                // And pop'em asap
                ad.loadAd(adRequestBuilder.build());
            }
        });
        // To load the ad!!!
        ad.loadAd(adRequestBuilder.build());

        // Our handler for tutorial popping
        mHandler = new Handler();

        // Create a WebView object specifically for inset assets, and inflate the view into dialog
        final WebView wView = new WebView(this);
        wView.getSettings().setDefaultTextEncodingName("utf-8");
        wView.setVerticalScrollBarEnabled(false);
        // Inflate the layout and edit the webview text
        View inset = getLayoutInflater().inflate(R.layout.inset_web, null);
        LinearLayout insetLayout = inset.findViewById(R.id.inset_webview);
        insetLayout.addView(wView);
        // Load view!
        wView.loadData(getString(R.string.app_widget_message_intro), "text/html; charset=utf-8", "utf-8");

        // Build the alert dialog and show it
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString (R.string.welcome));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            builder.setIcon(this.getResources().getDrawable(R.mipmap.ic_launcher));
        else
            builder.setIcon(this.getResources().getDrawable(R.mipmap.ic_launcher, getTheme()));
        builder.setView(inset);
        // The null listeners are replaced in onShow. A listener passed here would close the dialog
        // on every click.
        builder.setPositiveButton(getString(R.string.start), null);
        builder.setNeutralButton(getString(R.string.exit), null);
        final AlertDialog d = builder.create();

        // Handle with care here
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            // Shared by both button listeners, so forward and back move through one common
            // position. Going back from 0 gives -1, which closes the dialog just like passing
            // stage 5.
            int tutorialStage = 0;
            @Override
            public void onShow(final DialogInterface dialog) {
                // Buttons can be fetched only once the dialog is showing, which is why the
                // listeners are attached here rather than through the builder. Attaching them
                // directly keeps the dialog open on a click, so it closes only through
                // d.dismiss().
                Button button = d.getButton(AlertDialog.BUTTON_POSITIVE);
                final Button neutralButton = d.getButton(AlertDialog.BUTTON_NEUTRAL);
                // Handle positive button click (usually, "Accept" or "Next"): one stage forward
                button.setOnClickListener(view -> goToStage(++tutorialStage, button, neutralButton));
                // Neutral button goes one stage back
                neutralButton.setOnClickListener(v -> goToStage(--tutorialStage, button, neutralButton));
            }

            // Shows the given tutorial stage; any stage out of range closes the dialog
            private void goToStage(int stage, Button button, Button neutralButton) {
                if (stage == 0) {
                    button.setText(getString(R.string.start));
                    // Update button so it will stop the dialog from showing anymore (after now)
                    neutralButton.setText(getString(R.string.exit));
                    // Change message
                    wView.loadDataWithBaseURL("file:///android_asset/", getString(R.string.app_widget_message_intro), "text/html; charset=utf-8", "utf-8", "");
                } else if (stage == 1) {
                    button.setText(getString(R.string.next));
                    neutralButton.setText(getString(R.string.prev));

                    // Change webview asset
                    wView.loadDataWithBaseURL("file:///android_asset/", getString(R.string.app_widget_message_one), "text/html; charset=utf-8", "utf-8", "");
                } else if (stage == 2) {
                    button.setText(getString(R.string.next));
                    neutralButton.setText(getString(R.string.prev));

                    // Change webview asset
                    wView.loadDataWithBaseURL("file:///android_asset/", getString(R.string.app_widget_message_one_b), "text/html; charset=utf-8", "utf-8", "");
                } else if (stage == 3) {
                    // This reports the click time for ad popping
                    timeAtStep2 = System.currentTimeMillis();

                    button.setText(getString(R.string.next));
                    neutralButton.setText(getString(R.string.prev));

                    // Change webview asset
                    wView.loadDataWithBaseURL("file:///android_asset/", getString(R.string.app_widget_message_two), "text/html; charset=utf-8", "utf-8", "");
                } else if (stage == 4) {
                    // This reports the click time for ad popping
                    timeAtStep3 = System.currentTimeMillis();

                    button.setText(getString(R.string.next));
                    neutralButton.setText(getString(R.string.prev));

                    // Change webview asset
                    wView.loadDataWithBaseURL("file:///android_asset/", getString(R.string.app_widget_message_three), "text/html; charset=utf-8", "utf-8", "");

                    // Pop the ad on this stage, with a short delay
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The ad is only shown if it finished loading by the time the delay
                            // runs out. Otherwise this post does nothing.
                            if (loaded)
                                ad.show();
                        }
                    }, Math.max(timeAtStep3 - timeAtStep2 - 300, 50));
                } else if (stage == 5) {
                    // Last stage of the tutorial
                    button.setText(getString(R.string.finish));
                    neutralButton.setText(getString(R.string.prev));

                    // Change webview asset
                    wView.loadDataWithBaseURL("file:///android_asset/", getString(R.string.app_widget_message_four), "text/html; charset=utf-8", "utf-8", "");
                } else {
                    // Reached when the stage goes below 0 or above 5. Dismissing fires the dismiss
                    // listener set below, which asks for policy access on API 23 and up if not yet
                    // granted.
                    d.dismiss();
                }
            }
        });

        // Ask for the policy access once the tutorial is closed, unless it is already granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            d.setOnDismissListener(dialog -> {
                NotificationManager notificationManager = (NotificationManager)
                        getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null && !notificationManager.isNotificationPolicyAccessGranted())
                    requestNotificationPolicyPermissions();
            });
        d.show();
    }

    // In-app permissions and stuff magic is done here
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestNotificationPolicyPermissions() {
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this)
            .setTitle(R.string.perm_notif_policy_title)
            .setMessage(R.string.perm_notif_policy_text)
            .setPositiveButton(android.R.string.ok, (di, i) -> {
                // Policy access can only be granted on the system settings screen. The request
                // code identifies the result when the user returns.
                startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), REQ_ASK_NOTPOL_PERMISSIONS);
            });
        dialog.show();
    }

    // Tiny about thing
    private void showAbout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString (R.string.welcome));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            builder.setIcon(this.getResources().getDrawable(R.mipmap.ic_launcher));
        else
            builder.setIcon(this.getResources().getDrawable(R.mipmap.ic_launcher, getTheme()));

        // This replaces the title set above, so only the about title is shown.
        builder.setTitle(R.string.about_title);
        builder.setMessage(R.string.about_text);
        builder.setNeutralButton(getString(R.string.ok), null);
        AlertDialog d = builder.create();
        d.show();
    }

    // Shortcut holder
    private void createShortcutIcon() {
        try {
            Intent shortcutIntent = new Intent(getApplicationContext(), MainActivity.class);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Intent addIntent = new Intent();
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.mipmap.ic_launcher));
            // Sent as a plain broadcast to launchers that listen for this action. Launchers that
            // do not will ignore it.
            addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            getApplicationContext().sendBroadcast(addIntent);
        } catch (Exception e) {
            Log.d(TAG, "Cannot install shortcut. Ouch.");
        }
    }
}
