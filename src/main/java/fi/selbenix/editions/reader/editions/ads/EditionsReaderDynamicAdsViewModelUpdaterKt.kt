/*
 * Keeps a DynamicAdsState across recomposition and saved-state restores through rememberSaveable,
 * relying on its Parcelable implementation, and wraps it in a new updater on every call.
 */
@file:JvmName("EditionsReaderDynamicAdsViewModelUpdaterKt")

package fi.selbenix.editions.reader.editions.ads

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

import fi.selbenix.editions.reader.editions.EditionsReaderModel

@Composable
fun rememberDynamicAdsViewModelUpdater(
    originalViewModel: EditionsReaderModel,
    currentViewModel: EditionsReaderModel,
    ads: EditionsDynamicAdProviderInterface,
): EditionsReaderDynamicAdsViewModelUpdater {
    // The updater mutates this object's lists in place, so each new updater continues with the
    // same inserted and seen pairs.
    var dynamicAdsState by rememberSaveable { mutableStateOf(DynamicAdsState()) }

    return EditionsReaderDynamicAdsViewModelUpdater(originalViewModel, currentViewModel, ads, dynamicAdsState)
}
