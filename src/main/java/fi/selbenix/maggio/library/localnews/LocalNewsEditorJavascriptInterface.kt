package fi.selbenix.maggio.library.localnews

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import fi.selbenix.common.Log
import org.json.JSONException
import org.json.JSONObject

/**
 * The local news editor page's messages to the app, posted as JSON
 * `{"name": "save_id_list", "payload": ["feed-id", ...]}`: the ids of the feeds picked, in order.
 *
 * @Warning: changing method names will break the web Javascript
 */
class LocalNewsEditorJavascriptInterface(private val listener: Listener) {

    private val handler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun postMessage(content: String) {
        try {
            val json = JSONObject(content)
            when (val name = json.getString("name")) {
                "save_id_list" -> {
                    val payload = json.getJSONArray("payload")
                    val ids = Array(payload.length()) { payload.getString(it) }
                    handler.post { listener.onSaveIdList(ids) }
                }

                else -> Log.warn("Cannot handle local news editor message $name: $content")
            }
        } catch (e: JSONException) {
            Log.error(e)
        }
    }

    interface Listener {
        fun onSaveIdList(idList: Array<String>)
    }
}
