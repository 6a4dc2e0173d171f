/*
 * Sends one event to several EventWriter instances, in the collection's iteration order. The
 * collection is kept by reference and not copied, so later changes to it change who receives
 * events, and an empty collection makes write do nothing.
 */
package fi.selbenix.editions.internal.event;

import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.analytics.EventWriter;

import java.util.Collection;
import java.util.Iterator;

public final class MultiEventWriter implements EventWriter {
    public static final int $stable = 8;
    private final Collection<EventWriter> writers;

    public MultiEventWriter(Collection<? extends EventWriter> collection) {
        this.writers = (Collection<EventWriter>) collection;
    }

    @Override // fi.selbenix.common.analytics.EventWriter
    public void write(Event event) {
        Iterator<EventWriter> it = this.writers.iterator();
        while (it.hasNext()) {
            // An exception from one writer ends the loop, so the writers after it do not receive
            // that event.
            it.next().write(event);
        }
    }
}
