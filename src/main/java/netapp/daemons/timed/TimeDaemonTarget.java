package netapp.daemons.timed;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

import netapp.daemons.sntp.SntpEncoderException;
import netapp.daemons.sntp.SntpMessage;
import netapp.daemons.sntp.SntpXport;
import netapp.daemons.sntp.SntpXportException;

/**
 * A time server that the daemon polls: its name as given, its address
 * and port (123 for SNTP, 37 for RFC 868), the transport that reaches
 * it, and the largest skew it may correct, from the target option
 * max_skew (seconds; no limit without it).
 */
public class TimeDaemonTarget {

    protected SntpXport xport_;
    protected String name_;
    protected InetAddress addr_;
    protected int port_;
    protected long allowableSkew_ = TimeDaemon.DEFAULT_SKEW;

    public TimeDaemonTarget(SntpXport xport, String name, int port,
			    TimeDaemonOption[] options)
	throws SntpXportException {
	this(xport, name, name, port, options);
    }

    /** A target named name whose server is host */
    protected TimeDaemonTarget(SntpXport xport, String name, String host,
			       int port, TimeDaemonOption[] options)
	throws SntpXportException {
	xport_ = xport;
	name_ = name;
	port_ = port;
	try {
	    addr_ = InetAddress.getByName(host);
	} catch (UnknownHostException e) {
	    throw new SntpXportException("Unknown host: " + host);
	}
	TimeDaemonOption skew = TimeDaemon.lookupOption(options, "max_skew");
	if (skew != null) {
	    allowableSkew_ = Long.parseLong(skew.value) * 1000L;
	}
    }

    public String addr() {
	return name_;
    }

    public String name() {
	return name_;
    }

    public InetAddress getAddr() {
	return addr_;
    }

    public int getPort() {
	return port_;
    }

    /** @return the largest skew to correct in msec, or TimeDaemon.DEFAULT_SKEW */
    public long getAllowableSkew() {
	return allowableSkew_;
    }

    /** @return whether a message from this address and port is from this target */
    public boolean match(InetAddress addr, int port) {
	return addr_.equals(addr) && port_ == port;
    }

    public void send(SntpMessage message)
	throws SntpXportException, SntpEncoderException,
	       TimedIgnoreHostException, IOException {
	xport_.send(message, addr_, port_);
    }

    public void print(PrintStream s) {
	s.println(name_ + " (" + addr_.getHostAddress() + " port " + port_ +
		  ") max skew: " + allowableSkew_ + " msec");
    }
}
