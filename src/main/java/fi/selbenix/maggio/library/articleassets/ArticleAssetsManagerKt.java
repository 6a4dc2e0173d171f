package fi.selbenix.maggio.library.articleassets;

public final class ArticleAssetsManagerKt {
    private static final String KEY_CORRUPTION_CHECK_PERFORMED = "corruption_check_performed";
}
