/*
 * Presents a feed section to the evaluator under two names. backgroundColor gives colour variants,
 * derived once from the section's background colour group at construction. name gives the
 * section's name.
 */
package fi.selbenix.maggio.library.n3k;

import fi.selbenix.maggio.library.news.NewsFeedSection;

import java.util.List;

public final class FeedSectionInfo implements EvaluationNamespace {
    public static final int $stable = 8;
    private final DisplayColorVariants colorVariants;
    private final NewsFeedSection feedSection;

    /**
     * A null section is allowed: the colour variants are then built from a null colour group, and
     * name resolves to null.
     */
    public FeedSectionInfo(NewsFeedSection newsFeedSection) {
        this.feedSection = newsFeedSection;
        this.colorVariants = DisplayColorVariants.Companion.fromColorGroup(newsFeedSection != null ? newsFeedSection.getBackgroundColor() : null);
    }

    public Object get(String name) {
        name.getClass();
        if (name.equals("backgroundColor")) {
            // Returned even when the section is null.
            return this.colorVariants;
        }
        if (name.equals("name")) {
            NewsFeedSection newsFeedSection = this.feedSection;
            if (newsFeedSection != null) {
                return newsFeedSection.getName();
            }
        }
        return null;
    }

    public Object value(List<String> list) throws EvaluationError.EmptyName {
        return EvaluationNamespace.super.value(list);
    }
}
