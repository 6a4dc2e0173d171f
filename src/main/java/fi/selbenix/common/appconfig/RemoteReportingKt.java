/*
 * Decides whether a remote-reporting event should be sent, based on a collection of
 * RemoteReporting configurations.
 */
package fi.selbenix.common.appconfig;

import java.util.Collection;
import java.util.Iterator;

public final class RemoteReportingKt {

    public static final boolean shouldAcceptRemoteReportingEvent(Collection<RemoteReporting> collection, String category, String message, Object context) {
        // Wraps the category, message and context into a RemoteReportingEvent and applies the same
        // decision.
        return shouldAcceptRemoteReportingEvent(collection, new RemoteReportingEvent(category, message, context));
    }

    public static final boolean shouldAcceptRemoteReportingEvent(Collection<RemoteReporting> collection, RemoteReportingEvent event) {
        Object found;
        // The first configuration that yields an action decides; without one the event is accepted
        Iterator<RemoteReporting> it = collection.iterator();
        while (true) {
            if (!it.hasNext()) {
                found = null;
                break;
            }
            found = it.next().action(event);
            if (found != null) {
                break;
            }
        }
        RemoteReporting.Action action = (RemoteReporting.Action) found;
        if (action == null) {
            return true;
        }
        // For example, if the configurations return [null, Disable], the loop stops at Disable and
        // the result is false; an empty collection gives true.
        return action instanceof RemoteReporting.Action.Enable;
    }
}
