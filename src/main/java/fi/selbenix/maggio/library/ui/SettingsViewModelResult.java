/*
 * Result of producing a settings view model. New carries only the model. Updated also carries the
 * indexes of the entries that changed. Both variants expose the model through getViewModel.
 */
package fi.selbenix.maggio.library.ui;

import java.util.List;

public interface SettingsViewModelResult {

    public final class Updated implements SettingsViewModelResult {
        public static final int $stable = 8;
        private final List<Integer> updatedIndexes;
        private final SettingsViewModel viewModel;

        public Updated(SettingsViewModel viewModel, List<Integer> updatedIndexes) {
            this.viewModel = viewModel;
            this.updatedIndexes = updatedIndexes;
        }

        public final List<Integer> getUpdatedIndexes() {
            return this.updatedIndexes;
        }

        @Override
        public SettingsViewModel getViewModel() {
            return this.viewModel;
        }
    }

    public final class New implements SettingsViewModelResult {
        public static final int $stable = 8;
        private final SettingsViewModel viewModel;

        public New(SettingsViewModel viewModel) {
            this.viewModel = viewModel;
        }

        @Override
        public SettingsViewModel getViewModel() {
            return this.viewModel;
        }
    }

    SettingsViewModel getViewModel();
}
