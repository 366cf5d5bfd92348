/*
 * Runs SensorService with an accelerometer added to Robolectric's sensor manager and checks the
 * ringer switching, the notification text and the threshold set from the slider. setUp creates a
 * fresh service and registers its binder so MainActivity binds to this very instance, and tearDown
 * destroys it, which also sets the static behavior back to null so the next test starts from OFF.
 * Readings go straight to the registered listeners, so only a service with a registered listener
 * reacts.
 */
package com.belletro.apps.silencemode;

import static android.os.Looper.getMainLooper;
import static com.belletro.apps.silencemode.MainActivityTest.launchLaterRun;
import static com.belletro.apps.silencemode.MainActivityTest.prefs;
import static com.belletro.apps.silencemode.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.widget.SeekBar;

import com.belletro.apps.silencemode.MainActivity.BehaviorStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private ServiceController<SensorService> service;

    @Before
    public void setUp() {
        // Without it getDefaultSensor finds no accelerometer to register.
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(accelerometer);
        // Created but not started, so the behavior stays null until a start command or binder call
        // arrives.
        service = Robolectric.buildService(SensorService.class).create();
        // The host hands this service's binder to whoever binds it
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SensorService.class), service.get().onBind(null));
    }

    @After
    public void tearDown() {
        // Restores the ringer, unregisters the listener and nulls the static behavior that other
        // test classes also read.
        service.destroy();
    }

    // The press starts the service, the host runs its start, then the binding connects
    private MainActivity pressFirstTime() {
        MainActivity activity = launchLaterRun();
        activity.findViewById(R.id.status_ibtn).performClick();
        // The press only records the start; the test runs onStartCommand on this instance with the
        // recorded intent, so the service sets the behavior from its status extra.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // Lets the pending bind connect, so later presses reach the service through SensorBinder.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * Values are m/s² along the phone's axes; (0, 0, -9.81) is flat face down and (0, 0, 9.81)
     * face up.
     */
    private void lie(float x, float y, float z) {
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, z}).build());
    }

    private String notificationText() {
        // Reads the text of the notification last passed to startForeground.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    private static void release(SeekBar slider, int progress) {
        slider.setProgress(progress);
        // setProgress alone fires only onProgressChanged, so the release callback is called by
        // hand.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
    }

    @Test
    public void buttonCyclesTheServiceWhichSwitchesTheRingerFaceDown() {
        MainActivity activity = pressFirstTime();
        assertEquals(BehaviorStatus.VIBRATE, SensorService.getBehaviorStatus());
        assertEquals(activity.getString(R.string.behavior_text_vibrate), text(activity, R.id.status_tv));
        assertEquals(app.getString(R.string.status_vibrate), notificationText());
        // Face down saves NORMAL and switches to vibrate with one beep, since sounds are on by
        // default.
        lie(0, 0, -9.81f);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        lie(0, 0, 9.81f);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        activity.findViewById(R.id.status_ibtn).performClick();
        assertEquals(BehaviorStatus.MUTE, SensorService.getBehaviorStatus());
        assertEquals(app.getString(R.string.status_mute), notificationText());
        // MUTE was chosen while face up, so this face-down reading sets silent.
        lie(0, 0, -9.81f);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        // OFF while face down gives back the ringer mode at once
        activity.findViewById(R.id.status_ibtn).performClick();
        assertEquals(BehaviorStatus.OFF, SensorService.getBehaviorStatus());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(activity.getString(R.string.behavior_text_off), text(activity, R.id.status_tv));
        // The listener is unregistered, so readings no longer change the ringer.
        lie(0, 0, -9.81f);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void sliderReleaseSetsTheServiceThresholdAndKeepsIt() {
        MainActivity activity = pressFirstTime();
        SeekBar slider = activity.findViewById(R.id.sensitivity_sbar);
        release(slider, 99);
        assertEquals("9.9", text(activity, R.id.sensitivity_text));
        // Slider position 99 is saved as 0.999.
        assertEquals(0.999f, prefs().getFloat("threshold", 0), 1e-6f);

        // Tilted a little, the phone is no longer face down past the raised threshold
        lie(0, 2, -9.6f);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        // A new activity reads the saved threshold back.
        MainActivity reopened = launchLaterRun();
        assertEquals("9.9", text(reopened, R.id.sensitivity_text));
        assertEquals(99, ((SeekBar) reopened.findViewById(R.id.sensitivity_sbar)).getProgress());

        // The two ends of the slider show text labels instead of a number.
        release(slider, 100);
        assertEquals(activity.getString(R.string.precision_max), text(activity, R.id.sensitivity_text));
        release(slider, 0);
        assertEquals(activity.getString(R.string.precision_min), text(activity, R.id.sensitivity_text));
    }

    @Test
    public void defaultThresholdAndSoundsOff() {
        prefs().edit().putBoolean("sounds", false).commit();
        // Started straight from a status extra, with no activity and no binding.
        service.withIntent(new Intent(app, SensorService.class).putExtra("status", "VIBRATE")).startCommand(0, 1);
        // z / |reading| = -0.979: past the default 0.97
        lie(0, 2, -9.6f);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
    }
}
