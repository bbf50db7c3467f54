/*
 * Runs one FTP command line at a time for a session whose real work is done by a subclass through
 * the abstract methods. parse splits the line, logs it when the access file asks, and passes it to
 * command, which dispatches in three stages. The first stage takes commands allowed before login.
 * After check_login, the second takes data connection and listing commands. A usage check from
 * cmdtab then rejects a missing argument, and the third stage takes file commands. A
 * ParseException thrown by check_login, syntax or a handler skips the rest of command and is
 * caught in parse.
 */
package netapp.daemons.ftpd;

import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/** The FTP command parser: reads one command line, answers the commands
* that only set the session's state, and hands every other to its Ftpd method.
*/
public abstract
class FtpdParser extends Thread {
/////// INSTANCE DATA

// Transfer type (A, I or L) and form
    char cmd_type;
    char cmd_form;

// Control connection writer
    PrintWriter out;

// Access control file
    Ftpaccess config;

// Process id and command log
    int pid;
    /**
     * Written only when config.log_commands is true.
     */
    Logger cmdlogwriter;

// IDLE timeout (seconds)
    int timeout;

// Text of the current command
    String params;

// Guest root directory, or null for a real user
    String guest;

// Data connection address given by PORT
    boolean use_PORT_addr;
    /**
     * Dotted quad built from the first four PORT numbers; PORT_port is p1*256+p2, and PASV clears
     * use_PORT_addr.
     */
    String PORT_addr;
    int PORT_port;

// Offset given by REST for the next transfer
    long restart_point;

/** Commands and their help; "*" marks the unimplemented ones.
*/
    static final String[][] cmdtab = {
	{ "USER", "<sp> username" },
	{ "PASS", "<sp> password" },
	{ "ACCT", "* (specify account)" },
	{ "SMNT", "* (structure mount)" },
	{ "REIN", "* (reinitialize server state)" },
	{ "QUIT", "(terminate service)" },
	{ "PORT", "<sp> b0, b1, b2, b3, b4, b5" },
	{ "PASV", "(set server in passive mode)" },
	{ "TYPE", "<sp> [ A | I | L 8 ]" },
	{ "STRU", "(specify file structure)" },
	{ "MODE", "(specify transfer mode)" },
	{ "RETR", "<sp> file-name" },
	{ "STOR", "<sp> file-name" },
	{ "APPE", "<sp> file-name" },
	{ "STOU", "<sp> file-name" },
	{ "ALLO", "* allocate storage" },
	{ "REST", "<sp> offset (restart command)" },
	{ "RNFR", "<sp> file-name" },
	{ "RNTO", "<sp> file-name" },
	{ "ABOR", "* (abort operation)" },
	{ "DELE", "<sp> file-name" },
	{ "CWD",  "<sp> directory-name" },
	{ "XCWD", "<sp> directory-name" },
	{ "CDUP", "(change to parent directory)" },
	{ "XCUP", "(change to parent directory)" },
	{ "LIST", "[ <sp> path-name ]" },
	{ "NLST", "[ <sp> path-name ]" },
	{ "SITE", "<sp> IDLE [ <sp> seconds ]" },
	{ "SYST", "(get type of operating system)" },
	{ "STAT", "[ <sp> path-name ]" },
	{ "HELP", "[ <sp> <string> ]" },
	{ "NOOP", "" },
	{ "MKD",  "<sp> path-name" },
	{ "XMKD", "<sp> path-name" },
	{ "RMD",  "<sp> path-name" },
	{ "XRMD", "<sp> path-name" },
	{ "PWD",  "(return current directory)" },
	{ "XPWD", "(return current directory)" },
	{ "SIZE", "<sp> path-name" },
	{ "MDTM", "<sp> path-name" },
	{ "EPRT", "* (extended port)" },
	{ "EPSV", "* (extended passive mode)" },
	{ "FEAT", "* (list extensions)" },
	};

///////// INSTANCE METHODS

/** Parse and run one command.
* @param	line	command line, without its CRLF
*/
    public void
    parse(String line)
	{
	// Splits at the first space: "retr a b" gives cmd "RETR" and arg "a b". "CWD " gives an empty
	// arg, not null; only a line with no space gives a null arg.
	int sp = line.indexOf(' ');
	String cmd = (sp < 0 ? line : line.substring(0, sp)).toUpperCase();
	String arg = sp < 0 ? null : line.substring(sp+1);

	params = line;
	if (config.log_commands) {
	    Date d = new Date();
	    // A PASS line is logged as "PASS ***" so the password never reaches the command log.
	    cmdlogwriter.println(d, new StringBuffer().append(new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy").format(d)).append(" [").append(pid).append("] ").append(cmd.equals("PASS") ? "PASS ***" : line).toString());
	    }

	try {
	    command(cmd, arg);
	    }
	catch (ParseException e) {
	    restart_point = 0;	// a refused REST leaves no offset
	    }

	// The offset outlives only the one command after REST. "REST 100" then "RETR f" lets retrieve
	// see 100, and clears it once RETR returns.
	if (!cmd.equals("REST")) {
	    restart_point = 0;
	    }
	}

    private void
    command(String cmd, String arg)
    throws ParseException
	{
	// These cases need no login; any other command falls through to check_login.
	switch (cmd) {

// Login and logout
	  case "USER":
	    syntax(arg != null);
	    user(arg);
	    return;
	  case "PASS":
	    // The argument may be null here; pass must handle that.
	    pass(arg);
	    return;
	  case "QUIT":
	    reply(221, "Goodbye.");
	    logout(0);
	    return;

// Session state
	  case "TYPE":
	    syntax(arg != null);
	    // Uppercased first, so "a n" matches "A N", but "A  N" with two spaces does not.
	    type(arg.toUpperCase());
	    return;
	  case "STRU":
	    syntax(arg != null);
	    if (arg.equalsIgnoreCase("F"))
		reply(200, "STRU F ok.");
	    else
		reply(504, "Unimplemented STRU type.");
	    return;
	  case "MODE":
	    syntax(arg != null);
	    if (arg.equalsIgnoreCase("S"))
		reply(200, "MODE S ok.");
	    else
		reply(502, "Unimplemented MODE type.");
	    return;
	  case "NOOP":
	    reply(200, "NOOP command successful.");
	    return;
	  case "SYST":
	    reply(215, "UNIX Type: L8");
	    return;
	  case "HELP":
	    help(arg);
	    return;
	  case "STAT":
	    // A bare STAT answers before login; STAT with a path needs one.
	    if (arg == null) {
		statcmd();
		return;
		}
	    check_login();
	    statfile(arg);
	    return;
	  }

	check_login();
	switch (cmd) {

// Data connection
	  case "PORT":
	    syntax(arg != null);
	    port(arg);
	    return;
	  case "PASV":
	    use_PORT_addr = false;
	    passive();
	    return;
	  case "REST":
	    try {
		// A missing argument makes parseLong throw NumberFormatException, handled like any bad
		// number; a negative offset fails the next check.
		restart_point = Long.parseLong(arg);
		}
	    catch (NumberFormatException e) {
		syntax(false);
		}
	    syntax(restart_point >= 0);
	    reply(350, new StringBuffer().append("Restarting at ").append(restart_point).append(". Send STORE or RETRIEVE to initiate transfer.").toString());
	    return;
	  case "SITE":
	    site(arg);
	    return;

// Directories
	  case "CDUP":
	  case "XCUP":
	    chdir("..");
	    return;
	  case "PWD":
	  case "XPWD":
	    pwd();
	    return;
	  case "LIST":
	    // With no argument, the current directory "." is listed.
	    list(arg == null ? "." : arg);
	    return;
	  case "NLST":
	    nlst(arg == null ? "." : arg);
	    return;
	  }

	String usage = usage(cmd);
	// Passes when there is an argument, when cmd is not in cmdtab, or when its help does not start
	// with "<sp>". "DELE" alone fails, while "FOO" and "ACCT" pass on to the next switch.
	syntax(arg != null  ||  usage == null  ||  !usage.startsWith("<sp>"));
	switch (cmd) {

// File transfer
	  case "RETR":
	    retrieve(arg);
	    return;
	  case "STOR":
	    store(arg, false, false);
	    return;
	  case "APPE":
	    store(arg, true, false);
	    return;
	  case "STOU":
	    store(arg, false, true);
	    return;

// Files and directories
	  case "CWD":
	  case "XCWD":
	    chdir(arg);
	    return;
	  case "MKD":
	  case "XMKD":
	    makedir(arg);
	    return;
	  case "RMD":
	  case "XRMD":
	    removedir(arg);
	    return;
	  case "DELE":
	    delete(arg);
	    return;
	  case "RNFR":
	    renamefrom(arg);
	    return;
	  case "RNTO":
	    renameto(arg);
	    return;
	  case "SIZE":
	    sizecmd(arg);
	    return;
	  case "MDTM":
	    modtimecmd(arg);
	    return;
	  }

	// Known commands with no case, such as ACCT or FEAT, get nack; names not in cmdtab get a
	// syntax error.
	if (usage != null) {
	    nack(cmd);
	    return;
	    }
	syntax(false);
	}

/** The help of a command, or null if it is not one.
*/
    private String
    usage(String cmd)
	{
	// Linear and case-insensitive, so "retr" finds the RETR entry.
	for (int i = 0; i < cmdtab.length; i++) {
	    if (cmdtab[i][0].equalsIgnoreCase(cmd))
		return cmdtab[i][1];
	    }
	return null;
	}

/** Handle TYPE command: A [N], I or L 8.
*/
    private void
    type(String arg)
	{
	if (arg.equals("A")  ||  arg.equals("A N")) {
	    cmd_type = 'A';
	    cmd_form = 'N';
	    }
	else if (arg.equals("I")) {
	    cmd_type = 'I';
	    }
	else if (arg.equals("L 8")) {
	    cmd_type = 'L';
	    // L replies with its own text and returns before the shared reply below.
	    reply(200, "Type set to L (byte size 8).");
	    return;
	    }
	else {
	    reply(504, new StringBuffer().append("Type ").append(arg).append(" not implemented.").toString());
	    return;
	    }
	reply(200, new StringBuffer().append("Type set to ").append(cmd_type).append(".").toString());
	}

/** Handle PORT command: h1,h2,h3,h4,p1,p2.
*/
    private void
    port(String arg)
    throws ParseException
	{
	StringTokenizer st = new StringTokenizer(arg, ",");
	int[] b = new int[6];

	syntax(st.countTokens() == 6);
	for (int i = 0; i < 6; i++) {
	    try {
		b[i] = Integer.parseInt(st.nextToken().trim());
		}
	    catch (NumberFormatException e) {
		b[i] = -1;
		}
	    syntax(b[i] >= 0  &&  b[i] <= 255);
	    }
	PORT_addr = new StringBuffer().append(b[0]).append(".").append(b[1]).append(".").append(b[2]).append(".").append(b[3]).toString();
	PORT_port = b[4] * 256 + b[5];
	use_PORT_addr = true;
	reply(200, "PORT command successful.");
	}

/** Handle SITE command: IDLE [seconds].
*/
    private void
    site(String arg)
    throws ParseException
	{
	StringTokenizer st = new StringTokenizer(arg == null ? "" : arg);
	// hasMoreTokens is tested first, so an empty SITE fails the check instead of nextToken
	// throwing; IDLE matches in any case.
	syntax(st.hasMoreTokens()  &&  st.nextToken().equalsIgnoreCase("IDLE"));
	if (!st.hasMoreTokens()) {
	    // With no seconds given, reports the session limit and the access file's maximum.
	    reply(200, new StringBuffer().append("Current IDLE time limit is ").append(timeout).append(" seconds; max ").append(config.max_timeout).toString());
	    return;
	    }
	try {
	    timeout(Integer.parseInt(st.nextToken()));
	    }
	catch (NumberFormatException e) {
	    syntax(false);
	    }
	}

/** Handle HELP command.
* @param	arg	command to describe, or null for all
*/
    private void
    help(String arg)
	{
	if (arg == null) {
	    lreply(214, "The following commands are recognized (* =>'s unimplemented).");
	    StringBuffer b = new StringBuffer();
	    for (int i = 0; i < cmdtab.length; i++) {
		// Unimplemented commands get a trailing "*". Padding to five characters uses the rest of a
		// five-space string, so "CWD" gets two spaces and "ACCT*" none. Names are at most five
		// long, so substring never fails.
		String name = cmdtab[i][0] + (cmdtab[i][1].startsWith("*") ? "*" : "");
		b.append("   ").append(name).append("     ".substring(name.length()));
		// Eight names a line; the last entry flushes a short final line. Each line ends in "\r"
		// before println's own line end.
		if (i % 8 == 7  ||  i == cmdtab.length - 1) {
		    out.println(b.append("\r").toString());
		    b.setLength(0);
		    }
		}
	    reply(214, "Direct comments to the filer's administrator.");
	    return;
	    }
	// Help for one command is looked up case-insensitively and printed with its name uppercased; a
	// name not in cmdtab gets 502.
	if (usage(arg) != null) {
	    reply(214, new StringBuffer().append("Syntax: ").append(arg.toUpperCase()).append(" ").append(usage(arg)).toString());
	    return;
	    }
	reply(502, new StringBuffer().append("Unknown command ").append(arg).append(".").toString());
	}

/////// What Ftpd does

    abstract void check_login() throws ParseException;
    /**
     * syntax is called with the condition a command's argument must meet.
     */
    abstract void syntax(boolean ismatch) throws ParseException;
    abstract void reply(int code, String msg);
    abstract void lreply(int code, String msg);
    abstract void nack(String s);

    public abstract void user(String name);
    public abstract void pass(String password);
    public abstract void timeout(int limit);
    public abstract void logout(int status);
    public abstract void passive();
    public abstract void retrieve(String name);
    public abstract void store(String name, boolean append, boolean unique);
    public abstract void renamefrom(String name);
    public abstract void renameto(String name);
    public abstract void delete(String name);
    public abstract void list(String name);
    public abstract void nlst(String name);
    public abstract void statcmd();
    public abstract void statfile(String file);
    public abstract void makedir(String path);
    public abstract void removedir(String path);
    public abstract void chdir(String path);
    public abstract void pwd();
    public abstract void sizecmd(String name);
    public abstract void modtimecmd(String name);
}
