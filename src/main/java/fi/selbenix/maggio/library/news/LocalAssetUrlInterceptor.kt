/*
 * Serves WebView requests whose URL starts with the user profile's interception prefix from local
 * sources instead of the network. interceptRequest checks the prefix and parses the URL into a
 * LocalAssetRequestTarget. It then sends each kind down its own path: app assets are streamed from
 * a disk file, article assets and article HTML come from NewsNetworking, and the MRAID script is
 * read from disk with an injection context appended. Failed asset requests get real HTTP error
 * codes. Failed article HTML requests get status 200 with a localized error page instead.
 */
package fi.selbenix.maggio.library.news

import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.runBlockingWithOuterScope
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.articleassets.ArticleAssetAccess
import fi.selbenix.maggio.library.news.asset.BlockingFileInputStream
import fi.selbenix.maggio.library.news.asset.NewsLocalFileResponse
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.StringProvider

import java.io.ByteArrayInputStream
import java.io.File
import java.util.Objects
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService

/**
 * Answers intercepted WebView requests with app assets, article HTML, article assets and the MRAID script.
 */
class LocalAssetUrlInterceptor(
	private val articleAssetAccess: ArticleAssetAccess,
	private val mraidFileProvider: () -> File?,
	private val executor: ScheduledExecutorService,
	private val callbackExecutor: Executor,
	private val stringProvider: StringProvider
) {
	/**
	 * Looked up once and reused by mimeTypeForFile for every app-asset response.
	 */
	private val mimeTypeMap = MimeTypeMap.getSingleton()

	companion object {
		// encode and decode let a path containing slashes travel as a single URL segment, e.g.
		// "img/a.png" becomes "img---forward-slash---a.png" and decodes back to "img/a.png".
		private const val FORWARD_SLASH_REPLACEMENT = "---forward-slash---"
		fun decode(pathParameter: String) = pathParameter.replace(FORWARD_SLASH_REPLACEMENT, "/")
		fun encode(path: String) = path.replace("/", FORWARD_SLASH_REPLACEMENT)

		const val AUTO = 0
	}
	/**
	 * Returning null lets the WebView load the URL itself; that happens for URLs outside the
	 * prefix and for URLs the parser cannot map to a target.
	 */
	fun interceptRequest(request: WebResourceRequest): WebResourceResponse? = runBlockingWithOuterScope {
		// The prefix is read from Provider.static on every call, so a changed user profile takes
		// effect on the next request.
		if (!request.url.toString().startsWith(urlInterceptionPrefix)) {
			return@runBlockingWithOuterScope null
		}

		Log.debug("Intercepting request for URL: ${request.url}")

		// May yield null, which is handled by the final branch of the when.
		val target = LocalAssetUrlParser.parse(request.url)

		when (target) {
			is LocalAssetRequestTarget.AppAsset -> {
				// An unknown asset path yields null here and becomes a 404 with an empty body.
				val file = articleAssetAccess.asset(target.path)

				if (file == null) {
					return@runBlockingWithOuterScope notFoundResponse()
				} else {
					// The MIME type is derived from the request URL, not from the file path on
					// disk.
					return@runBlockingWithOuterScope NewsLocalFileResponse.create(
						file.absolutePath,
						mimeTypeForFile(request.url),
						executor,
						callbackExecutor
					)
				}
			}
			is LocalAssetRequestTarget.ArticleAsset -> {
				// Copied into a local once, so the getter is not re-read and the null check
				// smart-casts; with no async provider the request ends as 400.
				val networking = newsNetworking

				if (networking == null) {
					return@runBlockingWithOuterScope badRequestResponse()
				}

				val result = networking.fetchArticleAsset(target.articleId.publisherId, target.path)

				// Content and download errors map to 500, and HTTP errors from the source map to
				// 404.
				return@runBlockingWithOuterScope when (result) {
					is NewsNetworkingResult.Ok -> {
						WebResourceResponse(result.mimeType, "utf-8", result.content)
					}
					is NewsNetworkingResult.ContentError -> {
						internalErrorResponse()
					}
					is NewsNetworkingResult.DownloadError -> {
						internalErrorResponse()
					}
					is NewsNetworkingResult.HttpError -> {
						notFoundResponse()
					}
				}
			}
			is LocalAssetRequestTarget.Article -> {
				val networking = newsNetworking

				if (networking == null) {
					// Article failures use the ok* variants: status 200 with the error page body,
					// so the page shows the localized message.
					return@runBlockingWithOuterScope okBadRequestResponse()
				}

				val result = networking.fetchArticleHtml(target.articleId.publisherId)

				return@runBlockingWithOuterScope when (result) {
					is NewsNetworkingResult.Ok -> {
						WebResourceResponse(result.mimeType, "utf-8", result.content)
					}
					is NewsNetworkingResult.ContentError -> {
						okInternalErrorResponse()
					}
					is NewsNetworkingResult.DownloadError -> {
						okInternalErrorResponse()
					}
					is NewsNetworkingResult.HttpError -> {
						okNotFoundResponse()
					}
				}
			}
			is LocalAssetRequestTarget.Mraid -> {
				// No MRAID file from the provider yields a 500 before any networking is touched.
				val htmlFile = mraidFileProvider()?.absoluteFile
				if (htmlFile == null) {
					return@runBlockingWithOuterScope internalErrorResponse()
				}

				// With an article id, the feed article is fetched and used for the injection
				// context; without one, only the guid is used.
				target.articleId?.let { articleId ->
					return@runBlockingWithOuterScope handleMraid(htmlFile, articleId.publisherId, target.injectionContextGuid)
				} ?: return@runBlockingWithOuterScope handleMraid(htmlFile, target.injectionContextGuid)
			}
			null -> {
				return@runBlockingWithOuterScope null
			}
		}
	}

	/**
	 * Re-evaluated on each access; null whenever Provider.async is null.
	 */
	internal val newsNetworking: NewsNetworking?
		get() {
			return Provider.async?.newsNetworking
		}

	internal val urlInterceptionPrefix: String
		get() {
			return Provider.static.userProfile.urlInterceptionPrefix
		}

	/**
	 * The response wraps the stream as soon as addMraidToStream has subscribed; the stream
	 * receives its bytes through bytesAreInMemory from the subscription callback.
	 */
	internal fun handleMraid(htmlFile: File, guid: String?): WebResourceResponse {
		val mraidHtml = Helpers.loadStringFromDisk(htmlFile)

		if (mraidHtml == null) {
			return htmlResponse(HttpResponse.NotFound, contentType = "application/javascript")
		}

		val stream = BlockingFileInputStream()
		addMraidToStream(mraidHtml, stream, guid)

		return WebResourceResponse("application/javascript", "utf-8", stream)
	}

	internal fun handleMraid(htmlFile: File, utnFeedHttpGuid: String, guid: String?): WebResourceResponse {
		val newsNetworking = newsNetworking

		if (newsNetworking == null) {
			return badRequestResponse()
		}

		val mraidHtml = Helpers.loadStringFromDisk(htmlFile)

		if (mraidHtml == null) {
			return htmlResponse(HttpResponse.NotFound, contentType = "application/javascript")
		}

		// Blocks until the feed article has been fetched or failed
		val latch = CountDownLatch(1)
		// Written from the subscriber callback and read only after latch.await; the
		// countDown/await pair makes the write visible to this thread.
		var result: NewsArticleFeedArticle? = null

		newsNetworking
			.articleFeedArticle(utnFeedHttpGuid)
			.map { it.article }
			.subscribeBy(
				onError = {
					Log.warn("Error creating Mraid injection context for $utnFeedHttpGuid: $it")
					latch.countDown()
				},
				onSuccess = {
					result = it
					latch.countDown()
				}
			)
		latch.await()

		// result stays null when the fetch failed, which yields a JavaScript-typed 404.
		return result?.let { article ->
			val stream = BlockingFileInputStream()
			addMraidToStream(mraidHtml, stream, article, guid)
			return WebResourceResponse("application/javascript", "utf-8", stream)
		} ?: return htmlResponse(HttpResponse.NotFound, contentType = "application/javascript")
	}

	/**
	 * The raw string is not trimmed, so the indentation and blank line surround the appended
	 * injection context in the output.
	 */
	private fun addMraidToStream(htmlString: String, stream: BlockingFileInputStream, article: NewsArticleFeedArticle, guid: String?) {
		val html = """
            $htmlString
            
            ${InjectionContextProviderKt.generateMraidInjectionContext(article, guid)}
        """
		stream.bytesAreInMemory(html.toByteArray())
	}

	private fun addMraidToStream(htmlString: String, stream: BlockingFileInputStream, guid: String?) {
		// On error the stream is given zero bytes, so the response body is empty rather than
		// containing the script without its context.
		InjectionContextProviderKt.generateMraidInjectionContext(guid).subscribeBy(
			onError =  {
				Log.warn("Error creating Mraid injection context: $it")
				stream.bytesAreInMemory(ByteArray(0))
			},
			onSuccess = { context ->
				val html = """
                        $htmlString
                        
                        $context
                    """
				stream.bytesAreInMemory(html.toByteArray())
			}
		)
	}

	/**
	 * The whole URI string is passed, so any query or fragment goes into the lookup too.
	 */
	internal fun mimeTypeForFile(uri: Uri): String {
		return LocalAssetUrlInterceptorKt.mimeType(uri.toString(), mimeTypeMap)
	}

	/**
	 * Each case pairs a status code with the reason phrase that the status-carrying
	 * WebResourceResponse constructor takes.
	 */
	sealed interface HttpResponse {
		val statusCode: Int
		val reasonPhrase: String

		data object NotFound: HttpResponse { override val statusCode = 404; override val reasonPhrase = "Not Found" }
		data object InternalError: HttpResponse { override val statusCode = 500; override val reasonPhrase = "Internal Error" }
		data object Ok: HttpResponse { override val statusCode = 200; override val reasonPhrase = "OK" }
		data object BadRequest: HttpResponse { override val statusCode = 400; override val reasonPhrase = "Bad Request" }
	}

	private fun htmlResponse(
		response: HttpResponse,
		body: String = "",
		contentType: String = "text/html",
	): WebResourceResponse {
		// With the default empty body this gives an empty stream; no response headers are sent.
		return WebResourceResponse(
			contentType,
			"utf-8",
			response.statusCode,
			response.reasonPhrase,
			emptyMap(),
			ByteArrayInputStream(Objects.requireNonNull(body.toByteArray()))
		)
	}

	// Non-Ok responses

	internal fun notFoundResponse() = htmlResponse(HttpResponse.NotFound)
	/**
	 * The non-ok helpers send only a status code and an empty HTML body.
	 */
	internal fun internalErrorResponse() = htmlResponse(HttpResponse.InternalError)
	internal fun badRequestResponse() = htmlResponse(HttpResponse.BadRequest)

	// Ok responses

	internal fun okBadRequestResponse() = htmlResponse(HttpResponse.Ok, errorHtml())
	internal fun okInternalErrorResponse() = htmlResponse(HttpResponse.Ok, errorHtml())
	internal fun okNotFoundResponse() = htmlResponse(HttpResponse.Ok, errorHtml())

	private fun errorHtml(): String {
		// The localized text is inserted into the paragraph as is, without HTML escaping.
		val unableToLoadArticle = stringProvider.getString(R.string.ui_unable_to_load_article)
		return """
    <!DOCTYPE html>
    <html>
        <head>
            <title></title>
            <meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no'>
            <style>
                p { font: -apple-system-body; text-align: center; margin-top: 8ex; }
            </style>
        </head>
        <body>
            <p>
                $unableToLoadArticle
            </p>
        </body>
    </html>
    """
	}
}
