package gr.lorlalin.magazine.events;

/**
 * An event signalling that a screenshot has been placed for the given page.
 */
public class ScreenshotPlacedEvent
{
    /**
     * Package-private with no getter, so only this package can read it.
     */
    int pageIndex;
    public ScreenshotPlacedEvent(int pageIndex)
    {
        this.pageIndex = pageIndex;
    }
}
