package fi.selbenix.maggio.library.news

/** A view that is handed out again after use: views with the same identifier are interchangeable. */
interface ReusableObject {
    val reuseIdentifier: String

    /** Resets the state left from the previous use. */
    fun prepareForReuse()
}
