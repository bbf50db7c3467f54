package netapp.daemons.timed;

/** Thrown by a target's send to have the daemon pass over the target
    without a word */
public class TimedIgnoreHostException extends Exception {
}
