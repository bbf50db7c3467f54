package netapp.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

/*
 *
 *  CLASS               ONTAPOutputGrabber
 *
 *  DESCRIPTION
 *
 *  Thread to asynchronously grab output from 
 *  newly-exec()ed child.
 *
 */


class
ONTAPOutputGrabber extends Thread
{
	ServerSocket 		server;
	ByteArrayOutputStream	grabbed;
	boolean keepgoing = true;
	/**
	 * Counter used only to number thread names.
	 */
	private static int pid;


	/**
	 * Create a new ONTAPOutputGrabber with a 'server socket' created on
	 * a random port.
	 */
	public
	ONTAPOutputGrabber() throws IOException 
	{
		super("outputgrabber-" + pid++);
		// Port 0 lets the system pick any free port. systemGrab reads it through getPort().
		server = new ServerSocket(0); // any free port
		grabbed = new ByteArrayOutputStream();
	}


	public int getPort() 
	{
		return server.getLocalPort();
	}


	public void run() 
	{
		try 
		{
			// Accepts exactly one connection.
			Socket        ds = server.accept();
			InputStream   di = ds.getInputStream();
			int        got;
			byte[]     buff = new byte[1024];
			
			// Ends on end-of-stream, where read returns -1, or once terminate() clears keepgoing.
			while (keepgoing && (got = di.read(buff)) > 0) 
				grabbed.write(buff, 0, got);


			di.close();   // reclaims some filehandles
			ds.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}


	void terminate() 
	{
		keepgoing = false;

		try 
		{
			// Closing the server makes a pending accept() throw, which ends run().
			server.close(); // may get IOException (ok)
		} 
		catch (Exception e) 
		{}

		try 
		{
			stop(); // Turn OFF thread !
		} 
		catch (UnsupportedOperationException e) 
		{
			interrupt(); // a runtime without Thread.stop (JDK 20 on)
		}
	}

	String getGrabbed() 
	{
		byte[] b = grabbed.toByteArray();
		// Decoded with the platform default charset.
		return new String(b);
	}
}
