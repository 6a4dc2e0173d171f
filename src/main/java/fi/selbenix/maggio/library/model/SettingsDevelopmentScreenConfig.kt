/*
 * Development settings screen model: an ordered list of items, each plain text or a button, both
 * carrying display text and a script.
 */
package fi.selbenix.maggio.library.model

data class SettingsDevelopmentScreenConfig(
    val items: List<Item>,
) {

    sealed interface Item {
        val text: String
        val script: String

        data class Text(
            override val text: String,
            override val script: String,
        ) : Item

        data class Button(
            override val text: String,
            override val script: String,
        ) : Item
    }
}
