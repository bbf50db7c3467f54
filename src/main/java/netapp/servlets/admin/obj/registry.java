/*
 * Exposes registry operations to the admin API: single and indexed gets, set, delete, load and
 * commit, a walk over keys, and rebuilding the rc file from the registry. A walk needs three steps
 * in order: walkinit returns a cookie, walknext is called with that cookie until no key is left,
 * and walkend releases the walk. Missing parameters give error code 2, and a RegistryException
 * gives code 4 with its message.
 */
package netapp.servlets.admin.obj;

import netapp.servlets.admin.ApiObject;
import netapp.util.EtcRc;
import netapp.util.Registry;
import netapp.util.RegistryException;

public class registry extends ApiObject {

    public void getAction() {
        String key = getParameter("key");
        if (key == null) {
            error("2", "No key parameter");
        } else {
            try {
                String value = Registry.get(key);
                // A key with no value still reports success, just without a "value" field, so an
                // absent key and a failure look different to the caller.
                if (value != null) {
                    set("value", value);
                }
                success();
            } 
            catch (RegistryException ex) {
                error("4", ex.getMessage());
            }
        }
    }
    
    public void getnAction() {
        String key0 = getParameter("key0");
        if (key0 == null) {
            error("2", "No key0 parameter");
            return;
        }
        // Reads key0, key1, and so on until the first missing index. With key0, key1 and key3
        // given, only key0 and key1 are read. Each result goes out as valueN with the same index,
        // and a key with a null value leaves a gap in that sequence.
        int idx = 0;
        while (true) {
          String key = getParameter("key"+Integer.toString(idx));
          if (key == null) {
              break;
          }
            try {
                String value = Registry.get(key);
                if (value != null) {
                    String name = "value"+Integer.toString(idx);
                    set(name, value);
                }
            } catch (RegistryException ex) {
                // The first key that fails stops the whole request, and that key's name goes into
                // the error message.
                error("4", key+" : "+ex.getMessage());
                return;
            }
            idx++;
        }
        success();
    }
    
    public void setAction() {
        String key = getParameter("key");
        if (key == null) {
            error("2", "No key parameter");
            return;
        }
        String value = getParameter("value");
        if (value == null) {
            error("2", "No value parameter");
            return;
        }
        try {
            // The call returns warning text or null; any warning is passed back as "message" while
            // the action still reports success.
            String rc = Registry.setAndGetWarning(key, value);
            if (rc != null) {
                set("message", rc);
            }
            success();
        } 
        catch (RegistryException ex) {
            error("4", ex.getMessage());
        }
    }

    public void deleteAction() {
        String key = getParameter("key");
        if (key == null) {
            error("2", "No key parameter");
            return;
        }
        try {
            Registry.delete(key);
            success();
        } 
        catch (RegistryException ex) {
            error("4", ex.getMessage());
        }
    }

    public void loadAction() {
        // The password may be null and is passed to Registry.load unchanged; commitAction does the
        // same with Registry.commit.
        String password = getParameter("password");
        try {
            Registry.load(password);
            success();
        } 
        catch (RegistryException ex) {
            error("4", ex.getMessage());
        }
    }

    public void commitAction() {
        String password = getParameter("password");
        try {
            Registry.commit(password);
            success();
        } 
        catch (RegistryException ex) {
            error("4", ex.getMessage());
        }
    }
    
    public void walkinitAction() {
        String path = getParameter("prefix");
        // An absent prefix is passed to walkinit as an empty string.
        if (path == null) { path = ""; }
        String cookie = Registry.walkinit(path);
        if (cookie == null) {
            error("4", "Unable to create cookie");
            return;
        }
        set("cookie", cookie);
        success();
    }
    
    public void walknextAction() {
        String cookie = getParameter("cookie");
        if (cookie == null) {
            error("2", "No cookie parameter");
            return;
        }
        String repeat = getParameter("repeat");
        try {
            String key, value;
            
            // With repeat, up to r pairs come back as key0/value0, key1/value1, and so on, and
            // fewer when the walk runs out. For example, with repeat=3 and two keys left, key0 and
            // key1 are set, the third walknext returns null, the loop breaks, and the call
            // succeeds. An r of zero or less returns no pairs.
            if (repeat != null) {
                int r;
                try { r = Integer.parseInt(repeat); } 
                catch (Exception e) {
                    error("Unable to parse repeat parameters - "+e.getMessage());
                    return;
                }
                for (int i=0;i<r;i++) {
                    key = Registry.walknext(cookie);
                    if (key == null) {
                        if (i==0) {
                            // A walk that is already exhausted reports success with no key fields;
                            // that is how the caller detects the end.
                            success();
                            return;
                        }
                        break;
                    }
                    value = Registry.get(key);
                    String ii = Integer.toString(i);
                    set("key"+ii, key);
                    set("value"+ii, value);
                }
            } else {
                // Without repeat, a single pair is returned under the unindexed names "key" and
                // "value".
                key = Registry.walknext(cookie);
                if (key == null) {
                    success();
                    return;
                }
                value = Registry.get(key);
                set("key", key);
                set("value", value);
            }
            success();
        } 
        catch (RegistryException ex) {
            error("4", ex.getMessage());
        }
    }
    
    public void walkendAction() {
        String cookie = getParameter("cookie");
        if (cookie == null) {
            error("2", "No cookie parameter");
            return;
        }
        // Registry.walkend is called without checking the cookie, and success is always reported.
        Registry.walkend(cookie);
        success();
    }
    
    public void updatercAction() {
        try {
            EtcRc.updateFromRegistry();
            success();
        } catch (Exception e) {
            error("4", "Exception while updating registry, msg="+e.getMessage());
        }
    }
}
