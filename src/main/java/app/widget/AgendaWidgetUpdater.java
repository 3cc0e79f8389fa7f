/*
 * Static helper with no instances: it finds every placed agenda widget and marks its list data
 * stale, so each widget's list factory is asked for fresh rows.
 */
package app.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.elrolio.wintime.R;
import com.elrolio.wintime.WinTimeAgendaWidgetProvider;

public final class AgendaWidgetUpdater {
    private AgendaWidgetUpdater() {
    }

    /** Tells every agenda widget that its list changed, so the launcher reloads it. */
    public static void updateAgendaWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // An empty array when no agenda widget is placed, so the notify call then updates nothing.
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, WinTimeAgendaWidgetProvider.class));
        manager.notifyAppWidgetViewDataChanged(ids, R.id.agenda_widget_list);
    }
}
