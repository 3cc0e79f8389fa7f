/*
 * Marks one time slot in the agenda, pairing a minute value with its display text. Equality and
 * hash use both fields, so start must be non-null.
 */
package app.widget;

public final class TimeSlot extends AgendaItem {
   public final int    minute;
   public final String start;

   public TimeSlot(String start, int minute) {
      this.minute = minute;
      this.start  = start;
   }

   @Override
   public String toString() {
      // The start field is printed under the name label.
      return "Slot(minute=" + this.minute + ", label=" + this.start + ')';
   }

   @Override
   public boolean equals(Object obj) {
      if (this != obj) {
         if (obj instanceof TimeSlot) {
            TimeSlot timeSlot = (TimeSlot) obj;
            return this.minute == timeSlot.minute && this.start.equals(timeSlot.start);
         }
         return false;
      }
      return true;
   }

   @Override
   public int hashCode() {
      return (Integer.hashCode(this.minute) * 31) + this.start.hashCode();
   }
}
