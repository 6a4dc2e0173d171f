/*
 * Shows a full-size image inside a card and holds the current image request's Disposable, plus a
 * cancel token that a pending load can check to see whether it was cancelled.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView

import androidx.cardview.widget.CardView

import coil3.request.Disposable

import kotlin.random.Random

/**
 * Represents a view that is presenting a News image
 * that contains additional information about the image
 */
public class NewsImageView(context: Context) : CardView(context) {
    public val imageView: ImageView = ImageView(context)
    public var disposable: Disposable? = null

    private var _cancelToken = CancelToken()
    public val cancelToken: CancelToken get() = _cancelToken

    init {
        // addView without params gives the child default layout params, so layoutParams is
        // non-null below and is set to fill the card.
        addView(imageView)

        imageView.layoutParams.also { params ->
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
        }
    }

    /**
     * Marks the old token cancelled and replaces it. A holder of the old token sees isCancelled,
     * while new loads get a fresh token.
     */
    public fun cancel() {
        disposable?.dispose()
        disposable = null
        _cancelToken.isCancelled = true
        _cancelToken = CancelToken()
    }

    /**
     * The random id keeps separate tokens unequal. isCancelled is outside the constructor, so it
     * plays no part in equals.
     */
    public data class CancelToken(
        private val id: Int = Random.nextInt()
    ) {
        var isCancelled: Boolean = false
    }
}
