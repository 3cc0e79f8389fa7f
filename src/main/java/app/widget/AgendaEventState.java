/*
 * Wraps one AgendaEvent as an agenda item whose equality is the event's equality. equals accepts a
 * null event through Objects.equals, but hashCode calls the event directly, so hashing needs a
 * non-null event.
 */
package app.widget;

import java.util.Objects;

public final class AgendaEventState extends AgendaItem {
   public final AgendaEvent event;

   public AgendaEventState(AgendaEvent agendaEvent) {
      super();
      this.event = agendaEvent;
   }

   @Override
   public String toString() {
      return "Event(event=" + this.event + ')';
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (!(obj instanceof AgendaEventState)) {
         return false;
      }
      AgendaEventState agendaEventState = (AgendaEventState) obj;
      return Objects.equals(this.event, agendaEventState.event);
   }

   @Override
   public int hashCode() {
      return this.event.hashCode();
   }
}
