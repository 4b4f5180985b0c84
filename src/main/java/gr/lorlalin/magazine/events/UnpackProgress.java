/*
 * Captures a snapshot of one issue's unpacking for delivery as an event. It holds a progress
 * value, an optional exception and a shouldReadOnComplete flag that is passed through unchanged.
 * The issue's position, name, title and subtitle are copied at construction, so the event stays
 * fixed even if the Issue changes later.
 */
package gr.lorlalin.magazine.events;

import gr.lorlalin.magazine.model.Issue;

/**
 * An event reporting the unpacking progress of an issue.
 */
public class UnpackProgress
{
    final int issuePosition;
    final String issueName;
    final String issueTitle;
    final String issueSubtitle;
    final float progress;
    final boolean shouldReadOnComplete;
    final Exception exception;

    /**
     * The argument order differs from IssueDownloadProgress: the exception comes before the flag.
     * The issue must be non-null because its getters are called immediately. Progress is stored
     * without any range check.
     */
    public UnpackProgress(Issue issue, float progress, Exception exception, boolean shouldReadOnComplete)
    {
        this.issuePosition = issue.getPosition();
        this.issueName = issue.getName();
        this.issueTitle = issue.getTitle();
        this.issueSubtitle = issue.getSubtitle();
        this.progress = progress;
        this.shouldReadOnComplete = shouldReadOnComplete;
        this.exception = exception;
    }

    public String getIssueName()
    {
        return issueName;
    }

    public String getIssueTitle()
    {
        return issueTitle;
    }

    public String getIssueSubtitle()
    {
        return issueSubtitle;
    }

    public int getIssuePosition()
    {
        return issuePosition;
    }

    public float getProgress()
    {
        return progress;
    }

    public boolean isShouldReadOnComplete()
    {
        return shouldReadOnComplete;
    }

    public Exception getException()
    {
        return exception;
    }
}
