package netapp.util;

import java.util.StringTokenizer;
import java.util.Vector;

/** Used for solaris-style "/etc/hosts". Not for DNS
 */

class HostsEntry {

    // -------------------------------------------------------------------------
    // Stuff to handle either just host or the usual ip-host info
    // -------------------------------------------------------------------------

    public String   line;               // The whole thing
    public String   ipAddress;          // No type grammar/semantic checks.
    public Vector   hostNames;          // Null if none. Both main host-name and aliases stored together 
    public String   comment;            // This and tab is appended to line when printing if not null


    public HostsEntry (String ip, String host, String alias, String commentLine) {
        ipAddress = ip;
        hostNames = new Vector();
        hostNames.addElement(host);
        if (alias != null) 
            hostNames.addElement(alias);
        line = ip + "\t" + host + (alias==null ? "" : (" "  + alias)) + (commentLine==null ? "" : ("\t" + commentLine)); 
    }

    public HostsEntry (String ip, String host) {
        this(ip,host,null,null);
    }

    /**
     * A line starting with "#" keeps ipAddress and hostNames null, and toString then returns it
     * unchanged.
     */
    public HostsEntry (String s) {
        line = s;
        ipAddress = null;
        hostNames = null;
        if (line.startsWith("#"))
            return;
        StringTokenizer st = new StringTokenizer(line," \t\n");
        if (st.hasMoreTokens()) 
            ipAddress = st.nextToken();
        // hostNames stays null when only an address is present, but is empty when a "#" token
        // follows the address directly.
        if (st.hasMoreTokens()) {
            hostNames = new Vector();
            String s2;
            do {
                s2 = st.nextToken();
                if (s2.startsWith("#")) {
                    if (st.hasMoreTokens())
                        comment = s2 + st.nextToken("");
                    else 
                        comment = s2;
                    break;
                }
                else
                    hostNames.addElement(s2);
            } while (st.hasMoreTokens());
        }
    }

    public String toString() {
        if (ipAddress == null)
            return line;
        StringBuffer sb = new StringBuffer("Address " + ipAddress + " --> ");
        if (hostNames != null) {
            for (int i=0; i<hostNames.size(); i++)
                sb.append(" " + (String) hostNames.elementAt(i));
        }
        if (comment != null)
            sb.append("\t" + comment);
        return sb.toString();
    }

}
