package app.widget;

/**
 * One row of the agenda widget: a time slot, an event, or the unavailable message.
 */
public abstract class AgendaItem {
}
