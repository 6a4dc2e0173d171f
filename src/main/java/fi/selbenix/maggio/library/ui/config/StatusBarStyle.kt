package fi.selbenix.maggio.library.ui.config

public enum class StatusBarStyle {
    LightAppearance,
    DarkAppearance,
    Default,
    ;

    /**
     * fromString accepts only these three lowercase names; null or anything else throws
     * IllegalArgumentException.
     */
    public companion object {
        // The config names the status bar icon color: black icons mean a light appearance.
        public fun fromString(name: String?): StatusBarStyle =
            when (name) {
                "black" -> LightAppearance
                "white" -> DarkAppearance
                "default" -> Default
                else -> throw IllegalArgumentException("Unknown value: $name")
            }
    }
}
