package fi.selbenix.maggio.library;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.lifecycle.ViewModel;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowImpl;
import kotlinx.coroutines.flow.StateFlowKt;

public final class StandaloneViewModel extends ViewModel {
    /**
     * Starts as Insets.NONE, and clear() restores that value.
     */
    private final MutableStateFlow _insets = StateFlowKt.MutableStateFlow(Insets.NONE);
    private final StateFlow insets = FlowKt.asStateFlow(_insets);

    public StateFlow getInsets() {
        return insets;
    }

    public void setInsets(@NonNull Insets insets) {
        ((StateFlowImpl) _insets).updateState(null, insets);
    }

    /**
     * Resets the insets so later collectors see no insets until setInsets is called again.
     */
    public void clear() {
        ((StateFlowImpl) _insets).updateState(null, Insets.NONE);
    }
}
