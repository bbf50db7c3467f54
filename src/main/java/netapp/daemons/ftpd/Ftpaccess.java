package netapp.daemons.ftpd;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

import netapp.util.Pathnames;

/** The FTP server's access control file, /etc/ftpaccess.  Its lines:
* <pre>
*	timeout idle seconds		IDLE timeout of a session
*	timeout maxidle seconds		largest one that SITE IDLE may set
*	log commands			log each command to /etc/ftp.cmdlog
*	log transfers anonymous,real inbound,outbound
*					log those transfers to /etc/ftp.xferlog
* </pre>
* A missing file, or line, leaves the defaults: 900 and 7200 seconds, no logs.
*/
public
class Ftpaccess {
/////// INSTANCE DATA
    public int default_timeout = 900;
    public int max_timeout = 7200;
    public boolean log_commands;
    public boolean log_outgoing_xfers;
    public boolean log_incoming_xfers;
    public boolean log_anon_xfers;
    public boolean log_real_xfers;

//////// CONSTRUCTORS

/** Read the access control file.
*/
    public
    Ftpaccess()
	{
	try {
	    BufferedReader in = new BufferedReader(new FileReader(Pathnames.FTPACCESS));
	    String line;

	    while ((line = in.readLine()) != null) {
		StringTokenizer st = new StringTokenizer(line);
		if (st.countTokens() < 2  ||  line.startsWith("#"))
		    continue;
		String kind = st.nextToken();
		String what = st.nextToken();
		String value = st.hasMoreTokens() ? st.nextToken() : "";

		if (kind.equals("timeout")) {
		    try {
			if (what.equals("idle"))
			    default_timeout = Integer.parseInt(value);
			else if (what.equals("maxidle"))
			    max_timeout = Integer.parseInt(value);
			}
		    catch (NumberFormatException e) {
			}
		    }
		else if (kind.equals("log")  &&  what.equals("commands")) {
		    log_commands = true;
		    }
		else if (kind.equals("log")  &&  what.equals("transfers")) {
		    String directions = st.hasMoreTokens() ? st.nextToken() : "";
		    log_anon_xfers = value.indexOf("anonymous") >= 0;
		    log_real_xfers = value.indexOf("real") >= 0;
		    log_incoming_xfers = directions.indexOf("inbound") >= 0;
		    log_outgoing_xfers = directions.indexOf("outbound") >= 0;
		    }
		}
	    in.close();
	    }
	catch (IOException e) {
	    }
	}
}
