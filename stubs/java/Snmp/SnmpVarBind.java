package Snmp;

import org.snmp4j.smi.OID;

/**
 * Stand-in for SnmpVarBind of the old commercial SNMP API (package Snmp),
 * the members AppStatServer calls: an object identifier and its value.
 */
public class SnmpVarBind {
    OID oid;
    public SnmpVar variable;

    SnmpVarBind(OID oid, SnmpVar variable) {
        this.oid = oid;
        this.variable = variable;
    }
}
