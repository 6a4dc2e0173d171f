/*
 * Captures a target and a value so that a later run() passes them, as a NewsFeedDownloader and a
 * NewsFeed, to a static NewsFeedDownloader method.
 */
package fi.selbenix.maggio.reader.rendering;

import fi.selbenix.maggio.library.news.NewsFeed;
import fi.selbenix.maggio.library.news.NewsFeedDownloader;

public final class RuleEngine$$ExternalSyntheticLambda0 implements Runnable {
    public final int classId;
    public final Object target;
    public final Object value;

    public RuleEngine$$ExternalSyntheticLambda0(Object target, int classId, Object value) {
        this.classId = classId;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        // With only a default branch, any classId reaches this call.
        switch (classId) {
            default:
                NewsFeedDownloader.$r8$lambda$O4Jmg4PhqIGDW9iNDWcbOZxfefA((NewsFeedDownloader) target, (NewsFeed) value);
                return;
        }
    }
}
