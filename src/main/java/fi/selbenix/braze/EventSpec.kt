/*
 * Maps trigger names to a Braze event and its parameter templates.
 */
package fi.selbenix.braze

data class EventSpec(val triggers: List<String>, val event: String, val parameters: Map<String, String>)
