package app.widget;

import android.app.Notification;
import android.content.Context;

/**
 * Crée un Notification.Builder sur le canal des alarmes de chrono.
 */
public abstract class NotificationBuilders {

   public static Notification.Builder createBuilder(Context context) {
      // The channel with this id must exist before posting, or Android will not show the
      // notification.
      return new Notification.Builder(context, "wintime_chrono_alarm_v1");
   }
}
