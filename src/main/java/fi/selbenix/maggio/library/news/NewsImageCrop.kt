package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName

/** The feed's "image_crop" of an article's list image. */
enum class NewsImageCrop {
    @SerializedName("circle")
    CIRCLE,
}
