/*
 * Emits only the changed state keys that the newest layout output accessed, and drops the previous
 * output's subscription when a new output arrives.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.valueOrNull
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.n3k.LayoutOutput
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapLatest

/**
 * Emits the keys of changed shared states that the latest layout output has accessed.
 */
@OptIn(ExperimentalCoroutinesApi::class)
internal fun Flow<LayoutOutput>.accessedStateChanges(): Flow<String> {
  // The storage is looked up again for every output, and the prior inner flow is cancelled.
  return flatMapLatest { output ->
    val stateStorage = Provider.asyncSingle { it.sharedStateStorage }.valueOrNull()
    // With no storage, nothing is emitted until the next output arrives.
    if (stateStorage != null) {
      stateStorage.statesChanged.filter { output.accessedStateKeys.contains(it) }
    } else emptyFlow()
  }
}
