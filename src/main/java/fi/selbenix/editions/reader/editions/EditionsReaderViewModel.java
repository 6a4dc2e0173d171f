/*
 * Holds one heatmap collector per ViewModel, built for an edition id and bound to the ViewModel's
 * coroutine scope, so collector work launched there is cancelled when the ViewModel is cleared.
 * The nested factory carries the edition id into the constructor, which the default provider
 * cannot supply.
 */
package fi.selbenix.editions.reader.editions;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelKt;
import androidx.lifecycle.ViewModelProvider;

import fi.selbenix.editions.reader.editions.analytics.heatmap.EditionsHeatmapCollector;

public final class EditionsReaderViewModel extends ViewModel {
    public static final int $stable = 8;
    private final EditionsHeatmapCollector heatmapCollector;

    public static final class Factory implements ViewModelProvider.Factory {
        public static final int $stable = 0;
        private final String editionId;

        public Factory(String editionId) {
            this.editionId = editionId;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // Accepts this class or any supertype of it, such as ViewModel itself; any other
            // requested class throws.
            if (modelClass.isAssignableFrom(EditionsReaderViewModel.class)) {
                return (T) new EditionsReaderViewModel(this.editionId);
            }
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }

    public EditionsReaderViewModel(String editionId) {
        // Built once here, so the collector lives exactly as long as this ViewModel instance.
        this.heatmapCollector = new EditionsHeatmapCollector(editionId, ViewModelKt.getViewModelScope(this));
    }

    public final EditionsHeatmapCollector getHeatmapCollector() {
        return this.heatmapCollector;
    }
}
