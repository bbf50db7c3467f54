/*
 * Keeps one transaction's values in the registry under a key made from a fixed root, the caller's
 * prefix and a cookie, so transactions that share a prefix stay apart. Reads fall back to the
 * parent pairs, while writes always go to the transaction's own keys. Values persist only after
 * store commits the registry.
 */
package netapp.servlets.admin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import netapp.util.Pairs;
import netapp.util.Registry;
import netapp.util.RegistryException;
import netapp.util.RegistryPairs;

/**
 * Class that manages transaction state.  Callers create a
 *  transaction for a given namespace, then store values into
 *  namespaces of the transaction.
 */
public class Transaction extends RegistryPairs
{
    private final static String transactionLocation = "state.tmp.";
    private String m_cookie = null;
    private String m_prefix = null;
    private String m_regKey = null;
    
    public String cookie() { return m_cookie; }
    public String prefix() { return m_prefix; }
    
    public Transaction(Pairs parent, String prefix, String cookie) 
    {
        super(parent);
        // With no cookie given, a timestamp down to milliseconds becomes the cookie, and it is
        // saved as transactionCookie so callers can pass it back later.
        if (cookie==null || cookie.length()==0) {
            m_cookie = (new SimpleDateFormat("yyyyMMddHHmmssSSS")).
                    format(new Date());
        }
        else {
            m_cookie = cookie;
        }
        m_prefix = prefix;
        // For prefix "cfg" and cookie "abc" this gives "state.tmp.cfg.abc.", so key "x" is stored
        // as "state.tmp.cfg.abc.x"; it must be set before the set call below.
        m_regKey = transactionLocation + m_prefix + "." + 
            m_cookie + ".";
        set("transactionCookie", m_cookie);
    }

    /**
     * Registry errors are ignored here.
     */
    public static void removeAll(String prefix) 
    {
        try { 
            Registry.deleteTree(transactionLocation + prefix + "."); 
        } 
        catch (RegistryException e) {}
    }

    public static void remove(String prefix, String cookie)
      throws RegistryException
    {
        Registry.delete(transactionLocation + prefix + "." + cookie);
    }
    
    public String get(String key) {
        String value = super.get(m_regKey + key);
        // A null from this transaction's own key is the only case that reaches the parent.
        if (value==null && parent()!=null) { value = parent().get(key); }
        return value;
    }

    public void set(String key, String newValue) {
        super.set(m_regKey + key, newValue);
    }
    
    public Enumeration getNames(String prefix) {
        return getNamesVector(prefix).elements();
    }
    
    public Vector getNamesVector(String prefix) {
        Vector v;
        // parent's ancestors first, then any overridden by child
        if (parent()!=null) {
            v = parent().getNamesVector(prefix);
        } else {
            v = new Vector();
        }
        Enumeration names = (super.getNamesVector(
                                 m_regKey + prefix)).elements();
        // Cutting off the first m_regKey.length() characters turns full registry keys back into
        // the caller's short names.
        int startPos = m_regKey.length();
        while(names.hasMoreElements()) {
            String newKey = (String)names.nextElement();
            v.addElement(newKey.substring(startPos));
        }
        return v;
    }

    /**
     * Commits the whole registry, not only this transaction, and ignores commit failures.
     */
    public void store() {
        try { Registry.commit(); } 
        catch (RegistryException e) {}
    }
}
