/*
 * Launches MainActivity with the extras that widget taps carry, and checks what it writes to
 * FlutterSharedPreferences for the Flutter side: a note id as a decimal string, or an open-agenda
 * flag. Each launch runs the full setup, so the preferences are read after the activity has
 * handled its intent.
 */
package com.elrolio.wintime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchIntentTest {
    private SharedPreferences launchWithNoteId(long noteId) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("open_note_id", noteId));
    }

    private SharedPreferences launch(Intent intent) {
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        return RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", 0);
    }

    @Test
    public void openNoteIdIsRecordedAsDecimalString() {
        assertEquals("42", launchWithNoteId(42L).getString("flutter.wt_widget_open_note_id", null));
    }

    @Test
    public void noteIdOfZeroCountsAsAbsent() {
        // An id of 0 is treated as no id, so the key is never written.
        assertFalse(launchWithNoteId(0L).contains("flutter.wt_widget_open_note_id"));
    }

    @Test
    public void agendaRowTapRecordsOpenAgendaUnlessANoteIsOpened() {
        Intent agenda = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("open_agenda", true);
        SharedPreferences prefs = launch(agenda);
        assertEquals(true, prefs.getBoolean("flutter.wt_widget_open_agenda", false));

        // Cleared so that the flag left by the first launch can't hide what the second launch
        // writes.
        prefs.edit().clear().commit();
        launch(new Intent(agenda).putExtra("open_note_id", 3L));
        assertEquals("3", prefs.getString("flutter.wt_widget_open_note_id", null));
        // With both extras present, the note is opened and the agenda flag is not written.
        assertFalse(prefs.contains("flutter.wt_widget_open_agenda"));
    }
}
