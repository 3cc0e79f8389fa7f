/*
 * Checks the notes home-screen widget. Notes JSON is written to flutter.wt_widget_notes, and a
 * factory from WinTimeNotesRemoteViewsService builds the rows. Each row is applied to real views
 * so its text, visibility and card background can be read. Taps are sent as broadcasts to
 * WinTimeNotesWidgetProvider. A toggle tap changes the fold state, which the factory reads again
 * in onDataSetChanged. An open tap starts MainActivity, which stores the note id for the Dart
 * side.
 */
package com.elrolio.wintime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Notes widget: rows from WinTimeNotesRemoteViewsService, taps through WinTimeNotesWidgetProvider. */
@RunWith(RobolectricTestRunner.class)
public class NotesWidgetTest {
    /**
     * Longer than the 90 characters a folded note shows.
     */
    private static final String LONG_TEXT = "x".repeat(150);

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("FlutterSharedPreferences", 0);
    private RemoteViewsService.RemoteViewsFactory factory;

    /**
     * A new factory for every load; onCreate must run before getCount, which returns the number of
     * rows. Malformed JSON gives 0.
     */
    private int load(String notes) {
        prefs.edit().putString("flutter.wt_widget_notes", notes).commit();
        factory = Robolectric.setupService(WinTimeNotesRemoteViewsService.class).onGetViewFactory(new Intent());
        factory.onCreate();
        return factory.getCount();
    }

    /**
     * Applies the RemoteViews into real views, with a FrameLayout as parent, so findViewById and
     * getText work.
     */
    private View row(int position) {
        return factory.getViewAt(position).apply(app, new FrameLayout(app));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A tap on a row, as the launcher sends it: the provider's template with the row's fill-in. */
    private void tap(String extra, long noteId) {
        app.sendBroadcast(new Intent(app, WinTimeNotesWidgetProvider.class)
                .setAction(WinTimeNotesWidgetProvider.ACTION_NOTE_CLICK).putExtra(extra, noteId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shortNoteShowsItsHtmlWithoutToggle() {
        load("[{\"id\":1,\"title\":\"Courses\",\"content\":\"lait\",\"widgetHtml\":\"<b>Courses</b> lait\"}]");
        // The widgetHtml is rendered, so its tags drop out of the text.
        assertEquals("Courses lait", text(row(0), R.id.widget_note_row_root));
        assertEquals(View.GONE, row(0).findViewById(R.id.widget_note_toggle).getVisibility());
    }

    @Test
    public void longNoteFoldsUntilToggled() {
        load("[{\"id\":2,\"title\":\"Journal\",\"content\":\"" + LONG_TEXT + "\",\"widgetHtml\":\"Journal complet\"},"
                + "{\"id\":3,\"content\":\"\",\"tasks\":[{\"children\":[{},{}]},{}]}]");
        // Folded: the title, a line break, the first 90 characters of the content and an ellipsis,
        // rather than widgetHtml.
        assertEquals("Journal\n" + "x".repeat(90) + "…", text(row(0), R.id.widget_note_row_root));
        assertEquals("▾ Déplier", text(row(0), R.id.widget_note_toggle));
        // Four tasks, children counted, make a note foldable too.
        assertEquals("▾ Déplier", text(row(1), R.id.widget_note_toggle));

        tap("toggle_note_id", 2L);
        // The launcher would call onDataSetChanged after the provider's refresh; here the test
        // calls it so that the factory picks up the new fold state.
        factory.onDataSetChanged();
        assertEquals("Journal complet", text(row(0), R.id.widget_note_row_root));
        assertEquals("▴ Plier", text(row(0), R.id.widget_note_toggle));

        // A second toggle of the same id folds the note again.
        tap("toggle_note_id", 2L);
        factory.onDataSetChanged();
        assertEquals("▾ Déplier", text(row(0), R.id.widget_note_toggle));
    }

    @Test
    public void backgroundColorKeyPicksTheCard() {
        // A known key gives its colour. An unknown one falls back to the plain card colour, with
        // no error.
        load("[{\"id\":4,\"backgroundColorKey\":\"mint\"},{\"id\":5,\"backgroundColorKey\":\"unknown\"}]");
        GradientDrawable mint = (GradientDrawable) row(0).findViewById(R.id.widget_note_card_root).getBackground();
        GradientDrawable plain = (GradientDrawable) row(1).findViewById(R.id.widget_note_card_root).getBackground();
        assertEquals(Color.parseColor("#C8F0D8"), mint.getColor().getDefaultColor());
        assertEquals(Color.parseColor("#F5F6F8"), plain.getColor().getDefaultColor());
    }

    @Test
    public void malformedNotesGiveAnEmptyList() {
        assertEquals(0, load("{broken"));
    }

    @Test
    public void rowTapOpensTheNoteInTheApp() {
        // The tap alone starts MainActivity with the note id in its intent.
        tap("open_note_id", 7L);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // Launching the activity with that intent stores the id as the string "7" for the Dart
        // side.
        Robolectric.buildActivity(MainActivity.class, open).setup();
        assertEquals("7", prefs.getString("flutter.wt_widget_open_note_id", null));
    }
}
