package netapp.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 *  This class implements cgi parsing with parent precedence.
 *
 *  Names not found in this object are looked up by walking up
 *  the parent chain.
 */

public
class NestedPairs extends Pairs
{
    /**
     * Null means no parent, and lookups end at this object.
     */
    private Pairs   m_parent;


    public
    NestedPairs()
    {
        this(null, null);
    }


    public
    NestedPairs(Pairs p)
    {
        this(p, null);
    }


    /**
     *  Create a new NestedPairs with parent obj 'p' and is initialized by
     *  parsing the 'cgi encoded' string passed from a post query with a content
     *  type of "application/x-www-form-urlencoded".
     *  See {@link netapp.util.Pairs} for details
     */
    public
    NestedPairs(Pairs p, String sCgi)
    {
        super(sCgi);
        m_parent = p;
    }


    /**
     *  Retrieves only this object's own value; inherited values
     *  are not looked up.
     */
    public
    String getNoRecursion(String s)
    {
        return getNoRecursion(s, null);
    }


    /**
     *  Retrieves only this object's own value; inherited values
     *  are not looked up.
     */

    public
    String getNoRecursion(String s, String ifNull)
    {
        // ifNull is returned only when the name is absent here; a stored value always wins.
        String sRet = super.get(s);
        if (sRet == null && ifNull != null)
        {
            sRet = ifNull;
        }
        return sRet;
    }


    public
    String get(String sName)
    {
        // A value held here shadows the parent's. Each parent in turn applies its own get().
        String sRet = getNoRecursion(sName, null);

        // fall back to the parent chain (first found)
        if (sRet == null && m_parent != null)
            sRet = m_parent.get(sName);

        return sRet;
    }


    public
    String get(String sName, String ifNull)
    {
        String sRet = get(sName);
        if (sRet == null && ifNull != null)
            sRet = ifNull;
        return sRet;
    }


    /**
     *  Returns only this object's own names; inherited names
     *  are not included.
     */
    public
    Enumeration getNamesNoRecursion()
    {
        // Uses the Hashtable inherited from Pairs, so order is unspecified.
        return table.keys();
    }


    public
    Enumeration getNames()
    {
        return getNames("");
    }


    public
    Enumeration getNames(String p)
    {
        return getNamesVector(p).elements();
    }


    public
    Vector getNamesVector()
    {
        return getNamesVector("");
    }


    public
    Vector getNamesVector(String prefix)
    {
        // Own names come first, then the parent's names that are not already present. v.contains
        // is linear, so the cost grows with the square of the name count.
        Vector v = super.getNamesVector(prefix);

        if (parent() != null)
        {
            for (Enumeration e = parent().getNames(prefix);
                 e.hasMoreElements(); )
            {
                String name = (String)e.nextElement();
                // don't add duplicates
                if (! v.contains(name))
                    v.addElement(name);
            }
            return v;
        }
        else
            return v;

    }


    public
    Pairs parent()
    {
        return m_parent;
    }
}
