/*
 * Converts a numeric key to a user name through Uid. It falls back to KeyConverter's conversion
 * when the lookup throws or returns null.
 */
package netapp.cmds;

import java.io.IOException;

import netapp.util.Uid;

class UidConverter extends KeyConverter {
    Uid m_uid = new Uid();
    public String convert (long key) {
        String t = null;
        try {
            t = m_uid.toUsername((int)key);
        } catch( IOException io ) {
            t = null;
        }
        if( t == null )
            return super.convert(key);
        else
            return(t);
    }
}
