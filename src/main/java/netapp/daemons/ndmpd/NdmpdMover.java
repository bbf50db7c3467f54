/*
 * Keeps one NDMP mover's protocol state: the idle/listen/active/paused/halted state machine, pause
 * and halt reasons, window and read ranges, mode and data-connection address. The two movelet
 * streams are created once in the constructor. Window and read setters push their values into
 * those streams, and the data-written, seek and position getters read back from them. After a
 * socket acceptor hands over a data socket, loadMoverThread pairs the socket stream with a movelet
 * stream according to mode and starts a MoverThread. An abort records the halt reason, aborts the
 * movelet stream in use or else halts the state machine, then interrupts the registered
 * stream-user thread.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

class NdmpdMover {
    private NdmpdServerIf  ndmpdServerIf;
    private short        version;

    // states: 0 idle, 1 listen, 2 active, 3 paused, 4 halted
    private int        state           = NdmpCons.NDMP_MOVER_STATE_IDLE;
    private int        pauseReason     = NdmpCons.NDMP_MOVER_PAUSE_NA;
    private int        haltReason      = NdmpCons.NDMP_MOVER_HALT_NA;

    /**
     * -1 marks the window as unset. setWindowOffset maps -1 to a stream position of 0.
     */
    private long       windowOffset    = -1;
    private long       windowLen       = -1;
    private long       readOffset;
    private long       readLen;

    private int        mode;

    private int        dataConnectionType;
    private int        tcpIpAddr;
    private short      tcpPort;

    private int        fcLoopId;

    private byte       ipcCommData[];

    private Socket   socket;
    private NdmpdMoverSocketAcceptor  sockaccept;


    private MoverThread  moverThread;
    private MoveletOutputStream  moveletOutputStream;
    private MoveletInputStream  moveletInputStream;
    private Thread   streamUser;
    private Thread   movelet;

    protected NdmpdMover(NdmpdServerIf ndmpdServerIf, short version) {
	this.ndmpdServerIf = ndmpdServerIf;

	// Both movelet streams must exist before the window setters below run, because those setters
	// dereference them.
	moveletInputStream = new MoveletInputStream(this, this.ndmpdServerIf, null);

    moveletOutputStream = new MoveletOutputStream(this, this.ndmpdServerIf, null);

    // Pushes the initial -1 window into the streams, so the input stream's position starts at 0.
    setWindowOffset(windowOffset);
    setWindowLen(windowLen);

    readOffset = 0;
    readLen = 0;

	this.version = version;
    }

    protected void setVersion(short version) {
	this.version = version;
    }

    /**
     * Drops the current socket acceptor, whose cleanup closes its server socket and stops its
     * thread.
     */
    protected void cleanup(boolean check_state) {
	setSocketAcceptor(null);
    }

    protected void probe(boolean verbose) {

	// The short form prints only the state. Any state value other than idle, listen, active or
	// paused is shown as "Halted".
	if (verbose == false) {
	    System.out.println(new StringBuffer().append(
	     "  mover state:    ").append(
	       (state == NdmpCons.NDMP_MOVER_STATE_IDLE) ? "Idle"   :
	      ((state == NdmpCons.NDMP_MOVER_STATE_LISTEN) ? "Listen" :
	      ((state == NdmpCons.NDMP_MOVER_STATE_ACTIVE) ? "Active" :
	      ((state == NdmpCons.NDMP_MOVER_STATE_PAUSED) ? "Paused" :
					     "Halted")))).toString());
	    return;
	}

	System.out.println(new StringBuffer().append(
	 "  mover.state:            ").append(
	   (state == NdmpCons.NDMP_MOVER_STATE_IDLE) ? "Idle"   :
	  ((state == NdmpCons.NDMP_MOVER_STATE_LISTEN) ? "Listen" :
	  ((state == NdmpCons.NDMP_MOVER_STATE_ACTIVE) ? "Active" :

	  ((state == NdmpCons.NDMP_MOVER_STATE_PAUSED) ? "Paused" :
					 "Halted")))).toString());
	System.out.println(new StringBuffer().append(
	 "  mover.mode:             ").append(
	   (mode == NdmpCons.NDMP_MOVER_MODE_READ) ? "Read"  :
	  ((mode == NdmpCons.NDMP_MOVER_MODE_WRITE) ? "Write" :
				    "Data")).toString());
	System.out.println(new StringBuffer().append(
	 "  mover.pauseReason       ").append(
	   (pauseReason == NdmpCons.NDMP_MOVER_PAUSE_NA) ? "N/A"  :
	  ((pauseReason == NdmpCons.NDMP_MOVER_PAUSE_EOM) ? "EOM"  :
	  ((pauseReason == NdmpCons.NDMP_MOVER_PAUSE_EOF) ? "EOF"  :
	  ((pauseReason == NdmpCons.NDMP_MOVER_PAUSE_SEEK) ? "SEEK" :
	  ((pauseReason == NdmpCons.NDMP_MOVER_PAUSE_EOW) ? "EOW"  :
				       "Media Error"))))).toString());

	System.out.println(new StringBuffer().append(
	 "  mover.haltReason        ").append(
	   (haltReason == NdmpCons.NDMP_MOVER_HALT_NA) ? "N/A"  :
	  ((haltReason == NdmpCons.NDMP_MOVER_HALT_CONNECTION_CLOSED) ? "Connect Closed" :
	  ((haltReason == NdmpCons.NDMP_MOVER_HALT_ABORTED) ? "Aborted" :
	  ((haltReason == NdmpCons.NDMP_MOVER_HALT_INTERNAL_ERROR) ? "Internal Error" :
                             "Connect Error")))).toString());

	System.out.println(new StringBuffer().append(
	 "  mover.dataWritten:      ").append(
	  getDataWritten()).toString());
	System.out.println(new StringBuffer().append(
	 "  mover.seekPosition:     ").append(
	  getSeekPosition()).toString());
	System.out.println(new StringBuffer().append(
	 "  mover.bytesLeftToRead:  ").append(
	  getBytesLeftToRead()).toString());

	System.out.println(new StringBuffer().append(
	 "  mover.windowOffset:     ").append(
	  getWindowOffset()).toString());
	System.out.println(new StringBuffer().append(
	 "  mover.windowLength:     ").append(
	  getWindowLen()).toString());

	System.out.println(new StringBuffer().append(
	 "  mover.position:         ").append(
	  getPosition()).toString());

	System.out.println(new StringBuffer().append(
	 "  mover.connect.addr_type:").append(
	   (dataConnectionType == NdmpCons.NDMP_ADDR_TCP) ? "TCP"   :
	  ((dataConnectionType == NdmpCons.NDMP_ADDR_FC) ? "FC"    :
	  ((dataConnectionType == NdmpCons.NDMP_ADDR_IPC) ? "IPC"   :
					   "LOCAL"))).toString());
	// Each octet is taken by shifting the packed address right and masking to 8 bits. For example,
	// 0xC0A80102 prints as 192.168.1.2.
	if (dataConnectionType == NdmpCons.NDMP_ADDR_TCP) {

	    System.out.println(new StringBuffer().append(
	     "  mover.connect.addr:    ").append(
	      ((new Integer(tcpIpAddr >> 24).shortValue()) & 0xff)).append(
	      '.').append(
	      ((new Integer(tcpIpAddr >> 16).shortValue()) & 0xff)).append(
	      '.').append(
	      ((new Integer(tcpIpAddr >> 8).shortValue()) & 0xff)).append(
	      '.').append(
	      ((new Integer(tcpIpAddr).shortValue()) & 0xff)).toString());

	    System.out.println(new StringBuffer().append(
	     "  mover.connect.port       ").append(
	      tcpPort).toString());
	}

	return;
    }

    protected int getState() {
	return (state);
    }

    protected int getHaltReason() {
	return (haltReason);
    }

    protected int getPauseReason() {
	return (pauseReason);
    }

    protected long getDataWritten() {
	return (moveletOutputStream.getDataWritten());
    }

    protected long getBytesLeftToRead() {
	return (moveletInputStream.getBytesLeftToRead());
    }

    protected long getSeekPosition() {
	return (moveletInputStream.getSeekPosition());
    }

    /**
     * In write mode the position comes from the movelet input stream, and in read mode from the
     * movelet output stream. It is 0 when that stream has no underlying stream attached, or when
     * the mode is neither.
     */
    protected long getPosition() {
	long pos = 0;
	if (mode == NdmpCons.NDMP_MOVER_MODE_WRITE && moveletInputStream.getInputStream() != null)
	    pos = moveletInputStream.getPosition();
	else
	if (mode == NdmpCons.NDMP_MOVER_MODE_READ && moveletOutputStream.getOutputStream() != null)
	    pos = moveletOutputStream.getPosition();
	return (pos);
    }

    protected long getWindowOffset() {
	return (windowOffset);
    }

    protected long getWindowLen() {
	return (windowLen);
    }

    protected long getReadOffset() {
	return (readOffset);
    }

    protected long getReadLen() {
	return (readLen);
    }

    protected int getMode() {
	return (mode);
    }

    protected int getDataConnectionType() {
	return (dataConnectionType);
    }

    protected int getTcpIpAddr() {
	return (tcpIpAddr);
    }

    protected short getTcpPort() {
	return (tcpPort);
    }

    protected int getFcLoopId() {
	return (fcLoopId);
    }

    protected byte[] getIpcCommData() {
	return (ipcCommData);
    }

    // Applies the transition only if the protocol version allows it; returns whether the state changed.
    protected synchronized boolean setState(int state) {
	int oldstate = this.state;
	// Allowed moves for versions 1 and 2: idle to listen, listen to active or halted, active to
	// paused or halted, paused to active or halted, halted to idle. Version 3 also allows idle to
	// active. Any other version never changes state. Example: from idle, requesting active returns
	// false under version 2 but moves to active and returns true under version 3. Requesting the
	// current state also returns false.
	switch (version) {
	case 1:
	case 2:
	    if (this.state == NdmpCons.NDMP_MOVER_STATE_IDLE)
		this.state = (state == NdmpCons.NDMP_MOVER_STATE_LISTEN) ? state : this.state;
	    else
	    if (this.state == NdmpCons.NDMP_MOVER_STATE_LISTEN) {
		this.state = (state == NdmpCons.NDMP_MOVER_STATE_ACTIVE) ? state : this.state;
		this.state = (state == NdmpCons.NDMP_MOVER_STATE_HALTED) ? state : this.state;
	    } else
	    if (this.state == NdmpCons.NDMP_MOVER_STATE_ACTIVE) {
		this.state = (state == NdmpCons.NDMP_MOVER_STATE_PAUSED) ? state : this.state;
		this.state = (state == NdmpCons.NDMP_MOVER_STATE_HALTED) ? state : this.state;
	    } else
	    if (this.state == NdmpCons.NDMP_MOVER_STATE_PAUSED) {
		this.state = (state == NdmpCons.NDMP_MOVER_STATE_ACTIVE) ? state : this.state;
		this.state = (state == NdmpCons.NDMP_MOVER_STATE_HALTED) ? state : this.state;
	    } else
	    if (this.state == NdmpCons.NDMP_MOVER_STATE_HALTED)
		this.state = (state == NdmpCons.NDMP_MOVER_STATE_IDLE) ? state : this.state;
	    break;

	case 3:
	    if (this.state == NdmpCons.NDMP_MOVER_STATE_IDLE) {
		this.state = (state == NdmpCons.NDMP_MOVER_STATE_LISTEN) ? state : this.state;
		this.state = (state == NdmpCons.NDMP_MOVER_STATE_ACTIVE) ? state : this.state;
	    } else
	    if (this.state == NdmpCons.NDMP_MOVER_STATE_LISTEN) {
		this.state = (state == NdmpCons.NDMP_MOVER_STATE_ACTIVE) ? state : this.state;
		this.state = (state == NdmpCons.NDMP_MOVER_STATE_HALTED) ? state : this.state;
	    } else
	    if (this.state == NdmpCons.NDMP_MOVER_STATE_ACTIVE) {
		this.state = (state == NdmpCons.NDMP_MOVER_STATE_PAUSED) ? state : this.state;
		this.state = (state == NdmpCons.NDMP_MOVER_STATE_HALTED) ? state : this.state;
	    } else
	    if (this.state == NdmpCons.NDMP_MOVER_STATE_PAUSED) {
		this.state = (state == NdmpCons.NDMP_MOVER_STATE_ACTIVE) ? state : this.state;
		this.state = (state == NdmpCons.NDMP_MOVER_STATE_HALTED) ? state : this.state;
	    } else
	    if (this.state == NdmpCons.NDMP_MOVER_STATE_HALTED)
		this.state = (state == NdmpCons.NDMP_MOVER_STATE_IDLE) ? state : this.state;
	    break;

	default:
	    break;
	}
	return ((oldstate != this.state));
    }

    protected void setHaltReason(int reason) {
	haltReason = reason;
    }

    protected void setPauseReason(int reason) {
	pauseReason = reason;
    }

    protected void setWindowOffset(long swob) {
	windowOffset = swob;
	moveletInputStream.setWindowOffset(windowOffset);
	// Example: an offset of 4096 sets the input stream's position to 4096, while -1 resets it to
	// 0.
	if (swob == -1)
	    moveletInputStream.setPosition((long)0);
	else
	    moveletInputStream.setPosition(swob);
    }

    protected void setWindowLen(long swlen) {
	windowLen = swlen;
	moveletInputStream.setWindowLen(windowLen);
	// Re-anchors the output window at the output stream's current position. Example: at position
	// 1000 with length 500, the output window covers 1000 through 1499.
	moveletOutputStream.setWindowOffset(moveletOutputStream.getPosition());
	moveletOutputStream.setWindowLen(windowLen);
    }

    protected void setReadOffset(long srof) {
	readOffset = srof;
	moveletInputStream.setReadOffset(readOffset);
    }

    protected void setReadLen(long srlen) {
	readLen = srlen;
	moveletInputStream.setReadLen(readLen);
    }

    protected void setMode(int mode) {
	this.mode = mode;
    }

    protected void setDataConnectionType(int connectionType) {
	dataConnectionType = connectionType;
    }

    protected void setTcpIpAddr(InetAddress ipaddr) {
	// Packs the first four address bytes big-endian into one int.
	byte[] chkaddr = ipaddr.getAddress();
	if (chkaddr != null) {
	    tcpIpAddr = 0;
	    // Masking is needed because Byte.intValue sign-extends. Without it, a byte such as 0xC0
	    // would set every higher bit.
	    tcpIpAddr |= (((new Byte(chkaddr[0])).intValue() << 24) & 0xff000000);
	    tcpIpAddr |= (((new Byte(chkaddr[1])).intValue() << 16) & 0x00ff0000);
	    tcpIpAddr |= (((new Byte(chkaddr[2])).intValue() <<  8) & 0x0000ff00);
	    tcpIpAddr |= (((new Byte(chkaddr[3])).intValue()) & 0x000000ff);
	}
    }

    protected void setTcpPort(short port) {
	tcpPort = port;
    }

    protected void setFcLoopId(int loopid) {
	fcLoopId = loopid;
    }

    protected void setIpcCommData(byte[] commData) {
	ipcCommData = commData;
    }

    protected Socket getSocket() {
	return(socket);
    }

    protected NdmpdMoverSocketAcceptor getSocketAcceptor() {
	return(sockaccept);
    }

    protected void setSocket(Socket socket) {
	// The previous data socket is closed before being replaced; close errors are ignored.
	if (this.socket != null)
	    try { this.socket.close(); } catch (IOException ex) {}
	this.socket = socket;
    }

    protected void setSocketAcceptor(NdmpdMoverSocketAcceptor sockaccept) {
	// Cleanup on the old acceptor closes its server socket and sockets and stops its thread before
	// the new one is stored.
	if (this.sockaccept != null)
	    this.sockaccept.cleanup();
	this.sockaccept = sockaccept;
    }

    protected InputStream getDataInputStream() {
	// Returns null when no socket is set. If the socket's stream cannot be obtained, the mover is
	// aborted with a connect error and null is returned.
	InputStream is = null;
	if (socket != null) {
	    try { is = socket.getInputStream(); } catch (IOException ex) { abortMoveletStreams(NdmpCons.NDMP_MOVER_HALT_CONNECT_ERROR, ex.getMessage()); }
	}
	return(is);
    }

    protected OutputStream getDataOutputStream() {
	OutputStream os = null;
	if (socket != null) {
	    try { os = socket.getOutputStream(); } catch (IOException ex) { abortMoveletStreams(NdmpCons.NDMP_MOVER_HALT_CONNECT_ERROR, ex.getMessage()); }
	}
	return(os);
    }

    protected void setMoveletInputStream(InputStream is, NdmpdTape tapedev) {
	if (moveletInputStream == null)
	    return;

	moveletInputStream.setInputStream(is, tapedev);
    }

    protected void setMoveletOutputStream(OutputStream os, NdmpdTape tapedev) {
	if (moveletOutputStream == null)
	    return;

	moveletOutputStream.setOutputStream(os, tapedev);
    }

    protected InputStream getMoveletInputStream() {
	return (moveletInputStream);
    }

    protected OutputStream getMoveletOutputStream() {
	return (moveletOutputStream);
    }

    protected void loadMoverThread() {
	// Each call builds a new thread and replaces movelet. In a mode other than read or write, the
	// thread is created but not started.
	MoverThread moverThr = new MoverThread();
	movelet = moverThr;
	if (mode == NdmpCons.NDMP_MOVER_MODE_READ) {
	    // read mode: data connection feeds the movelet output stream
	    moverThr.setInputStream(getDataInputStream());
	    moverThr.setOutputStream(getMoveletOutputStream());
	    startMoverThread();
	} else
	if (mode == NdmpCons.NDMP_MOVER_MODE_WRITE) {
	    // write mode: movelet input stream feeds the data connection
	    moverThr.setInputStream(getMoveletInputStream());
	    moverThr.setOutputStream(getDataOutputStream());
	    startMoverThread();
	}
    }

    protected void startMoverThread() {
	try {
	    // Thread.start throws IllegalThreadStateException on a thread that has already started.
	    // The alive check avoids that for a running thread, and the catch swallows it for a
	    // finished one.
	    if (movelet.isAlive())
		return;
	    movelet.start();
	} catch (Exception ex) {}
    }

    protected void abortMoveletStreams(int reason, String msg) {
 	// The halt reason is recorded before any stream is aborted.
 	setHaltReason(reason);

	// Only the movelet stream on the active side is aborted and closed, and only if an underlying
	// stream is attached. Otherwise the state machine is moved to halted directly, which setState
	// permits only from listen, active or paused.
	if (mode == NdmpCons.NDMP_MOVER_MODE_WRITE && moveletInputStream.getInputStream() != null) {
	    moveletInputStream.abort(reason, new StringBuffer().append(
   	    "MoveletInput: ").append(msg).toString());
            try { moveletInputStream.close(); } catch (Exception ex) {}
        } else
	if (mode == NdmpCons.NDMP_MOVER_MODE_READ && moveletOutputStream.getOutputStream() != null) {
	    moveletOutputStream.abort(reason, new StringBuffer().append(
	    "MoveletOutput: ").append(msg).toString());
            try { moveletOutputStream.close(); } catch (Exception ex) {}
        } else {
	    setState(NdmpCons.NDMP_MOVER_STATE_HALTED);
	}
	// Interrupting the stream-user thread happens on every abort path.
	continueStreamUser();
    }

    protected void abortMoveletStreams() {
 	abortMoveletStreams(NdmpCons.NDMP_MOVER_HALT_ABORTED, "mover aborted by client");
    }

    protected void closeMoveletStreams() {
 	abortMoveletStreams(NdmpCons.NDMP_MOVER_HALT_CONNECTION_CLOSED, "mover closed by client");
    }

    protected void setStreamUser(Thread thread) {
	streamUser = thread;
    }

    protected void continueStreamUser() {
	// Does nothing when no stream-user thread has been registered.
	if (streamUser != null)
	    streamUser.interrupt();
    }

}
