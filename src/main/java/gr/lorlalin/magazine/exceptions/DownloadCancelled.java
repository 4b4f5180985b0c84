package gr.lorlalin.magazine.exceptions;

/**
 * A download operation has been cancelled
 */
public class DownloadCancelled extends Exception
{
}
