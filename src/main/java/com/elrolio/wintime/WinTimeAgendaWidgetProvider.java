package com.elrolio.wintime;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Home-screen agenda widget: a list filled by WinTimeAgendaRemoteViewsService. A row tap opens
 * MainActivity; the row's fill-in (open_agenda) is merged into the template.
 */
public final class WinTimeAgendaWidgetProvider extends AppWidgetProvider {
    @Override
    public final void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        // Mutable, so that the launcher can merge each row's fill-in extras.
        PendingIntent template = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        for (int id : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_agenda);
            views.setRemoteAdapter(R.id.agenda_widget_list, new Intent(context, WinTimeAgendaRemoteViewsService.class));
            views.setPendingIntentTemplate(R.id.agenda_widget_list, template);
            manager.updateAppWidget(id, views);
        }
    }
}
