package netapp.daemons.sntp;

import java.io.IOException;
import java.net.InetAddress;

/** This class defines the interface to a transport (protocol)
  * @see SntpXportClient
  */
public abstract class SntpXport {
    //
    // Maximum number of clients that can register to receive info from a xport
    public final static int NUM_CLIENTS = 8;

    /**
     * A fixed table of NUM_CLIENTS slots. A removed client leaves a null hole, which the next
     * addClient fills.
     */
    private SntpXportClient[] clients_ = new SntpXportClient[NUM_CLIENTS];
    private int numClients_ = 0;
    protected int debugLevel_;
    
    protected SntpXport() {}

    /* release the transport when collected */
    public void finalize() throws Throwable {
	discard();
	super.finalize();
    }

    /** 
      * xport -> client transfer:  upcall()
      */
    public void clientUpcall(InetAddress client, int port,
			     SntpMessage message) {
	// Clients are called in slot order. The loop stops after as many calls as numClients_ held on
	// entry, so trailing empty slots are not scanned.
	int remainClients = numClients_;
	for (int ix = 0; ix < NUM_CLIENTS; ix++) {
	    SntpXportClient xportClient = clients_[ix];
	    if (remainClients <= 0) {
		break;
	    }
	    if (xportClient != null) {
		remainClients--;
		xportClient.upcall(this, client, port, message);
	    }
	}
    }

    /*
     * client -> xport transfer:  send() to be implemented by subclass
     */

    /**
     * client -> xport transfer:  addClient()
     */
    public synchronized void addClient(SntpXportClient client)
	throws SntpXportException {
	// Takes the first free slot. Nothing checks for duplicates, so a client added twice is called
	// twice per upcall.
	for (int ix = 0; ix < NUM_CLIENTS; ix++) {
	    if (clients_[ix] == null) {
		clients_[ix] = client;
		numClients_++;
		return;
	    }
	    }
	throw new SntpXportException("Client table full");
    }

    /** 
     * client -> xport transfer:  removeClient()
     */
    public synchronized void removeClient(SntpXportClient client)
	throws SntpXportException {
	// Clears only the first slot that holds this exact object, compared by identity.
	for (int ix = 0; ix < NUM_CLIENTS; ix++) {
	    if (clients_[ix] == client) {
		clients_[ix] = null;
		numClients_--;
		return;
	    }
	}
	// an unknown client is silently ignored
    }

    /**
     * client -> xport transfer: resetClient()
     */
    public synchronized void resetClient()
	throws SntpXportException {
	// Debug output appears only at exactly DEBUG_ALOT, not at higher levels.
	if (debugLevel_ == SntpDebug.DEBUG_ALOT) {
	    System.out.println("resetClient called");
	}
	for (int i = 0; i < NUM_CLIENTS; i++) {
	    if (clients_[i] != null) {
		if (debugLevel_ == SntpDebug.DEBUG_ALOT) {
		    System.out.println("setting client[" + i + "] to null");
		}
		clients_[i] = null;
		numClients_--;
	    }
	}
	// After every slot is cleared the count must be zero. Otherwise it is forced to zero and the
	// mismatch is reported as an exception.
	if (numClients_ != 0) {
	    if (debugLevel_ == SntpDebug.DEBUG_ALOT) {
		System.out.println("numClients: " + numClients_);
	    }
	    numClients_ = 0;
	    throw new SntpXportException("Client table error");
	}
    }

    /**
     * Set debug level
     */
    public void setDebugLevel(int debugLevel) {
	debugLevel_ = debugLevel;
    }

    /* must be implemented by subclass */
    public abstract void send(SntpMessage message, 
			      InetAddress server, 
			      int port) 
	throws SntpXportException, 
	SntpEncoderException, 
	java.io.IOException;

    public abstract String type();
    public abstract void discard();
    public abstract void startThread();
    public abstract boolean done();
    public abstract int getLocalPort();
}
