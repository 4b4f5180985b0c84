package gr.lorlalin.magazine.events;

/**
 * An event signalling that the banners have been loaded.
 */
public class BannersLoadedEvent
{
    /**
     * Carries no data; receiving the event is the whole signal.
     */
    public BannersLoadedEvent()
    {
    }
}
