package fi.selbenix.maggio.library.news;

import kotlin.jvm.functions.Function1;

/**
 * Holds two untyped image lookup functions. Callers must pass the argument type each one expects
 * and cast its result.
 */
public final class LocalAsyncImageProvider {
    private final Function1 existingImage;
    private final Function1 largestImageIgnoringQueryParameters;

    public LocalAsyncImageProvider(Function1 existingImage, Function1 largestImageIgnoringQueryParameters) {
        this.existingImage = existingImage;
        this.largestImageIgnoringQueryParameters = largestImageIgnoringQueryParameters;
    }

    public final Function1 getExistingImage() {
        return this.existingImage;
    }

    public final Function1 getLargestImageIgnoringQueryParameters() {
        return this.largestImageIgnoringQueryParameters;
    }
}
