package netapp.daemons.ftpd;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import netapp.io.BufferedInputStream;
import netapp.io.BufferedOutputStream;
import netapp.io.waflFile;
import netapp.util.Login;
import netapp.util.Ls;
import netapp.util.Permcheck;

/** file transfer protocol daemon
*/
public
class Ftpd extends FtpdParser {
/////// INSTANCE DATA
    public boolean logged_in;

// Control Connection
    private Socket conn;

// Data Connection
    private Socket data;
    private ServerSocket pasv;

// State
    private String user;
    private boolean askpasswd;
    private Permcheck permcheck;

// Exit flag
    private boolean closed;

// Name of remote workstation.
    private String remotehostname;

// Logging Object
    private Logger xferlogwriter;

// rename old name
    private String fromname;
//////// CONSTRUCTORS

/** Initialise and start.
* @param	cmdlogwriter	command log writer
* @param	xferlogwriter	transfer log writer
* @param	pid	process id
* @param	conn	control connection
*/
    public
    Ftpd(Logger cmdlogwriter, Logger xferlogwriter, int pid, Socket conn)
    throws IOException
	{
	this.cmd_type = 'A';	// first default
	this.cmd_form = 'F';	// first default

	out = new PrintWriter(conn.getOutputStream(), true);
	this.config = new Ftpaccess();	// read access control file
	this.pid = pid;

	this.conn = conn;

	this.cmdlogwriter = cmdlogwriter;
	this.xferlogwriter = xferlogwriter;

	start();
	}

///////// INSTANCE METHODS

/** Main loop.
*/
    public void
    run()
	{
	setName("FTP Server Thread");

	reply(220, "netapp ftp server");

	BufferedReader conn_in;
	String line;
	closed = false;

	remotehostname = conn.getInetAddress().getHostName();
	timeout = config.default_timeout;

	try {

// Control connection reader.
	    conn.setSoTimeout(1000*timeout);
	    conn_in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

	    // Each line is one command. The loop ends on end of stream, or when logout() sets closed.
	    // The socket timeout set above bounds how long the session may sit idle between commands.
	    while (!closed  &&  (line = conn_in.readLine()) != null) {
		parse(line);
		}

	    conn.close();
	    // The logs are flushed only when the loop ends normally. The exception paths below skip
	    // the flush.
	    cmdlogwriter.flush();
	    xferlogwriter.flush();
	    }

	catch (SocketException e) {
	    }

	catch (InterruptedIOException e) {
	    reply(421, new StringBuffer().append("Timeout (").append(timeout).append(" seconds): closing control connection.").toString());
	    }

	catch (IOException e) {
	    }

	finally {
	    try {
		conn.close();
		} catch (Exception e) {}
	    }
	}

///////// UTILITY METHODS

    void
    check_login()
    throws ParseException
	{
	// Throwing after the 530 reply aborts the rest of the command. The parser is expected to catch
	// ParseException.
	if (!logged_in) {
	    reply(530, "Please login with USER and PASS.");
	    throw new ParseException("not logged in", 0 );
	    }
	}

    void
    syntax(boolean ismatch)
    throws ParseException
	{
	// Sends 500 and throws, so the command is not carried out.
	if (!ismatch) {
	    reply(500, new StringBuffer().append("'").append(params).append("': Command not understood.").toString());
	    throw new ParseException("ftp syntax error", 0);
	    }
	}

    /**
     * Accepts only regular files. Directories and special files give an IOException, which callers
     * report as 550.
     */
    private void
    check_plain(waflFile f, String pathname)
    throws IOException
	{
	if (!f.isSpecial()  &&  f.isFile())
	    return;
	throw new IOException("not a plain file");
	}

