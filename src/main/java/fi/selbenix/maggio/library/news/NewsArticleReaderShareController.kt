/*
 * Shares a news article through the Android share sheet. share gets the optional networking
 * service from Provider asynchronously, shareNewsArticle fetches the article by publisher id, and
 * shareWithArticleFeedArticle builds a plain-text send intent and opens a chooser. Before the
 * chooser opens, the article is stored in ArticleShareIntentReceiver.currentArticle, which is
 * static state on the receiver.
 */
package fi.selbenix.maggio.library.news

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.UIEventHelperKt
import fi.selbenix.maggio.library.news.analytics.ArticleShareIntentReceiver

fun share(identification: NewsArticleIdentification, context: Context) {
    Provider.asyncOptionalSingle { it.newsNetworking }.subscribeBy(onSuccess = { networkingOptional ->
        shareNewsArticle(identification, context, networkingOptional)
    })
}

private fun shareNewsArticle(identification: NewsArticleIdentification, context: Context, networkingOptional: Optional<NewsNetworking>) {
    val networking: NewsNetworking? = networkingOptional.component1()
    // When networking is absent, this Single is null and nothing happens, not even a log line.
    val articleDataSingle = networking?.articleFeedArticle(identification.publisherId)?.map { it.article }
    articleDataSingle?.subscribeBy(onError = { throwable ->
        Log.warn("Failed to fetch article for $identification: $throwable")
    }, onSuccess = { articleFeedArticle ->
        shareWithArticleFeedArticle(articleFeedArticle, articleFeedArticle.shareLinkUrl, context);
    })
}

fun shareWithArticleFeedArticle(articleFeedArticle: NewsArticleFeedArticle, shareLinkUrl: String?, context: Context) {
    // A null or empty link returns silently, so no share sheet opens and no share event is
    // recorded.
    if (shareLinkUrl == null || shareLinkUrl.isEmpty()) {
        return;
    }
    val sharingIntent = Intent(Intent.ACTION_SEND)
    sharingIntent.type = "text/plain"
    // The body is the title, a blank line, then the link.
    val shareBody: String = articleFeedArticle.title.plus("\n\n${shareLinkUrl}")

    val subject: String? = articleFeedArticle.title
    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)

    UIEventHelperKt.onShareSheetOpen(articleFeedArticle)
    ArticleShareIntentReceiver.currentArticle = articleFeedArticle

    // The chooser reports the picked share target to this receiver, so the intent must stay mutable
    val receiverIntent = Intent(context, ArticleShareIntentReceiver::class.java)
    // Request code 0 with FLAG_UPDATE_CURRENT makes every share reuse one PendingIntent.
    val intent = PendingIntent.getBroadcast(context, 0, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)

    val chooserIntent = Intent.createChooser(sharingIntent, null, intent.intentSender)
    context.startActivity(chooserIntent)
}
