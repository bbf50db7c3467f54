/*
 * Offers the registry operations of a remote host through AppApi. Each method builds a Pairs
 * request with obj=registry and an action, invokes it with the stored credentials, and passes the
 * response to checkStatus, which throws RegistryException when the status is missing or not
 * success. Walk state lives in the instance: walkinit stores the cookie and clears the buffer, and
 * walknextitem serves buffered items, fetching up to walksize more per round trip. One instance
 * therefore follows one walk at a time.
 */
package netapp.util;

import java.util.Vector;

public class RemoteRegistry {
    String host, login, password;
    /**
     * Cookie of the current walk; set to null once the remote side returns a batch shorter than
     * walksize.
     */
    String cookie;
    Vector walked;
    /**
     * Static, so changing it affects the batch size of every instance.
     */
    public static int walksize = 50;  // number of walk results per walknext

    /**
     * Accepts "host", "host:login" or "host:login:password", defaulting to login root and an empty
     * password. Only the first two colons split, so "f1:u:a:b" gives host f1, login u and password
     * "a:b".
     */
    public RemoteRegistry(String h) {
	int i = h.indexOf(":");
	if (i < 0) {
	    host = h;
	    login = "root";
	    password = "";
	} else {
	    host = h.substring(0, i);
	    login = h.substring(i+1);
	    i = login.indexOf(":");
	    if (i < 0) {
		password = "";
	    } else {
		password = login.substring(i+1);
		login = login.substring(0, i);
	    }
	}
	walked = new Vector();
    }

    public RemoteRegistry(String h, String l, String p) {
	host = h;
	login = l;
	password = p;
    }

    /**
     * method is used only to name the failing call in the exception message.
     */
    private void checkStatus(Pairs response, String method) throws RegistryException {
        String status = response.get("status");
        if (status == null) {
            throw new RegistryException("No status value in Api output for method="+method+" ?");
        } else if (!status.equals(AppApi.SUCCESS)) {
            String error = response.get("message");
            if (error == null) {
                error = "No error description";
            }
            throw new RegistryException("RemoteRegistry error: method="+method+" status="+status+" error="+error);
        }
    }

    public String get(String key) throws RegistryException {
        Pairs request = new Pairs();
        request.set("obj", "registry");
        request.set("action", "get");
        request.set("key", key);
        Pairs response = AppApi.invoke(host, login, password, request);
        checkStatus(response, "get");
        // May return null if the response carries no value field; that is not treated as an error.
        return response.get("value");
    }

    public void set(String key, String value) throws RegistryException {
        Pairs request = new Pairs();
        request.set("obj", "registry");
        request.set("action", "set");
        request.set("key", key);
        request.set("value", value);
        Pairs response = AppApi.invoke(host, login, password, request);
        checkStatus(response, "set");
    }

    public void delete(String key) throws RegistryException {
        Pairs request = new Pairs();
        request.set("obj", "registry");
        request.set("action", "delete");
        request.set("key", key);
        Pairs response = AppApi.invoke(host, login, password, request);
        checkStatus(response, "delete");
    }

    public void walkinit(String prefix) throws RegistryException {
        Pairs request = new Pairs();
        request.set("obj", "registry");
        request.set("action", "walkinit");
        request.set("prefix", prefix);
        Pairs response = AppApi.invoke(host, login, password, request);
        checkStatus(response, "walkinit");
        cookie = response.get("cookie");
	// The buffer is cleared before the cookie check, so a failed walkinit still discards old
	// results.
	walked = new Vector();  // clear old walk-results
        if (cookie == null) {
            throw new RegistryException("No cookie from walkinit for prefix="+prefix);
        }
    }

    public String walknext() throws RegistryException {
	RegistryItem item = walknextitem();
	if (item == null) {
	    return null;
	} else {
	    return item.key;
	}
    }

    public RegistryItem walknextitem() throws RegistryException {
	// Buffered items are served first, in the order received, and no request is made until the
	// buffer is empty.
	if (walked.size() > 0) {
	    RegistryItem earliest = (RegistryItem)walked.firstElement();
	    walked.removeElementAt(0);  // consume answer
	    return earliest;
	} else if (cookie == null) {
	    return null;  // the filer ended the walk with its last item
	} else {
	    Pairs request = new Pairs();
	    request.set("obj", "registry");
	    request.set("action", "walknext");
	    // repeat asks for up to walksize items in a single request.
	    request.set("repeat", Integer.toString(walksize));
	    request.set("cookie", cookie);
	    Pairs response = AppApi.invoke(host, login, password, request);
	    checkStatus(response, "walknext");
	    // Reads key0/value0, key1/value1 and so on, stopping at the first index that lacks either
	    // field.
	    for (int i = 0; i < walksize; i++) {
		String istr = Integer.toString(i), key, value;
		if ((key = response.get("key"+istr)) != null && (value = response.get("value"+istr)) != null) {
		    walked.addElement(new RegistryItem(key, value));
		} else {
		    break;  // exit "for"
		}
	    }
	    // A short batch means the walk is over. With walksize 50 and 12 items returned, the cookie
	    // is cleared, the 12 items are served, and the next call returns null without a request. A
	    // full batch keeps the cookie, so a later request may return 0 items.
	    if (walked.size() < walksize) {
		cookie = null;
	    }
	    if (walked.size() == 0) {
		return null;  // walk finished
	    } else {
		// The buffer is non-empty here, so the recursive call returns from its first branch after
		// one level.
		return walknextitem();  // recur
	    }
	}
    }

    /**
     * Ends the walk for the cookie passed in, not the stored field, and leaves the buffer and
     * field unchanged.
     */
    public void walkend(String cookie) throws RegistryException {
        Pairs request = new Pairs();
        request.set("obj", "registry");
        request.set("action", "walkend");
        request.set("cookie", cookie);
        Pairs response = AppApi.invoke(host, login, password, request);
        checkStatus(response, "walkend");
    }

    public void commit() throws RegistryException {
        Pairs request = new Pairs();
        request.set("obj", "registry");
        request.set("action", "commit");
        Pairs response = AppApi.invoke(host, login, password, request);
        checkStatus(response, "commit");
    }
}
