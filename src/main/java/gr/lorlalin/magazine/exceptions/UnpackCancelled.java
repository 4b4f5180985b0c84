package gr.lorlalin.magazine.exceptions;

/**
 * An unpack operation has been cancelled
 */
public class UnpackCancelled extends Exception
{
    /**
     * Unlike DownloadCancelled, this exception carries a message describing the cancellation.
     */
    public UnpackCancelled(String message)
    {
        super(message);
    }
}
