/*
 * Turns ViewPager callbacks into section-front analytics. Non-idle scroll-state changes are
 * collected between selections, and scroll offsets set the swipe direction. onPageSelected then
 * classifies the collected sequence as no gesture, a tap or a swipe, and posts an open event and a
 * navigation event for the selected tab config. The list is cleared on every handled selection, so
 * each classification sees only the changes since the previous page.
 */
package fi.selbenix.maggio.library.ui

import androidx.viewpager.widget.ViewPager
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTracker
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.UIEventHelperKt
import fi.selbenix.maggio.library.model.TabConfigurationProvider

public class LibraryViewPagerEventWriter(private val tabConfigurationProvider: TabConfigurationProvider) :
    ViewPager.OnPageChangeListener {
    /**
     * Compared with the next nonzero offset to decide the swipe direction.
     */
    private var previousOffset: Float = 0.0f
    /**
     * Holds only DRAGGING (1) and SETTLING (2), because IDLE is filtered out in
     * onPageScrollStateChanged.
     */
    private val stateChangeList = arrayListOf<Int>()
    private var swipeType: Gesture = Gesture.NONE

    public data class SectionFrontOpenEventInfo(val gesture: Gesture, val tabIdentifier: String, val sectionName: String, val analyticsData: String?)


    private val screenTracker = Provider.static.screenTracker

    private val previousAnalyticsDataTracker: PreviousScreenAnalyticsDataTracker?
        get() = Provider.async?.previousScreenAnalyticsDataTracker

    private fun postOnSectionFrontOpen(info: SectionFrontOpenEventInfo) {
        // Data class equality drops an event that has the same gesture, identifier, name and
        // analytics data as the last one. The last event lives in the companion object, so this
        // check spans all instances.
        if (info == lastUniqueSectionFrontOpenEventInfo) return
        lastUniqueSectionFrontOpenEventInfo = info
        UIEventHelperKt.onSectionFrontOpen(info.gesture, info.tabIdentifier, info.sectionName, info.analyticsData)
    }

    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager.SCROLL_STATE_IDLE) return
        stateChangeList.add(state)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // A zero offset at rest is ignored, so the last direction stays in effect.
        if (positionOffset <= 0.0f) return
        // Example: offsets 0.2 then 0.5 give LEFT_SWIPE; 0.5 then 0.3 give RIGHT_SWIPE.
        if (previousOffset < positionOffset) {
            swipeType = Gesture.LEFT_SWIPE
        } else {
            swipeType = Gesture.RIGHT_SWIPE
        }
        previousOffset = positionOffset
    }

    override fun onPageSelected(position: Int) {
        tabConfigurationProvider.currentTabConfigurations?.let { tabConfigurations ->
            if (position >= tabConfigurations.size) {
                stateChangeList.clear()
                return
            }

            tabConfigurations[position].let { tabConfig ->
                val tabIdentifier = tabConfig.identifier!!
                // An unnamed tab resets the list and skips screen tracking and all events.
                val name = tabConfig.name ?: run {
                    stateChangeList.clear()
                    return
                }
                val analyticsData = tabConfig.analyticsData

                screenTracker.currentScreenChanged("FrontSectionPageSelected@$tabIdentifier@$position")
                previousAnalyticsDataTracker?.userDidNavigateToScreenWithAnalyticsData(analyticsData)
                previousAnalyticsDataTracker?.currentSectionFrontAnalyticsData = analyticsData

                // No state change gives NONE, [2] gives TAP and [1, 2] gives the recorded
                // swipeType. Any other sequence posts no open event, but onDidNavigateToAppTab
                // still fires.
                if (stateChangeList.isEmpty()) {
                    postOnSectionFrontOpen(SectionFrontOpenEventInfo(Gesture.NONE, tabIdentifier, name, analyticsData))
                } else if (stateChangeList.size == 1) {
                    if (2 == stateChangeList[0]) {
                        postOnSectionFrontOpen(SectionFrontOpenEventInfo(Gesture.TAP, tabIdentifier, name, analyticsData))
                    }
                } else if (stateChangeList.size == 2) {
                    if (1 == stateChangeList[0] && 2 == stateChangeList[1]) {
                        postOnSectionFrontOpen(SectionFrontOpenEventInfo(swipeType, tabIdentifier, name, analyticsData))
                    }
                }
                UIEventHelperKt.onDidNavigateToAppTab(tabIdentifier)
                stateChangeList.clear()
            }
        }
    }

    companion object {
        private var lastUniqueSectionFrontOpenEventInfo: SectionFrontOpenEventInfo? = null
    }
}
