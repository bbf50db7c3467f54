package netapp.servlets.admin;

import java.io.File;
import java.util.Vector;

import netapp.util.ONTAP;

/**
 * Reboots the filer after a delay, first renaming each file of its list
 * from <path>.<suffix> back to <path> (files an install could not
 * overwrite while the filer ran).  A negative delay does nothing: the
 * thread then only loads its classes before an install replaces them.
 */
public class RebootThread extends Thread
{
	/** A few seconds, for the reply to reach the client first. */
	private int delay = 5;
	private Vector files = new Vector();
	private String suffix;

	public RebootThread()
	{
		super("RebootThread");
	}

	public RebootThread(int delay)
	{
		this();
		this.delay = delay;
	}

	/** The delay in seconds. */
	public void setDelay(int seconds)
	{
		delay = seconds;
	}

	public void setFileList(Vector paths, String suffix)
	{
		files = paths;
		this.suffix = suffix;
	}

	public void run()
	{
		// A negative delay ends the thread with no renaming and no reboot.
		if (delay < 0)
			return;
		try
		{
			// The long multiply keeps large delays from overflowing an int: 3000000 seconds is 3e9
			// ms.
			Thread.sleep(delay * 1000L);
		}
		catch (InterruptedException e)
		{
			// An interrupt during the wait cancels both the renames and the reboot.
			return;
		}
		for (int i = 0; i < files.size(); i++)
		{
			String path = (String) files.elementAt(i);
			// A failed rename is only logged; the reboot still goes ahead.
			if (!new File(path + "." + suffix).renameTo(new File(path)))
				ONTAP.syslog(ONTAP.LOG_ERR, "RebootThread: can't rename " + path + "." + suffix + " to " + path);
		}
		ONTAP.system("reboot");
	}
}
