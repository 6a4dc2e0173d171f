/*
 * Pairs an article with its downloaded bytes. getData returns the same array the object stores, so
 * writes by a caller change the held data.
 */
package fi.selbenix.maggio.library.news;

import org.jetbrains.annotations.NotNull;

public final class NewsNetworkingArticleData {
    public static final int $stable = 8;
    @NotNull
    private final NewsArticleFeedArticle article;
    @NotNull
    private final byte[] data;

    public NewsNetworkingArticleData(@NotNull NewsArticleFeedArticle article, @NotNull byte[] data) {
        this.article = article;
        this.data = data;
    }

    @NotNull
    public final NewsArticleFeedArticle getArticle() {
        return this.article;
    }

    @NotNull
    public final byte[] getData() {
        return this.data;
    }
}
