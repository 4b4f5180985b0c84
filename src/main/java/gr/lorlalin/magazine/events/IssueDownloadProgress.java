/*
 * Captures a snapshot of one issue's download state for delivery as an event. It holds bytes
 * downloaded, the total, speed and an optional exception. The issue's position, name, title and
 * subtitle are read once in the constructor, so the event does not hold the Issue itself. Every
 * field is final and exposed through a plain getter.
 */
package gr.lorlalin.magazine.events;

import gr.lorlalin.magazine.model.Issue;

/**
 * An event reporting the download progress of an issue.
 */
public class IssueDownloadProgress
{
    final int issuePosition;
    final String issueName;
    final String issueTitle;
    final String issueSubtitle;
    final long downloaded;
    final long total;
    final long speedBps;
    final Exception exception;

    /**
     * The four issue values are copied here, so later changes to the Issue do not reach this
     * event. A null issue throws NullPointerException before any field is set. The remaining
     * arguments are stored as given, with no range or consistency check between downloaded and
     * total.
     */
    public IssueDownloadProgress(Issue issue, long downloaded, long total, long speedBps, Exception exception)
    {
        this.issuePosition = issue.getPosition();
        this.issueName = issue.getName();
        this.issueTitle = issue.getTitle();
        this.issueSubtitle = issue.getSubtitle();
        this.downloaded = downloaded;
        this.total = total;
        this.speedBps = speedBps;
        this.exception = exception;
    }

    public Exception getException()
    {
        return exception;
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

    public long getDownloaded()
    {
        return downloaded;
    }

    public long getTotal()
    {
        return total;
    }

    public long getSpeedBps()
    {
        return speedBps;
    }
}
