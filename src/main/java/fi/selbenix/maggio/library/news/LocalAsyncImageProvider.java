package fi.selbenix.maggio.library.news;

import android.graphics.Bitmap;

import fi.selbenix.common.Optional;
import fi.selbenix.rxjava.Single;

import java.net.URL;

import kotlin.jvm.functions.Function1;

/**
 * Holds two image lookups in the local news cache: the asset of exactly that URL, and the
 * largest asset of the URL whatever its query. Each gives an empty Optional when none is found.
 */
public final class LocalAsyncImageProvider {
    private final Function1<URL, Single<Optional<Bitmap>>> existingImage;
    private final Function1<URL, Single<Optional<Bitmap>>> largestImageIgnoringQueryParameters;

    public LocalAsyncImageProvider(Function1<URL, Single<Optional<Bitmap>>> existingImage, Function1<URL, Single<Optional<Bitmap>>> largestImageIgnoringQueryParameters) {
        this.existingImage = existingImage;
        this.largestImageIgnoringQueryParameters = largestImageIgnoringQueryParameters;
    }

    public final Function1<URL, Single<Optional<Bitmap>>> getExistingImage() {
        return this.existingImage;
    }

    public final Function1<URL, Single<Optional<Bitmap>>> getLargestImageIgnoringQueryParameters() {
        return this.largestImageIgnoringQueryParameters;
    }
}
