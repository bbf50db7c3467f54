/*
 * Holds string name/value pairs in a Hashtable, filled by parsing
 * application/x-www-form-urlencoded text and written back as name=value pairs joined by '&'. Only
 * values are percent-decoded on input and only values are encoded on output; names pass through as
 * given. Name enumeration and output order follow the Hashtable and are not sorted.
 */
package netapp.util;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  This class implements name/value pairs.
 */

public
class Pairs
{
    public Pairs()
    {
        this(null);
    }


    public Pairs(String s)
    {
        if (s != null)
            addCGIEncodedValues(s);
    }


    protected
    Hashtable   table = new Hashtable();


    /**
     * Add the CGI values from the string to the object's existing values.
     */
    public void
    addCGIEncodedValues(String s)
    {
        String n, v;
        StringTokenizer st;
        StringTokenizer st2;

        // StringTokenizer drops empty tokens, so "a=1&&b" gives a=1 and b="", "=x" gives name x
        // with an empty value, and in "a=b=c" the c is lost. A repeated name keeps its last value.
        for (st = new StringTokenizer(s, "&");
             st.hasMoreTokens(); )
        {
            st2 = new StringTokenizer(st.nextToken(), "=");
            n = st2.hasMoreTokens() ? st2.nextToken() : null;

            // We currently don't allow null names.
            if (n == null)
                continue;

            set(n, decodeCGI(st2.hasMoreTokens() ? st2.nextToken() : ""));
        }
    }


    /**
     *  The underlying table lookup stores names/vals in Strings.
     */
    public void
    set(String sName, String sVal)
    {
        // Hashtable rejects a null name or value with NullPointerException.
        table.put(sName, sVal);
    }


    public String
    get(String sName)
    {
        return (String)table.get(sName);
    }


    public Enumeration
    getNames()
    {
        return table.keys();
    }


    public Enumeration
    getNames(String prefix)
    {
        return getNamesVector(prefix).elements();
    }


    public Vector
    getNamesVector()
    {
        return getNamesVector("");
    }


    public Vector
    getNamesVector(String prefix)
    {
        Vector v = new Vector();
        for (Enumeration e = table.keys();
             e.hasMoreElements(); )
        {
            String name = (String)e.nextElement();
            // An empty prefix matches every name.
            if (name.startsWith(prefix))
                v.addElement(name);
        }

        return v;
    }


    public String
    toEncodedString()
    {
        String sRet = toCgiString(true);
        return sRet;
    }

    public String
    toDecodedString()
    {
        String sRet = toCgiString(false);
        return sRet;
    }

    public String
    toCgiString(boolean encodeNvps)
    {
        String sRet = "";
        boolean first = true;
        for (Enumeration e = table.keys();
             e.hasMoreElements(); )
        {
            String n = (String)e.nextElement();
            String v = (String)table.get(n);
            if (encodeNvps) {
                // URLEncoder writes a space as '+' and escapes non-ASCII characters as
                // percent-encoded UTF-8 bytes.
                v = URLEncoder.encode(v, StandardCharsets.UTF_8);
            }

            if (first) {
                sRet = n + "=" + v;
                first = false;
            } else {
                sRet += ("&" + n + "=" + v);
            }
        }
        return sRet;
    }


    private String
    decodeCGI(String s)
    {
        ByteArrayOutputStream t_sb = new ByteArrayOutputStream();
        // '+' becomes a space before any escape is read, so a literal plus must arrive as %2B.
        String t = s.replace('+', ' ');
        int len = t.length();
        int i = 0;
        int hi, lo;
	char c1=' ', c2;

        while (i < len) {
            c1 = t.charAt(i++);
	    if (c1 != '%' || i + 1 >= len) {   // a '%' without two more characters stays as it is
                int end = t.indexOf('%', i);
                if (end < 0) end = len;
                // Runs of ordinary text are copied up to the next '%' as UTF-8 bytes. All bytes
                // are decoded together at the end, so multi-byte escapes such as %C3%A9 join into
                // one character.
                t_sb.writeBytes(t.substring(i - 1, end).getBytes(StandardCharsets.UTF_8));
                i = end;
                continue;
            }

            c1 = t.charAt(i++);
            c2 = t.charAt(i++);
            hi = hexval(c1);
            lo = hexval(c2);
            // A non-hex digit is reported and counted as 0: "%4g" yields the byte 0x40.
            if (hi<0) {
                System.err.println("Bad hex char: "+c1);
                hi = 0;
            }
            if (lo<0) {
                System.err.println("Bad hex char: "+c2);
                lo = 0;
            }
            t_sb.write(hi * 16 + lo);
        }
        return t_sb.toString(StandardCharsets.UTF_8);
    }


    public String
    toString()
    {
        return toCgiString(true);
    }

    /**
     * Returns 0 to 15 for a hex digit in either case, -1 otherwise.
     */
    private int
    hexval(char c)
    {
	String lo = "0123456789abcdef";
	String hi = "0123456789ABCDEF";

	int i = lo.indexOf(c);
	if (i>=0) return i;
	i = hi.indexOf(c);
	if (i>=0) return i;
	return -1;
    }
}
