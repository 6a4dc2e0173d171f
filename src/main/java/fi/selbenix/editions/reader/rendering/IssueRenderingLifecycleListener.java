/*
 * Callbacks marking where rendering of a given issue ID starts and ends.
 */
package fi.selbenix.editions.reader.rendering;

import java.io.IOException;

public interface IssueRenderingLifecycleListener {
    void issueRenderingContextDidBeginForIssue(String issueID) throws IOException;
    void issueRenderingContextDidEndForIssue(String issueID);
}