    private String
    connmsg(File statbuf)
	{
	return new StringBuffer().append(" (").append(statbuf.length()).append(" bytes)").toString();
	}


/** File transfer startup.
* We probably made it to here, so open the connection and send our mark.
*/
    private boolean
    dataconn(String name, String filemsg)
	{
 	try {
// Active FTP
	    if (use_PORT_addr) {
		// Active mode connects only to an address equal to the control connection's peer. An
		// unresolved PORT host is refused the same way.
		java.net.InetSocketAddress target = new java.net.InetSocketAddress(PORT_addr, PORT_port);
		if (target.isUnresolved()  ||  !target.getAddress().equals(conn.getInetAddress())) {
		    reply(425, "PORT address does not match control connection: Can't build data connection.");
		    return false;
		    }
		data = new java.net.Socket();
		data.connect(target);
		// A PORT address serves one transfer. The next transfer falls back to PASV or the default
		// port unless PORT is sent again.
		use_PORT_addr = false;
		}

// Passive FTP
	    else if (pasv != null) {
		// The passive listener accepts exactly one connection, waits at most the idle timeout, and
		// is then discarded. Each transfer needs a fresh PASV.
		pasv.setSoTimeout(1000*timeout);
		data = pasv.accept();
		pasv.close();
		pasv = null;
		// The connection was already accepted, so a peer that differs from the control peer is
		// closed before the refusal reply.
		if (!data.getInetAddress().equals(conn.getInetAddress())) {
		    data.close();
		    data = null;
		    reply(425, "PASV connection from another host: Can't build data connection.");
		    return false;
		    }
		}
// Default data port: the client's control connection port (RFC 959)
	    else {
		data = new java.net.Socket(conn.getInetAddress(), conn.getPort());
		}
	    }

// Bad hostname or something like that
	catch (UnknownHostException e) {
	    reply(425, new StringBuffer().append(e.getMessage()).append(": Can't build data connection.").toString());
	    return false;
	    }

// Other errors
	catch (IOException ee) {
	    reply(425, new StringBuffer().append(ee.getMessage()).append(": Can't build data connection.").toString());
	    return false;
	    }

	reply(150, new StringBuffer().append("Opening ").append((cmd_type=='A' ? "ASCII" : "BINARY")).append(" mode data connection for ").append(name).append(filemsg).append(".").toString());
	return true;
	}

    /**  The reply function replies to client
         with correct reply-codes and reply-strings
    */
    void
    reply(int code, String msg)
    {
       // The explicit "\r" plus println's line separator ends the line with CRLF on systems whose
       // separator is "\n".
       out.print(code);
       out.println(" " + msg + "\r");
    }

    /** The lreply(long reply) function replies to client
        with correct reply-codes and reply-strings
        lreply function is used when needed to send long replies
     */
    void
    lreply(int code, String msg)
    {
       // A '-' after the code marks a continuation line of a multi-line reply. The reply ends with
       // a reply() call using the same code.
       out.print(code);
       out.println("-" + msg + "\r");
    }

	void
	ack(String s)
	    {
	    reply(250, new StringBuffer().append(s).append(" command successful.").toString());
	    }

	void
	nack(String s)
	    {
	    reply(502, new StringBuffer().append(s).append(" command not implemented.").toString());
	    }

/** Check if given user should be allowed to log in.
* @param	name	user name
* @return	indication of whether "name" is in the users file
*/
    boolean
    checkuser(String name)
	{
	boolean present = false;
	FileInputStream fi;
 	try {
	    fi = new FileInputStream("/etc/ftpusers");

	    BufferedReader in = new BufferedReader(new InputStreamReader(fi));
	    String line;

	    while ((line = in.readLine()) != null ) {
		// Names match whole lines exactly, with no trimming. A listed name is refused. A missing
		// or unreadable file refuses nobody.
		if (name.equals(line)) {
		    present = true;
		    break;
		    }
		}
	    fi.close();
	    }
	catch (FileNotFoundException e) {
	    present = false;
	    }
	catch (IOException ex) {
	    present = false;
	    }
	return present;
	}

