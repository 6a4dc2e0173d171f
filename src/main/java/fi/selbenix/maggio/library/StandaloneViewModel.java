/*
 * Holds the latest window insets as a StateFlow that starts at and resets to Insets.NONE; writers
 * use setInsets and clear, while readers only get the read-only view from getInsets.
 */
package fi.selbenix.maggio.library;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.lifecycle.ViewModel;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class StandaloneViewModel extends ViewModel {
    private final MutableStateFlow<Insets> _insets = StateFlowKt.MutableStateFlow(Insets.NONE);
    private final StateFlow<Insets> insets = FlowKt.asStateFlow(_insets);

    public StateFlow<Insets> getInsets() {
        return insets;
    }

    public void setInsets(@NonNull Insets insets) {
        _insets.setValue(insets);
    }

    public void clear() {
        _insets.setValue(Insets.NONE);
    }
}
