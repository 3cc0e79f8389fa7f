/*
 * Robolectric tests that write the preference keys the agenda widget reads, build its list factory
 * as the launcher would, and inflate the rows to check texts, colours and visibility. A payload
 * dated today is shown row by row. Without a usable payload, the factory builds its own time slots
 * from the slot interval and places today's events and active routines under them. With no
 * interval set, it builds 24 hourly slots. The last test places a widget through the shadowed
 * AppWidgetManager and calls the app's refresh channel.
 */
package com.elrolio.wintime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Agenda widget: rows as the launcher gets them from WinTimeAgendaRemoteViewsService. */
@RunWith(RobolectricTestRunner.class)
public class AgendaWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the file the factory reads, and every key carries the flutter. prefix.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("FlutterSharedPreferences", 0);
    /**
     * Formatted like the payload's dateKey and the events' date field; Locale.US keeps the digits
     * Western.
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    private RemoteViewsService.RemoteViewsFactory factory;

    /**
     * Builds a fresh service and factory on each call and runs onCreate, then onDataSetChanged, so
     * getCount reflects the preferences committed just before.
     */
    private int load() {
        factory = Robolectric.setupService(WinTimeAgendaRemoteViewsService.class).onGetViewFactory(new Intent());
        factory.onCreate();
        factory.onDataSetChanged();
        return factory.getCount();
    }

    /**
     * Applies the row's RemoteViews into real views under a throwaway parent, so their texts and
     * colours can be read.
     */
    private View row(int position) {
        return factory.getViewAt(position).apply(app, new FrameLayout(app));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The cast holds only when the row gave that view a plain colour background.
     */
    private static int background(View row, int id) {
        return ((ColorDrawable) row.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void payloadOfTodayGivesItsRows() throws Exception {
        // A payload whose dateKey is today is used as is: one slot row and one event row.
        prefs.edit().putString("flutter.wt_agenda_widget_payload", new org.json.JSONObject()
                .put("dateKey", today)
                .put("rows", new org.json.JSONArray()
                        .put(new org.json.JSONObject().put("type", "slot").put("minute", 540).put("time", "09:00"))
                        .put(new org.json.JSONObject().put("type", "event").put("title", "Réunion").put("start", "09:15")
                                .put("bgColor", 4294901760L)))
                .toString()).commit();

        assertEquals(2, load());
        assertEquals("09:00", text(row(0), R.id.agenda_item_time));
        // Slot rows hide the event card and show only the time.
        assertEquals(View.GONE, row(0).findViewById(R.id.agenda_item_card).getVisibility());
        assertEquals("Réunion", text(row(1), R.id.agenda_item_title));
        // 4294901760 is 0xFFFF0000 written as a long ARGB value, which is opaque red.
        assertEquals(Color.RED, background(row(1), R.id.agenda_item_card));
    }

    @Test
    public void payloadOfAnotherDayFallsBackToSlotsWithTodaysEventsAndRoutines() {
        // The dateKey 2000-01-01 is not today, so the payload is ignored and the slots are built
        // from the other keys.
        prefs.edit()
                .putString("flutter.wt_agenda_widget_payload", "{\"dateKey\":\"2000-01-01\",\"rows\":[{\"type\":\"slot\"}]}")
                .putLong("flutter.wt_slot_interval", 30L)
                .putString("flutter.wt_events", "[{\"title\":\"Café\",\"start\":\"09:47\",\"date\":\"" + today + "\"},"
                        + "{\"title\":\"Hier\",\"start\":\"08:00\",\"date\":\"2000-01-01\"}]")
                .putString("flutter.wt_routines", "[{\"startDate\":\"" + today + "\",\"events\":[{\"title\":\"Sport\",\"start\":\"09:40\"}]},"
                        + "{\"startDate\":\"" + today + "\",\"active\":false,\"events\":[{\"title\":\"Off\"}]}]")
                .commit();

        // 48 half-hour slots, then the two events of today under the 09:30 slot (index 19), by start time.
        assertEquals(50, load());
        // The index is 19 because 9 hours times 2 slots per hour is 18, plus 1 for the half hour.
        assertEquals("09:30", text(row(19), R.id.agenda_item_time));
        // Routine events get the "Routine · " prefix, and Sport at 09:40 sorts before Café at
        // 09:47. "Hier", dated another day, and the inactive routine add no rows, which is why the
        // total is 50.
        assertEquals("Routine · Sport", text(row(20), R.id.agenda_item_title));
        assertEquals("Café", text(row(21), R.id.agenda_item_title));
        assertEquals("10:00", text(row(22), R.id.agenda_item_time));
    }

    @Test
    public void eventRowShowsItsTextsInItsCategoryPalette() {
        // There is no payload and no slot interval, so the slots are hourly; Yoga falls under
        // 18:00 and the stamp under 20:00.
        prefs.edit().putString("flutter.wt_events", "[{\"title\":\"Yoga\",\"start\":\"18:00\",\"end\":\"19:30\","
                + "\"cat\":\"loisirs\",\"subCat\":\"Sport\",\"loc\":\"Parc\",\"emoji\":\"🧘\"},"
                + "{\"title\":\"Pointage\",\"start\":\"20:00\",\"dur\":120,\"cat\":\"loisirs\",\"stamp\":true}]").commit();

        load();
        // Yoga's row comes right after the 18:00 slot at index 18.
        View yoga = row(19);
        assertEquals("🧘", text(yoga, R.id.agenda_item_emoji));
        // The 90 min is 19:30 minus 18:00; the sub-category and the location follow, separated by
        // bullets.
        assertEquals("18:00 – 19:30  •  90 min  •  Sport  •  📍 Parc", text(yoga, R.id.agenda_item_subtitle));
        // The title, card and stripe take their colours from the loisirs category.
        assertEquals(Color.rgb(46, 107, 46), ((TextView) yoga.findViewById(R.id.agenda_item_title)).getCurrentTextColor());
        assertEquals(Color.rgb(216, 240, 216), background(yoga, R.id.agenda_item_card));
        assertEquals(Color.rgb(125, 191, 125), background(yoga, R.id.agenda_item_stripe));

        // A stamp takes the amber palette whatever its category; a whole number of hours reads in hours.
        View stamp = row(22);
        // The 19:00 and 20:00 slots sit at 20 and 21, so the stamp comes next at 22.
        assertEquals("STAMP · Pointage", text(stamp, R.id.agenda_item_title));
        // A dur of 120 minutes with no end is shown as 2 h.
        assertEquals("20:00  •  2 h", text(stamp, R.id.agenda_item_subtitle));
        assertEquals(Color.rgb(255, 243, 226), background(stamp, R.id.agenda_item_card));
    }

    @Test
    public void brokenEventsLeaveSlotsOnly() {
        // Unparseable events JSON raises no error: the factory still builds its slots.
        prefs.edit().putString("flutter.wt_events", "[{not json").commit();

        // No interval is set, so there are 24 hourly slots and no event rows.
        assertEquals(24, load());
        for (int i = 0; i < 24; i++) {
            assertEquals(View.GONE, row(i).findViewById(R.id.agenda_item_card).getVisibility());
        }
    }

    @Test
    public void refreshAgendaWidgetReachesTheWidgetOnTheHomeScreen() {
        // Placing the widget runs the provider's onUpdate, which sets the list adapter and the
        // click template.
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WinTimeAgendaWidgetProvider.class, R.layout.widget_agenda);
        ListView list = (ListView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        // The provider's click template is in place on the widget's list.
        assertTrue(list.getOnItemClickListener() != null);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The refreshAgendaWidget call on the wintime/widget channel answers true.
        assertEquals(true, activity.invokeMethod("wintime/widget", "refreshAgendaWidget", null).result);
    }
}
