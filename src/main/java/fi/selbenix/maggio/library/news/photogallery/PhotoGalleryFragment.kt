/*
 * newInstance stores the photos and the start index in the fragment's arguments, and the photos
 * property reads them back on each access. onCreateView hands a single read of that list to the
 * pager adapter and keeps the count text in step with the selected page. The adapter inflates each
 * page with its caption and starts the image load. That load first asks the offline news cache for
 * the photo's URL and otherwise goes to the main image loader.
 */
package fi.selbenix.maggio.library.news.photogallery

import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.os.BundleCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import coil3.request.ImageRequest
import coil3.request.target
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.standalone.databinding.MPhotoGalleryBinding
import fi.selbenix.maggio.library.standalone.databinding.MPhotoGalleryItemBinding
import kotlinx.coroutines.launch
import java.net.URL

/**
 * The photos of an article, one a page, starting at the tapped one, with their captions and a
 * "2 / 5" count. A photo kept in the offline news cache is shown from there, any other is loaded
 * from its address.
 */
class PhotoGalleryFragment : Fragment() {
    /**
     * A missing list reads as empty.
     */
    private val photos: List<NewsPhoto>
        get() = requireArguments().let { BundleCompat.getParcelableArrayList(it, KEY_PHOTOS, NewsPhoto::class.java) }.orEmpty()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = MPhotoGalleryBinding.inflate(inflater, container, false)
        // Read once, so the adapter and the count text work on the same list.
        val photos = photos
        binding.mPhotoGalleryViewPager.adapter = PhotoAdapter(photos)
        binding.mPhotoGalleryViewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                binding.mPhotoGalleryCountIndicator.text = "${position + 1} / ${photos.size}"
            }
        })
        // Clamps an out-of-range index, e.g. 7 with five photos becomes 4. maxOf keeps the range
        // at 0..0 for an empty list, where 0..-1 would make coerceIn throw.
        val start = requireArguments().getInt(KEY_START_INDEX).coerceIn(0, maxOf(0, photos.size - 1))
        binding.mPhotoGalleryViewPager.currentItem = start
        // Set here too, since the page listener is not told when the start page is already the
        // current one, as with 0.
        binding.mPhotoGalleryCountIndicator.text = "${start + 1} / ${photos.size}"
        binding.mPhotoGalleryCloseButton.setOnClickListener {
            Provider.fragmentPresenter.last { it?.closeFragment(this) }
        }
        return binding.root
    }

    private inner class PhotoAdapter(private val photos: List<NewsPhoto>) : PagerAdapter() {
        override fun getCount() = photos.size

        /**
         * instantiateItem returns the page's root view itself as the key, so the test is identity.
         */
        override fun isViewFromObject(view: View, item: Any) = view === item

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val item = MPhotoGalleryItemBinding.inflate(layoutInflater, container, false)
            val photo = photos[position]
            item.mGalleryPhotoCaption.text = photo.caption
            item.mGalleryPhotoCaptionContainer.visibility = if (photo.caption.isNullOrBlank()) View.GONE else View.VISIBLE
            load(photo, item.mGalleryPhoto)
            container.addView(item.root)
            return item.root
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            // The pager drops pages beyond its offscreen limit; they are inflated and loaded again
            // when they come back.
            container.removeView(item as View)
        }
    }

    private fun load(photo: NewsPhoto, into: ImageView) {
        // Launched in the view's lifecycle scope, so a cache lookup still running is cancelled
        // once the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            val cached = Provider.newsCache.get()?.asset(URL(photo.url))
            if (cached != null) {
                // The cached bytes are decoded in full, back on the main thread, with no
                // downscaling.
                into.setImageBitmap(BitmapFactory.decodeByteArray(cached.data, 0, cached.data.size))
                return@launch
            }
            Provider.imageLoading.single.subscribeBy(onSuccess = { loaders ->
                loaders.mainImageLoader.enqueue(ImageRequest.Builder(into.context).data(photo.url).target(into).build())
            })
        }
    }

    companion object {
        private const val KEY_PHOTOS = "photos"
        private const val KEY_START_INDEX = "start_index"

        /** [article], [sectionTitle] and [source] say where the gallery was opened from. */
        @JvmStatic
        fun newInstance(
            photos: ArrayList<Parcelable>,
            startIndex: Int,
            article: NewsArticleFeedArticle,
            sectionTitle: String,
            source: String,
        ): Fragment = PhotoGalleryFragment().also {
            it.arguments = Bundle().apply {
                // These are the keys that photos and onCreateView read back.
                putParcelableArrayList(KEY_PHOTOS, photos)
                putInt(KEY_START_INDEX, startIndex)
            }

        }
    }
}
