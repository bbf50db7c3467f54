/*
 * Maps numeric group ids to group names by reading the group file into a cache on the first
 * toGroupname call and answering every later call from that cache. Each line is split by PwParse
 * into the name, a skipped password field and the id. The id is stored as a string key, and main
 * prints the names for ids 0 through 23.
 */
package netapp.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

public class Gid {

    /**
     * Read only on the first lookup, so changing it afterwards has no effect on an instance that
     * is already loaded.
     */
    static String groupFile = "/etc/group";


    public static void main (String args[]) {
        try {
            Gid gid = new Gid();
            for (int i=0; i<24; i++)
                System.out.println("gid=" + i + " name=" + gid.toGroupname(i));
        }
        catch (Exception e) {
            System.err.println("Exception in Gid.main, msg=" + e.getMessage());
        }
    }

    // -------------------------------------------------------------------------
    // Public stuff - methods to do things
    // -------------------------------------------------------------------------

    Hashtable m_hash = null;            // Group cache, read only once.

    public String toGroupname (int gid) 
        throws IOException
    {
        if (m_hash == null) {
            m_hash =  new Hashtable();  
            BufferedReader in = new BufferedReader(new FileReader(groupFile));    // May throw IOException or FileNotFound(which extends IO)
            String line;
            while ((line  = in.readLine()) != null) {
                // Empty fields are kept
                PwParse st = new PwParse(line);
                String group = st.hasMoreTokens() ? st.nextToken() : null;
                  /*passwd*/ if (st.hasMoreTokens()) { st.nextToken(); }
                String gidStr = st.hasMoreTokens() ? st.nextToken() : null;
                if (gidStr != null && group != null) {
                    // If a gid appears on several lines, the earlier line's group name is the one
                    // returned.
                    if (m_hash.get(gidStr) == null) {  // first one prevails
                        m_hash.put(gidStr, group);      
                    }
                }
            }
            in.close();
        }
        // Keys are the id text exactly as it appears in the file. For example, gid 5 looks up "5",
        // so a file entry written "05" would not match. Unknown ids return null.
        Object name = m_hash.get(Integer.toString(gid));  
        return name == null ? null : (String)name;
    }

}
