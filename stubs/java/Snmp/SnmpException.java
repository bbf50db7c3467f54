package Snmp;

import org.snmp4j.PDU;

/**
 * Stand-in for SnmpException of the old commercial SNMP API (package
 * Snmp), the members AppStatServer calls: a failed SNMP operation, and
 * the text of a response's error status.
 */
public class SnmpException extends Exception {
    public SnmpException(String message) {
        super(message);
    }

    public static String exceptionString(byte errstat) {
        return PDU.toErrorStatusText(errstat);
    }
}
