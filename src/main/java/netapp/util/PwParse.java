package netapp.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

//----------------------------------------------------------------------
//
//
//  CLASS                       netapp.util.PwParse
//
//  INHERITANCE TREE            Object
//                                 Enumeration
//                                   PwParse
//
//
//  DESCRIPTION
//
//    This class is basically a copy of StringTokenizer, but it takes
//    special care to handle empty fields, and therefore assumes fields
//    are separated by colons as in the password file, /etc/passwd.
//
//----------------------------------------------------------------------

public
class PwParse
    implements Enumeration
{
    /**
     * i is where the next field starts. i == max + 1 means every field has been returned.
     */
    String      str;
    int         i;
    int         max;


    public
    PwParse(String str)
    {
        this.str = str;
        i = 0;
        max = str.length();
    }


    public
    boolean
    hasMoreTokens()
    {
        // a line ending in ':' ends in an empty field; an empty line has none
        if (i > max || max == 0)
            return false;
        else
            return true;
    }


    public
    boolean
    hasMoreElements()
    {
        return hasMoreTokens();
    }


    /**
     * Fields are split on every ':', so "a::b" gives "a", "", "b" and "a:" gives "a", "".
     */
    public
    String
    nextToken()
    {
        if (i > max)
            throw new NoSuchElementException();
        else if (i == max) {
            ++i;    // Keep going on next call...
            return "";
        }

        String      ret;
	int         j;

	for (j = i ; j < max; ++j) {
            if (str.charAt(j) == ':')
                break;
        }

        ret = str.substring(i, j);
        i = j + 1;

	return ret;
    }


    public
    Object
    nextElement()
    {
        return nextToken();
    }


    /**
     * Counts the colons from the current position plus one, so "a:b:" gives 3.
     */
    public
    int
    countTokens()
    {
        int  cnt, j;

        cnt = 0;

        for (j = i; j < max; ++j) {
            if (str.charAt(j) == ':')
                ++cnt;
        }

        return cnt+1;
    }
}
