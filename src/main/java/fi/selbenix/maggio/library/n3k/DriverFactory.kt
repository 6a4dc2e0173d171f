/*
 * Builds, for one view, the Driver that lays a feed out from a layout specification. The
 * constructor holds services kept across calls, and makeDriver takes what belongs to one view.
 * makeDriver first derives the locale, scaler, fonts, date formatters and function environment,
 * then picks a screen layouter, and builds the size, column and placement calculators only once
 * one is found. Every expression context comes from makeContext, so all of them share the same
 * asset access, formatters, fonts, scaler and typeface metrics. The size and placement calculators
 * also share one SharedState and one Analytics, made per driver.
 */
package fi.selbenix.maggio.library.n3k

import android.content.res.Resources
import fi.selbenix.common.NormalClock
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.maggio.library.n3k.functions.roundFunc
import fi.selbenix.maggio.library.news.NewsArticleDateFormatting
import fi.selbenix.maggio.library.util.StringProvider

/**
 * Makes the [Driver] that lays a feed out for one view: the screen layout, the names that the
 * spec's expressions see, and the sizing, column and placement passes.
 */
@Suppress("LongParameterList")
class DriverFactory(
    val dateFormatter: NewsArticleDateFormatting,
    val clock: NormalClock,
    val analytics: EventWriter,
    val typefaceMetrics: TypefaceMetrics,
    val savedArticles: SavedArticles,
    val userState: SharedStateStorage,
    val stringProvider: StringProvider,
) {
    /**
     * Null when no screen layout of the spec holds for the view.
     */
    internal fun makeDriver(
        access: AssetAccess,
        specification: LayoutSpecification,
        log: StylingLog,
        sdkIntegrations: SDKIntegrations,
        feedSectionInfo: FeedSectionInfo,
        windowWidth: Double,
        userIsSignedInProvider: UserIsSignedInProvider,
        viewInfo: ViewInfo,
    ): Driver? {
        val locale = stringProvider.locale
        // screenScale comes from the view and textScale from the system-wide font scale. The
        // rounder below uses screenScale: at 2.0, a position of 10.3 becomes 20.6 before rounding
        // and is then divided by 2 again.
        val scaler = ValueScaler(
            screenScale = viewInfo.scale,
            textScale = Resources.getSystem().configuration.fontScale.toDouble(),
        )
        val fonts = Fonts.make(specification)
        val dateFormatters = DateFormatters.makeFromLayoutSpec(specification, locale)
        val functionEnvironment = LiveFunctionEnvironment(userIsSignedInProvider, locale)
        // Each call makes a new DefaultContext in which only the namespace differs. The size and
        // placement calculators get this lambda so they can build contexts for their own names.
        val makeContext = { namespace: EvaluationNamespace ->
            DefaultContext(
                assetAccess = access,
                dateFormatters = dateFormatters,
                fonts = fonts,
                scaler = scaler,
                namespace = namespace,
                typefaceMetrics = typefaceMetrics,
            )
        }

        // The screen layouts' conditions see the view and the spec's colours.
        val screenNames = makeStandardFunctionsMap(functionEnvironment) + makeColorNames(specification) + ("view" to viewInfo)
        // With Map plus, a later key wins, so "view" replaces a colour or function of the same
        // name. When ScreenLayouter.make returns null, makeDriver stops here and nothing after it
        // is built.
        val screenLayouter = ScreenLayouter.make(specification, windowWidth, makeContext(MapNamespace(screenNames)), log)
            ?: return null

        // This one instance goes to the placement calculator and the Driver, and to items under
        // the name "sharedState".
        val sharedState = SharedState(userState)
        // Inside makeDriver this local shadows the constructor's EventWriter and wraps it.
        val analytics = Analytics(analytics)
        // This needs the screen layouter first, because it reads the layouter's background colour.
        val standardNames = makeStandardNames(
            assetAccess = access,
            dateFormatters = dateFormatters,
            fonts = fonts,
            functionEnvironment = functionEnvironment,
            log = log,
            layoutSpec = specification,
            scaler = scaler,
            screenLayouter = screenLayouter,
            typefaceMetrics = typefaceMetrics,
            backgroundColor = screenLayouter.backgroundColor,
        )
        // Positions are rounded to whole screen pixels.
        val rounder = { value: Double -> roundFunc(value * scaler.screenScale) / scaler.screenScale }
        // These per-item names go only to the size calculator. The placement calculator gets the
        // same services as arguments instead.
        val itemNames = mapOf(
            "analytics" to analytics,
            "root" to screenLayouter,
            "assetPackImages" to EvaluationNamespaceAssetImageLoader(access, scaler),
            "sdkIntegrations" to sdkIntegrations,
            "sharedState" to sharedState,
            "savedArticles" to savedArticles,
            "section" to feedSectionInfo,
            "view" to viewInfo,
        )
        val sizeCalculator = SizeCalculator(
            specification = specification,
            screenLayouter = screenLayouter,
            log = log,
            makeContext = makeContext,
            standardNames = standardNames,
            itemNames = itemNames,
            typefaceMetrics = typefaceMetrics,
            viewInfo = viewInfo,
        )
        val placementCalculator = PlacementCalculator(
            analytics = analytics,
            assetAccess = access,
            dateFormatters = dateFormatters,
            functionEnvironment = functionEnvironment,
            layoutSpec = specification,
            log = log,
            makeContext = makeContext,
            rounder = rounder,
            scaler = scaler,
            screenLayouter = screenLayouter,
            sdkIntegrations = sdkIntegrations,
            sharedState = sharedState,
            typefaceMetrics = typefaceMetrics,
        )
        // The column calculator and the Driver get the same screen layouter as the sizing and
        // placement passes.
        return Driver(
            columnCalc = ColumnPositionCalculator(screenLayouter),
            log = log,
            placementCalculator = placementCalculator,
            screenLayouter = screenLayouter,
            sharedState = sharedState,
            sizeCalculator = sizeCalculator,
        )
    }
}
