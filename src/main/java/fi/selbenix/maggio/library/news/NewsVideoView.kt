/*
 * loadVideo first tears down any earlier player with cancel, then builds a new ExoPlayer that
 * renders into the texture view. The player's size reports and the texture view's layout changes
 * both call applyVideoMode, so whichever of them arrives last sets the transform. recycle only
 * resets what is on screen and does not release the player; cancel does that.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Matrix
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import coil3.request.target
import fi.selbenix.common.appconfig.n3k.VideoNode
import fi.selbenix.common.extensions.buildAndEnqueue
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.n3k.DisplayItem
import java.net.URL

/**
 * A video item of the news front: plays the video muted, fitted or filled into the view, and
 * shows the first fallback image until the video's first frame is drawn. Playback pauses while
 * the front's page is hidden.
 */
class NewsVideoView(context: Context) : FrameLayout(context), ContainerVisibilityAwareView {
    private val textureView = TextureView(context)
    private val fallbackView = ImageView(context)
    private var player: ExoPlayer? = null
    private var videoMode = VideoNode.VideoMode.FILL
    private var videoSize: VideoSize = VideoSize.UNKNOWN
    /**
     * Kept so that cancel can dispose an image load still running for the previous video.
     */
    private var fallbackRequest: coil3.request.Disposable? = null

    init {
        addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Added after the texture view, so the fallback is drawn over the video until the first
        // frame hides it.
        addView(fallbackView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        textureView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> applyVideoMode() }
    }

    fun loadVideo(url: URL, loop: Boolean, fallbackImages: List<DisplayItem.FallbackImage>?, videoMode: VideoNode.VideoMode) {
        // Releasing the previous player first keeps a reused view from driving one texture with
        // two players; videoSize is reset along with it.
        cancel()
        this.videoMode = videoMode
        // The mode is set just above so the fallback is scaled the same way as the video will be;
        // only the first fallback is used.
        showFallback(fallbackImages?.firstOrNull())

        val player = ExoPlayer.Builder(context).build()
        this.player = player
        player.setVideoTextureView(textureView)
        player.volume = 0f
        player.repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        player.addListener(object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                this@NewsVideoView.videoSize = videoSize
                applyVideoMode()
            }

            override fun onRenderedFirstFrame() {
                fallbackView.visibility = View.GONE
            }
        })
        player.setMediaItem(MediaItem.fromUri(url.toString()))
        player.prepare()
        // Playback starts as soon as enough is buffered; onContainerDisappear pauses it while the
        // page is hidden.
        player.playWhenReady = true
    }

    private fun showFallback(fallback: DisplayItem.FallbackImage?) {
        fallbackView.visibility = View.VISIBLE
        fallbackView.scaleType = when (videoMode) {
            VideoNode.VideoMode.FIT -> ImageView.ScaleType.FIT_CENTER
            VideoNode.VideoMode.FILL -> ImageView.ScaleType.CENTER_CROP
        }
        // A drawable is set at once, and a URL is loaded through the main image loader only while
        // a player is set, so a loader arriving after cancel starts nothing. With no fallback the
        // view stays visible but empty.
        when (val content = fallback?.content) {
            is DisplayItem.FallbackImage.ImageContent.Image -> fallbackView.setImageDrawable(content.image)
            is DisplayItem.FallbackImage.ImageContent.URL -> Provider.imageLoading.single.subscribeBy(onSuccess = { loaders ->
                if (player != null) {
                    fallbackRequest = loaders.mainImageLoader.buildAndEnqueue(context) {
                        data(content.url.toString())
                        target(fallbackView)
                    }
                }
            })
            null -> fallbackView.setImageDrawable(null)
        }
    }

    /** Scales the video into the view: whole and centred (FIT) or covering it, centred (FILL). */
    private fun applyVideoMode() {
        val viewWidth = textureView.width.toFloat()
        val viewHeight = textureView.height.toFloat()
        // Returns until both the layout and the video size are known; the layout listener or
        // onVideoSizeChanged calls again later.
        if (viewWidth <= 0f || viewHeight <= 0f || videoSize.width <= 0 || videoSize.height <= 0) return
        // The width is multiplied by the pixel aspect ratio, so non-square pixels come out at
        // their displayed width.
        val videoWidth = videoSize.width * videoSize.pixelWidthHeightRatio
        val videoHeight = videoSize.height.toFloat()
        val scale = when (videoMode) {
            // Example: a 1920×1080 video in a 1000×1000 view gives FIT min(0.521, 0.926) = 0.521,
            // about 1000×563 with bars above and below. FILL takes 0.926, about 1778×1000, cropped
            // left and right.
            VideoNode.VideoMode.FIT -> minOf(viewWidth / videoWidth, viewHeight / videoHeight)
            VideoNode.VideoMode.FILL -> maxOf(viewWidth / videoWidth, viewHeight / videoHeight)
        }
        // The texture is stretched to the view, so the scale is relative to the view's size.
        val matrix = Matrix()
        // For the FIT example this gives scales 1.0 and 0.5625 about the view's centre, so the
        // picture stays centred.
        matrix.setScale(videoWidth * scale / viewWidth, videoHeight * scale / viewHeight, viewWidth / 2f, viewHeight / 2f)
        textureView.setTransform(matrix)
    }

    /** Stops and releases the player and any fallback image load. */
    fun cancel() {
        fallbackRequest?.dispose()
        fallbackRequest = null
        player?.release()
        player = null
        videoSize = VideoSize.UNKNOWN
    }

    /** Clears what the previous video left, before the view is reused. */
    fun recycle() {
        fallbackView.setImageDrawable(null)
        fallbackView.visibility = View.VISIBLE
        // Without this reset, the next video would be drawn with the old scale until its own size
        // arrives.
        textureView.setTransform(null)
    }

    override fun onContainerAppear() {
        player?.play()
    }

    override fun onContainerDisappear() {
        player?.pause()
    }
}
