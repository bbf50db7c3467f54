/*
 * Gives static access to a key/value registry whose core operations (load, commit to a path, get,
 * set, delete and walking) are native methods. The Java methods build on them: deleteTree and
 * walknextitem combine a walk with delete or get, and setAndGetWarning runs the registry command
 * as a subprocess to capture its text. A walk starts with walkinit, which returns a cookie for a
 * key prefix; walknext then yields one key per call under that cookie until it returns null.
 */
package netapp.util;

public class Registry {
    static public native void load(String file_path) throws RegistryException;
    static public void commit() throws RegistryException {
        Registry.commit(null);
    }
    static public native void commit(String commit_path) throws RegistryException;
    static public native String get(String key) throws RegistryException;
    static public native void set(String key, String value) throws RegistryException;

    /**
     * Invoke "registry set key value" as a system command in order to get
     * any warning text it produces.
     * @param key registry key
     * @param value value to set registry key to
     * @return null if the command produced no output, else that output
     * @throws RegistryException if the command could not be run
     */
    static public String setAndGetWarning(String key, String value) throws RegistryException {
        try {
            String response = ONTAP.systemGrab(
                    new String[] { "registry", "set", key, value },
                    ONTAP.SH_PRIV_SECRET
            ) ;

            // Empty output is treated the same as no output, so callers only need to test for
            // null.
            if (response == null || response.equals("")) {
                return null;
            } else {
                return response;
            }
        } catch (Exception e) {
            throw new RegistryException(e.getMessage());
        }
    }

    static public native void delete(String key) throws RegistryException;
    /**
     * root_key is handed to walkinit as its prefix, and each key is deleted as soon as walknext
     * yields it; the loop ends when walknext returns null.
     */
    static public void deleteTree(String root_key) throws RegistryException {
        String cookie = Registry.walkinit(root_key);
        String key;
        while ((key = Registry.walknext(cookie)) != null) {
            Registry.delete(key);
        }
    }
    static public native String walkinit(String key_prefix);
    static public native String walknext(String cookie) throws RegistryException;
    /**
     * Pairs the next walked key with its current value by a separate get, so the value is read at
     * this call, not when the walk began; returns null once the walk is exhausted.
     */
    static public RegistryItem walknextitem(String cookie) throws RegistryException {
	String key = Registry.walknext(cookie);
	if (key == null) {
	    return null;
	} else {
	    String value = Registry.get(key);
	    return new RegistryItem(key, value);
	}
    }
    static public native void walkend(String cookie);

    /**
     * Sets key "xyzzy" and three "xyzzy." children, lists every key starting with "x", deletes the
     * children with deleteTree, then lists again to show what remains.
     */
    static public void main(String args[]) {
	try {
	    System.out.println("Registry.main, Tuesday");
	    String key = "xyzzy";
	    String g = Registry.get(key);
	    System.out.println("Registry before get="+g);
	    Registry.set(key, "that");
	    String h = Registry.get(key);
	    System.out.println("Registry after get="+h);
	    Registry.set("xyzzy.this", "one");
	    Registry.set("xyzzy.that", "two");
	    Registry.set("xyzzy.them", "two");
	    System.out.println("Registry before deleting");
	    String cookie = Registry.walkinit("x");
	    System.out.println("cookie="+cookie);
	    String key2;
	    while ((key2 = Registry.walknext(cookie)) != null) {
		String value;
		// A key the walk returned but whose get yields null stops the listing instead of printing
		// it.
		if ((value = Registry.get(key2)) == null) {
		    System.out.println(key2+" returns null?");
		    break;
		} else {
		    System.out.println(key2+"="+value);
		}
	    }
	    Registry.deleteTree("xyzzy.");
	    System.out.println("Registry after deleting");
	    cookie = Registry.walkinit("x");
	    System.out.println("cookie="+cookie);
	    while ((key2 = Registry.walknext(cookie)) != null) {
		String value;
		if ((value = Registry.get(key2)) == null) {
		    System.out.println(key2+" returns null?");
		    break;
		} else {
		    System.out.println(key2+"="+value);
		}
	    }
	} catch (RegistryException e) {
	    System.out.println("Registry.main caught RegistryException e="+e.getMessage());
	    e.printStackTrace();
	} catch (Exception e) {
	    System.out.println("Registry.main caught Exception e="+e.getMessage());
	    e.printStackTrace();
	}
    }
}
