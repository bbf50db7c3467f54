/*
 * Listens for NDMP control connections on a fixed TCP port and hands each accepted socket to a new
 * Ndmpd session thread in its own daemon thread group. Sessions live in a static table keyed by a
 * number from 0 to 99, and the static methods probe, kill, killall, version and debug read or act
 * on that table and on shared settings. The constructor starts the listener thread at once.
 * Ndmpd.cleanup ends by calling synckill, which drops the session from the table. Clearing enabled
 * makes the accept loop close the socket and sleep until the thread is interrupted.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The NdmpServer thread creates and maintains a set of NDMP engine threads.
 * An NDMP controlling agent may connect to the NdmpServer. The server spawns
 * an NDMP Engine thread to service each client connection.
 *
 *
 */


class NdmpServer
extends Thread
{
    
	/**
	 * TCP port bound by run(), both at startup and when listening is restarted after an interrupt.
	 */
	private static final int NDMP = 10000;
	/**
	 * Maps Integer session number to its running Ndmpd; entries are added in run() and removed by
	 * synckill or hkill.
	 */
	private static Hashtable sessionList = new Hashtable();
	private static int sessionId = 0;
	/**
	 * Protocol version handed to each new session when it is accepted; changing it does not affect
	 * sessions already running.
	 */
	private static short version = NdmpCons.NDMP_DEFAULT_VERSION;
	protected static boolean enabled;
    
    
	/**
	 * Constructor.
	 */
	NdmpServer()
	{
		super("ndmpdserver");
		serverThread = this;
		enabled = true;
		start();
        
	} // end of constructor



	/**
	 * Fetches a new session ID.
	 */
	private static int newSessionid()
	{
		// The search starts at the number after the last one handed out and wraps from 99 to 0.
		// For example, if sessionId is 5, 6 to 99 are taken and 0 is free, it returns 0 and leaves
		// sessionId at 0. The starting number itself is not rechecked, so -1 means the other 99
		// numbers are all in use.
		int id = sessionId;
        
		sessionId++;
		if (sessionId > 99)
		{
			sessionId = 0;
		}
		while (id != sessionId)
		{
			if (sessionList.get(new Integer(sessionId)) == null)
			{
				return sessionId;
			}
			sessionId++;
			if (sessionId > 99)
			{
				sessionId = 0;
			}
		}
        
		return -1;
        
	} // end of newSessionid()


    
	/**
	 * Print status of current ndmpd sessions.
	 */
	protected static void probe(boolean verbose)
	{
            
		System.out.println("ndmpd " + (enabled ? "ON" : "OFF") + ".");
        
		// An empty table prints a single notice instead of per-session status.
		if (!sessionList.elements().hasMoreElements())
		{
			System.out.println("No ndmpd sessions active.");
			return;
		}
		for (Enumeration e = sessionList.elements(); e.hasMoreElements();)
		{
                
			((Ndmpd) e.nextElement()).probe(verbose);
		}
        
	} // end of probe



	/**
	 * Print status of ndmpd session.
	 */
	protected static void probe(int id)
	{
            
		System.out.println("ndmpd " + (enabled ? "ON" : "OFF") + ".");
        
		Ndmpd ndmpd = (Ndmpd) sessionList.get(new Integer(id));
		if (ndmpd == null)
		{
			System.out.println("Ndmpd session " + id + " not active.");
			return;
		}
		ndmpd.probe(true);
        
	} // end of probe



	/**
	 * Kill an ndmpd session.
	 */
	protected static void kill(int id)
	{
		Ndmpd ndmpd = (Ndmpd) sessionList.get(new Integer(id));
        
		if (ndmpd == null)
		{
			System.out.println("Ndmpd session " + id + " not active.");
			return;
		}
		ndmpd.cleanup(true);
        
	} // end of kill



	/**
	 * Kill all ndmpd sessions.
	 */
	protected static void killall()
	{
		for (Enumeration e = sessionList.elements(); e.hasMoreElements();)
		{
                
			((Ndmpd) e.nextElement()).cleanup(true);
		}
	} // end of killall

    
    
    
	/**
	 * Removes an ndmpd session from the session list and stops its thread.
	 */
	protected static synchronized void synckill(int id)
	{
		// When this is called from the session's own thread, as at the end of Ndmpd.cleanup,
		// stop() ends that thread at this call, so nothing after it in cleanup runs.
		Thread thread = (Ndmpd) sessionList.get(new Integer(id));
		if (thread != null)
		{
			sessionList.remove(new Integer(id));
			thread.stop();
		}
	}

	protected static synchronized void hkill(int id)
	{
		Thread thread = (Ndmpd) sessionList.get(new Integer(id));
		// The entry is removed even if no session is found. Stopping the thread group also stops
		// every other thread the session created in its group, not only the Ndmpd thread.
		sessionList.remove(new Integer(id));
		if (thread != null)
		{
			ThreadGroup g = thread.getThreadGroup();
			if (g != null)
			{
				g.stop();
			}
		}
	}


    
	/**
	 * Sets the ndmp protocol version.
	 */
	protected static void version(int i)
	{
		// Values above NDMP_MAX_VERSION are rejected with a message, and the stored version stays
		// unchanged.
		if (new Integer(i).shortValue() > NdmpCons.NDMP_MAX_VERSION)
		{
			System.out.println("ndmpd invalid version number: " + i);
			return;
		}
        
		version = new Integer(i).shortValue();
        
		System.out.println("ndmpd version set to: " + i);
	}



	/**
	 * Display debug options status.
	 */
	protected static void debugstatus()
	{
		System.out.println("ndmpd debug verbose: " + NdmpDebug.verbose);
		System.out.println("ndmpd debug stack trace: " + NdmpDebug.stack);
		System.out.println("ndmpd debug screen trace: " + NdmpDebug.screen);
		System.out.println("ndmpd debug file trace: " + NdmpDebug.file);
	}



	/**
	 * Sets the ndmp debug level.
	 */
	protected static void debug(int i)
	{
		// Negative levels are clamped to 0.
		if (i < 0)
		{
			i = 0;
		}
		NdmpDebug.verbose = i;
        
		debugstatus();
        
	} // end of debug



	/**
	 * Sets ndmp debug options.
	 */
	protected static void debug(String arg)
	{
		// Each keyword flips its flag; any other string changes nothing, but the status is still
		// printed.
		if (arg.equals("stack"))
		{
			NdmpDebug.stack = !NdmpDebug.stack;
		} else if (arg.equals("screen"))
		{
			NdmpDebug.screen = !NdmpDebug.screen;
		} else if (arg.equals("file"))
		{
			NdmpDebug.file = !NdmpDebug.file;
		}
		debugstatus();
        
	} // end of debug



	/**
	 *
	 *  The run method for thread.
	 *
	 */
    
	public void run()
	{
		NdmpDebug debug;
		Socket conn;
		ServerSocket serverSocket = null;
        
		try
		{
			// If the port cannot be bound at startup, serverThread is cleared and the thread ends
			// without ever listening.
			serverSocket = new ServerSocket(NDMP);
			debug = new NdmpDebug(null, 0);
		} catch (Exception e)
		{
			System.out.println("Error initializing ndmpd server");
			e.printStackTrace();
			serverThread = null;
			return;
		}
		while (true)
		{
			try
			{
				// While disabled, close the listening socket and sleep until interrupted
                    
				while (true)
				{
					// While disabled, the listening socket is closed so the port is released, and
					// the thread sleeps. Only an interrupt, caught below, normally ends the sleep.
					if (enabled)
					{
						break;
					}
					try
					{
						if (serverSocket != null)
						{
							serverSocket.close();
						}
					} catch (IOException e)
					{
					}
                        
					serverSocket = null;
                        
					Thread.sleep(100000000L);
				}
                    
				// Wait for a client to connect
				conn = serverSocket.accept();
                    
				// enabled can be cleared while accept() is blocked. A client arriving then is sent
				// a refused notification, and its socket is closed in the finally block.
				if (!enabled)
				{
					// shut down connection after notifying client
                        
					NdmpdMessage msg = new NdmpdMessageNotifyConnectedRequest(
							new NdmpdOutput(new NdmpDebug("/etc/", 0), conn.getOutputStream()), NdmpCons.NDMP_REFUSED, version,
							"Connection refused");
					try
					{
						try
						{
							msg.execute();
							msg.writeLog(debug);
						} catch (IOException e)
						{
							debug.println(e, "IO Exception: ");
						}
					}
					finally
					{
						try
						{
							conn.close();
						} catch (IOException e)
						{
							debug.println(e, "IO Exception: ");
						}
					}
					continue;
				}
                    
				int id = newSessionid();
				// When no session number is free, the connection is closed without any
				// notification.
				if (id == -1)
				{
					debug.println("All session numbers used up!");
					try
					{
						conn.close();
					} catch (IOException e)
					{
						debug.println(e, "IO Exception: ");
					}
					continue;
				}
                    
				// The group is named after the session number and made a daemon group, so it is
				// destroyed once its last thread ends.
				ThreadGroup group = new ThreadGroup("Ndmpd" + id);
				group.setDaemon(true);
                    
				NdmpDebug d = new NdmpDebug("/etc/", id);
				// The Ndmpd constructor starts the session thread itself.
				Ndmpd ndmpd = new Ndmpd(group, d, id, conn, version);
				sessionList.put(new Integer(id), ndmpd);
                    
				// This only logs a warning; the actual limit is the 100 available session numbers.
				if (sessionList.size() > 10)
				{
					d.println("Warning: more than 10 sessions active");
				}
                    
				conn = null;
				ndmpd = null;
				group = null;
				d = null;
                    
			} catch (IOException e)
			{
				// An IOException while enabled is fatal: the socket is closed, the server is
				// disabled and the thread ends. While disabled, the exception is ignored, and the
				// loop returns to the sleep branch.
				if (enabled)
				{
					debug.println("Ndmpd server IOException");
					debug.println(e, "IOException");
					if (serverSocket != null)
					{
						try
						{
							serverSocket.close();
						} catch (IOException ignore)
						{
						}
					}
					serverThread = null;
					enabled = false;
					serverSocket = null;
					return;
				}
			} catch (OutOfMemoryError e)
			{
				debug.println("Ndmpd server out of memory");
				debug.println(e, "OutOfMemoryError");
				if (serverSocket != null)
				{
					try
					{
						serverSocket.close();
					} catch (IOException ignore)
					{
					}
				}
				serverSocket = null;
				serverThread = null;
				enabled = false;
				return;
			} catch (InterruptedException ignore)
			{
				if (enabled && serverSocket == null)
				{
					try
					{
						serverSocket = new ServerSocket(NDMP);
					} catch (Exception e)
					{
						System.out.println("Error initializing ndmpd server");
						e.printStackTrace();
						serverSocket = null;
						serverThread = null;
						return;
					}
				}
			}
            
		}
	}

	/**
	 * Holds the server started by the constructor; it is reset to null whenever run() exits on an
	 * error.
	 */
	static protected NdmpServer serverThread = null;

} // end of NdmpServer
