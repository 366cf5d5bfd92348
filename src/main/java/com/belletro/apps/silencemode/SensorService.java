/*
 * Runs the face-down ringer switch. A behavior arrives either as a "status" extra on a start or
 * through SensorBinder from a bound client, and setBehavior then registers or unregisters the
 * accelerometer listener, refreshes the foreground notification and redraws the widgets. Each
 * reading is checked against threshold: turning face down saves the ringer mode and sets vibrate
 * or silent, while turning face up, switching OFF or destroying the service puts the saved mode
 * back. The current behavior lives in a static field, so the widget and other classes read it
 * without binding.
 */
package com.belletro.apps.silencemode;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.belletro.apps.silencemode.MainActivity.BehaviorStatus;

/**
 * Watches the accelerometer while the behavior is VIBRATE or MUTE: face down, the ringer goes to
 * vibrate or silent; face up again, it gets back the mode it had.
 */
public class SensorService extends Service implements SensorEventListener {
    private final static String TAG = "SENSOR_SERVICE";
    private static final String CHANNEL_ID = "silence_mode";
    private static final int NOTIFICATION_ID = 1;

    // Null until the service runs, which MainActivity shows as OFF
    private static BehaviorStatus behaviorStatus = null;

    private SharedPreferences prefs;
    private AudioManager audioManager;
    private SensorManager sensorManager;
    private ToneGenerator toneGenerator;
    /**
     * Limit on z over the reading's length, loaded from and saved to the "threshold" preference;
     * 0.97 when none is saved.
     */
    private float threshold;
    /**
     * Widgets redrawn on each behavior change; only a non-null "appWidgetIds" extra replaces them,
     * so a start without it keeps the last ones.
     */
    private int[] appWidgetIds = new int[0];
    // The ringer mode found when the phone went face down; -1 while the ringer is not ours
    private int previousRingerMode = -1;

    public static BehaviorStatus getBehaviorStatus() {
        return behaviorStatus;
    }

    public class SensorBinder extends Binder {
        public void setCurrentBehavior(BehaviorStatus status) {
            setBehavior(status);
        }

        public void setThreshold(float threshold) {
            SensorService.this.threshold = threshold;
            // Saved so the next onCreate starts with this value.
            prefs.edit().putFloat("threshold", threshold).apply();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The same preferences that MainActivity reads
        prefs = getSharedPreferences("com.belletro.apps.silentmode", MODE_PRIVATE);
        threshold = prefs.getFloat("threshold", 0.97f);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Beeps go to the alarm stream at volume 50 of 100.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 50);
        // Notification channels exist from Android 8 on, and the channel must exist before
        // startForeground posts to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int[] ids = intent.getIntArrayExtra("appWidgetIds");
        if (ids != null)
            appWidgetIds = ids;
        // The extra must name a BehaviorStatus constant; valueOf throws on any other string.
        setBehavior(BehaviorStatus.valueOf(intent.getStringExtra("status")));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new SensorBinder();
    }

    @Override
    public void onDestroy() {
        sensorManager.unregisterListener(this);
        // Gives the ringer back if the phone is still face down when the service stops.
        restoreRinger();
        toneGenerator.release();
        behaviorStatus = null;
        super.onDestroy();
    }

    private void setBehavior(BehaviorStatus status) {
        Log.i(TAG, "Behavior: " + status);
        BehaviorStatus previous = behaviorStatus;
        behaviorStatus = status;
        if (status == BehaviorStatus.OFF) {
            sensorManager.unregisterListener(this);
            // Turning OFF while face down gives the saved mode back at once instead of waiting for
            // face up.
            restoreRinger();
        } else if (previous == null || previous == BehaviorStatus.OFF) {
            // Going from VIBRATE to MUTE or back, the listener is registered already
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
        // Runs on every change, OFF included, so the notification and widgets always show the new
        // behavior.
        updateNotification();
        SilentModeWidgetProvider.updateWidgets(this, AppWidgetManager.getInstance(this), appWidgetIds);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // z over the reading's length is -1 lying flat face down and +1 face up; e.g. (0, 2, -9.6)
        // gives -9.6 / 9.806 = -0.979, face down at threshold 0.97 but not at 0.999. An all-zero
        // reading gives NaN, which compares false and so counts as face up.
        boolean faceDown = z / (float) Math.sqrt(x * x + y * y + z * z) <= -threshold;
        // Only the first face-down reading switches; while a mode is saved, further face-down
        // readings change nothing, so a change from VIBRATE to MUTE while face down takes effect
        // at the next turn over.
        if (faceDown && previousRingerMode == -1) {
            previousRingerMode = audioManager.getRingerMode();
            switchRinger(behaviorStatus == BehaviorStatus.MUTE ? AudioManager.RINGER_MODE_SILENT : AudioManager.RINGER_MODE_VIBRATE);
        } else if (!faceDown) {
            restoreRinger();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Does nothing when no mode is saved, so face-up readings, OFF and onDestroy can all call it
     * freely.
     */
    private void restoreRinger() {
        if (previousRingerMode != -1) {
            switchRinger(previousRingerMode);
            previousRingerMode = -1;
        }
    }

    private void switchRinger(int ringerMode) {
        audioManager.setRingerMode(ringerMode);
        // Sounds are on unless the preference says otherwise; each beep lasts 150 ms.
        if (prefs.getBoolean("sounds", true))
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
    }

    // Always shown on Android 8+, where the service runs in the foreground; before that only
    // while the "notifications" preference is on
    private void updateNotification() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !prefs.getBoolean("notifications", true)) {
            // The true argument also removes the notification.
            stopForeground(true);
            return;
        }
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        // The same id each time, so every call replaces the notification rather than adding one.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(behaviorStatus.getTextId()))
                .setContentIntent(open)
                .setOngoing(true)
                .build());
    }
}
