/*
 * Holds the data-side state of one NDMP session: protocol version, authentication challenge, the
 * data state machine, connection address details, the data socket and its acceptor, and the loaded
 * dumplet that does the actual backup or restore. A backup type is chosen with loadDumplet. A
 * NdmpdDataSocketAcceptor delivers the connected socket through setSocket. startBackupDumplet or
 * startRecoverDumplet then hands the environment and a socket stream to the dumplet. cleanup
 * aborts and tears down. Progress queries go to the dumplet and report zero while none is loaded,
 * and setState and cleanup share this object's monitor.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Properties;

import netapp.util.SimpleLoader;

class NdmpdData {


    /**
     * The halt reason starts as N/A so that the first later setHaltReason call is the one that
     * sticks; no challenge exists until an MD5 auth query creates one.
     */
    protected NdmpdData(NdmpdServerIf ndmpdserver, short version) {
	this.ndmpdServerIf = ndmpdserver;
	this.version = version;
        this.challenge = null;
	this.haltReason = NdmpCons.NDMP_DATA_HALT_NA;
	this.operation = NdmpCons.NDMP_DATA_OP_NOACTION;
    }


    /**
     * Changes which transition table setState applies from now on; the current state is kept as
     * is.
     */
    void setVersion(short version) {
	this.version = version;
    }


    /**
     * With abort, the dumplet is told to stop before its socket is closed; catching Exception also
     * absorbs the NullPointerException when no socket was ever set. The acceptor is released in
     * both cases, which makes the old acceptor close its sockets and stop.
     */
    protected synchronized void cleanup(boolean abort) {

	if (abort) {
	    abortDumplet();
	    try {
		this.socket.close();
	    } catch (Exception e) {}
	}
	setSocketAcceptor(null);
    }


    /**
     * Writes to standard output; the short form knows no listen or connected state for version 1,
     * and any state not matched, HALTED_v1 included, prints as Halted.
     */
    protected void probe(boolean detail) {

	if (detail == false) {
	    if (version > 1) {
		System.out.println("  data state:     " +
				   (state == NdmpCons.NDMP_DATA_STATE_IDLE ? "Idle" :
				   state == NdmpCons.NDMP_DATA_STATE_LISTEN ? "Listen" :
				   state == NdmpCons.NDMP_DATA_STATE_CONNECTED ? "Connected" :
				   state == NdmpCons.NDMP_DATA_STATE_ACTIVE ? "Active" :
				   "Halted"));
	    } else {
		System.out.println("  data state:     " +
				   (state == NdmpCons.NDMP_DATA_STATE_IDLE ? "Idle" :
				   state == NdmpCons.NDMP_DATA_STATE_ACTIVE ? "Active" :
				   "Halted"));
	    }
	    System.out.println("  data operation: " +
			       (operation == NdmpCons.NDMP_DATA_OP_BACKUP ? "Backup" :
			       operation == NdmpCons.NDMP_DATA_OP_RESTORE ? "Restore" :
			       "None"));

	} else {
	    System.out.println("  data.operation:         " +
			       (operation == NdmpCons.NDMP_DATA_OP_BACKUP ? "Backup" :
			       operation == NdmpCons.NDMP_DATA_OP_RESTORE ? "Restore" :
			       "None"));
	    System.out.println("  data.state:             " +
			       (state == NdmpCons.NDMP_DATA_STATE_IDLE ? "Idle" :
			       state == NdmpCons.NDMP_DATA_STATE_LISTEN ? "Listen" :
			       state == NdmpCons.NDMP_DATA_STATE_CONNECTED ? "Connected" :
			       state == NdmpCons.NDMP_DATA_STATE_ACTIVE ? "Active" :
			       "Halted"));
	    System.out.println("  data.haltReason:        " +
			       (haltReason == NdmpCons.NDMP_DATA_HALT_NA ? "N/A" :
			       haltReason == NdmpCons.NDMP_DATA_HALT_SUCCESSFUL ? "Finished" :
			       haltReason == NdmpCons.NDMP_DATA_HALT_ABORTED ? "Aborted" :
			       haltReason == NdmpCons.NDMP_DATA_HALT_INTERNAL_ERROR ? "Internal Error" :
			       "Connect Error"));
	    System.out.println("  data.connect.addr_type: " +
			       (dataConnectionType == NdmpCons.NDMP_ADDR_TCP ? "TCP" :
			       dataConnectionType == NdmpCons.NDMP_ADDR_FC ? "FC" :
			       dataConnectionType == NdmpCons.NDMP_ADDR_IPC ? "IPC" : "LOCAL"));

	    if (dataConnectionType == NdmpCons.NDMP_ADDR_TCP) {

		// The address is packed big-endian in an int, so each shift brings one octet to the low
		// byte; the & 0xff drops the sign bits an arithmetic shift adds, e.g. 0xC0A80001 >> 24 is
		// -64, and -64 & 0xff gives 192.
		System.out.println("  data.connect.addr:      " +
				   (new Integer(tcpIpAddr>>24).shortValue() & 0xff) + "." +
				   (new Integer(tcpIpAddr>>16).shortValue() & 0xff) + "." +
				   (new Integer(tcpIpAddr>>8).shortValue() & 0xff) + "." +
				   (new Integer(tcpIpAddr).shortValue() & 0xff));
		System.out.println("  data.connect.port:      " + tcpPort);
	    }

	    System.out.println("  data.bytesProcessed:    " + getBytesProcessed());
	}
    }


    protected void setAuthenticated(boolean authenticated) {
	this.authenticated = authenticated;
    }


    protected boolean getAuthenticated() {
	return authenticated;
    }


    protected void setChallenge(byte [] challenge) {
	this.challenge = challenge;
    }


    protected byte [] getChallenge() {
	return this.challenge;
    }


    protected int getState() {
	return state;
    }


    protected int getOperation() {
	return operation;
    }


    protected int getHaltReason() {
	return haltReason;
    }


    protected Properties getEnv() {
	return env;
    }


    /**
     * Progress getters return 0 before loadDumplet and after unloadDumplet, since both leave
     * dumplet null.
     */
    protected long getBytesProcessed() {
	if (dumplet != null) {
	    return dumplet.bytesProcessed();
	} else {
	    return (long) 0;
	}
    }


    protected long getBytesRemain() {
	if (dumplet != null) {
	    return dumplet.bytesRemain();
	} else {
	    return (long) 0;
	}
    }


    protected long getTimeRemain() {
	if (dumplet != null) {
	    return dumplet.timeRemain();
	} else {
	    return (long) 0;
	}
    }


    protected int getDataConnectionType() {
	return dataConnectionType;
    }


    protected int getTcpIpAddr() {
	return tcpIpAddr;
    }


    protected short getTcpPort() {
	return tcpPort;
    }


    protected int getFcLoopId() {
	return fcLoopId;
    }


    protected byte [] getIpcCommData() {
	return ipcCommData;
    }


    protected long getReadOffset() {
	return readOffset;
    }


    protected long getReadLen() {
	return readLen;
    }


    /*
     * Moves to the requested state if the transition is allowed for the
     * protocol version (0 idle, 1 active, 2 halted, 3 listen, 4 connected).
     * Returns whether the state changed.
     */
    protected synchronized boolean setState(int s) {

	boolean valid = false;
	int oldState = state;

	// Only versions 1 to 3 have a table; for any other version the state never changes and the
	// call returns false.
	switch (version) {

	case 3:

	    // In version 3 an idle session may go straight to connected, and a listening one may halt
	    // before any connection arrives.
	    if (state == NdmpCons.NDMP_DATA_STATE_IDLE) {
		// s is a single value, so at most one of each pair of assignments takes effect; any
		// request that matches none leaves state unchanged.
		state = (s == NdmpCons.NDMP_DATA_STATE_LISTEN) ? s : state;
		state = (s == NdmpCons.NDMP_DATA_STATE_CONNECTED) ? s : state;

	    } else if (state == NdmpCons.NDMP_DATA_STATE_LISTEN) {
		state = (s == NdmpCons.NDMP_DATA_STATE_CONNECTED) ? s : state;
		state = (s == NdmpCons.NDMP_DATA_STATE_HALTED) ? s : state;

	    } else if (state == NdmpCons.NDMP_DATA_STATE_CONNECTED) {
		state = (s == NdmpCons.NDMP_DATA_STATE_ACTIVE) ? s : state;
		state = (s == NdmpCons.NDMP_DATA_STATE_HALTED) ? s : state;

	    } else if (state == NdmpCons.NDMP_DATA_STATE_ACTIVE) {
		state = (s == NdmpCons.NDMP_DATA_STATE_HALTED) ? s : state;

	    } else if (state == NdmpCons.NDMP_DATA_STATE_HALTED) {
		state = (s == NdmpCons.NDMP_DATA_STATE_IDLE) ? s : state;
	    }
	    break;
	// Version 2 allows no halt from listen or connected; a connected session must first become
	// active.
	case 2:
	    if (state == NdmpCons.NDMP_DATA_STATE_IDLE) {
		state = (s == NdmpCons.NDMP_DATA_STATE_ACTIVE) ? s : state;
		state = (s == NdmpCons.NDMP_DATA_STATE_LISTEN) ? s : state;

	    } else if (state == NdmpCons.NDMP_DATA_STATE_ACTIVE) {
		state = (s == NdmpCons.NDMP_DATA_STATE_HALTED) ? s : state;

	    } else if (state == NdmpCons.NDMP_DATA_STATE_HALTED) {
		state = (s == NdmpCons.NDMP_DATA_STATE_IDLE) ? s : state;

	    } else if (state == NdmpCons.NDMP_DATA_STATE_LISTEN) {
		state = (s == NdmpCons.NDMP_DATA_STATE_CONNECTED) ? s : state;

	    } else if (state == NdmpCons.NDMP_DATA_STATE_CONNECTED) {
		state = (s == NdmpCons.NDMP_DATA_STATE_ACTIVE) ? s : state;
	    }
	    break;
	// Version 1 has only idle, active and its own HALTED_v1 value, so NDMP_DATA_STATE_HALTED is
	// refused here.
	case 1:
	    if (state == NdmpCons.NDMP_DATA_STATE_IDLE) {
		state = (s == NdmpCons.NDMP_DATA_STATE_ACTIVE) ? s : state;

	    } else if (state == NdmpCons.NDMP_DATA_STATE_ACTIVE) {
		state = (s == NdmpCons.NDMP_DATA_STATE_HALTED_v1) ? s : state;

	    } else if (state == NdmpCons.NDMP_DATA_STATE_HALTED_v1) {
		state = (s == NdmpCons.NDMP_DATA_STATE_IDLE) ? s : state;
	    }
	    break;
	}
	// False means refused or already there, e.g. version 2 idle asked for halted, or idle asked
	// for idle.
	valid = (oldState != state) ? true : false;
	return valid;
    }


    protected void setHaltReason(int h) {
	// First reason wins: once anything other than N/A is stored, later calls are ignored, and
	// nothing in this class sets it back to N/A after construction.
	if (haltReason == NdmpCons.NDMP_DATA_HALT_NA) {
	    this.haltReason = h;
	}
    }


    protected void setOperation(int op) {
	this.operation = op;
    }


    protected void setDataConnectionType(int t) {
	dataConnectionType = t;
    }


    protected void setTcpIpAddr(InetAddress i) {
	byte [] a = i.getAddress();
	if (a != null) {
	    tcpIpAddr = 0;
	    tcpIpAddr |= (a[0]<<24) & 0xff << 24;
	    tcpIpAddr |= (a[1]<<16) & 0xff << 16;
	    tcpIpAddr |= (a[2]<<8 ) & 0xff << 8;
	    tcpIpAddr |= (a[3] ) & 0xff;
	}
    }


    protected void setTcpPort(short s) {
	tcpPort = s;
    }


    /**
     * shortValue keeps the low 16 bits, so ports above 32767 come back negative from getTcpPort,
     * e.g. 40000 is stored as -25536.
     */
    protected void setTcpPort(int p) {
	tcpPort = new Integer(p).shortValue();
    }


    protected void setFcLoopId(int f) {
	fcLoopId = f;
    }


    protected void setIpcCommData(byte [] b) {
	ipcCommData = b;
    }


    protected Socket getSocket() {
	return socket;
    }


    protected NdmpdDataSocketAcceptor getSocketAcceptor() {
	return sockaccept;
    }


    /**
     * Any previous socket is closed before being replaced, so passing null closes and clears the
     * current one.
     */
    protected void setSocket(Socket ss) {
	if (socket != null) {
	    try {
		socket.close();
	    } catch (IOException ioe) {}
	}
	socket = ss;
    }


    /**
     * The old acceptor is cleaned up first, which closes its server socket and any connection it
     * has not yet handed over.
     */
    protected void setSocketAcceptor(NdmpdDataSocketAcceptor accept) {
	if (sockaccept != null) {
	    sockaccept.cleanup();
	}
	sockaccept = accept;
    }


    /**
     * Returns null when no socket is set or its stream cannot be obtained, so callers must check
     * before use.
     */
    protected InputStream getDataInputStream() {
	InputStream in = null;
	if (socket != null) {
	    try {
		in = socket.getInputStream();
	    } catch (IOException ioe) {
	    }
	}
	return in;
    }


    protected OutputStream getDataOutputStream() {
	OutputStream out = null;
	if (socket != null) {
	    try {
		out = socket.getOutputStream();
	    } catch (IOException ioe) {
	    }
	}
	return out;
    }


    /**
     * The name "dump" creates the built-in dump class directly; any other name is loaded as a
     * class through loader and must have a no-argument constructor and implement Dumplet. The
     * field is assigned before init, so it holds the new dumplet even if init throws.
     */
    protected Dumplet loadDumplet(String butypename) throws Exception {

	if (butypename.equals("dump")) {
	    dumplet = new dump();
	} else {
	    dumplet = (Dumplet) loader.loadClass(butypename).newInstance();
	}
	dumplet.init(ndmpdServerIf);
	return dumplet;
    }


    /**
     * Only drops references; a running dumplet is not stopped here, which is what abortDumplet
     * does.
     */
    protected void unloadDumplet() {
	dumplet = null;
	env = null;
    }


    protected Dumplet getDumplet() {
	return dumplet;
    }


    protected void abortDumplet() {
	if (dumplet != null) {
	    dumplet.abort();
	}
    }


    /**
     * Requires a prior loadDumplet. The caller's Properties object itself is stored and gains an
     * NDMP_VERSION entry such as "3" before the dumplet reads it.
     */
    protected void startBackupDumplet(Properties env, OutputStream out) {
	this.env = env;
	operation = NdmpCons.NDMP_DATA_OP_BACKUP;
	this.env.put("NDMP_VERSION", new Integer(version).toString());
	dumplet.backup(env, out);
    }


    /**
     * Same contract as startBackupDumplet, with the input stream and the per-file restore list
     * passed through to recover.
     */
    protected void startRecoverDumplet(Properties env, InputStream in, NdmpdFileInfo [] fileinfo) {
	this.env = env;
	operation = NdmpCons.NDMP_DATA_OP_RESTORE;
	this.env.put("NDMP_VERSION", new Integer(version).toString());
	dumplet.recover(env, in, fileinfo);
    }



    private short version;

    private NdmpdServerIf ndmpdServerIf;
    private byte [] challenge;
    private boolean authenticated = false;

    private Dumplet dumplet;
    private Properties env;
    private Hashtable dumplets;
    /**
     * Used by loadDumplet for every backup type name other than "dump".
     */
    private SimpleLoader loader = new SimpleLoader("/etc/java/ndmpd/");

    private Socket socket;
    private NdmpdDataSocketAcceptor sockaccept;

    /**
     * Changed only through setState, which enforces the per-version transitions.
     */
    private int state = NdmpCons.NDMP_DATA_STATE_IDLE;
    private int operation;
    private int haltReason;
    private int dataConnectionType;
    /**
     * Peer IPv4 address packed as four big-endian octets by setTcpIpAddr.
     */
    private int tcpIpAddr;
    private short tcpPort;
    private int fcLoopId;
    private byte [] ipcCommData;
    private long readOffset;
    private long readLen;

}
