package gr.lorlalin.magazine.events;

/**
 * An event signalling that the store adapter has been destroyed.
 */
public class StoreAdapterDestroyed
{
    /**
     * Holds no state; posting an instance is the entire message.
     */
    public StoreAdapterDestroyed()
    {
    }
}
