package Snmp;

import java.util.Vector;

/**
 * Stand-in for SnmpPDU of the old commercial SNMP API (package Snmp), the
 * members AppStatServer calls: a request or response, its PDU type
 * (command, -96 a GET), error status and index, and variable bindings.
 */
public class SnmpPDU {
    public byte command;
    public int errstat;
    public int errindex;
    public Vector<SnmpVarBind> variables = new Vector<SnmpVarBind>();

    public SnmpPDU(SnmpAPI api) {
    }

    public void addNull(SnmpOID oid) {
        variables.addElement(new SnmpVarBind(oid.oid, null));
    }
}
