/*
 * Decides whether a reporting event is enabled or disabled for remote reporting, from a
 * configuration that Gson or kotlinx.serialization can read. An event is considered only when its
 * service is listed. The top-level rules are then tried in order, and the first non-null Action
 * wins. Each rule tries its nested rules before falling back to its own action, and a null result
 * means no rule decided.
 */
package fi.selbenix.common.appconfig

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.UnsafeCastKt
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RemoteReporting(
    @SerializedName("services") val services: Collection<String>,
    @SerializedName("filter_rules") @SerialName("filter_rules") @JsonAdapter(RuleDeserializer::class)
    val filterRules: List<Rule>
) {
    /**
     * Example: services ["*"] with one rule Disable/All that holds a child
     * Enable/MessagePrefix("net") gives Enable for the message "net down" and Disable for "disk
     * full".
     */
    fun action(event: RemoteReportingEvent): Action? {
        // "*" matches every service
        if (services.contains("*") ||
            services.contains(event.service)
        ) {
            filterRules.forEach { rule ->
                rule.action(event)?.let { action ->
                    return action
                }
            }
        }
        return null
    }

    @Serializable
    data class Rule(
        val action: Action,
        val matcher: Matcher?,
        @SerialName("filter_rules") val filterRules: List<Rule> = emptyList()
    ) {

        fun action(event: RemoteReportingEvent): Action? {
            // A rule with a null matcher never applies, so its nested rules are never reached
            // either.
            matcher?.let { matcher ->
                if (matcher.matches(event)) {
                    // A matching child overrides this rule's own action, and children are tried in
                    // list order.
                    filterRules.forEach { rule ->
                        rule.action(event)?.let { childAction ->
                            return childAction
                        }
                    }
                    return action
                }
            }
            return null
        }
    }

    @Serializable(with = ActionSerializer::class)
    sealed class Action {
        data object Enable : Action()
        data object Disable : Action()
    }

    @Serializable(with = MatcherSerializer::class)
    sealed class Matcher {
        data object None : Matcher()
        data object All : Matcher()
        data class MessagePrefix(val messagePrefix: String) : Matcher()
        data class ContextKey(val key: String) : Matcher()
        data class ContextKeyValue(val key: String, val value: String) : Matcher()

        /**
         * Context matchers yield false when the cast of the event context to a map gives null.
         * ContextKeyValue compares the stored value to the string with equals.
         */
        fun matches(event: RemoteReportingEvent): Boolean = when (this) {
            None -> false
            All -> true
            is ContextKey -> UnsafeCastKt.safeUncheckedCast<Map<*, *>>(event.context)
                ?.containsKey(key) == true

            is ContextKeyValue -> UnsafeCastKt.safeUncheckedCast<Map<*, *>>(event.context)
                ?.let { map -> map.containsKey(key) && map[key] == value }
                ?: false

            is MessagePrefix -> event.message.startsWith(messagePrefix)
        }
    }
}
