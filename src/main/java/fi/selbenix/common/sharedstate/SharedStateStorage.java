/*
 * Keeps byte-array states by string key in a concurrent map and tells listeners which key changed.
 * set and remove change the map and then emit the key on a shared flow that callers collect
 * through getStatesChanged.
 */
package fi.selbenix.common.sharedstate;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.SharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;

public final class SharedStateStorage {

    private final ConcurrentHashMap<String, byte[]> states;

    private final MutableSharedFlow<String> _statesChanged;

    private final SharedFlow<String> statesChanged;

    public final SharedFlow<String> getStatesChanged() {
        return this.statesChanged;
    }

    public final byte[] get(String key) {
        return states.get(key);
    }

    public final String[] getKeys() {
        Set keySet = states.keySet();
        // Copies the keys at the moment of the call, so later changes to the map do not alter the
        // returned array.
        String[] strArr = (String[])keySet.toArray(new String[0]);
        return strArr;
    }

    public final void remove(final String key) {
        states.remove(key);
        // Emits even when the key was absent, so listeners may see a change for a key that never
        // held a value.
        this._statesChanged.tryEmit(key);
    }

    public final void set(final String key, final byte[] data) {
        byte[] oldState = states.put(key, data);
        if ((oldState == null) || (!Arrays.equals(oldState, data))) {
            // Compares contents with Arrays.equals, so storing an equal array again emits nothing.
            this._statesChanged.tryEmit(key);
        }
    }

    public SharedStateStorage() {
        this.states = new ConcurrentHashMap<>();
        // Replay is 0 and the extra buffer holds 10 keys with DROP_OLDEST. tryEmit therefore never
        // suspends or fails. A slow collector loses the oldest keys, and keys emitted while no one
        // collects are not replayed.
        MutableSharedFlow localmutableSharedFlow = SharedFlowKt.MutableSharedFlow(
                0,
                10,
                BufferOverflow.DROP_OLDEST);
        this._statesChanged = localmutableSharedFlow;
        this.statesChanged = FlowKt.asSharedFlow(localmutableSharedFlow);

    }
}
