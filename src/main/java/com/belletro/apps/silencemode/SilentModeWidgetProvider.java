/*
 * Draws the widget layout from SensorService's static behavior and wires its tap to a service
 * start carrying the next behavior and the widget ids. The service calls updateWidgets back after
 * each change, so a tap flows from the widget to a service start, then to setBehavior and back to
 * a redraw.
 */
package com.belletro.apps.silencemode;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.belletro.apps.silencemode.MainActivity.BehaviorStatus;

/**
 * Home screen widget: shows the service's behavior, and a tap moves it on to the next one.
 */
public class SilentModeWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    // Draws the current behavior; the tap starts SensorService with the next one, in the same
    // cycle as MainActivity's button (OFF, VIBRATE, MUTE, OFF)
    static void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        BehaviorStatus status = SensorService.getBehaviorStatus();
        BehaviorStatus next;
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        if (status == BehaviorStatus.VIBRATE) {
            next = BehaviorStatus.MUTE;
            views.setImageViewResource(R.id.widget_image, R.drawable.vibrador_mode);
        } else if (status == BehaviorStatus.MUTE) {
            next = BehaviorStatus.OFF;
            views.setImageViewResource(R.id.widget_image, R.drawable.silent_mode);
        } else {
            // A null status, meaning no service has set a behavior, is drawn and advanced as OFF.
            status = BehaviorStatus.OFF;
            next = BehaviorStatus.VIBRATE;
            views.setImageViewResource(R.id.widget_image, R.drawable.off);
        }
        views.setTextViewText(R.id.widget_text, context.getString(status.getTextId()));

        Intent serviceIntent = new Intent(context, SensorService.class);
        // Sent by name; the service turns it back with BehaviorStatus.valueOf.
        serviceIntent.putExtra("status", next.name());
        // Lets the service redraw these same widgets once it has switched.
        serviceIntent.putExtra("appWidgetIds", appWidgetIds);
        // With request code 0 and UPDATE_CURRENT, every redraw reuses one PendingIntent and
        // replaces its extras, so a tap always carries the latest next behavior.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // From Android 8 a foreground-service start is used; the service keeps its side by calling
        // startForeground from setBehavior.
        PendingIntent tap = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? PendingIntent.getForegroundService(context, 0, serviceIntent, flags)
                : PendingIntent.getService(context, 0, serviceIntent, flags);
        views.setOnClickPendingIntent(R.id.widget_root, tap);
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
