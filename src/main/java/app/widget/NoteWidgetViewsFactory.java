/*
 * Supplies the rows of a collection app widget that lists notes. Notes are read as a JSON array
 * from shared preferences into the notes list on creation and on every data-set change. getViewAt
 * turns each note into a row with HTML text, a colored card background and click fill-in intents.
 * A note with content over 140 characters or more than 3 task nodes gets a toggle line, and it is
 * shown in full only if its id is in a string set kept in the same preferences file.
 */
package app.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.elrolio.wintime.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import collections.ListUtilsKt;
import text.StringChecks;

public final class NoteWidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    public final Context context;
    /**
     * Holds a List of JSONObject but is typed Object, so every read casts it to List; it is
     * replaced as a whole, never changed in place.
     */
    public Object notes;

    public NoteWidgetViewsFactory(Context context) {
        this.context = context;
        // Starting empty lets getCount return 0 before onCreate has loaded anything.
        this.notes = Collections.emptyList();
    }

    @Override
    public void onCreate() {
        loadNotes();
    }

    @Override
    public void onDataSetChanged() {
        loadNotes();
    }

    @Override
    public void onDestroy() {
        // Dropping the parsed notes makes any later getCount return 0 until the next load.
        this.notes = Collections.emptyList();
    }

    @Override
    public int getCount() {
        return ((List) this.notes).size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        Object notes = this.notes;
        // When getOrNull yields null for this position, a blank row with the toggle hidden is
        // returned instead of failing.
        JSONObject orNull = (JSONObject) ListUtilsKt.getOrNull(position, (List) notes);
        Context context = this.context;
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_note_row);

        if (orNull == null) {
            rv.setTextViewText(R.id.widget_note_row_root, "");
            rv.setViewVisibility(R.id.widget_note_toggle, View.GONE);
            return rv;
        }

        // A missing id becomes -1, which is then used in both intents and in the expanded-set
        // lookup.
        long optLong = orNull.optLong("id", -1L);
        String optString = orNull.optString("content", "");
        JSONArray optJSONArray = orNull.optJSONArray("tasks");
        if (optJSONArray == null) {
            optJSONArray = new JSONArray();
        }

        // Détection dépliable : si la note dépasse le plafond natif, une ligne
        // contrôle le rabattement (le rendu complet est généré Flutter-side
        // dans `widgetHtml`).
        boolean expandable =
                optString.length() > 140 || countNodes(optJSONArray) > 3;

        // Une note non dépliable est toujours affichée en entier.
        boolean expanded;
        // For example, 150 characters of content, or 2 tasks with one child each (countNodes gives
        // 4), makes the note expandable.
        if (expandable) {
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences("FlutterSharedPreferences", 0);
            Set<String> expandedSet =
                    sharedPreferences.getStringSet("wintime_widget_expanded_note_ids", null);
            // With no stored set no note counts as expanded; the id is matched as its decimal
            // string, so id 42 matches "42".
            expanded = (expandedSet != null) && expandedSet.contains(String.valueOf(optLong));
        } else {
            expanded = true;
        }

        String htmlBuilder;
        if (expanded) {
            // Expanded rows show the prepared widgetHtml as is, or nothing when it is absent.
            htmlBuilder = orNull.optString("widgetHtml", "");
        } else {
            // Repli : titre + extrait tronqué.
            String optString2 = orNull.optString("title", "");
            String optString3 = orNull.optString("content", "");
            String obj = StringChecks.trim(optString3).toString();
            ArrayList arrayList = new ArrayList();
            if (!StringChecks.isBlank(optString2)) {
                // Title and excerpt are HTML-encoded before being wrapped in markup, so a "<" in
                // note text stays literal instead of becoming a tag.
                arrayList.add(
                        "<b><font color=\"#243447\">" + TextUtils.htmlEncode(optString2) + "</font></b>");
            }
            if (!StringChecks.isBlank(obj)) {
                // After trimming, content over 90 characters is cut to 90 plus an ellipsis, so 200
                // characters become 91.
                String encode =
                        TextUtils.htmlEncode(
                                obj.length() > 90 ? StringChecks.take(obj, 90) + '…' : obj);
                arrayList.add("<i><font color=\"#7C8698\">" + encode + "</font></i>");
            }
            // A blank title and blank content give an empty string and an empty row.
            htmlBuilder = String.join("<br/>", arrayList);
        }

        // Flag 0 is the legacy parsing mode of Html.fromHtml.
        Spanned fromHtml = Html.fromHtml(htmlBuilder, 0);
        rv.setTextViewText(R.id.widget_note_row_root, fromHtml);

        Intent intent = new Intent();
        // This extra is merged into the pending intent template set for the whole collection when
        // the row is tapped.
        intent.putExtra("open_note_id", optLong);
        rv.setOnClickFillInIntent(R.id.widget_note_row_root, intent);

        // Ligne "Déplier / Plier" sous l'extrait, cliquable via un fill-in intent.
        if (expandable) {
            rv.setViewVisibility(R.id.widget_note_toggle, View.VISIBLE);
            rv.setTextViewText(R.id.widget_note_toggle, expanded ? "▴ Plier" : "▾ Déplier");
            Intent toggleIntent = new Intent();
            toggleIntent.putExtra("toggle_note_id", optLong);
            // A separate extra key lets the receiver tell a toggle tap from a tap that opens the
            // note.
            rv.setOnClickFillInIntent(R.id.widget_note_toggle, toggleIntent);
        } else {
            rv.setViewVisibility(R.id.widget_note_toggle, View.GONE);
        }

        // Fond de la carte selon la clé de couleur de la note.
        String optString4 = orNull.optString("backgroundColorKey", "");
        int cardBackground;
        // An empty or unknown key falls through to the default card drawable.
        switch (optString4) {
            case "lemon":
                cardBackground = R.drawable.widget_note_card_lemon;
                break;
            case "mint":
                cardBackground = R.drawable.widget_note_card_mint;
                break;
            case "sky":
                cardBackground = R.drawable.widget_note_card_sky;
                break;
            case "lavender":
                cardBackground = R.drawable.widget_note_card_lavender;
                break;
            case "rose":
                cardBackground = R.drawable.widget_note_card_rose;
                break;
            case "amber":
                cardBackground = R.drawable.widget_note_card_amber;
                break;
            case "coral":
                cardBackground = R.drawable.widget_note_card_coral;
                break;
            default:
                cardBackground = R.drawable.widget_note_card;
                break;
        }
        // Calls setBackgroundResource on the card root by reflection, since RemoteViews cannot set
        // a background directly.
        rv.setInt(R.id.widget_note_card_root, "setBackgroundResource", cardBackground);
        return rv;
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    // Compte les tâches, sous-tâches comprises (champ "children"), récursivement.
    public static int countNodes(JSONArray array) {
        // Non-object entries are skipped together with anything under them, e.g.
        // [{"children":[{},{}]},"x"] counts 3.
        int count = 0;
        int length = array.length();
        for (int i = 0; i < length; i++) {
            JSONObject node = array.optJSONObject(i);
            if (node != null) {
                count++;
                JSONArray children = node.optJSONArray("children");
                if (children == null) {
                    children = new JSONArray();
                }
                count += countNodes(children);
            }
        }
        return count;
    }

    public void loadNotes() {
        try {
            SharedPreferences prefs =
                    context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            String str = prefs.getString("flutter.wt_widget_notes", "[]");
            // Guards against a stored null so the parse below always receives text.
            if (str == null) str = "[]";
            JSONArray jsonArray = new JSONArray(str);
            ArrayList arrayList = new ArrayList();

            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                // Non-object entries are dropped, so positions index the filtered list, not the
                // stored array.
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                if (jsonObject != null) {
                    arrayList.add(jsonObject);
                }
            }
            this.notes = arrayList;
        } catch (Exception e) {
            // Any parse failure empties the list instead of keeping older notes.
            this.notes = Collections.emptyList();
        }
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null asks the host to use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        JSONObject orNull = (JSONObject) ListUtilsKt.getOrNull(position, (List) this.notes);
        // Falls back to the position when the note has no id; hasStableIds relies on ids staying
        // the same across reloads.
        return orNull != null ? orNull.optLong("id", (long) position) : (long) position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
