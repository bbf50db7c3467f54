package Snmp;

import java.io.IOException;

import org.snmp4j.Snmp;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Stand-in for SnmpAPI of the old commercial SNMP API (package Snmp), the
 * members AppStatServer calls.  start opens a UDP endpoint, an snmp4j
 * Snmp that does the SNMP work, and client holds it from then on; stop
 * closes it.  It is not a Thread: snmp4j runs its own.
 */
public class SnmpAPI {
    public Snmp client;

    public void start() {
        try {
            Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
            snmp.listen();
            client = snmp;
        } catch (IOException e) {
            System.err.println("SnmpAPI: " + e.getMessage());
        }
    }

    public void stop() {
        try {
            if (client != null)  client.close();
        } catch (IOException e) {
        }
        client = null;
    }
}
