package gr.lorlalin.magazine.events;

/**
 * An event signalling that the device's orientation has changed.
 */
public class OrientationChanged
{
}
