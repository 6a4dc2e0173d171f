/*
 * Sends a "close_edition" broadcast through LocalBroadcastManager, so only receivers registered
 * with that manager inside this process get it. The constructor binds to the manager for the given
 * Context. sendCloseEdition turns the UUID set into a string array and stores it in the
 * "uuids_to_close" extra.
 */
package fi.selbenix.editions.internal.util;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import kotlin.collections.CollectionsKt;

public final class EditionExternalEventBroadcaster {
    public static final int $stable = 8;
    private final LocalBroadcastManager localBroadcastManager;

    public EditionExternalEventBroadcaster(Context context) {
        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(context);
        this.localBroadcastManager = instance;
    }

    public final void sendCloseEdition(Set<UUID> set) {
        Intent intent = new Intent("close_edition");
        // An empty set sends the intent with no extra at all, so receivers see a missing extra,
        // not an empty array.
        if (!set.isEmpty()) {
            Iterable iterable = set;
            // Sizes the list to the set's size. collectionSizeOrDefault uses 10 only for iterables
            // that are not collections.
            ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
            Iterator it = iterable.iterator();
            while (it.hasNext()) {
                arrayList.add(((UUID) it.next()).toString());
            }
            intent.putExtra("uuids_to_close", (String[]) arrayList.toArray(new String[0]));
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }
}
