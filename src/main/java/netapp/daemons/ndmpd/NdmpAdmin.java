/*
 * Handles admin commands by their argument count. With one argument it switches the server on or
 * off, or asks for status, probe, debug or killall. With two arguments the second is parsed as a
 * session number for probe, kill, hardkill, version or debug. Anything else prints the usage line.
 */
package netapp.daemons.ndmpd;

public class NdmpAdmin
{

    private static void usage() {
        System.out.println("usage: ndmpd [on|off|status|probe [session]" +
                           "|kill session]");
    }

    public static void main( String[] args ) {
        switch (args.length) {
            case 1: {
                if (args[0].equals("off")) {
		    // Turning off clears the shared enabled flag and interrupts the live server thread so
		    // it notices the change.
		    if (NdmpServer.enabled) {
                        NdmpServer.enabled = false;
                        if (NdmpServer.serverThread != null) {
                            NdmpServer.serverThread.interrupt();
                        }
		    }
                    return;
                }
                if (args[0].equals("on")) {
                    // A new server is built only when none exists or the old thread has died; a
                    // live one is reused.
                    if (NdmpServer.serverThread == null) {
                        NdmpServer.serverThread = new NdmpServer();
                        return;
                    }
                    if (!NdmpServer.serverThread.isAlive()) {
                        NdmpServer.serverThread = new NdmpServer();
                        return;
                    }
		    // A live but disabled server is re-enabled and interrupted so it sees the flag.
		    if (!NdmpServer.enabled) { 
                        NdmpServer.enabled = true;
                        NdmpServer.serverThread.interrupt();
			return;
		    }
                    return;
                }
		if (args[0].equals("status")) {
                    NdmpServer.probe(false);
                    return;
                }
                if (args[0].equals("probe")) {
                    NdmpServer.probe(true);
                    return;
                }
                if (args[0].equals("debug")) {
                    NdmpServer.debugstatus();
                    return;
                }
                if (args[0].equals("killall")) {
                    NdmpServer.killall();
                    return;
                }
                

                usage();
                return;
            }
            case 2: {
                try {
                    // A second argument that is not a number falls to the handler below.
                    int session = Integer.parseInt(args[1]);
                    if (args[0].equals("probe")) {
                        NdmpServer.probe(session);
                        return;
                    }
                    if (args[0].equals("kill")) {
                        NdmpServer.kill(session);
                        return;
                    }
                    if (args[0].equals("hardkill")) {
                        NdmpServer.hkill(session);
                        return;
                    }
                    if (args[0].equals("version")) {
                        NdmpServer.version(session);
                        return;
                    }
                    if (args[0].equals("debug")) {
                        NdmpServer.debug(session);
                        return;
                    }
                    usage();
                    return;
                } catch (NumberFormatException e) {
                    // Only debug takes a non-numeric second argument, which is passed on as a
                    // string.
                    if (args[0].equals("debug")) {
                        NdmpServer.debug(args[1]);
                        return;
                    }
                    usage();
                    return;
                }
            }
            default: {
                usage();
                return;
            }
        }
    }
}
