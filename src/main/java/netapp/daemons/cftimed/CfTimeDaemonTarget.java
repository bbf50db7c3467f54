package netapp.daemons.cftimed;

import netapp.daemons.sntp.SntpXport;
import netapp.daemons.sntp.SntpXportException;
import netapp.daemons.timed.TimeDaemonOption;
import netapp.daemons.timed.TimeDaemonTarget;

/*************************************************************************
 * A target of the cluster's time daemon. The target named "cluster" is
 * the cluster's partner, at PARTNER_IP_ADDRESS, or at the address that
 * the setting ontap.cf.partner names; any other is an ordinary target.
 *************************************************************************/
public class CfTimeDaemonTarget extends TimeDaemonTarget {

    public CfTimeDaemonTarget(SntpXport xport, String name, int port,
                              TimeDaemonOption option[])
        throws SntpXportException
    {
        super(xport, name,
              name.equals(CfTimeDaemon.CLUSTER_KEYWORD)
              ? System.getProperty("ontap.cf.partner",
                                   CfTimeDaemon.PARTNER_IP_ADDRESS)
              : name,
              port, option);
    }
}