    private String
    ftphomedir()
    {
	try {
	    Login pw = new Login("ftp", null);
	    return pw.home;
	    } catch (IOException o) {
		return null;
		}
    }

/***********************************************************************
*	P U B L I C     F T P      F U N C T I O N S
***********************************************************************/

/** Handle USER command.
* @param	name	user name
*/
    public void
    user(String name)
	{
	// A real user may switch accounts; this clears the login state first. A guest may not switch.
	if (logged_in)
	    if ( guest != null) {
		reply(530, "Can't change user from guest login.");
		return;
		}
	    else {
		logged_in = false;
		permcheck = null;
		pasv = null;
		askpasswd = false;
		}
	user = name;
	guest = null;

// Ask for password.
	if (name.equals("ftp") || name.equals("anonymous") ) {
// Check against ftpusers
	    if( checkuser("ftp") || checkuser("anonymous") ) {
		reply(530, new StringBuffer().append("User ").append(name).append(" access denied.").toString());
		return;
		}
// Get pathname for guest login
	    if( (guest  = ftphomedir()) == null ) {
		reply(530, new StringBuffer().append("User ").append(name).append(" unknown.").toString());
		return;
		}
	    else {
		askpasswd = true;
		reply(331, "Guest login ok, send ident as password.");
		}
	    }
	else {
// Check against ftpusers
	    if (checkuser(name)) {
		reply(530, new StringBuffer().append("User ").append(name).append(" access denied.").toString());
		return;
		}
	    reply(331, new StringBuffer().append("Password required for ").append(name).append(".").toString());
	    askpasswd = true;
	    }
	}


/** Handle PASS command.
* @param	password	password
*/
    public void
    pass(String password)
	{
	if (logged_in  ||  !askpasswd) {
	    reply(503, "Login with USER first.");
	    return;
	    }
	// Cleared before any check, so a failed PASS needs a new USER before another try.
	askpasswd = false;
	if (password == null) {
	    password = "";
	    }

	Login pw = null;
	String user;
	String passwd;
	String dir;

// Guest login
	if (guest != null) {
	    user = "ftp";
	    passwd = null;
	    dir = guest;
	    }
// Real login
	else {
	    user = this.user;
	    passwd = password;
	    dir = "/";
	    }

	try {
	    pw = new Login(user, passwd);
	    }
	catch (IOException e) {
	    reply(530, new StringBuffer().append(e.getMessage()).append(".").toString());
	    return;
	    }

	try {
	    permcheck = new Permcheck(pw, dir);
	    }
	catch (IOException ee) {
	    reply(530, new StringBuffer().append(dir ).append(": ").append(ee.getMessage()).append(".").toString());
	    return;
	    }

// Go to home directory
	try {
	    if (guest == null) {
		permcheck.chdir(pw.home);
	        }
	    }
	catch (IOException eee) {
	    reply(530, new StringBuffer().append(pw.home).append(": ").append(eee.getMessage()).append(".").toString());
	    return;
	    }

	// Set only after the login, the permission root and the home directory change have all
	// succeeded.
	logged_in = true;
	if (guest != null) {
	    reply(230, "Guest login ok, access restrictions apply.");
	    return;
	    }
	reply(230, new StringBuffer().append("User ").append(this.user).append(" logged in.").toString());
	}

/** Handle TIMEOUT command.
* @param	limit	IDLE timeout limit between commands
*/
    public void
    timeout(int limit)
	{
	// Accepts limits from 1 to config.max_timeout seconds. timeout is updated only if the socket
	// accepts the new value.
	if (limit > config.max_timeout  ||  limit < 1) {
	    reply(501, new StringBuffer().append("Maximum IDLE time must be between 1 and ").append(config.max_timeout).append(" seconds").toString());
	    return;
	    }

	try {
	    conn.setSoTimeout(limit*1000);
	    timeout = limit;
	    reply(200, new StringBuffer().append("Maximum IDLE time set to ").append(limit).append(" seconds").toString());
	    }
	catch (SocketException e) {
	    reply(550, new StringBuffer().append(e.getMessage()).append(".").toString());
	    }
	}

/** Exit client.
* @param	status	exit status
*/
    public void
    logout(int status)
	{
	try {
	    conn.close();
	    } catch (IOException e) {}
	closed = true;
	}

/** Handle PASV command - make passive FTP connection.
*/
    public void
    passive()
	{
	try {
	    pasv = new ServerSocket(0);
	    byte[] addr = conn.getLocalAddress().getAddress();
	    int port = pasv.getLocalPort();
	    // The reply splits the port into high and low bytes. For example, port 50000 is sent as
	    // 195,80 (195*256+80). Only the first four bytes of the local address are sent.
	    reply(227, new StringBuffer().append("Entering Passive Mode (").append((addr[0] & 255)).append(",").append((addr[1] & 255)).append(",").append((addr[2] & 255)).append(",").append((addr[3] & 255)).append(",").append((port >> 8)).append(",").append((port & 255)).append(")").toString());
	    }
	catch (IOException e) {
	    reply(425, "Can't open passive connection.");
	    }
	}

/** Handle RETR command.
* @param	name	pathname of file to be RETRieved
*/
    public void
    retrieve(String name)
	{
	waflFile in = null;

	try {
	    in = permcheck.open(name, 0);
	    check_plain(in, name);
	    }
	catch (IOException e) {
	    reply(550, new StringBuffer().append(name).append(": ").append(e.getMessage()).append(".").toString());
	    return;
	    }

	try {
	    long st = (new Date()).getTime();
	    long count = 0;

	    if ( !dataconn(name, connmsg(in)) )
		return;

	    switch (cmd_type) {

	      case 'L':	/* byte size defaults to 8 */
	      case 'I':
		// Resume skips restart_point bytes and sends the rest. A short skip means the offset is
		// beyond the end of the file, and the transfer fails with 550.
		if (restart_point > 0) {
		    DataOutputStream os = new DataOutputStream(data.getOutputStream());
		    FileInputStream fi = new FileInputStream(in);
		    byte bb[] = new byte[1024];
		    long skipped = 0;
		    int n;

		    try {
			if ((skipped = fi.skip(restart_point)) != restart_point) {
			    throw new IOException(new StringBuffer().append(name).append(": only skipped ").append(skipped).append(" bytes").toString());
			    }
			}
		    catch (IOException e) {
			reply(550, new StringBuffer().append(e.getMessage()).append(".").toString());
			data = null;
			return;
			}
		    while ((n = fi.read(bb)) != -1) {
			os.write(bb, 0, n);
			count += n;
			}
		    os.close();
		    fi.close();
		    }
		else {
		    // Without a restart, the whole file goes out through writeSocket, so count is taken
		    // from the file length.
		    count += in.length();
		    in.writeSocket(data);
		    data.close();
		    }
		break;

	      case 'A':
		int c;
		BufferedInputStream buffIn = new BufferedInputStream(new FileInputStream(in));
		BufferedOutputStream buffOut = new BufferedOutputStream(data.getOutputStream());

		if (restart_point > 0) {
		    int i;
		    // Skips restart_point bytes as counted on the wire, where each '\n' was sent as
		    // "\r\n". So a linefeed advances i twice. For "ab\ncd" and restart_point 5, the loop
		    // reads a, b, \n, c, which matches the wire bytes a, b, \r, \n, c.
		    for (i = 0; i < restart_point; i++) {
			if ((c = buffIn.read()) == -1) {
			    break;
			    }
			if (c == '\n') {
			    i++;
		            }
		        }
		    }
		// ASCII send turns every '\n' into "\r\n". count tallies file bytes, not wire bytes.
		while ((c = buffIn.read()) != -1) {
		    count++;
		    if (c == '\n') {
			buffOut.write('\r');
			}
		    buffOut.write(c);
		    }
		buffOut.close();
		buffIn.close();
		break;

	      default:
		reply(550, new StringBuffer().append("Unimplemented TYPE ").append(cmd_type).append(" in send_data").toString());
		data = null;
		return;
		}

	    long d = (new Date()).getTime() - st;
	    if (config.log_outgoing_xfers) {
		xferlog (d , remotehostname, count, in.getAbsolutePath(),
		    cmd_type == 'A' ? "a" : "b", "o", guest != null ? "a" : "r", user);
		}
	    reply(226, "Transfer complete.");
	    }

	catch (FileNotFoundException e) {
	    reply(551, new StringBuffer().append(name).append(": No such file or directory.").toString());
	    }

	catch (IOException ee) {
	    reply(426, new StringBuffer().append("Data connection: ").append(ee.getMessage()).toString());
	    }

	data = null;
	}

/** Handle STOR, APPE and STOU commands.
* @param	name	name of file to be created
* @param	append	whether to append to existing file.
* @param	unique	whether to generate unique file name.
*/
    public void
    store(String name, boolean append, boolean unique)
	{
	File file = null;

	if(unique) {
	    int n;
	    // Probes name.1 through name.99. It stops at the first name whose stat fails with "No such
	    // file or directory". Any other failure moves on to the next number.
	    for (n = 1; n < 100; n++) {
		try {
		    permcheck.stat(new StringBuffer().append(name).append(".").append(n).toString());
		    }
		catch (IOException eee) {
		    if (eee.getMessage().startsWith("No such file or directory")) {
			break;
			}
		    continue;
		    }
	      }
	    // n reaches 100 only if all 99 candidates were taken or unusable.
	    if (n == 100) {
		reply(452, "Unique file name cannot be created.");
		return;
		}
		name = new StringBuffer().append(name).append(".").append(n).toString();
	    }

	// Append or restart needs an existing file. If opening it fails, the creat below makes a new
	// one instead.
	if (append || restart_point > 0) {
	    try {
		file = permcheck.open(name, 2);
		}
	    catch (IOException ee) {
		;
		}
	    }

	try {
	    if (file == null) {
		file = permcheck.creat(name, 420);
		}
	    }
	catch (IOException e) {
	    reply(553, new StringBuffer().append(name).append(": ").append(e.getMessage()).append(".").toString());
	    return;
	    }

	try {
	    long st = (new Date()).getTime();
	    long count = 0;
	    DataInputStream in;
	    FileOutputStream fo = null;

	    if ( !dataconn(name, "") )
		return;

	    if (append || restart_point > 0) {
		RandomAccessFile f = new RandomAccessFile(file, "rw");
		try {
		    // A restart offset wins over appending. With no restart, writing starts at the current
		    // end of the file.
		    long seek = restart_point > 0 ?
			restart_point : f.length();
		    f.seek(seek);
		    fo = new FileOutputStream(f.getFD());
		    }
		catch (IOException e) {
		    f.close();
		    throw e;
		    }
		}
	    else {
		fo = new FileOutputStream(file);
	    }

	    int c;

	    in = new DataInputStream(data.getInputStream());
	    byte bb[] = new byte[1024];
	    int n;

	    switch (cmd_type) {
	      case 'L':
	      case 'I':
		while ((n = in.read(bb)) != -1) {
		    fo.write(bb, 0, n);
		    count += n;
		    }
		break;

	      case 'A':
		int lf = 0;

		if (restart_point > 0) {
		    RandomAccessFile f = null;
		    try {
			f = new RandomAccessFile(file, "rw");
			int i;
			// Same wire-to-file offset mapping as in retrieve: each '\n' already in the file stood
			// for two received bytes. After the loop, f is positioned at the file offset, and fo
			// is reopened on its descriptor so writing resumes there.
			for (i = 0; i < restart_point; i++) {
			    if (f.readByte() == '\n') {
				i++;
				}
			    }
			fo.close();
			fo = new FileOutputStream(f.getFD());
			}
		    catch (EOFException eee) {
			f.close();
			throw new IOException(new StringBuffer().append(name).append(": read end of file").toString());
			}
		    }

		BufferedOutputStream o = new BufferedOutputStream(fo);

		try {
		    // The loop ends only through EOFException from readByte, which is caught below to
		    // finish the transfer.
		    while (true) {
			c = (int) in.readByte();
			count++;

			// Any "\r\n" pair is consumed by the inner loop, so a '\n' seen here had no CR before
			// it. It is counted as a bare linefeed.
			if (c == '\n')	/* linefeed text format */
			    lf++;

			// Collapses "\r\n" to '\n' and keeps a CR that is not followed by LF. For "\r\r\n",
			// one '\r' is written and then '\n'. A CR followed by another byte writes the CR and
			// then that byte.
			while (c == '\r') {
			    c = (int) in.readByte();
			    if (c == '\n') {
				break;
			        }
			    o.write('\r');
			    count++;
		        }
			o.write(c);
		        }
		    }

		catch (EOFException eee) {
		    o.close();
		    if (lf > 0) {
			lreply(226, new StringBuffer().append("WARNING! ").append(lf).append(" bare linefeeds received in ASCII mode").toString());
			out.println("   File may not have transferred correctly.\r");
		        }
		    // This break exits the switch only from the EOF path. The try body never completes
		    // normally.
		    break;
	        }
	      default:
		throw new IOException(new StringBuffer().append("Unimplemented TYPE ").append(cmd_type).append(" in receive_data").toString());
	    }

	    fo.close();
	    in.close();

	    long d = (new Date()).getTime() - st;
	    if (config.log_incoming_xfers)
		xferlog(d, remotehostname, count, file.getAbsolutePath(),
		    cmd_type == 'A' ? "a" : "b", "i", guest != null ? "a" : "r", user);

	    if(unique) {
		reply(226, new StringBuffer().append("Transfer complete (unique file name:").append(name).append(").").toString());
		}
	    else {
		reply(226, "Transfer complete.");
		}
	    }

	catch (IOException ee) {
	    reply(550, new StringBuffer().append(ee.getMessage()).append(".").toString());
	    }
	data = null;
	}

/** Handle RNFR command.
* @param	name	pathname of file to be renamed
*/
    public void
    renamefrom(String name)
	{
	try {
	    permcheck.stat(name);
	    fromname = name;
	    reply(350, "File exists, ready for destination name");
	    }
	catch (IOException e) {
	    reply(550, new StringBuffer().append(name).append(": ").append(e.getMessage()).append(".").toString());
	    }
	}

/** Handle RNTO command.
* @param	name	pathname that file is to be renamed to
*/
    public void
    renameto(String name)
	{
	// RNTO is accepted only after a successful RNFR has stored fromname.
	if (fromname == null) {
	    reply(503, "Bad sequence of commands.");
	    return;
	    }
	try {
	    permcheck.rename(fromname, name);
	    ack("RNTO");
	    }

	catch (IOException e) {
	    reply(550, "rename " + fromname + " to " + name + ": " + e.getMessage() + ".");
	    }
	}

/** Handle DELE command.
* @param	name	pathname of file to be deleted
*/
    public void
    delete(String name)
	{
	try {
	    permcheck.unlink(name);
	    ack("DELE");
	    }

	catch (IOException e) {
	    reply(550, new StringBuffer().append(name).append(": ").append(e.getMessage()).append(".").toString());
	    }
	}

/**	List content or attributes of file/directory to writer.
*@param	out	output stream/writer
*@param	ppath	pathname
*/
    private void
    list0(PrintWriter out, String ppath)
	{
	waflFile f;

	try {
	    f = permcheck.stat(ppath);
	    if (f.isDirectory()) {
		// For a directory, the result of this open is unused. A failure here still aborts the
		// listing, and the error is written into the listing output.
		permcheck.open(ppath, 0);
		}
	    }
	catch (IOException e) {
	    out.println(new StringBuffer().append(ppath).append(": ").append(e.getMessage()).append(".\r").toString());
	    return;
	    }

	if (f.isDirectory()) {
	    Ls.dir(out, f);
	    }
	else {
	    Ls.file(out, ppath, f);
	    }
	}

/** Handle LIST command.
*@param	name	pathname to be listed
*/
    public void
    list(String name)
	{
	if ( !dataconn("LIST", "") )
	    return;
	try {
	    PrintWriter out = new PrintWriter(new DataOutputStream(data.getOutputStream()), false);
	    list0(out, name);
	    out.close();
	    reply(226, "Transfer complete.");
	    }
	catch (IOException e) {
	    reply(550, new StringBuffer().append(e.getMessage()).append(".").toString());
	    }
	data = null;
	}

/**	Macro to expand directories, then output resulting list of files.
*@param	out	output stream/writer
*@param	paths	list of pathnames to be expanded
*@param	eol	end of line
*/
    private void
    expanddirs(PrintWriter out, String[] paths, String eol )
	throws IOException
	{
	File f;
	for (int i = 0; i < paths.length; i++) {
	    try {
		f = permcheck.stat(paths[i]);
		if (f.isDirectory()) {
		    // A directory is opened before listing, so a refusal aborts NLST. On any error the
		    // writer is closed and the exception passed on.
		    permcheck.open(paths[i], 0);
		    String[] names = f.list();
		    for (int j = 0; j < names.length; j++) {
			out.println(new StringBuffer().append(paths[i]).append("/").append(names[j]).append(eol).toString());
			}
		    }
		else {
		    out.println(new StringBuffer().append(paths[i]).append(eol).toString());
		    }
		}
	    catch (IOException e) {
		out.close();
		throw e;
		}
	    }
	}

/** Handle NLST [pathname]  command.
* @param	name	pathname to be listed
*/
    public void
    nlst(String name)
	{
	String[] paths;
	if ( !dataconn("LIST", "") )
	    return;
	try {
	    PrintWriter out;
	    // If glob returns null, the argument is listed as a literal pathname.
	    if ((paths = permcheck.glob(name)) == null ) {
		paths = new String[1];
		paths[0] = name;
		}
	    out = new PrintWriter(new DataOutputStream(data.getOutputStream()), false);
	    // In ASCII mode each name ends with "\r" before println's separator.
	    expanddirs(out, paths, cmd_type == 'A' ? "\r" : "");
	    out.close();
	    reply(226, "Transfer complete.");
	    }

	catch (IOException e) {
	    reply(550, new StringBuffer().append(name).append(": ").append(e.getMessage()).append(".").toString());
	    }
	data = null;
	}

/** Handle STAT command (with no argument).
*/
    public void
    statcmd()
	{
	lreply (211, "FTP server status: NetApp 1.0");
	if (logged_in) {
	    if (guest != null) {
		out.println("     Logged in anonymously\r");
		}
	    else {
		out.println(new StringBuffer().append("     Logged in as ").append(user).append("\r").toString());
		}
	    }
	else if (askpasswd) {
	    out.println("     Waiting for password\r");
	    }
	else {
	    out.println("     Waiting for user name\r");
	    }

	out.print("     TYPE: ");
	switch (cmd_type) {
	    case 'A':
		out.print("Ascii, FORM: Nonprint");
		break;
	    case 'I':
		out.print("Image");
		break;
	    case 'L':
		out.print("Local 8");
		break;
	    }
	out.println("; STRUcture: File; transfer MODE: Stream\r");

	if (data != null) {
	    out.println("     Data connection open\r");
	    }
	else if (pasv != null) {
		out.println("     in Passive mode\r");
		}
	else {
	    if (use_PORT_addr) {
		out.println("     PORT\r");
		}
	    else {
		out.println("     No data connection\r");
		}
	    }
	reply(211, "End of status");
	}

/** Handle STAT function with argument.
* @param	file	pathname of file/directory to be STATted
*/
    public void
    statfile(String file)
	{
	lreply(211, new StringBuffer().append("status of ").append(file).toString());
	list0(out, file);
	reply(211, "End of Status");
	}

/** Handle MKD  command.
* @param	path	pathname of directory to be made
*/
    public void
    makedir(String path)
	{
	try {
	    permcheck.mkdir(path);
	    ack("MKD");
	    }

	catch (IOException e) {
	    reply(550, new StringBuffer().append(path).append(": ").append(e.getMessage()).append(".").toString());
	    }
	}

/** Handle RMD command.
* @param	path	pathname of directory to be deleted
*/
    public void
    removedir(String path)
	{
	try {
	    permcheck.rmdir(path);
	    ack("RMD");
	    }
	catch (IOException e) {
	    reply(550, new StringBuffer().append(path).append(": ").append(e.getMessage()).append(".").toString());
	    }
	}

/** Handle CWD command.
* @param	path	pathname of directory to change to
*/
    public  void
    chdir(String path)
	{
	try {
	    permcheck.chdir(path);
	    ack("CWD");
	    }
	catch (IOException e) {
	    reply(550, new StringBuffer().append(path).append(": ").append(e.getMessage()).append(".").toString());
	    }
	}

/** Handle PWD command.
*/
    public void
    pwd()
	{
	reply(257, new StringBuffer().append("\"").append(permcheck.cwd()).append("\" is current directory.").toString());
	}

/** Handle SIZE command.
* In ASCII mode each linefeed counts as two bytes.
* @param	name	pathname of file whose size is to be returned
*/
    public void
    sizecmd(String name)
	{
	long stsize = 0;
	waflFile in = null;

	try {
	    in = permcheck.open(name, 0);
	    check_plain(in, name);
	    }
	catch (IOException e) {
		reply(550, new StringBuffer().append(name).append(": ").append(e.getMessage()).append(".").toString());
		return;
	    }

	switch (cmd_type) {
	  case 'I':
	  case 'L':
	    stsize = in.length();
	    break;
	  case 'A':
	    try {
		BufferedInputStream buffIn = new BufferedInputStream(new FileInputStream(in));
		int c;
		// In ASCII mode each '\n' counts twice, matching the "\r\n" that RETR would send. For
		// example, "a\nb\n" reports 6.
		while ((c = buffIn.read()) != -1) {
		    stsize++;
		    if (c == '\n') {
			stsize++;
		    }
		}
		buffIn.close();
	    }
	    catch (FileNotFoundException e) {
		reply(550, name + ": No such file or directory.");
		return;
	    }
	    catch (IOException ee) {
		reply(425, name + ": " + ee.getMessage() );
		return;
	    }
	    break;
	default:
	    reply(504, new StringBuffer().append("SIZE not implemented for Type ").append(cmd_type).append(".").toString());
	    return;
	}
	reply(213, new StringBuffer().append(stsize).toString());
	}

/** Handle MDTM command - return last modification time.
* @param	name	pathname
*/
    public void
    modtimecmd(String name)
	{
	Date lsDate;
	waflFile f;

	try {
	    f = permcheck.stat(name);
	    check_plain(f, name);
	    lsDate = new Date(f.lastModified());
	    }

	catch (IOException e) {
	    reply(550, new StringBuffer().append(name).append(": ").append(e.getMessage()).append(".").toString());
	    return;
	    }

	// The reply is 14 digits of modification time in UTC.
	SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
	fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
	reply(213,fmt.format(lsDate));
	}

/** Write a log message to xferlog.
* @param millis     Transfer time (milliseconds)
* @param remotehost Remote host name
* @param bytes      Bytes transferred
* @param filename   Pathname on local system
* @param tf         Transfer type
* @param direction  "i" -> incoming | "o" -> outgoing
* @param accessmode Access mode
* @param user       User name
*/
    public void
    xferlog(long millis,
		String remotehost,
		long bytes,
		String filename,
		String tf, /* transfer type (b or a)*/
		String direction,
		String accessmode, /* access mode (a)nonymous, (r)eal */
		String user)
	{
	// The filter uses the session's guest state, not the accessmode argument.
	if (guest != null) {
	    if (!config.log_anon_xfers) {
		return;
		}
	} else {
	    if (!config.log_real_xfers) {
		return;
		}
	}

	Date d = new Date();
	SimpleDateFormat fmt = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy");
	// The transfer time is rounded to the nearest second. For example, 1499 ms logs 1 and 1500 ms
	// logs 2.
	xferlogwriter.println(d, new StringBuffer().append(fmt.format(d)).append(" ").append((millis+500)/1000).append(" ").append(remotehost).append(" ").append(bytes).append(" ").append(filename).append(" ").append(tf).append(" ").append(direction).append(" ").append(accessmode).append(" ").append(user).toString());
    }

}
