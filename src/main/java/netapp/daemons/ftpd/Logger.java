package netapp.daemons.ftpd;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/** An FTP server log, such as /etc/ftp.cmdlog or /etc/ftp.xferlog, shared
* by all sessions: each line is appended to the file.  Logging never fails
* a session: a file that cannot be written loses its lines.
*/
public
class Logger {
/////// INSTANCE DATA
    private String path;
    private PrintWriter out;

//////// CONSTRUCTORS

/** @param	path	log file
*/
    public
    Logger(String path)
	{
	this.path = path;
	}

///////// INSTANCE METHODS

/** Append a line.
* @param	d	when it happened (the line holds it in its log's format)
* @param	line	the line
*/
    public synchronized void
    println(Date d, String line)
	{
	try {
	    if (out == null) {
		out = new PrintWriter(new FileWriter(path, true));
		}
	    out.println(line);
	    }
	catch (IOException e) {
	    }
	}

/** Write out the lines appended so far, and let go of the file until the next.
*/
    public synchronized void
    flush()
	{
	if (out != null) {
	    out.close();
	    out = null;
	    }
	}
}
