/*
 * Immutable pairing of an issue name and a page index, fixed in the constructor and read through
 * getters.
 */
package gr.lorlalin.magazine.events;

public class OnPageSelected
{
    final String issueName;
    final int pageIndex;

    public OnPageSelected(String issueName, int pageIndex)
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
