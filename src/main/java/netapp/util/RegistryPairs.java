/*
 * Adapts the local Registry to the NestedPairs interface. Reads and writes go straight to Registry
 * after stripping an optional "reg." prefix. A missing value falls back to the parent Pairs.
 * Registry errors are swallowed: get treats them as a missing value, and set ignores them.
 */
package netapp.util;

import java.util.Enumeration;
import java.util.Vector;

public class RegistryPairs extends NestedPairs {

    public RegistryPairs() {
        this(null, null);
    }

    public RegistryPairs(Pairs parent) {
        this(parent, null);
    }

    public RegistryPairs(Pairs parent, String name) {
        super(parent, name);
    }

    @Override
    public String get(String key) {
        String value = null;
        // For example, "reg.a.b" becomes "a.b", while "a.b" passes through unchanged.
        if (key.startsWith("reg.")) {
            key = key.substring(4);  // chop "reg." prefix
        }
        try {
            value = Registry.get(key);
        } catch (RegistryException re) {
        }
        // The parent is asked with the already stripped key, not the caller's original one.
        if (value == null && parent() != null) {
            value = parent().get(key);
        }
        return value;
    }

    @Override
    public void set(String key, String value) {
        if (key.startsWith("reg.")) {
            key = key.substring(4);  // chop "reg." prefix
        }
        try {
            Registry.set(key, value);
        } catch (RegistryException re) {
        }
    }

    @Override
    public Enumeration getNames() {
        return getNames("");
    }

    @Override
    public Vector getNamesVector(String prefix) {
        // Registry names come first in walk order, then parent names not already present, so a
        // name found in both appears once.
        Vector out = new Vector();
        String cookie = Registry.walkinit(prefix);
        String str = null;
        for (;;) {
            try {
                str = Registry.walknext(cookie);
            } catch (RegistryException re) {
                // A walk error ends the listing early but keeps the names gathered so far.
                str = null;
            }
            if (str == null) {
                break;
            } else {
                out.addElement(str);
            }
        }
        if (parent() != null) {
            Enumeration en = parent().getNames(prefix);
            while (en.hasMoreElements()) {
                str = (String)en.nextElement();
                if (!out.contains(str)) {
                    out.addElement(str);
                }
            }
        }
        return out;
    }
}
