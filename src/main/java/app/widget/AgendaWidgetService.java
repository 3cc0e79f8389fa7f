/*
 * Supplies the rows of a home-screen agenda list widget as a RemoteViewsFactory: onDataSetChanged
 * rebuilds the shared items list, and getCount and getViewAt read it back row by row. Rows come
 * first from a ready-made payload stored for today's date. If that yields nothing, they are
 * rebuilt from stored events and active routines and grouped under fixed-interval time slots
 * covering the whole day. Each row is a time slot, an event or an unavailable marker, and
 * getViewAt chooses its binding by that type.
 */
package app.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.elrolio.wintime.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import collections.ListUtilsKt;
import text.StringChecks;

public final class AgendaWidgetService implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Filled only by onDataSetChanged (through loadPayload or loadItems) and read by getCount and
     * getViewAt, so its order is the on-screen row order.
     */
    public final ArrayList<AgendaItem> items;
    public final Context context;
    /**
     * Produces the "yyyy-MM-dd" key that is compared with stored dates and used to parse routine
     * start dates; Locale.US keeps the digits independent of the device language.
     */
    public final SimpleDateFormat dateFormat;

    public AgendaWidgetService(Context context) {
        this.items = new ArrayList<AgendaItem>();
        this.context = context;
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        // Clearing first matters because both loaders append to items, and loadPayload reports
        // success by checking that the list is non-empty.
        items.clear();
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                "FlutterSharedPreferences", Context.MODE_PRIVATE);
            // Priorité 1 : payload unifié
            if (loadPayload(prefs)) {
                // A payload that is present, for today and yields at least one row takes
                // precedence, so the stored events and routines are not read at all.
                return;
            }
            // Fallback : chargement général depuis les prefs
            loadItems(prefs);
        } catch (Exception e) {
            // Never let the RemoteViewsFactory throw; show the unavailable state instead.
            items.clear();
            // This single row makes getCount return 1, and getViewAt shows it as a grey
            // "unavailable" message.
            items.add(new UnavailableState());
        }
    }

    @Override public void onDestroy() { items.clear(); }
    @Override public int getCount() { return items.size(); }
    /**
     * Builds one row from the shared items list; the try block turns any failure while binding
     * into an empty placeholder row instead of an exception.
     */
    @Override public RemoteViews getViewAt(int position) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
            R.layout.widget_wintime_agenda_item);

        try {
            // A null item (no entry for this position) falls through to the last branch and gets
            // an empty placeholder.
            AgendaItem item = (AgendaItem) ListUtilsKt.getOrNull(position, items);

        if (item instanceof TimeSlot) {
            TimeSlot slot = (TimeSlot)item;
            views.setTextViewText(R.id.agenda_item_time, slot.start);
            views.setTextViewText(R.id.agenda_item_title, "");
            views.setTextViewText(R.id.agenda_item_subtitle, "");
            views.setTextViewText(R.id.agenda_item_emoji, "");
            // Slot rows show only the time, so the event card is hidden and the row background
            // carries the colour.
            views.setViewVisibility(R.id.agenda_item_card, View.GONE);
            int mins = slot.minute;
            int bg;
            // Minutes before 07:00 or from 21:00 on get a peach tint, 12:00 to 13:59 gets light
            // green, and the rest is white; for example 750 (12:30) is green and 1290 (21:30) is
            // peach.
            if (mins < 7 * 60 || mins >= 21 * 60) {
                bg = Color.rgb(255, 232, 204);
            } else if (mins >= 12 * 60 && mins < 14 * 60) {
                bg = Color.rgb(228, 247, 223);
            } else {
                bg = Color.WHITE;
            }
            views.setInt(R.id.agenda_item_root, "setBackgroundColor", bg);
        }
        else if (item instanceof AgendaEventState) {
            AgendaEvent ev = ((AgendaEventState)item).event;
            bindEventView(views, ev);
        }
        else if (item instanceof UnavailableState) {
            bindPlaceholderView(views, "Agenda momentanément indisponible");
        }
        else {
            // Any non-null item of another type throws here, and the catch below still renders it
            // as an empty placeholder.
            if (item != null) {
                throw new IllegalStateException();
            }
            bindPlaceholderView(views, "");
        }

        // The framework merges this fill-in intent into the collection's pending-intent template,
        // so a tap on any row carries the open_agenda extra.
        Intent fillIn = new Intent();
        fillIn.putExtra("open_agenda", true);
            views.setOnClickFillInIntent(R.id.agenda_item_root, fillIn);
        } catch (Exception e) {
            bindPlaceholderView(views, "");
        }
        return views;
    }
    /**
     * Returning null lets the framework show its default loading row.
     */
    @Override public RemoteViews getLoadingView() { return null; }
    @Override public int getViewTypeCount() { return 3; }
    @Override public long getItemId(int position) { return position; }
    @Override public boolean hasStableIds() { return false; }

    // ── Chargement depuis le payload unifié ─────────
    public boolean loadPayload(SharedPreferences prefs) {
        // Looks up the prefixed key first and then the bare key; null means no payload, so the
        // caller falls back to loadItems.
        String json = getFlutterPref(prefs, "wt_agenda_widget_payload");
        if (json == null) return false;
        JSONObject obj;
        try { obj = new JSONObject(json); } catch (Exception e) { return false; }
        Date date = new Date();
        String todayStr = dateFormat.format(date);
        // A payload saved on another day is ignored, so an old agenda is never shown; optString
        // returns "" for a missing dateKey, which never matches.
        if (!Objects.equals(obj.optString("dateKey"), todayStr)) return false;
        JSONArray rows = obj.optJSONArray("rows");
        if (rows == null || rows.length() == 0) return false;

        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            String type = row.optString("type");
            if ("slot".equals(type)) {
                int minute = row.optInt("minute", 0);
                // When "time" is missing, the label is derived from "minute", for example 570
                // gives "09:30"; an entry with no "minute" defaults to 0, which is midnight.
                items.add(new TimeSlot(Objects.requireNonNull(row.optString("time", formatClock(row.optInt("minute", 0)))), minute));
            } else if ("event".equals(type)) {
                // A color key that is absent makes optLong return the Long.MIN_VALUE sentinel and
                // stores null, which leaves the category palette in force; a present value is
                // truncated to int, so a stored ARGB long such as 0xFF112233 becomes the same
                // 32-bit color.
                items.add(new AgendaEventState(new AgendaEvent(
                    row.optInt("id", 0),
                    Objects.requireNonNull(row.optString("title", "Sans titre")),
                    Objects.requireNonNull(row.optString("start", "00:00")),
                    Objects.requireNonNull(row.optString("end", "")),
                    row.optInt("dur", 0),
                    Objects.requireNonNull(row.optString("cat", "work")),
                    Objects.requireNonNull(row.optString("subCat", "")),
                    Objects.requireNonNull(row.optString("emoji", "📋")),
                    Objects.requireNonNull(row.optString("desc", "")),
                    Objects.requireNonNull(row.optString("loc", "")),
                    row.optBoolean("stamp", false),
                    row.optLong("bgColor", Long.MIN_VALUE) == Long.MIN_VALUE
                            ? null : (int) row.optLong("bgColor", 0),
                    row.optLong("borderColor", Long.MIN_VALUE) == Long.MIN_VALUE
                            ? null : (int) row.optLong("borderColor", 0),
                    row.optLong("textColor", Long.MIN_VALUE) == Long.MIN_VALUE
                            ? null : (int) row.optLong("textColor", 0)
                )));
            }
        }
        // Rows with an unknown type are skipped, so a payload holding only such rows counts as a
        // failure and triggers the fallback.
        return !items.isEmpty();
    }

    public void loadItems(SharedPreferences prefs) {
        // The interval can be stored under either key form and as any numeric type or a numeric
        // string; anything else falls back to 60.
        Object slotInt = prefs.getAll().get("flutter.wt_slot_interval");
        if (slotInt == null) slotInt = prefs.getAll().get("wt_slot_interval");

        int slotInterval;
        if (slotInt instanceof Integer) {
            slotInterval = (Integer) slotInt;
        } else if (slotInt instanceof Long) {
            slotInterval = (int) (long) (Long) slotInt;
        } else if (slotInt instanceof Float) {
            slotInterval = (int) (float) (Float) slotInt;
        } else if (slotInt instanceof Double) {
            slotInterval = (int) (double) (Double) slotInt;
        } else if (slotInt instanceof Number) {
            slotInterval = ((Number) slotInt).intValue();
        } else if (slotInt instanceof String) {
            Integer parsed = StringChecks.toIntOrNull((String) slotInt);
            slotInterval = (parsed != null) ? parsed : 60;
        } else {
            slotInterval = 60;
        }

        // Only divisors of 1440 are kept, so every bucket computed below lines up with a slot
        // generated by the loop over the day.
        if (slotInterval != 15 && slotInterval != 20 && slotInterval != 30 && slotInterval != 60) {
            slotInterval = 60;
        }

        Date date = new Date();
        String todayStr = dateFormat.format(date);

        ArrayList<AgendaEvent> filtered = new ArrayList<AgendaEvent>();
        String eventsRaw = getFlutterPref(prefs, "wt_events");
        if (eventsRaw != null && !StringChecks.isBlank(eventsRaw)) {
            try {
                JSONArray eventsArr = new JSONArray(eventsRaw);
                int i = 0;
                int len = eventsArr.length();
                for (; i < len; ++i) {
                    JSONObject obj = eventsArr.optJSONObject(i);
                    if (obj == null) continue;
                    String date2 = obj.optString("date", "");
                    // Events with no date are treated as recurring every day and kept along with
                    // today's events.
                    if (date2.length() == 0 || date2.equals(todayStr)) {
                        filtered.add(parseEvent(obj));
                    }
                }
            } catch (Exception ignored) {
            }
        }

        String rawRoutine = getFlutterPref(prefs, "wt_routines");
        if (rawRoutine != null && !StringChecks.isBlank(rawRoutine)) {
            try {
                JSONArray routines = new JSONArray(rawRoutine);
                // Today is parsed back from its own formatted string, so it is midnight, matching
                // the midnight start dates and making the before/after comparison work on whole
                // days.
                Date today = Objects.requireNonNullElse(dateFormat.parse(todayStr), new Date());
                int i = 0;
                int len = routines.length();
                for (; i < len; ++i) {
                    JSONObject obj = routines.optJSONObject(i);
                    if (obj == null || !obj.optBoolean("active", true)) continue;
                    // A missing or unparsable start date gives null, which skips this routine only.
                    Date startDate = dateFormat.parse(obj.optString("startDate", ""), new java.text.ParsePosition(0));
                    if (startDate == null) continue;
                    // The span is inclusive and at least one day: a routine starting on day D with
                    // days 3 covers D, D+1 and D+2, and days 0 or below is treated as 1.
                    int daysCount = Math.max(1, obj.optInt("days", 1));
                    Calendar cal = java.util.Calendar.getInstance();
                    cal.setTime(startDate);
                    cal.add(java.util.Calendar.DAY_OF_YEAR, daysCount - 1);
                    Date endDate = cal.getTime();
                    // A parse or JSON error anywhere in this loop stops processing the remaining
                    // routines, but events already added stay in the list.
                    if (today.before(startDate) || today.after(endDate)) continue;
                    JSONArray evs = obj.optJSONArray("events");
                    if (evs == null) continue;
                    int j = 0;
                    int len2 = evs.length();
                    for (; j < len2; ++j) {
                        JSONObject ev = evs.optJSONObject(j);
                        if (ev == null) continue;
                        String tprefix = "Routine · " + ev.optString("title", "");
                        filtered.add(AgendaEvent.withTitle(parseEvent(ev), tprefix));
                    }
                }
            } catch (Exception ignored) {
            }
        }

        Iterable<AgendaEvent> sortedEvents = ListUtilsKt.sortedWith(
            filtered,
            new AgendaEventComparator(this, 1));
        Map<Integer, List<AgendaEvent>> byBucket = new LinkedHashMap<Integer, List<AgendaEvent>>();
        for (AgendaEvent item : sortedEvents) {
            // Floors the start time to its slot: with an interval of 30, "09:45" gives 585, 585/30
            // = 19 and 19*30 = 570, so the event sits under 09:30.
            Integer bucket = (parseClockMinutes(item.start) / slotInterval) * slotInterval;
            List<AgendaEvent> bucketItems = byBucket.get(bucket);
            if (bucketItems == null) {
                bucketItems = new ArrayList<AgendaEvent>();
                byBucket.put(bucket, bucketItems);
            }
            bucketItems.add(item);
        }

        // Emits 1440/slotInterval slot rows, for example 24 at 60 minutes or 96 at 15, each
        // followed directly by the events whose bucket equals its minute.
        for (int minute = 0; minute < 1440; minute += slotInterval) {
            TimeSlot slot = new TimeSlot(formatClock(minute), minute);
            items.add(slot);
            // Empty slots still produce their time row; only the event rows are missing.
            Iterable<AgendaEvent> eventsAtSlot = Objects.requireNonNullElse(byBucket.get(minute), Collections.emptyList());
            Iterable<AgendaEvent> sortedSlot = ListUtilsKt.sortedWith(eventsAtSlot,
                new AgendaEventComparator(
                    this, 2));
            for (AgendaEvent ev : sortedSlot) {
                items.add(new AgendaEventState(ev));
            }
        }
    }

    /**
     * Resets every field a recycled row might carry, so a placeholder never shows leftover slot or
     * event text or colours.
     */
    public static void bindPlaceholderView(RemoteViews views, String title) {
        views.setTextViewText(R.id.agenda_item_time, "");
        views.setTextViewText(R.id.agenda_item_emoji, "");
        views.setTextViewText(R.id.agenda_item_title, title);
        views.setTextViewText(R.id.agenda_item_subtitle, "");
        views.setTextColor(R.id.agenda_item_title, Color.rgb(154, 160, 174));
        views.setViewVisibility(R.id.agenda_item_card, View.VISIBLE);
        views.setInt(R.id.agenda_item_root, "setBackgroundColor", Color.WHITE);
        views.setInt(R.id.agenda_item_card, "setBackgroundColor", Color.WHITE);
        views.setInt(R.id.agenda_item_stripe, "setBackgroundColor", Color.WHITE);
    }

    // ── Couleurs / helpers ───────────────────────────────────────────────────
    public static void bindEventView(RemoteViews views, AgendaEvent ev) {
        // Colors set explicitly on the event win; otherwise the category palette applies, and any
        // category not listed uses the same blue palette as "work".
        Integer bgColor = ev.bgColor;
        Integer borderColor = ev.borderColor;
        Integer textColor = ev.textColor;
        int defaultBg, defaultBorder, defaultText;
        // Map by category
        switch (ev.category) {
            case "work":
                defaultBg=Color.rgb(200,232,244); defaultBorder=Color.rgb(74,144,184); defaultText=Color.rgb(44,106,143); break;
            case "loisirs":
                defaultBg=Color.rgb(216,240,216); defaultBorder=Color.rgb(125,191,125); defaultText=Color.rgb(46,107,46); break;
            case "relation":
                defaultBg=Color.rgb(252,232,238); defaultBorder=Color.rgb(240,168,188); defaultText=Color.rgb(139,46,74); break;
            case "habit":
                defaultBg=Color.rgb(221,208,184); defaultBorder=Color.rgb(200,169,122); defaultText=Color.rgb(90,62,27); break;
            case "stamp":
                defaultBg=Color.rgb(255,243,226); defaultBorder=Color.rgb(245,166,35); defaultText=Color.rgb(139,94,0); break;
            default:
                defaultBg=Color.rgb(200,232,244); defaultBorder=Color.rgb(74,144,184); defaultText=Color.rgb(44,106,143); break;
        }
        // This replaces only the defaults, so explicit color overrides on a stamp event still take
        // precedence.
        if (ev.stamp) {
            // Stamps always use the amber palette.
            defaultBg=Color.rgb(255,243,226); defaultBorder=Color.rgb(245,166,35); defaultText=Color.rgb(139,94,0);
        }
        int cardColor=bgColor!=null?bgColor:defaultBg,
            stripeColor=borderColor!=null?borderColor:defaultBorder,
            titleColor=textColor!=null?textColor:defaultText;

        String title = ev.stamp ? "STAMP \u00b7 " + ev.title : ev.title;

        StringBuilder subtitle = new StringBuilder(ev.start);
        if (!StringChecks.isBlank(ev.end)) subtitle.append(" \u2013 " + ev.end);
        int dur = ev.durationMinutes;
        // A positive difference between end and start replaces the stored duration; an end at or
        // before the start keeps durationMinutes. For example 09:00 to 10:30 gives "90 min" and
        // 09:00 to 11:00 gives "2 h".
        if (!StringChecks.isBlank(ev.end)) {
            int diff = parseClockMinutes(ev.end) - parseClockMinutes(ev.start);
            if (diff > 0) dur = diff;
        }
        String durationLabel = "";
        if (dur > 0) durationLabel = dur >= 60 && dur % 60 == 0
            ? ((dur / 60) + " h") : (dur + " min");
        if (!StringChecks.isBlank(durationLabel)) subtitle.append("  \u2022  " + durationLabel);
        if (!StringChecks.isBlank(ev.subCategory)) subtitle.append("  \u2022  " + ev.subCategory);
        if (!StringChecks.isBlank(ev.location)) subtitle.append("  \u2022  \uD83D\uDCCD " + ev.location);

        views.setInt(R.id.agenda_item_root, "setBackgroundColor", Color.WHITE);
        views.setViewVisibility(R.id.agenda_item_card, View.VISIBLE);
        views.setTextViewText(R.id.agenda_item_time, ev.start);
        views.setTextViewText(R.id.agenda_item_emoji,
            StringChecks.isBlank(ev.emoji) ? "\uD83D\uDCCB" : ev.emoji);
        views.setTextViewText(R.id.agenda_item_title, title);
        views.setTextViewText(R.id.agenda_item_subtitle, subtitle.toString());
        views.setTextColor(R.id.agenda_item_title, titleColor);
        views.setTextColor(R.id.agenda_item_subtitle, Color.rgb(90, 96, 112));
        views.setInt(R.id.agenda_item_card, "setBackgroundColor", cardColor);
        views.setInt(R.id.agenda_item_stripe, "setBackgroundColor", stripeColor);
    }

    /**
     * Uses the same key defaults as the payload rows but always leaves all three colors null, so
     * stored events and routine entries are coloured by category or stamp only.
     */
    public static AgendaEvent parseEvent(JSONObject ev) {
        return new AgendaEvent(
            ev.optInt("id", 0),
            Objects.requireNonNull(ev.optString("title", "Sans titre")),
            Objects.requireNonNull(ev.optString("start", "00:00")),
            Objects.requireNonNull(ev.optString("end", "")),
            ev.optInt("dur", 0),
            Objects.requireNonNull(ev.optString("cat", "work")),
            Objects.requireNonNull(ev.optString("subCat", "")),
            Objects.requireNonNull(ev.optString("emoji", "📋")),
            Objects.requireNonNull(ev.optString("desc", "")),
            Objects.requireNonNull(ev.optString("loc", "")),
            ev.optBoolean("stamp", false),
            null,
            null,
            null
        );
    }

    /**
     * SharedPreferences.getString throws ClassCastException when the stored value is not a String;
     * that exception reaches onDataSetChanged, which shows the unavailable row.
     */
    public static String getFlutterPref(SharedPreferences prefs, String baseKey) {
        String key = "flutter." + baseKey;
        String v = prefs.getString(key, null);
        if (v == null) v = prefs.getString(baseKey, null);
        return v;
    }

    /**
     * Converts an "HH:mm" string to minutes since midnight, capping hours at 23 and minutes at 59.
     */
    public static int parseClockMinutes(String value) {
        // Missing or non-numeric parts count as 0, so "9" gives 540, "abc" gives 0 and "25:70"
        // gives 23*60+59 = 1439; results therefore stay below 1440.
        java.util.List<String> parts = Arrays.asList(value.split(":"));
        String hours = Objects.requireNonNullElse((String) ListUtilsKt.getOrNull(0, parts),
            "0");
        String minutes = Objects.requireNonNullElse((String) ListUtilsKt.getOrNull(1, parts),
            "0");
        Integer hh = StringChecks.toIntOrNull(hours);
        Integer mm = StringChecks.toIntOrNull(minutes);
        int h = (hh != null ? hh : 0);
        int m = (mm != null ? mm : 0);
        h = Math.min(23, h);
        m = Math.min(59, m);
        return h * 60 + m;
    }

    /**
     * Formats minutes since midnight as "HH:mm", capping hours at 23.
     */
    public static String formatClock(int totalMins) {
        // Minutes are not capped, so the output only lines up for values in 0..1439, for example
        // 570 becomes "09:30" and 1439 becomes "23:59".
        return String.format(Locale.US, "%02d:%02d", Math.min(23, totalMins / 60), totalMins % 60);
    }
}
