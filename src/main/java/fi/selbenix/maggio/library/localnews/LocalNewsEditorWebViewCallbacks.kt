/*
 * Maps the fixed callback URLs that the editor page navigates to onto close or open-editor
 * actions, with every other URL becoming UNKNOWN.
 */
package fi.selbenix.maggio.library.localnews

internal class LocalNewsEditorWebViewCallbacks private constructor() {

    enum class Callback {
        CLOSE_VIEW,
        OPEN_EDITOR,
        UNKNOWN
    }

    companion object {
        /**
         * The match is exact, so any extra query string or trailing slash gives UNKNOWN.
         */
        fun onCallback(url: String) = when (url) {
            "maggio-callback:///skip-screen" -> {
                Callback.CLOSE_VIEW
            }
            "maggio-callback:///local_feed_editor" -> {
                Callback.OPEN_EDITOR
            }
            else -> {
                Callback.UNKNOWN
            }
        }
    }
}
