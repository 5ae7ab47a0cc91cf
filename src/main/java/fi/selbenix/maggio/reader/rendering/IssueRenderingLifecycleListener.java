package fi.selbenix.maggio.reader.rendering;

/**
 * Told when rendering of an issue begins and ends.
 */
public interface IssueRenderingLifecycleListener {
    /**
     * Called with the ID of the issue whose rendering context has begun.
     */
    void issueRenderingContextDidBeginForIssue(String issueID);

    void issueRenderingContextDidEndForIssue(String issueID);
}
