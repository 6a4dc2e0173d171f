package fi.selbenix.maggio.library.ui.editions.product

import fi.selbenix.editions.Edition
import kotlinx.coroutines.flow.SharedFlow

/**
 * A view or adapter showing editions that reports the editions the user taps.
 */
interface EditionTapSource {
    val editionTappedFlow: SharedFlow<Edition>
}
