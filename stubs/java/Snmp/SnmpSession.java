package Snmp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;

/**
 * Stand-in for SnmpSession of the old commercial SNMP API (package Snmp),
 * the members AppStatServer calls: an SNMPv1 session with the agent on
 * peername, through the API's snmp4j endpoint.  syncSend sends one request
 * and waits for its response, or returns null when none comes in time.
 * Settings: Snmp.port, the agents' UDP port (default 161), and
 * Snmp.timeout, the wait for a response in ms (default 5000).
 */
public class SnmpSession {
    public String peername;
    public String community;
    private SnmpAPI _api;
    private CommunityTarget<UdpAddress> _target;

    public SnmpSession(SnmpAPI api) {
        _api = api;
    }

    public void open() throws SnmpException {
        if (_api.client == null)  throw new SnmpException("SNMP API not started");
        try {
            UdpAddress peer = new UdpAddress(InetAddress.getByName(peername), Integer.getInteger("Snmp.port", SnmpConstants.DEFAULT_COMMAND_RESPONDER_PORT));
            _target = new CommunityTarget<UdpAddress>(peer, new OctetString(community));
        } catch (UnknownHostException e) {
            throw new SnmpException("Unknown host: " + peername);
        }
        _target.setVersion(SnmpConstants.version1);
        _target.setTimeout(Long.getLong("Snmp.timeout", 5000));
        _target.setRetries(0);
    }

    public SnmpPDU syncSend(SnmpPDU pdu) throws SnmpException {
        PDUv1 request = new PDUv1();
        request.setType(pdu.command);
        for (SnmpVarBind v : pdu.variables)  request.add(new VariableBinding(v.oid));
        ResponseEvent<UdpAddress> event;
        try {
            event = _api.client.send(request, _target);
        } catch (IOException e) {
            throw new SnmpException(e.getMessage());
        }
        PDU response = event.getResponse();
        if (response == null)  return null;
        SnmpPDU pdu2 = new SnmpPDU(_api);
        pdu2.command = (byte) response.getType();
        pdu2.errstat = response.getErrorStatus();
        pdu2.errindex = response.getErrorIndex();
        for (VariableBinding v : response.getVariableBindings()) {
            pdu2.variables.addElement(new SnmpVarBind(v.getOid(), new SnmpVar(v.getVariable())));
        }
        return pdu2;
    }

    public void close() {
        _target = null;
    }
}
