/*
 * Holds one agenda event as an immutable set of public final fields covering identity, text,
 * timing, classification and optional display colours. Instances compare by value: equals and
 * hashCode cover all fourteen fields, so two events built from the same data are interchangeable
 * as map keys or list entries. withTitle returns a modified copy instead of mutating, which keeps
 * that value identity stable.
 */
package app.widget;

import java.util.Objects;

public final class AgendaEvent {
   public final int      eventId;
   public final String   title;
   public final String   start;
   public final String   end;
   public final int      durationMinutes;
   public final String   category;
   public final String   subCategory;
   public final String   emoji;
   public final String   description;
   public final String   location;
   public final boolean  stamp;
   public final Integer  bgColor;
   public final Integer  borderColor;
   public final Integer  textColor;

   public AgendaEvent(int eventId, String title, String start,
                      String end, int durationMinutes, String category, String subCategory, String emoji, String description,
                      String location, boolean stamp, Integer bgColor, Integer borderColor, Integer textColor) {
      this.eventId   = eventId;
      this.title     = title;
      this.start     = start;
      this.end       = end;
      this.durationMinutes = durationMinutes;
      this.category = category;
      this.subCategory   = subCategory;
      this.emoji        = emoji;
      this.description = description;
      this.location      = location;
      this.stamp        = stamp;
      this.bgColor = bgColor;
      this.borderColor        = borderColor;
      this.textColor   = textColor;
   }

   /**
    * Copies every field except the title into a new event. The argument is left untouched, so
    * callers holding it still see the old title.
    */
   public static AgendaEvent withTitle(AgendaEvent event, String title) {
      return new AgendaEvent(event.eventId, title, event.start, event.end, event.durationMinutes, event.category, event.subCategory, event.emoji, event.description, event.location, event.stamp, event.bgColor, event.borderColor, event.textColor);
   }

   @Override
   public String toString() {
      return "AgendaEvent(id=" + this.eventId + ", title=" + this.title + ", start=" + this.start + ", end=" + this.end + ", dur=" + this.durationMinutes + ", cat=" + this.category + ", subCat=" + this.subCategory + ", emoji=" + this.emoji + ", desc=" + this.description + ", loc=" + this.location + ", stamp=" + this.stamp + ", bgColor=" + this.bgColor + ", borderColor=" + this.borderColor + ", textColor=" + this.textColor + ')';
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (!(obj instanceof AgendaEvent)) {
         return false;
      }
      AgendaEvent agendaEvent = (AgendaEvent) obj;
      // The ints and the boolean use ==. The ten strings call equals on this side, so both events
      // need non-null strings. Only the three colour fields go through Objects.equals and may be
      // null. Start and end are compared as raw text, so equal times written differently count as
      // different.
      return this.eventId == agendaEvent.eventId && this.title.equals(agendaEvent.title) && this.start.equals(agendaEvent.start) && this.end.equals(agendaEvent.end) && this.durationMinutes == agendaEvent.durationMinutes && this.category.equals(agendaEvent.category) && this.subCategory.equals(agendaEvent.subCategory) && this.emoji.equals(agendaEvent.emoji) && this.description.equals(agendaEvent.description) && this.location.equals(agendaEvent.location) && this.stamp == agendaEvent.stamp && Objects.equals(this.bgColor, agendaEvent.bgColor) && Objects.equals(this.borderColor, agendaEvent.borderColor) && Objects.equals(this.textColor, agendaEvent.textColor);
   }

   @Override
   public int hashCode() {
      // Folds the fields in declaration order with the usual multiply-by-31 step, matching the
      // fields equals compares, so equal events always hash alike.
      int hashCode = ((((((((((((((((((((Integer.hashCode(this.eventId) * 31) + this.title.hashCode()) * 31) + this.start.hashCode()) * 31) + this.end.hashCode()) * 31) + Integer.hashCode(this.durationMinutes)) * 31) + this.category.hashCode()) * 31) + this.subCategory.hashCode()) * 31) + this.emoji.hashCode()) * 31) + this.description.hashCode()) * 31) + this.location.hashCode()) * 31) + Boolean.hashCode(this.stamp)) * 31;
      Integer num = this.bgColor;
      // A null colour contributes 0, mirroring how Objects.equals treats two nulls as equal.
      int hashCode2 = (hashCode + (num == null ? 0 : num.hashCode())) * 31;
      Integer num2 = this.borderColor;
      int hashCode3 = (hashCode2 + (num2 == null ? 0 : num2.hashCode())) * 31;
      Integer num3 = this.textColor;
      return hashCode3 + (num3 != null ? num3.hashCode() : 0);
   }
}
