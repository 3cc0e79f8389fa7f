package com.elrolio.wintime;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

import app.widget.NoteWidgetViewsFactory;

import java.util.Objects;

/**
 * Gives the notes widget its list; the factory gets the application context, as the agenda's does.
 */
public final class WinTimeNotesRemoteViewsService extends RemoteViewsService {
    @Override
    public final RemoteViewsFactory onGetViewFactory(Intent intent) {
        Context context = this.getApplicationContext();
        return new NoteWidgetViewsFactory(Objects.requireNonNull(context));
    }
}
