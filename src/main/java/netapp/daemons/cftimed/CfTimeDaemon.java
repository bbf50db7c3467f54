package netapp.daemons.cftimed;

import netapp.daemons.sntp.SntpMessage;
import netapp.daemons.sntp.SntpXport;
import netapp.daemons.sntp.SntpXportException;
import netapp.daemons.timed.TimeDaemon;
import netapp.daemons.timed.TimeDaemonOption;
import netapp.daemons.timed.TimeDaemonTarget;
import netapp.util.ONTAP;

/*************************************************************************
 * The cluster's time daemon. It periodically synchronizes the cluster's
 * time with the time service specified by the cluster.
 *************************************************************************/
public class CfTimeDaemon extends TimeDaemon {
    ////////////////////////////////////////////////////////////////////
    /** The IP address of the cluster's partner */
    public static final String PARTNER_IP_ADDRESS = "127.0.0.2";

    /** The keyword specified by timed to signal we should always trust
        a time response we receive, which effectively causes the cluster's
        time to match the partner's. */
    public static final String CLUSTER_KEYWORD = "cluster";
    
    ////////////////////////////////////////////////////////////////////
    // Overrides
    ////////////////////////////////////////////////////////////////////
    
    // ------------------------------------------------------------------
    protected boolean timeTrusted(SntpMessage msg) {
        // Only an exact, case-sensitive match on the target address takes this path. Any other
        // address, including PARTNER_IP_ADDRESS, gets the base class check.
        if (activeTarget_.addr().equals(CLUSTER_KEYWORD)) {
            // The keyword 'cluster' is a special signal to the Time Daemon;
            // timed only specifies the keyword if we should set the cluster's
            // time to match the partner's time. So, in that case, we 
            // should always trust the response.
            return true;
        }
        return super.timeTrusted(msg);
    }
    // ------------------------------------------------------------------
    /** Daemon driver routine. */
    public synchronized static void main(String argv[]) {
        // The factory lets the shared driver in TimeDaemon construct this subclass. Because main
        // is static synchronized, concurrent calls run one at a time.
        main_(argv, new CfTimeDaemonFactory());
    }

    // ------------------------------------------------------------------
    /** Creates and returns a CfTimeDaemonTarget */
    public TimeDaemonTarget optionToTarget(SntpXport xport, String addr, int port,
                                           TimeDaemonOption option[])
        throws SntpXportException 
    {
        // Any SntpXportException from the target constructor propagates to the caller.
        return new CfTimeDaemonTarget(xport, addr, port, option);
    }

    // ------------------------------------------------------------------
    /** @return the next timeout, delayed by the schedule slop when not the CF master */
    protected long getNextTimeout() {
        long nextAdjust = super.getNextTimeout();
        // If we aren't the CF master, add in the schedule_slop time
        if (!ONTAP.isCfMaster()) {
            // isCfMaster is queried on every call, so a change in master status takes effect at
            // the next scheduling. For example, a base of 60000 with a slop of 5000 gives 65000,
            // while the master keeps 60000.
            nextAdjust += scheduleSlopMsec_;
        }
        return nextAdjust;
    }
    
    // ------------------------------------------------------------------
    /** @return the TimeDaemon's name */
    public String myName() { 
        return "CfTimeDaemon"; 
    }
}
