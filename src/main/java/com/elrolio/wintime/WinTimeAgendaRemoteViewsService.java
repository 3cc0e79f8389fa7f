/*
 * Gives the system an AgendaWidgetService, built on the application context, as the RemoteViews
 * factory for each intent that binds this service.
 */
package com.elrolio.wintime;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

import app.widget.AgendaWidgetService;

import java.util.Objects;

public final class WinTimeAgendaRemoteViewsService extends RemoteViewsService {
    @Override
    public final RemoteViewsFactory onGetViewFactory(Intent intent) {
        Context context = this.getApplicationContext();
        return new AgendaWidgetService(Objects.requireNonNull(context));
    }
}
