/*
 * Waits in its own thread for one incoming data connection on a server socket and hands it to the
 * session's NdmpdData. The constructor starts the thread at once, so the server socket must be
 * ready to accept. run accepts a single connection. setup marks the data connected and passes it
 * the socket and peer address and port, then cleanup closes the server socket and stops the
 * thread.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

class NdmpdDataSocketAcceptor extends Thread {


    protected NdmpdDataSocketAcceptor(ServerSocket ss,  NdmpdData d) {

	serversocket = ss;
	this.ndmpdData = d;
	start();
    }


    public void finalize() {
	cleanup();
	if (ss != null) {
	    try {
		ss.close();
	    } catch (IOException ioe) {}
	}
    }


    public void run() {

	try {
	    ss = serversocket.accept();
	} catch (IOException ioe) {
	    cleanup();
	}

	setup();
	cleanup();
    }


    private synchronized void setup() {

	if (ndmpdData != null) {
	    ndmpdData.setState(NdmpCons.NDMP_DATA_STATE_CONNECTED);
	    ndmpdData.setSocket(ss);

	    InetAddress inetAddr = ss.getInetAddress();
	    ndmpdData.setTcpIpAddr(inetAddr);
	    ndmpdData.setTcpPort(ss.getPort());

	    // Cleared so the following cleanup does not close the socket that NdmpdData now owns.
	    ss = null;
	}
    }


    protected void cleanup() {
	cleanupSynchronized();
	if (isAlive()) {
	    stop();
	}
    }


    private synchronized void cleanupSynchronized() {

	// Dropping the data reference makes any later setup do nothing.
	ndmpdData = null;

	if (serversocket != null) {
	    try {
		serversocket.close();
	    } catch (IOException ioe) {}
	}
	serversocket = null;

	if (ss != null) {
	    try {
		ss.close();
	    } catch (IOException ioe) {}
	}
	ss = null;
    }


    private NdmpdData ndmpdData;
    private ServerSocket serversocket;
    private Socket ss;
}
