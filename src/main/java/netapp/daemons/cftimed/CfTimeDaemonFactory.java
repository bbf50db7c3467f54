/*
 * Overrides the factory method so that the daemon it builds is a CfTimeDaemon rather than a plain
 * TimeDaemon.
 */
package netapp.daemons.cftimed;

import netapp.daemons.timed.TimeDaemon;
import netapp.daemons.timed.TimeDaemonFactory;

/** Makes the cluster's time daemon */
public class CfTimeDaemonFactory extends TimeDaemonFactory {

    public TimeDaemon newDaemon() {
        return new CfTimeDaemon();
    }
}
