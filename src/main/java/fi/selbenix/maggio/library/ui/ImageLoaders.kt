package fi.selbenix.maggio.library.ui

import coil3.ImageLoader
import coil3.memory.MemoryCache

/** The app's image loader for feeds and covers, with the memory cache that it fills. */
class ImageLoaders(val mainImageLoader: ImageLoader, val cache: MemoryCache)
