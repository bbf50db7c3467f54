package netapp.daemons.timed;

/** One item of a -target or -option list: its name, and the value
    after '=' (null when there is none) */
public class TimeDaemonOption {

    public String name;
    public String value;
}
