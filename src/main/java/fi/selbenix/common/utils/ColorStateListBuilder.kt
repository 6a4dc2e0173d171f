/*
 * Collects state-and-colour pairs in insertion order and turns them into a ColorStateList, where
 * the first matching state wins, so a wildcard entry should be added last.
 */
package fi.selbenix.common.utils

import android.content.res.ColorStateList
import android.util.StateSet

class ColorStateListBuilder {

    companion object {
        fun build(block: ColorStateListBuilder.() -> Unit): ColorStateList {
            val builder = ColorStateListBuilder()
            builder.block()
            return builder.build()
        }
    }

    private val states: MutableList<Pair<IntArray, Int>> = ArrayList()

    /**
     * A null state stores StateSet.WILD_CARD, which matches any state.
     */
    fun addState(state: Int? = null, color: Int) {
        states.add(Pair(state?.let { intArrayOf(it) } ?: StateSet.WILD_CARD, color))
    }

    fun build(): ColorStateList {
        return ColorStateList(
            states.map { it.first }.toTypedArray(),
            states.map { it.second }.toIntArray()
        )
    }
}
