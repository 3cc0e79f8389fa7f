/*
 * Receives location fixes for one location reminder and decides whether its condition is met. Each
 * fix is checked against the owning service's reference point, radius, mode and expiry, and every
 * check is appended to the service's debug log. When the condition holds, the callback shows the
 * reminder notification, records the reminder id as fired in shared preferences and stops
 * tracking, so a reminder fires at most once per tracking session.
 */
package app.widget;

import android.content.SharedPreferences;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.elrolio.wintime.LocationReminderService;

import java.util.List;
import java.util.Objects;

import locationupdates.LocationResultCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import text.StringChecks;

public final class LocationReminderCallback extends LocationResultCallback {
   public final LocationReminderService service;

   public LocationReminderCallback(LocationReminderService locationReminderService) {
      this.service = locationReminderService;
   }

   @Override
   public void onLocationResult(LocationResult locationResult) {
      Location location;
      List<Location> locations = locationResult.getLocations();
      // Only the newest fix in the batch is used. An empty batch yields no location, and the
      // result is then ignored.
      int size = locations.size();
      if (size == 0) {
         location = null;
      } else {
         location = (Location) locations.get(size - 1);
      }
      if (location != null) {
         LocationReminderService service = this.service;
         // Expiry is checked only when a fix arrives. Past the deadline, tracking stops without
         // any distance check.
         if (System.currentTimeMillis() >= service.expireAtMillis) {
            service.stopTracking();
            return;
         }
         float[] fArr = new float[1];
         Location.distanceBetween(service.latitude, service.longitude, location.getLatitude(), location.getLongitude(), fArr);
         float distance = fArr[0];
         double threshold = service.threshold;
         float refAccuracy = service.refAccuracy;
         float accuracy = location.getAccuracy();
         // Seuil effectif : au moins le rayon configuré, élargi selon l'imprécision des deux relevés.
         double max = Math.max(threshold, Math.sqrt((accuracy * accuracy) + (refAccuracy * refAccuracy)) * 2.0d);
         // Despite its name, inside means the condition is satisfied. In exit mode the fix must
         // lie beyond the threshold; in any other mode it must lie within it, and a distance equal
         // to the threshold counts as within.
         boolean inside = Objects.equals(service.mode, "exit") ? distance > max : distance <= max;
         StringBuilder builder = new StringBuilder().append("LocationReminderService(").append(service.reminderId).append(") : relevé (précision ").append(location.getAccuracy()).append("m) — distance=").append(distance).append("m seuil effectif=").append(String.format("%.1f", max)).append("m mode=").append(service.mode).append(" → ");
         StringBuilder msg = builder;
         if (inside) {
            msg = builder.append("REMPLIE");
         } else {
            msg = builder.append("non remplie");
         }
         LocationReminderAlarms.appendDebugLog(service, msg.toString());
         if (inside) {
            JSONObject findEventJson = LocationReminderAlarms.findEventJson(service, service.eventId);
            String title;
            if (findEventJson != null) {
               // A missing, null or blank title falls back to Rappel. The emoji below follows the
               // same rule with a pin.
               title = findEventJson.optString("title", "Rappel");
               if (title != null) {
                  if (StringChecks.isBlank(title)) {
                     title = null;
                  }
                  if (title == null) {
                     title = "Rappel";
                  }
               } else {
                  title = "Rappel";
               }
            } else {
               title = "Rappel";
            }
            String emoji;
            if (findEventJson != null) {
               emoji = findEventJson.optString("emoji", "📍");
               if (emoji != null) {
                  if (StringChecks.isBlank(emoji)) {
                     emoji = null;
                  }
                  if (emoji == null) {
                     emoji = "📍";
                  }
               } else {
                  emoji = "📍";
               }
            } else {
               emoji = "📍";
            }
            LocationReminderAlarms.showLocationReminderNotification(service, service.eventId, title, emoji, service.text);
            String reminderId = service.reminderId;
            try {
               SharedPreferences sp = service.getSharedPreferences("FlutterSharedPreferences", 0);
               // The fired list is a JSON array stored as a string. Each firing appends the id
               // without checking for duplicates, and a parse or write failure is ignored, so
               // tracking still stops.
               String existing = sp.getString("flutter.wt_location_reminder_fired", null);
               JSONArray arr = existing != null ? new JSONArray(existing) : new JSONArray();
               arr.put(reminderId);
               sp.edit().putString("flutter.wt_location_reminder_fired", arr.toString()).apply();
            } catch (Exception unused) {
            }
            service.stopTracking();
         }
      }
   }
}
