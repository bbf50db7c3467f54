package netapp.mml;

import java.util.Hashtable;

import netapp.mml.macro.ForeignMacro;

/**
 * Keys are lowercased on both put and get, so lookups ignore case. ForeignMacro entries mark names
 * known not to be expandable macros.
 */
public class MacroTable extends Hashtable {
  private static final String MML_MACRO_CLASS_PREFIX = "netapp.mml.macro.";
  private static final String MML_MACRO_CLASS_SUFFIX = "Macro";

  public MacroTable() {
    // Initialize hashtable with standard HTML macros.

    put(new ForeignMacro("html"));
    // Standard HTML tags are preloaded as foreign, so they pass through as text and never trigger
    // a class lookup.
    put(new ForeignMacro("head"));
    put(new ForeignMacro("body"));
    put(new ForeignMacro("title"));
    put(new ForeignMacro("table"));
    put(new ForeignMacro("th"));
    put(new ForeignMacro("td"));
    put(new ForeignMacro("tr"));
    put(new ForeignMacro("form"));
    put(new ForeignMacro("blockquote"));
    put(new ForeignMacro("p"));
    put(new ForeignMacro("img"));
    put(new ForeignMacro("a"));
    put(new ForeignMacro("input"));
  }

  public Object put(Object key, Object value) {
    return (super.put(((String)key).toLowerCase(), value));
  }

  public Object put(Macro m) {
    return (put(m.name(), m));
  }

  /**
   * Goes through get, so a foreign entry counts as absent. An unknown name may load and cache a
   * class as a side effect.
   */
  public boolean containsKey(Object key) {
    if (get(key) == null) {
      return (false);
    }
    return (true);
  }

  public Object get(Object key) {
    String lookupKey = ((String)key).toLowerCase();

    Object o = super.get(lookupKey);
    if (o != null) {
      // Foreign entries are cached misses and are reported absent without retrying class loading.
      if (o instanceof ForeignMacro) {
        return (null);
      }
      if (o instanceof Macro) {
        return (o);
      }
      else {
        return (null);
      }
    }

    // Not in table yet, try to instantiate it.

    try {
      // See if the given key works as a class name
      if ((o = Class.forName(((String)key)).newInstance()) != null) {
        // The key itself named a loadable class. If that class is not a Macro, the cast throws,
        // the catch below swallows it, and the package lookup is tried next.
        put((Macro)o);
        return ((Macro)o);
      }
    }
    catch (Exception e) {
    }

    // An empty key cannot name a macro class.
    if (lookupKey.length() == 0) {
      return (null);
    }

    /*
     * Create a class name from the MML macro package
     * prefix, the first character of the key
     * converted to upper case, the remaining characters
     * of the key in lower case and finally the MML
     * Macro class suffix.
     */
     String className = new StringBuffer()
                        .append(MML_MACRO_CLASS_PREFIX)
                        .append(lookupKey.substring(0,1).toUpperCase())
                        .append(lookupKey.substring(1).toLowerCase())
                        .append(MML_MACRO_CLASS_SUFFIX).toString();

   // For example, the key "ForEach" becomes netapp.mml.macro.ForeachMacro.
   try {
      o = Class.forName(className).newInstance();
      put((Macro)o);
      return((Macro) o);
   }
   catch(Exception e) {
      /*
       * Macro not found, cache it as a foreign macro.
       */
      put(new ForeignMacro(lookupKey));
      return (null);
    }
  }
}
