/*
 * Receives a broadcast whose extras include a ComponentName for the chosen share target. It
 * reports that target's package name together with the article held in currentArticle.
 */
package fi.selbenix.maggio.library.news.analytics

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.event.UIEventHelperKt
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle

class ArticleShareIntentReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        intent?.extras?.keySet()?.forEach { key ->
            try {
                // Every extra is checked. The safe cast turns any value that is not a
                // ComponentName into null, and that key is skipped.
                val clickedComponent : ComponentName? = intent.extras?.get(key) as? ComponentName
                clickedComponent?.let {
                    UIEventHelperKt.onArticleShared(it.packageName, currentArticle)
                    // After clearing, a second ComponentName extra in the same intent, or a later
                    // broadcast, reports a null article.
                    currentArticle = null
                }
            }
            catch (e:Exception) {
                Log.warn(e)
            }
        }
    }

    companion object {
        /**
         * Process-wide state that onReceive reads and then clears. It holds the article whose
         * share is being reported.
         */
        var currentArticle: NewsArticleFeedArticle? = null
    }
}
