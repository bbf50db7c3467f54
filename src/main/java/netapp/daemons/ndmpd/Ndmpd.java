package netapp.daemons.ndmpd;

import java.io.IOException;
import java.net.Socket;

import netapp.onc.rpc.XDRRMException;
import netapp.util.ONTAP;

/**
 * This class is instantiated by an NdmpServer when a connection with a
 * client is established. The activities involved in the running of this
 * daemon include:
 *   -- instantiating and overseeing, including shutting down, of
 *      supporting objects, such as the mover and the data operation
 *   -- getting messages from the input stream and executing them
 *
 * The Ndmpd class is initialized via the constructor method. The
 * cleanup method is used by the NdmpServer to terminate an NDMP session.
 *
 * @see netapp.daemons.ndmpd.NdmpServer
 *
 */
class Ndmpd 
extends Thread
{

    	//---------------------------------
    	// define instance variables
    	//---------------------------------
    	private Socket conn; // the Socket connection with the NDMP client
    	private int    sessionid; // the session ID assigned to this instantiation of Ndmpd
    	private NdmpDebug debugLog; // object which handles debugging aids
    	private NdmpdInput  input; // object which reads messages from the NDMP input stream
    	private NdmpdOutput output;
		// object which writes messages to the NDMP output stream
	private NdmpdData ndmpdData;
    	private NdmpdMover ndmpdMover;
	private NdmpdTape    ndmpdTape; // an object which performs tape activities
	private NdmpdScsi    ndmpdScsi; // an object which performs SCSI commands
	private NdmpdReplyHandlerV1 ndmpdReplyHandler; 
	private NdmpdServerIf ndmpdServerIf;
	private short version;
	private boolean cleaned; // false if no cleanup() has been invoked
   
   

    	/**
	  * Instantiates a thread to handle an NDMP session.
	  *
	  * @param group the group this thread is assigned to
	  * @param debugLog the Ndmpd debugging object
	  */
    	protected Ndmpd(ThreadGroup group,    
		      	  NdmpDebug debugLog, 
			  	int sessionid,  
		      	  Socket conn, short version)  
	       		  throws IOException
	{
		super(group, "Ndmpd" + sessionid);
		this.sessionid = sessionid; 
		this.debugLog = debugLog;
		this.conn = conn;

		// Streams and helper objects are all built before start() at the end of the constructor,
		// so run() sees them fully set up.
		input = new NdmpdInput(this.debugLog, conn.getInputStream());
		output = new NdmpdOutput(this.debugLog, conn.getOutputStream());

		this.version = version;
		ndmpdServerIf = new NdmpdServerIf(this.debugLog, output);
		ndmpdData = new NdmpdData(ndmpdServerIf, this.version);
		ndmpdMover = new NdmpdMover(ndmpdServerIf, this.version);
		ndmpdTape = new NdmpdTape(ndmpdMover);
		ndmpdScsi = new NdmpdScsi();

		ndmpdServerIf.setNdmpdData(ndmpdData);
		ndmpdServerIf.setNdmpdMover(ndmpdMover);

		cleaned = false;

		// Started last; the reply handler does not exist yet and is created by setVersion inside
		// run().
		start();
	} // end of constructor
   
 

	/**
	 * Terminates the current NDMP session.
	 *
	 */
	protected synchronized void cleanup(boolean globalshutdown)
	{
		// Together with synchronized, this flag makes teardown happen once even if run() and
		// NdmpServer.kill both call cleanup.
		if (cleaned)
		{
			return;
		}
		cleaned = true;

        	// Shut down the control connection

		debugLog.println(50,"Cleaning up connection");

		// The client is told only on a global shutdown, and this has to happen before output is
		// closed below.
		if (globalshutdown)
		{
			try
			{

				// If ndmpd was shut down, then need to let client know
				// we have shutdown

				NdmpdMessage msg = new NdmpdMessageNotifyConnectedRequest(output, NdmpCons.NDMP_SHUTDOWN, version, "Connection shutdown");
				msg.execute();
				msg.writeLog(debugLog);
			}
			catch (IOException e)
			{
				debugLog.println(10,"Error sending notify shutdown message");
			}
		}
		
		try
		{
			output.close();
		}
		catch (Exception e)
		{
			debugLog.println(50,"Error closing control socket");
			debugLog.println(50, e, "Exception: ");
		}


        	// Shut down the SCSI thread
		ndmpdScsi.cleanup(globalshutdown);

        	// Shut down the Tape thread
		ndmpdTape.cleanup(globalshutdown);

        	// Shut down the Mover thread
		ndmpdMover.cleanup(globalshutdown);

        	// Shut down the Data thread
		ndmpdData.cleanup(globalshutdown);

		debugLog.println(10, "Ndmpd session closed successfully");
		debugLog.flush();

		debugLog.cleanup();

		debugLog.println(50, "Calling NdmpServer.kill");
		// When cleanup runs on this session's own thread, synckill stops the thread here.
		NdmpServer.synckill(sessionid);
		// don't do anything else after this

	} // end of cleanup



	/**
	 * Builds the reply handler for versions 1 to 3 and passes the version to the server interface,
	 * data and mover. Any other value returns NDMP_ILLEGAL_ARGS_ERR before anything changes, so
	 * the previous handler and version stay in place.
	 */
	protected int setVersion(short version)
	{
		switch (version)
		{
			case 1:
				ndmpdReplyHandler = new NdmpdReplyHandlerV1(input, output, this, sessionid);
				break;

			case 2:
				ndmpdReplyHandler = new NdmpdReplyHandlerV2(input, output, this, sessionid);
				break;

			case 3:
				ndmpdReplyHandler = new NdmpdReplyHandlerV3(input, output, this, sessionid);
				break;

			default:
				return NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
		}
		ndmpdServerIf.setVersion(version);
		ndmpdData.setVersion(version);
		ndmpdMover.setVersion(version);
		ndmpdReplyHandler.setNdmpdData(ndmpdData);
		ndmpdReplyHandler.setNdmpdMover(ndmpdMover);
		ndmpdReplyHandler.setNdmpdTape(ndmpdTape);
		ndmpdReplyHandler.setNdmpdScsi(ndmpdScsi);
		this.version = version;
		return NdmpCons.NDMP_NO_ERR;
	}



	protected void newData()
	{
		// The old data object is kept only to carry its authentication state and challenge over to
		// the replacement, so a new data operation does not need a fresh login.
		NdmpdData n = ndmpdData;	// authentication/challenge

		ndmpdData.cleanup(false);
		ndmpdData = new NdmpdData(ndmpdServerIf, version);
		ndmpdData.setAuthenticated(n.getAuthenticated());
		ndmpdData.setChallenge(n.getChallenge());
		// Both the reply handler and the server interface hold the data object, so both must be
		// pointed at the new one.
		ndmpdReplyHandler.setNdmpdData(ndmpdData);
		ndmpdServerIf.setNdmpdData(ndmpdData);
	}



	protected void newMover()
	{
		ndmpdMover.cleanup(false);
		ndmpdMover = new NdmpdMover(ndmpdServerIf, version);
		ndmpdReplyHandler.setNdmpdMover(ndmpdMover);
		// The tape object also holds the mover; it is pointed at the new mover before its movelet
		// streams are rebuilt from it.
		ndmpdTape.setMover(ndmpdMover);
		ndmpdTape.setMoveletStreams();
		ndmpdServerIf.setNdmpdMover(ndmpdMover);
	}



	/**
	 * Print status of current ndmpd session.
	 */
	protected void probe(boolean verbose)
	{
		System.out.println("Session: " + sessionid);
		if (verbose)
		{
			System.out.println("  isActive:               TRUE");
			System.out.println("  protocol version:       " + version);
			System.out.println("  effHost:                "
				+ (ONTAP.isCfLocalHost() ? "Local" : "Partner"));
			System.out.println("  authorized:             "
				+ (ndmpdData.getAuthenticated() ? "TRUE" : "FALSE"));
			System.out.println("  client addr:            "
				+ conn.getInetAddress().getHostAddress()
				+ ":"
				+ conn.getPort());
		}
		else
		{
			System.out.println("  Active");
			System.out.println("  version:                " + version);
			System.out.println("  Operating on behalf of primary host.");
		}

		ndmpdData.getBytesProcessed();

		ndmpdScsi.probe(verbose);
		ndmpdTape.probe(verbose);
		ndmpdMover.probe(verbose);
		ndmpdData.probe(verbose);
	}



	/**
	 * This overrides the run method of the Thread class. It runs the
	 * main loop of the NDMP engine.
	 *
	 */
    
   	public void run()
   	{

		this.debugLog.println(10, "Created an NDMP server connection");
		// Must run before the loop because it creates ndmpdReplyHandler, which readMessage depends
		// on.
		setVersion(version);
        	// Inform the client that the connection was successful.
		NdmpdMessage msg = new NdmpdMessageNotifyConnectedRequest(output, NdmpCons.NDMP_CONNECTED, version, "Connection successful");
		try
		{
			msg.execute();
		}
		catch (IOException e)
		{
			// Ignore
		}
		// A failed connect notification is not fatal here; a broken socket shows up as an
		// IOException on the first read.
		msg.writeLog(debugLog);

		while (true)
		{
			// NdmpInternalException and XDRRMException are logged and the next message is read. An
			// IOException, any other Exception or an OutOfMemoryError ends the session through
			// cleanup(true).
			try
			{
				NdmpdMessage m = null;
				m = ndmpdReplyHandler.readMessage();
				// m is the NdmpdMessage containing the content of the message we have just read
				if (m != null)
				{
					this.debugLog.println(20, "NDMP message type: " + m.getName());
					this.debugLog.println(20, "NDMP message replysequence: " + m.getReplysequence());
					m.printHeader(this.debugLog);
					
					m.execute();
					m.writeLog(debugLog);
				}
				else
				{
					this.debugLog.println(10, "NDMP message type: None");
				}
			}
			catch (NdmpInternalException nie)
			{
				this.debugLog.println(nie, "NdmpInternalException: ");
            		}
			catch (XDRRMException e)
			{
	                	this.debugLog.println("Unexpected XDRRMException error");
			}
			catch (IOException e)
			{
				// IOException indicates that a fatal error occurred
				// somewhere along the socket.  Assume that the
				// socket has been closed.
				this.debugLog.println("Top level IOException");
				this.debugLog.println(e, "IO exception: ");
				cleanup(true);
				return;
			}
			catch (Exception e)
			{
				// Remember - catching Exception does not catch
				// OutOfMemoryError or StackOverflowError.  We'll
				// close out and gracefully terminate the ndmp connection
				// anyway - can't do much else.

				this.debugLog.println("Fatal top level Exception");
				this.debugLog.println(e, "General Exception: ");
				cleanup(true);
				return;
			}
			catch (OutOfMemoryError oom)
			{
				this.debugLog.println("Out of memory");
				this.debugLog.println(oom, "Out of memory error");
				cleanup(true);
				return;
			}
		}
	}  // end of run method
}
