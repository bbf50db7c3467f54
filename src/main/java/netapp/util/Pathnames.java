package netapp.util;

/**
 * A set of constants that define pathnames.
 */

public
class Pathnames
{
    /**
     * Absolute paths. Ls rereads PASSWD and GROUP whenever their modification time changes.
     */
    public static final String GROUP      = "/etc/group";
    public static final String PASSWD     = "/etc/passwd";
    public static final String FTPUSERS   = "/etc/ftpusers";
    public static final String FTPCMDLOG  = "/etc/ftp.cmdlog";
    public static final String FTPXFERLOG = "/etc/ftp.xferlog";
    public static final String FTPACCESS  = "/etc/ftpaccess";
    public static final String PATHSECUREADMIN = "/etc/java/secureadmin.zip";
    public static final String PATHPHAOS       = "/etc/java/phaos.zip";
    public static final String PATHJSAFE       = "/etc/java/jsafe.zip";
    public static final String PATHCRYSEC      = "/etc/java/crysec.zip";



    /**
     * Package-private, so code outside netapp.util cannot construct it.
     */
    Pathnames()
    {
        // currently no objects should be constructed from this class.
        // it is only a collection of pathnames.
    }

}
