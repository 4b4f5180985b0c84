package gr.lorlalin.magazine.events;

/**
 * An event carrying a requested page flipping action, as a number of pages to move by.
 */
public class ChangePageEvent
{
    /**
     * Relative offset from the current page, not an absolute page index.
     */
    private final int deltaPages;

    public ChangePageEvent(int deltaPages)
    {
        this.deltaPages = deltaPages;
    }

    public int getDeltaPages()
    {
        return deltaPages;
    }
}
