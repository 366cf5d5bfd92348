/*
 * Follows one tap on a home-screen widget. The widget starts SensorService with the next behavior,
 * the service's start redraws the widget, and MainActivity then shows the same behavior from the
 * service's static state.
 */
package com.belletro.apps.silencemode;

import static com.belletro.apps.silencemode.MainActivityTest.launchLaterRun;
import static com.belletro.apps.silencemode.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class SilentModeWidgetProviderTest {
    @Test
    public void tapMovesTheStateOnThroughTheService() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creating the widget runs onUpdate, which draws OFF since no service has set a behavior.
        int id = widgets.createWidget(SilentModeWidgetProvider.class, R.layout.widget);
        View widget = widgets.getViewFor(id);
        assertEquals(app.getString(R.string.status_off), ((TextView) widget.findViewById(R.id.widget_text)).getText());

        widget.performClick();
        // The tap only records the start; the test builds the service from the recorded intent and
        // runs its start, which sets VIBRATE and redraws the widget ids the intent carried.
        ServiceController<SensorService> service = Robolectric.buildService(SensorService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        widget = widgets.getViewFor(id);
        assertEquals(app.getString(R.string.status_vibrate), ((TextView) widget.findViewById(R.id.widget_text)).getText());

        MainActivity activity = launchLaterRun();
        assertEquals(activity.getString(R.string.behavior_text_vibrate), text(activity, R.id.status_tv));
        // Nulls the static behavior so later tests start from OFF.
        service.destroy();
    }
}
