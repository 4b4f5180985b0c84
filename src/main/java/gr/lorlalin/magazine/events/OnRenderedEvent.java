package gr.lorlalin.magazine.events;

/**
 * An event signalling that a page of an issue has been rendered.
 */
public class OnRenderedEvent
{
    final String issueName;
    final int pageIndex;

    /**
     * Identifies the page by issue name plus index, since the same index occurs in every issue.
     */
    public OnRenderedEvent(String issueName, int pageIndex)
    {
        this.issueName = issueName;
        this.pageIndex = pageIndex;
    }

    public String getIssueName()
    {
        return issueName;
    }

    public int getPageIndex()
    {
        return pageIndex;
    }
}
