/*
 * Pairs an issue name with an integer action code from the constants below. The codes are grouped
 * by range: download states start at 1, unpack states at 10 and deletion sits at 20.
 */
package gr.lorlalin.magazine.events;

/**
 * An event carrying a status change or requested action for a specific issue.
 */
public class IssueUpdate
{
    public static final int DOWNLOADING = 1;
    public static final int CANCEL = 2;
    public static final int DOWNLOADED = 3;
    public static final int UNPACKING = 10;
    public static final int UNPACKED = 11;
    public static final int CANCEL_UNPACK = 12;
    public static final int DELETED = 20;

    final String issueName;
    /**
     * Any int is accepted here; nothing checks it against the declared constants.
     */
    final int action;

    public IssueUpdate(String issueName, int action)
    {
        this.issueName = issueName;
        this.action = action;
    }

    public String getIssueName()
    {
        return issueName;
    }

    public int getAction()
    {
        return action;
    }
}
