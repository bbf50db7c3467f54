package Snmp;

import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;

/**
 * Stand-in for SnmpVar of the old commercial SNMP API (package Snmp), the
 * members AppStatServer calls: a value and its ASN.1 type (2 INTEGER,
 * 65 Counter, 66 Gauge, 67 TimeTicks, ...).  toValue is an Integer for an
 * INTEGER, a Long for a Counter, Gauge or TimeTicks, else the text.
 */
public class SnmpVar {
    public int Type;
    private Variable _value;

    SnmpVar(Variable value) {
        _value = value;
        Type = value.getSyntax();
    }

    public Object toValue() {
        if (_value instanceof Integer32)  return Integer.valueOf(_value.toInt());
        if (_value instanceof UnsignedInteger32)  return Long.valueOf(_value.toLong());
        return _value.toString();
    }

    public String toString() {
        return _value.toString();
    }
}
