/*
 * Switches one shared Server on or off from a single command-line word. Switching on creates a new
 * Server if none exists or the last one is no longer alive. Any other argument prints usage.
 */
package netapp.daemons.ftpd;

public
class Main {
///////// CLASS DATA

    private static Server server = null;

//////// CLASS METHODS

    private static void
    usage()
	{
	System.out.println("usage: ftpd.Main [on|off]");
	}

    public static void
    main(String argv[])
	{
	boolean wanted = false;

	switch (argv.length) {

	// No argument behaves the same as "off".
	case 0:
	    wanted = false;
	    break;

	case 1:
	    if (argv[0].equals("off") ) {
		wanted = false;
		break;
		}
	    if (argv[0].equals("on") ) {
		wanted = true;
		break;
		}
	    usage();
	    return;

	default:
	    usage();
	    return;
	}

	if (wanted) {
	    // A Server that is no longer alive is replaced rather than re-enabled.
	    if (server == null  ||  !server.isAlive()) {
		server = new Server();
		}
	    server.enabled = true;
	    }
	else {
	    if (server != null)
		server.enabled = false;
	    }
	}
}
