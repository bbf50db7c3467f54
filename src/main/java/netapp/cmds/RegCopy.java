package netapp.cmds;

import netapp.util.Pairs;
import netapp.util.Registry;
import netapp.util.RegistryException;
import netapp.util.RegistryItem;
import netapp.util.RemoteRegistry;

/**
 * Copy a subtree
 *
 * usage: RegCopy {from_key} {to_key}
 */
public class RegCopy {
    /**
     * Options must come before the two keys. Only -d is recognised and other dash arguments are
     * skipped.
     */
    public static void main(String argv[]) {
	int arg, debug=0;
	Pairs options = new Pairs();

	/*
	 * process command-line arguments:
	 *  -d -> increase debug = 1
	 */
	for (arg=0;
	arg < argv.length && argv[arg].startsWith("-");
	arg++) {
	    if (argv[arg].equals("-d"))
		debug = 1;
	}
	if (argv.length - arg < 2) {
	    usage();
	    return;
	}

	String from = argv[arg++];
	String to = argv[arg++];

	// look for "@host" in "from" and "to"
	int index;
	String from_host = null;
	String to_host = null;
	// A "@host" suffix marks a remote key. Requiring index > 0 keeps a leading '@' as part of a
	// local key.
	if ((index = from.indexOf("@")) > 0) {
	    from_host = from.substring(index + 1);
	    from = from.substring(0, index);
	}

	if ((index = to.indexOf("@")) > 0) {
	    to_host = to.substring(index + 1);
	    to = to.substring(0, index);
	}

	// Only one side may be remote.
	if (from_host != null &&
	    to_host != null) {
	    System.out.println("Can't copy between remote hosts");
	    return;
	}

	try {
	    if (to_host != null)
		local2RemoteCopy(from, to, to_host);
	    else if (from_host != null)
		remote2LocalCopy(from, from_host, to);
	    else
		localCopy(from, to);
	} catch (RegistryException e) {
	    System.out.println("Registry error: " + e.getMessage());
	}
    }

    // copy local to local.  Push all of the local registry items to
    // the local registry in the new location.
    private static void localCopy(String from,
			   String to)
	throws RegistryException {
	String handle;
	RegistryItem item;

	/*
	 * don't allow to and from paths that are prefixes of each
	 * other.
	 */
	if (to.startsWith(from) || from.startsWith(to))
	    throw new RegistryException(
		"localCopy: cannot copy from/to the same prefix");

	/*
	 * insert local registry items in local registry
	 */
	handle = Registry.walkinit(from);
	// Overlapping paths were rejected above, because the copies would land inside the subtree
	// being walked; equal paths are rejected too.
	while ((item = Registry.walknextitem(handle)) != null) {
	    // Each walked key is re-rooted under to with no separator added, e.g. from "a/b", key
	    // "a/b/c" and to "x" give "x/c".
	    String suffix = item.key.substring(from.length());
	    Registry.set(to + suffix, item.value);
	}

	Registry.commit();
    }

    // copy local to remote.  Push all of the local registry items to
    // the remote registry in the new location.
    private static void local2RemoteCopy(String from,
					 String to,
					 String host)
	throws RegistryException {
	String handle;
	RegistryItem item;
	// No prefix check here, since source and destination are different registries.
	RemoteRegistry reg = new RemoteRegistry(host);

	/*
	 * insert local registry items in remote registry
	 */
	handle = Registry.walkinit(from);
	while ((item = Registry.walknextitem(handle)) != null) {
	    String suffix = item.key.substring(from.length());
	    reg.set(to + suffix, item.value);
	}

	reg.commit();
    }

    // copy remote to local.  pull all of the items for 'from' in the
    // remote registry 'host' and then push to 'to' in the local
    // registry.
    private static void remote2LocalCopy(String from,
					 String host,
					 String to)
	throws RegistryException {
	RegistryItem item;
	RemoteRegistry reg = new RemoteRegistry(host);
	// The remote walk keeps its cursor inside reg rather than returning a handle.
	reg.walkinit(from);
	while ((item = reg.walknextitem()) != null) {
	    String suffix = item.key.substring(from.length());
	    Registry.set(to + suffix, item.value);
	}
	Registry.commit();
    }

    private static void usage() {
	System.out.println("Usage: RegCopy {from} {to}");
    }
}
