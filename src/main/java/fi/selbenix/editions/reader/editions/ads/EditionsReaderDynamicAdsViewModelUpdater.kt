/*
 * Inserts a pair of dynamic ad spreads from the provider into the reader's spreads and rearranges
 * or removes them as the user navigates. Each handleNavigation call reads the currently published
 * model, edits a copy of its spreads and publishes a new copy of originalViewModel through the
 * state flow, which collectors observe via viewModelSharedFlow. Between calls, the DynamicAdsState
 * lists carry the inserted pair and the pair the user has landed on. While nothing is inserted,
 * navigation offers an insertion point; once a seen pair is no longer next to the current page, it
 * is removed and both lists are cleared, which reopens insertion.
 */
package fi.selbenix.editions.reader.editions.ads

import fi.selbenix.editions.reader.editions.EditionsAd
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.EditionsSpreadModel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class EditionsReaderDynamicAdsViewModelUpdater(
    private val originalViewModel: EditionsReaderModel,
    private val currentViewModel: EditionsReaderModel = originalViewModel,
    private val dynamicAdProvider: EditionsDynamicAdProviderInterface,
    private val state: DynamicAdsState = DynamicAdsState()
) {
    /**
     * Starts from currentViewModel, which defaults to originalViewModel, so a restored updater can
     * resume from an already modified list.
     */
    private val viewModelMutableStateFlow = MutableStateFlow(currentViewModel)

    val viewModelSharedFlow: SharedFlow<EditionsReaderModel> = viewModelMutableStateFlow.asSharedFlow()

    /**
     * A neighbour counts only if it belongs to the pair; a null neighbour at either end of the
     * list never matches.
     */
    private fun adIsContiguous(ad: InsertedAd, currentSpreadModel: EditionsSpreadModel?, nextSpreadModel: EditionsSpreadModel?): Boolean {
        return ((currentSpreadModel != null) && (currentSpreadModel.id in ad.spreadIds)) || ((nextSpreadModel != null) && (nextSpreadModel.id in ad.spreadIds))
    }

    private fun adSpreadHasBeenSeen(spreadModel: EditionsSpreadModel): Boolean {
        return state.adsSawByTheUser.any { spreadModel.id in it.spreadIds }
    }

    /**
     * Indexes originalViewModel rather than the published list. For A,B,C,D at position 1, the
     * left ad goes to index 1 giving A,L,B,C,D, and the right ad goes to index 3 because 3 < 4,
     * giving A,L,B,R,C,D.
     */
    private fun opportunityToInsertAd(position: Int) {
        val spread = originalViewModel.spreads[position]
        // Compared with true so that a null flag still allows an ad.
        if (spread.noAdsAfter == true) {
            return
        }
        // With no flight nothing is recorded, so the next navigation offers insertion again.
        val nextFlight = dynamicAdProvider.nextFlight()
        if (nextFlight != null) {
            val newSpreads = originalViewModel.spreads.toMutableList()
            val leftAd = EditionsSpreadModel.Ad(EditionsAd.Dynamic(nextFlight))
            val rightAd = EditionsSpreadModel.Ad(EditionsAd.Dynamic(nextFlight))
            if (position > 0) {
                newSpreads.add(position, leftAd)
                if (position + 2 < newSpreads.size - 1) {
                    newSpreads.add(position + 2, rightAd)
                }
            } else if (position + 1 < newSpreads.size - 1) {
                newSpreads.add(position + 1, rightAd)
            }

            // Both ads are recorded even if the right one was not placed because it would have
            // landed at or past the last index.
            state.insertedAds.add(InsertedAd(leftAd, rightAd))
            viewModelMutableStateFlow.value = originalViewModel.copy(spreads = newSpreads)
        }
    }

    /**
     * Reads the published list; returns null at the first page.
     */
    private fun spreadToTheLeft(pageIndex: Int): EditionsSpreadModel? {
        if(pageIndex > 0)
            return viewModelMutableStateFlow.value.spreads[pageIndex-1]

        return null
    }

    /**
     * Returns null at the last page.
     */
    private fun spreadToTheRight(pageIndex: Int): EditionsSpreadModel? {
        if(pageIndex < viewModelMutableStateFlow.value.spreads.size -1)
            return viewModelMutableStateFlow.value.spreads[pageIndex+1]

        return null
    }

    fun handleNavigation(pageIndex: Int) {
        var currentInsertedAd : InsertedAd? = null

        if (state.insertedAds.isEmpty()){
            opportunityToInsertAd(pageIndex)
            return
        }

        val spreadsList = viewModelMutableStateFlow.value.spreads.toMutableList()
        // pageIndex refers to the published list, which may already contain ad spreads.
        val currentSpread = spreadsList[pageIndex]
        if ( (currentSpread.isAd)) {
            // An ad page that was already seen leaves currentInsertedAd null, so the call changes
            // nothing.
            if (!adSpreadHasBeenSeen(currentSpread)) {
                // Stepping on an ad page that hasn't been seen yet
                currentInsertedAd = state.insertedAds.find { currentSpread.id in it.spreadIds }
            }
        } else {
            // Only the first seen pair is checked. If neither neighbour belongs to it, its
            // remaining spreads are dropped and the state is reset.
            if (state.adsSawByTheUser.isNotEmpty()) {
                val aux = state.adsSawByTheUser.first()
                if (!adIsContiguous(aux, spreadToTheLeft(pageIndex), spreadToTheRight(pageIndex))
                ) {
                    spreadsList.removeAll { it.id in aux.spreadIds }
                    state.adsSawByTheUser.clear()
                    state.insertedAds.clear()

                    viewModelMutableStateFlow.value = originalViewModel.copy(spreads = spreadsList)

                    return
                }
            } else if (state.insertedAds.isNotEmpty()) {
                // Shift the insertion index by the ad pages that precede the current page
                var pi = pageIndex
                // Removing the ads shifts later pages left. From A,L,B,R,C,D at pageIndex 4 (C),
                // pi becomes 2 and the list becomes A,B,L,C,D. The right ad is not re-added
                // because index 4 is not below size-1=4.
                spreadsList.forEachIndexed { index, spread ->
                    if (spread.id in state.insertedAds.first().spreadIds && index < pageIndex) {
                        pi -= 1
                    }
                }

                spreadsList.removeAll { it.id in state.insertedAds.first().spreadIds }

                // At pi 0 there is no room for a left ad, so only the right ad follows the first
                // page.
                if (pi > 0) {
                    spreadsList.add(
                        pi,
                        state.insertedAds.first().leftAd
                    )

                    if ((pi + 2) < spreadsList.size - 1 ) {
                        spreadsList.add(
                            pi + 2,
                            state.insertedAds.first().rightAd
                        )
                    }
                } else {

                    if ((pi + 1) < spreadsList.size - 1 ) {
                        spreadsList.add(
                            pi + 1,
                            state.insertedAds.first().rightAd
                        )
                    }
                }

                viewModelMutableStateFlow.value = originalViewModel.copy(spreads = spreadsList)

                return
            }
        }

        // Landing on an unseen ad removes its partner so only the landed ad stays, and records the
        // pair as seen.
        currentInsertedAd?.let { unlockedAd ->
            val spreadToRemove = unlockedAd.other(currentSpread)
            spreadsList.removeAll{ editionsSpreadModel -> editionsSpreadModel.id == spreadToRemove.id}
            state.adsSawByTheUser.add(unlockedAd)

            viewModelMutableStateFlow.value = originalViewModel.copy(spreads = spreadsList)
        }
    }
}
