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
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("open_note_id", noteId);
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        return RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", 0);
    }

    @Test
    public void openNoteIdIsRecordedAsDecimalString() {
        assertEquals("42", launchWithNoteId(42L).getString("flutter.wt_widget_open_note_id", null));
    }

    @Test
    public void noteIdOfZeroCountsAsAbsent() {
        assertFalse(launchWithNoteId(0L).contains("flutter.wt_widget_open_note_id"));
    }
}
