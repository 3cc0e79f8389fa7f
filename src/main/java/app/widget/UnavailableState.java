/*
 * Stateless marker item: all instances are equal, share one constant hash and print a fixed
 * agenda-unavailable message.
 */
package app.widget;

public final class UnavailableState extends AgendaItem {
   @Override
   public boolean equals(Object other) {
      return this == other || other instanceof UnavailableState;
   }

   @Override
   public int hashCode() {
      return 520319186;
   }

   @Override
   public String toString() {
      return "Message(text=Agenda momentan\u00e9ment indisponible)";
   }
}
