/*
 * Test shadow, enabled through @Config, that makes setExactAndAllowWhileIdle throw
 * SecurityException whenever the shadowed manager reports that exact alarms are not allowed.
 */
package com.elrolio.wintime;

import android.app.AlarmManager;
import android.app.PendingIntent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

/** Android 12 and later: without the exact-alarm permission, an exact alarm throws. */
@Implements(AlarmManager.class)
public class ExactAlarmRefusingShadow extends ShadowAlarmManager {
    @Implementation
    @Override
    protected void setExactAndAllowWhileIdle(int type, long triggerAtMillis, PendingIntent operation) {
        if (!canScheduleExactAlarms()) throw new SecurityException("exact alarm not permitted");
        // Permitted calls still reach the base shadow, so the alarm stays peekable.
        super.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
    }
}
