/*
 * Builds an article's display date and adds the updated date only when it differs. Both dates go
 * through the shared DateFormatter. If either formats to null, or both strings are equal, the
 * article date string is returned alone and may itself be null. Otherwise both strings fill the
 * updated-date placeholder string resource.
 */
package fi.selbenix.maggio.library.news;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.util.StringProvider;

public final class NewsArticleDateFormatter implements NewsArticleDateFormatting {
    public static final int $stable = 8;
    private final DateFormatter dateFormatter;
    private final StringProvider stringProvider;

    public NewsArticleDateFormatter(DateFormatter dateFormatter, StringProvider stringProvider) {
        this.dateFormatter = dateFormatter;
        this.stringProvider = stringProvider;
    }

    @Override // fi.selbenix.maggio.library.news.NewsArticleDateFormatting
    public String formatDate(NewsArticle article) {
        String formattedDate = this.dateFormatter.getFormattedDate(article.date);
        String formattedDate2 = this.dateFormatter.getFormattedDate(article.getUpdatedDate());
        return (formattedDate == null || formattedDate2 == null || formattedDate.equals(formattedDate2)) ? formattedDate : this.stringProvider.getString(R.string.ui_article_news_updated_data_placeholder, formattedDate, formattedDate2);
    }
}
