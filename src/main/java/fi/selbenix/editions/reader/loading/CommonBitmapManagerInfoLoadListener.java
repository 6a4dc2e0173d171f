package fi.selbenix.editions.reader.loading;

import fi.selbenix.editions.reader.model.Issue;

/**
 * Called when an Issue has finished loading its CommonBitmapManagerInfo.
 */
public interface CommonBitmapManagerInfoLoadListener {
    /**
     * Implemented by callers of Factory.createIssueLoadContext, which hands it to
     * IssueLoadContext.
     */
    public void loadedCommonBitmapManagerInfoForIssue(Issue issue);
}
