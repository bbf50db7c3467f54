/*
 * Runs as a thread, started by its constructor, that accepts one connection on the given server
 * socket. On success it hands the socket to the mover, tries to set it active, records the peer
 * address and port, and loads the mover thread. If accept fails, it aborts the mover with a
 * connect error. Cleanup detaches the mover, closes the server socket and any socket not yet
 * handed over, and stops the thread if alive.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

class NdmpdMoverSocketAcceptor extends Thread {

    private ServerSocket  serversocket;
    private Socket        ss;
    private NdmpdMover  ndmpdMover;

    protected NdmpdMoverSocketAcceptor(ServerSocket serversocket, NdmpdMover ndmpdMover) {
	this.serversocket = serversocket;
	this.ndmpdMover = ndmpdMover;
	start();
    }

    protected void finalize() {
	cleanup();
	if (ss != null)
	    try { ss.close(); } catch (IOException ex) {}
    }

    public void run() {
	try {
	    ss = serversocket.accept();
	} catch (IOException ioex) {
	    // After cleanup the mover reference is null, so the setup call that follows returns at
	    // once.
	    connectError(ioex);
	    cleanup();
	}
	setup();
	cleanup();
    }

    // accept failed while the mover still listens: it halts with a connect error
    private synchronized void connectError(IOException ioex) {
	if (ndmpdMover != null)
	    ndmpdMover.abortMoveletStreams(NdmpCons.NDMP_MOVER_HALT_CONNECT_ERROR, ioex.getMessage());
    }

    private synchronized void setup() {
	if (ndmpdMover == null)
	    return;

	// connection accepted: mover becomes active
	ndmpdMover.setState(NdmpCons.NDMP_MOVER_STATE_ACTIVE);
	ndmpdMover.setSocket(ss);
	ndmpdMover.setTcpIpAddr(ss.getInetAddress());
	ndmpdMover.setTcpPort(new Integer(ss.getPort()).shortValue());
	ndmpdMover.loadMoverThread();
	// Clearing ss keeps cleanup from closing the socket the mover now owns.
	ss = null;
    }

    protected void cleanup() {
	if (ndmpdMover != null)
	    cleanupSynchronized();
	// When reached from run, the thread is still alive, so stop ends this thread itself.
	if (isAlive())
	    stop();
    }

    private synchronized void cleanupSynchronized() {
	ndmpdMover = null;

	if (serversocket != null)
	    try { serversocket.close(); } catch (IOException ex) {}
	serversocket = null;

	if (ss != null)
	    try { ss.close(); } catch (IOException ex) {}
	ss = null;
    }

}
