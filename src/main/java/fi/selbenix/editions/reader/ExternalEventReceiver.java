/*
 * Turns local broadcasts with the close-edition action into CloseEdition events on an observable
 * stream. The receiver registers itself in the constructor, and onDestroy both completes the
 * stream and unregisters it. Each event carries the set of UUIDs named in the broadcast, or null
 * when the broadcast names none.
 */
package fi.selbenix.editions.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fi.selbenix.rxjava.Observable;
import fi.selbenix.rxjava.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import kotlin.collections.CollectionsKt;

public final class ExternalEventReceiver {
    public static final int $stable = 8;
    private final Observable<ExternalEvent> events;
    private final PublishSubject<ExternalEvent> eventPublisher;
    private final LocalBroadcastManager localBroadcastManager;
    private final BroadcastReceiver broadcastReceiver;

    public ExternalEventReceiver(Context context) {
        PublishSubject<ExternalEvent> create = PublishSubject.create();
        this.eventPublisher = create;
        this.events = create;
        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(context);
        this.localBroadcastManager = instance;
        this.broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context2, Intent intent) {
                // A null intent or any other action is ignored, even though the filter already
                // restricts the action.
                if (intent != null && EditionsReader.ACTION_CLOSE_EDITION.equals(intent.getAction())) {
                    Set<UUID> uuids = null;
                    // A missing extra leaves the set null. Duplicate strings collapse into one set
                    // entry. A malformed string makes UUID.fromString throw inside onReceive.
                    String[] stringArrayExtra = intent.getStringArrayExtra(EditionsReader.EXTRA_UUIDS_TO_CLOSE);
                    if (stringArrayExtra != null) {
                        ArrayList<UUID> arrayList = new ArrayList<>(stringArrayExtra.length);
                        for (String uuidString : stringArrayExtra) {
                            arrayList.add(UUID.fromString(uuidString));
                        }
                        uuids = CollectionsKt.toSet(arrayList);
                    }
                    ExternalEventReceiver.this.eventPublisher.onNext(new ExternalEvent.CloseEdition(uuids));
                }
            }
        };
        this.localBroadcastManager.registerReceiver(this.broadcastReceiver, new IntentFilter(EditionsReader.ACTION_CLOSE_EDITION));
    }

    public final Observable<ExternalEvent> getEvents() {
        return this.events;
    }

    /**
     * Completes the stream first so subscribers see termination, then unregisters so no further
     * broadcasts arrive.
     */
    public final void onDestroy() {
        this.eventPublisher.onComplete();
        this.localBroadcastManager.unregisterReceiver(this.broadcastReceiver);
    }
}
