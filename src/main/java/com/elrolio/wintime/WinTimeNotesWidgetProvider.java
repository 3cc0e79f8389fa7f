/*
 * Builds each notes widget as a list backed by WinTimeNotesRemoteViewsService and handles the
 * broadcasts its rows send back. onUpdate installs one shared broadcast template aimed at this
 * provider with ACTION_NOTE_CLICK. onReceive lets the base class dispatch the standard widget
 * broadcasts first, then acts only on that action. A toggle rewrites the expanded-id set in
 * FlutterSharedPreferences and reloads every notes widget; an open starts MainActivity with the
 * note id.
 */
package com.elrolio.wintime;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import app.widget.NotesWidgetUpdater;

import java.util.HashSet;
import java.util.Set;

/**
 * Home-screen notes widget: a list filled by WinTimeNotesRemoteViewsService. Row taps come back
 * here as a broadcast: toggle_note_id folds or unfolds that note, open_note_id opens it in the app.
 */
public final class WinTimeNotesWidgetProvider extends AppWidgetProvider {
    /**
     * The template's action and the filter in onReceive use this same constant, so a broadcast
     * with any other action is ignored here.
     */
    public static final String ACTION_NOTE_CLICK = "com.elrolio.wintime.ACTION_NOTE_WIDGET_CLICK";

    @Override
    public final void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        // Mutable, so that the launcher can merge each row's fill-in extras.
        PendingIntent template = PendingIntent.getBroadcast(context, 0,
                new Intent(context, WinTimeNotesWidgetProvider.class).setAction(ACTION_NOTE_CLICK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        for (int id : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_notes);
            views.setRemoteAdapter(R.id.notes_widget_list, new Intent(context, WinTimeNotesRemoteViewsService.class));
            views.setPendingIntentTemplate(R.id.notes_widget_list, template);
            manager.updateAppWidget(id, views);
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Called first so update broadcasts still reach onUpdate before the click check returns.
        super.onReceive(context, intent);
        if (!ACTION_NOTE_CLICK.equals(intent.getAction())) {
            return;
        }
        if (intent.hasExtra("toggle_note_id")) {
            // The expanded set holds decimal ids; NoteWidgetViewsFactory reads it on refresh.
            String noteId = String.valueOf(intent.getLongExtra("toggle_note_id", -1L));
            SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", 0);
            // Copied into a new set because the set returned by getStringSet must not be modified
            // in place.
            Set<String> expanded = new HashSet<>(prefs.getStringSet("wintime_widget_expanded_note_ids", new HashSet<>()));
            // remove returns false when the id was absent, so one call toggles it: with {"7"},
            // tapping note 7 gives {}, and tapping again gives {"7"}.
            if (!expanded.remove(noteId)) {
                expanded.add(noteId);
            }
            prefs.edit().putStringSet("wintime_widget_expanded_note_ids", expanded).apply();
            // The rows are rebuilt so the note shows its new folded or unfolded state.
            NotesWidgetUpdater.updateNotesWidgets(context);
        } else if (intent.hasExtra("open_note_id")) {
            Intent open = new Intent(context, MainActivity.class);
            // SINGLE_TOP hands the intent to a MainActivity already on top instead of stacking a
            // second one.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            open.putExtra("open_note_id", intent.getLongExtra("open_note_id", -1L));
            context.startActivity(open);
        }
    }
}
