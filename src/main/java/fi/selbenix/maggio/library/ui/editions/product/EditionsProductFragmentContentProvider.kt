/*
 * Builds the edition list model for a product screen and publishes it on contentFlow. Each
 * emission of the standalone update flow rebuilds the whole model from per-year, per-month edition
 * counts, and only the first two sections get their editions fetched. Expanding a section, or
 * asking for the section that holds an edition, reruns updateContent with that section. That call
 * patches only the matching empty sections of previousModel and emits Update instead of New.
 * previousModel is the state shared between full rebuilds and these partial updates.
 */
package fi.selbenix.maggio.library.ui.editions.product

import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.EditionProvider
import fi.selbenix.editions.editionAsync
import fi.selbenix.editions.editionCountsAsync
import fi.selbenix.editions.nextAsync
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.util.dateRangeForMonth
import fi.selbenix.maggio.library.util.dateRangeForYear
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TreeMap
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class EditionsProductFragmentContentProvider(
    private val productTags: List<String>,
    private val editionsStandalone: EditionsStandalone,
    private val lifecycleScope: CoroutineScope,
    locale: Locale,
) {
    /**
     * "LLLL" gives the stand-alone month name, so month section titles read like a month name
     * followed by the year.
     */
    private val dateFormatterMonths = SimpleDateFormat("LLLL yyyy", locale)
    private val dateFormatterYears = SimpleDateFormat("yyyy", locale)

    /**
     * Names the section a caller wants loaded; a null month stands for a whole-year section.
     */
    data class ExpandedSection(val year: Int, val month: Int?) {
        companion object {
            fun fromEditionsSection(
                section: EditionsSection,
            ): ExpandedSection = ExpandedSection(section.year, section.month)
        }
    }

    /**
     * Last non-null model, which updateModel patches; it stays unchanged when a rebuild yields
     * null.
     */
    private var previousModel: EditionsProductModel? = null

    /**
     * With no replay and no extra buffer, emit suspends until current collectors take the value,
     * and a value emitted with no collectors is dropped.
     */
    private val contentMutableFlow = MutableSharedFlow<EditionsProductModelUpdate>()
    val contentFlow: SharedFlow<EditionsProductModelUpdate> = contentMutableFlow.asSharedFlow()

    init {
        // Any emission of updateFlow causes a full rebuild, because updateContent gets no expanded
        // sections.
        editionsStandalone
            .updateFlow
            .onEach { updateContent() }
            .launchIn(lifecycleScope)
    }

    private suspend fun createModel(provider: EditionProvider): EditionsProductModel? {
        // Fetch edition counts
        val editionCounts = provider.editionCountsAsync(productTags)
        if (editionCounts.isEmpty()) {
            Log.warn { "Got an empty edition count map" }
            return null
        }

        // Sort them descending
        val yearMap: TreeMap<String, Map<String, Int>> = TreeMap(Comparator { o1, o2 -> o2.compareTo(o1) })
        yearMap.putAll(editionCounts)

        // Then go through them one year at a time. If a years' amount of publications per month is small enough,
        // use it for the whole year. Otherwise split it into months, newest first.
        var currentRow = 0
        val sections = ArrayList<EditionsSection>()
        for ((year, monthCounts) in yearMap) {
            val sortedMonthMap: TreeMap<String, Int> = TreeMap(Comparator<String> { o1, o2 -> o2.compareTo(o1) })
            sortedMonthMap.putAll(monthCounts)

            val total = sortedMonthMap.values.sum()
            val count = sortedMonthMap.keys.size
            if (count == 0) {
                Log.error { "Got zero month count" }
                return null
            }

            // Integer division decides the split: for example, 30 editions over 4 months gives 7,
            // which is above 5, so each month gets its own section; 20 over 4 gives 5, so the year
            // stays a single section.
            if (total / count > 5) {
                for (month in sortedMonthMap.keys) {
                    // currentRow < 2 means only the first two sections overall fetch editions;
                    // later ones start empty and are loaded by updateModel on expansion.
                    sections.add(sectionForMonth(year.toInt(), month.toInt(), provider, currentRow < 2))
                    currentRow++
                }
            } else {
                sections.add(sectionForYear(year.toInt(), provider, currentRow < 2))
                currentRow++
            }
        }

        // Take the newest edition out of the first section to be shown on its own.
        val mutableSections = ArrayList(sections)
        // The first section is always fetched, so if its fetch failed or returned nothing, the
        // whole model is null.
        val latestSection = mutableSections.firstOrNull() ?: return null
        val mutableLatestEditions = latestSection.editions.toMutableList()
        val latestEdition = mutableLatestEditions.removeFirstOrNull() ?: return null
        // If the latest edition was the section's only one, the section is dropped rather than
        // left empty, where it would look collapsed.
        if (mutableLatestEditions.isNotEmpty()) {
            mutableSections[0] = latestSection.copy(editions = mutableLatestEditions)
        } else {
            mutableSections.removeFirstOrNull()
        }

        return EditionsProductModel(latestEdition, mutableSections)
    }

    private suspend fun sectionForMonth(
        year: Int,
        month: Int,
        provider: EditionProvider,
        fetch: Boolean = true,
    ): EditionsSection {
        val (start, end) = dateRangeForMonth(year, month)

        val editions = if (fetch) {
            // Only the first page of the paginator is read. Any failure is logged and gives an
            // empty list, leaving the section to be fetched again when expanded.
            runCatching {
                val paginator = provider.editions(productTags, start, end)
                val page = paginator.nextAsync()
                page.editions.sortedByDescending { it.date }
            }.onFailure { throwable ->
                Log.warn(throwable)
            }.getOrDefault(emptyList())
        } else {
            emptyList()
        }

        // The title comes from the start of the month's date range.
        return EditionsSection(requireNotNull(dateFormatterMonths.format(start)), editions, year, month)
    }

    private suspend fun sectionForYear(year: Int, provider: EditionProvider, fetch: Boolean = true): EditionsSection {
        val (start, end) = dateRangeForYear(year)

        val editions = if (fetch) {
            runCatching {
                val paginator = provider.editions(productTags, start, end)
                val page = paginator.nextAsync()
                page.editions.sortedByDescending { it.date }
            }.onFailure { throwable ->
                Log.warn(throwable)
            }.getOrDefault(emptyList())
        } else {
            emptyList()
        }

        // A null month marks this as a year section for ExpandedSection matching.
        return EditionsSection(requireNotNull(dateFormatterYears.format(start)), editions, year, null)
    }

    private suspend fun updateContent(additionalExpandedSections: List<ExpandedSection> = emptyList()) {
        val provider = editionsStandalone.editions.editionProvider

        // A full rebuild happens when no expansion is asked for, or when there is no earlier model
        // to patch.
        val model = if (additionalExpandedSections.isEmpty() || previousModel == null) {
            createModel(provider)
        } else {
            updateModel(checkNotNull(previousModel), additionalExpandedSections, provider)
        }

        if (model != null) {
            previousModel = model

            // New tells collectors to replace the list, while Update marks an expansion of the
            // current one.
            if (additionalExpandedSections.isEmpty()) {
                contentMutableFlow.emit(EditionsProductModelUpdate.New(model))
            } else {
                contentMutableFlow.emit(EditionsProductModelUpdate.Update(model))
            }
        } else {
            // A failed rebuild still emits, so collectors can show an empty state.
            contentMutableFlow.emit(EditionsProductModelUpdate.New(null))
        }
    }

    private suspend fun updateModel(
        model: EditionsProductModel,
        additionalExpandedSections: List<ExpandedSection>,
        provider: EditionProvider,
    ): EditionsProductModel {
        val mutableSections = ArrayList<EditionsSection>()
        for (currentSection in model.sections) {
            // A collapsed section has no editions yet; load it when it is in the list of expanded sections
            val isCollapsed = currentSection.editions.isEmpty() &&
                    additionalExpandedSections
                .any { expandedSection ->
                    expandedSection.year == currentSection.year &&
                            (currentSection.month == null || expandedSection.month == currentSection.month)
                }

            mutableSections.add(
                if (isCollapsed) {
                    if (currentSection.month != null) {
                        sectionForMonth(currentSection.year, currentSection.month, provider)
                    } else {
                        sectionForYear(currentSection.year, provider)
                    }
                } else {
                    currentSection
                }
            )
        }

        // copy keeps latestEdition as it was, so an expansion never changes the highlighted
        // edition.
        return model.copy(sections = mutableSections)
    }

    /**
     * The returned Job lets the caller wait for or cancel the reload.
     */
    fun updateWithExpandedSection(section: EditionsSection): Job =
        launchWithOuterScope(lifecycleScope) {
            updateContent(listOf(ExpandedSection.fromEditionsSection(section)))
        }

    fun updateWithSectionContainingEdition(uuid: UUID): Job =
        launchWithOuterScope(lifecycleScope) {
            val edition = editionsStandalone.editions.editionProvider.editionAsync(uuid)
            // An unknown uuid gives null, and then nothing is reloaded or emitted.
            edition?.let {
                val calendar = GregorianCalendar()
                calendar.time = edition.date

                val year = calendar.get(Calendar.YEAR)
                // Calendar.MONTH is zero-based, so March gives 2 and becomes 3 here. The default
                // time zone of GregorianCalendar decides the year and month.
                val month = calendar.get(Calendar.MONTH) + 1

                updateContent(listOf(ExpandedSection(year, month)))
            }
        }
}
