package app.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.elrolio.wintime.R;
import com.elrolio.wintime.WinTimeNotesWidgetProvider;

public final class NotesWidgetUpdater {
    private NotesWidgetUpdater() {
    }

    /** Tells every notes widget that its list changed, so the launcher reloads it. */
    public static void updateNotesWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, WinTimeNotesWidgetProvider.class));
        manager.notifyAppWidgetViewDataChanged(ids, R.id.notes_widget_list);
    }
}
