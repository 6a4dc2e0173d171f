/*
 * Pairs a layout name with the styling content it defines.
 */
package fi.selbenix.common.appconfig.n3k

data class FragmentLayout(val name: String, val content: StylingContentNode)
