package app.widget;

import java.util.Comparator;

/**
 * Orders the agenda's events. Kind 1 sorts by start time; kind 2 (the events of one slot) by start
 * time, then title.
 */
public final class AgendaEventComparator implements Comparator<AgendaEvent> {
    public final AgendaWidgetService service;
    public final int kind;

    public AgendaEventComparator(AgendaWidgetService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final int compare(AgendaEvent a, AgendaEvent b) {
        int byStart = Integer.compare(AgendaWidgetService.parseClockMinutes(a.start),
                AgendaWidgetService.parseClockMinutes(b.start));
        if (byStart != 0 || kind == 1) {
            return byStart;
        }
        return a.title.compareTo(b.title);
    }
}
