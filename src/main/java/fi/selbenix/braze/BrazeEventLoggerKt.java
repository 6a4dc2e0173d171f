/*
 * Converts a list of loosely typed maps into EventSpec values in input order. An entry is kept
 * only if it has a non-empty "triggers" list and a non-blank "event" string. Any other entry is
 * logged as a warning and dropped.
 */
package fi.selbenix.braze;

import fi.selbenix.common.Log;
import fi.selbenix.common.UnsafeCastKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.collections.EmptyMap;
import kotlin.text.StringsKt;

public final class BrazeEventLoggerKt {
    static final List<EventSpec> parseEventSpecs(List<? extends Map<?, ?>> list) {
        ArrayList<EventSpec> arrayList = new ArrayList<>();
        for (Map<?, ?> map : list) {
            Object obj = map.get("triggers");
            List triggers = obj != null ? (List) UnsafeCastKt.safeUncheckedCast(obj) : null;
            // An empty triggers list counts as missing, so the entry is skipped below.
            if (triggers != null && triggers.isEmpty()) {
                triggers = null;
            }
            Object obj2 = map.get("event");
            String event = obj2 != null ? (String) UnsafeCastKt.safeUncheckedCast(obj2) : null;
            if (event != null && StringsKt.isBlank(event)) {
                event = null;
            }
            EventSpec eventSpec = null;
            if (triggers != null && event != null) {
                Object obj3 = map.get("parameters");
                Map parameters = obj3 != null ? (Map) UnsafeCastKt.safeUncheckedCast(obj3) : null;
                if (parameters == null) {
                    // Absent parameters are not an error. An entry with only triggers and event
                    // still yields a spec, with an empty parameter map.
                    parameters = EmptyMap.INSTANCE;
                }
                eventSpec = new EventSpec(triggers, event, parameters);
            } else {
                Log.warn(() -> "Braze event spec parsing skipped, missing required fields: " + map);
            }
            if (eventSpec != null) {
                arrayList.add(eventSpec);
            }
        }
        return arrayList;
    }
}
