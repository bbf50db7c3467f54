package Snmp;

import org.snmp4j.smi.OID;

/**
 * Stand-in for SnmpOID of the old commercial SNMP API (package Snmp), the
 * members AppStatServer calls: an object identifier in dotted numbers,
 * with or without a leading dot.  toValue is null when the string is not
 * one.
 */
public class SnmpOID {
    OID oid;

    public SnmpOID(String s, SnmpAPI api) {
        try {
            oid = new OID(s);
            if (!oid.isValid())  oid = null;
        } catch (RuntimeException e) {
            oid = null;
        }
    }

    public Object toValue() {
        return oid == null ? null : oid.getValue();
    }
}
