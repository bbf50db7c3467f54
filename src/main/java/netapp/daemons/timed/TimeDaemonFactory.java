package netapp.daemons.timed;

/** Makes the daemon that TimeDaemon.main_ starts */
public class TimeDaemonFactory {

    public TimeDaemon newDaemon() {
	return new TimeDaemon();
    }
}
