package gr.lorlalin.magazine.events;

/**
 * An event signalling that the shelf has been loaded.
 */
public class ShelfLoadedEvent
{
    /**
     * Carries no data; listeners only react to its arrival.
     */
    public ShelfLoadedEvent()
    {
    }
}
