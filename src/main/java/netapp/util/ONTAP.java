package netapp.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

//-----------------------------------------------------------------------
//
//
//  CLASS               ONTAP
//
//  INHERITANCE TREE    Object
//
//
//  DESCRIPTION
//
//  This class is a wrapper for the Filer management services.
//  Rather than sprinkling the executing script with native code,
//  the native methods needed by the system are collected in
//  this class.
//
//  There is no public constructor for this class.  All methods are
//  static.
//
//-----------------------------------------------------------------------

public final
class ONTAP
{
//-----------------------------------------------------------------------
//  NAA Authentication Interfaces.
//-----------------------------------------------------------------------
    public static final int NAA_ADMIN_PERMISSION        = 0x03ff;
    public static final int NAA_SUCCESS                 = 0x00;
    public static final int NAA_USER_NOT_AUTHENTICATED  = 0x01;
    public static final int NAA_NO_PERMISSION           = 0x02;
    public static final int NAA_USER_EXISTS             = 0x03;
    public static final int NAA_INVALID_USERNAME        = 0x04;
    public static final int NAA_INVALID_PASSWD          = 0x05;
    public static final int NAA_INVALID_USERINFO        = 0x06;
    public static final int NAA_REGISTRY_OP_FAILED      = 0x07;
    public static final int NAA_ROOT_DELETE_NOT_ALLOWED = 0x08;
    public static final int NAA_USER_DOES_NOT_EXIST     = 0x09;
    public static final int NAA_INVALID_REG_ENTRY       = 0x0a;

    /**
     * Values passed as privs to cmd_exec_priv. systemGrab(String) uses SH_PRIV_ROOT.
     */
    public static final int SH_PRIV_NONE     = 0;
    public static final int SH_PRIV_ROOT     = 1;
    public static final int SH_PRIV_ADMINTOOL= 2;
    public static final int SH_PRIV_SERVICE  = 3;
    public static final int SH_PRIV_SECRET   = 4;

    /**
     * Same order as the syslog(3) priorities: 0 is the most severe and 7 the least.
     */
    public static final int LOG_EMERG   = 0;
    public static final int LOG_ALERT   = 1;
    public static final int LOG_CRIT    = 2;
    public static final int LOG_ERR     = 3;
    public static final int LOG_WARNING = 4;
    public static final int LOG_NOTICE  = 5;
    public static final int LOG_INFO    = 6;
    public static final int LOG_DEBUG   = 7;


    private
    ONTAP()
    {
    }


    /*
     *  Runs cmd through the native exec interface.
     *  Throws IllegalArgumentException if cmd is invalid.
     */

    public static
    void system(String cmd)
	    throws IllegalArgumentException
    {
	//  PERMISSION NEEDED: unlimited.
	SecurityManager security = System.getSecurityManager();
	if (security != null)
	    security.checkExec(cmd);

	// The whole string is passed as cmds[0], and the second slot stays null.
	String [] cmds = new String[2];
	cmds[0] = cmd;
	cmd_exec(cmds, null, null, null);
    }


    /*
     *  Runs a command through the native exec interface.
     *  Provide commands as array of strings in 'cmds',
     *  to avoid shell expansion.
     *  Throws IllegalArgumentException if cmds[0] is invalid.
     */
    public static
    void system(String[] cmds)
	    throws IllegalArgumentException
    {
	//  PERMISSION NEEDED: unlimited.
	SecurityManager security = System.getSecurityManager();
	if (security != null)
	    security.checkExec(cmds[0]);

	cmd_exec(cmds, null, null, null);
    }


    /*
     *  Calls "cmd" with root privileges.
     *  Returns (partial) output from command as a string.
     *  Throws IllegalArgumentException if cmd is invalid.
     *  NOTE: This "grabber" is only intended to safely return
     *  a SMALL quantity of output.
     */
    public static
    String systemGrab(String cmd)
	    throws IllegalArgumentException
    {
        return systemGrab(cmd, SH_PRIV_ROOT);
    }
    public static
    String systemGrab(String cmd, int privs)
	    throws IllegalArgumentException
    {
	// Splits on whitespace with no quoting, so an argument containing spaces becomes several. An
	// empty or blank cmd yields an empty array.
	StringTokenizer t = new StringTokenizer(cmd.toString());
	String [] cmds = new String[t.countTokens()];
	int	i = 0;
	while (t.hasMoreTokens())	{
		cmds[i] = t.nextToken();
		i++;
	}
	return systemGrab(cmds, privs);
    }

    public static
    String systemGrab(String[] cmds, int privs)
	    throws IllegalArgumentException
    {

	//  PERMISSION NEEDED: unlimited.
	SecurityManager security = System.getSecurityManager();
	if (security != null)
	    security.checkExec(cmds[0]);

	String rc = null;
	ONTAPOutputGrabber	grabber = null;
	Socket		sock = null;

	try	{
		/*
		 *  Our native exec interface requires OutputStreams to communicate with
		 *  the child.  Sockets provide them.  Here is where we set those up.
		 */
		InetAddress 	localhost;
		// The listener is bound in the constructor and started before the exec, so output is read
		// while the command writes it.
		grabber = new ONTAPOutputGrabber();
		int	local_port = grabber.getPort();
		int	data_port;

		grabber.start();

		try	{
			localhost = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			localhost = InetAddress.getByName(null);
		}

		// The client end is bound to explicit local ports starting just above the listener. For
		// example, listener 40000 tries 40001 through 40050.
		data_port = local_port + 1 ;

		// Try successive local ports until one can be bound.
		int	max_tries = 50;
		int	tries = 0;

		while (tries < max_tries)	{
			try	{
				// A Socket constructor never returns null, so the loop ends at the first
				// successful bind.
				sock = new Socket(localhost, local_port, localhost, data_port);		// remote => grabber
									// local  => 'out'
				if (sock != null)
					break;
			}
			catch (Exception e)	{
				// Keep trying.
				data_port++;
				tries++;
			}
		}

		/*
		 *  Give up if no local port could be bound.
		 */
		if (tries >= max_tries || sock == null)
			return ("Unable to get local port in systemGrab()");

		OutputStream	out = sock.getOutputStream();
		InputStream	in  = sock.getInputStream();

		/*
		 *  Do the exec.
		 */
		cmd_exec_priv(cmds, in, out, out, privs);
		
		/*
		 *  Shut down the streams.
		 */
		out.flush();
		// Closing our end gives the grabber end-of-stream, which ends its read loop.
		out.close();
		in.close();

		sock.close();


		/*
		 *  Grab generated output and throw away the grabber.
		 */
		grabber.join(4000 /* milliseconds */);
		grabber.terminate();

		rc = grabber.getGrabbed(); // return output as string
	}
	catch (Exception e)	{
		e.printStackTrace();
		// On failure the caller gets the exception message and the command name instead of output.
		// A null message prints as "null".
		rc = new String(e.getMessage() + ": " + cmds[0] + "\n");
	}
	finally	{
		// Whatever happened, free the socket and end the grabber.
		try	{
			// Runs on every path, including the early return. Closing an already-closed socket is
			// harmless.
			if (sock != null)
				sock.close();
		} catch (Exception e) {
		}
		if (grabber != null)
			grabber.terminate();
	}

	return rc;
    }


    /*
     *  Calls "cmd" with the given privileges.
     *  Provide commands as array of strings in 'cmd',
     *  to avoid shell expansion.
     *  Throws IllegalArgumentException if cmd[0] is invalid.
     */
    public static
    void system(String [] cmd, InputStream in, OutputStream out, OutputStream err, int privs)
	    throws IllegalArgumentException
    {
	//  PERMISSION NEEDED: unlimited.
	SecurityManager security = System.getSecurityManager();
	if (security != null)
	    security.checkExec(cmd[0]);

	cmd_exec_priv(cmd, in, out, err, privs);
    }


    /**
     *  Set the system time to the specified milliseconds
     */
    public static
    void setCurrentTimeMillis(long millisOfDay)
    {
	//  PERMISSION NEEDED: "time"
	SecurityManager security = System.getSecurityManager();
	if (security != null)
	    security.checkSecurityAccess( "time" );

	setCurrentTimeMillis0(millisOfDay);
    }
 

    /**
     *  Adjust the system time by the specified milliseconds
     */
    public static
    void adjustTimeMillis(long millis)
    {
	//  PERMISSION NEEDED: "skew"
	SecurityManager security = System.getSecurityManager();
	if (security != null)
	    security.checkSecurityAccess( "skew" );

	adjustTimeMillis0(millis);
    }


    /**
     *  Get the host id
     */
    public static native
    String getHostid();


    /**
     * compare a password with the root password
     */

    public static native
    boolean cmpRootPw(String pw);


    public static native
    int  naaAuthAppUser(String userid, String app, int app_perm);


    public static native
    boolean  cmpMd5Digest(byte[] raw, byte[] encoded);


    private static native
    void setCurrentTimeMillis0(long millisOfDay);

    private static native
    void adjustTimeMillis0(long millis);


    private static native
    void cmd_exec(String[] cmd, InputStream in, OutputStream out, OutputStream err);


    private static native
    void cmd_exec_priv(String[] cmd, InputStream in, OutputStream out, OutputStream err, int privs);
	

    /*
     *  Return system logging service to Java applications.
     */
    public static final
    void syslog(int level, String msg)
    {
	//  Hide ugly details from our users.
	syslog_(Thread.currentThread().getName(), level, msg);
    }


    private static native
    void syslog_(String threadname, int level, String msg);


    /*
     *  Are we running on simulator?
     */
    public static native
    boolean isSimulator();


    /*
     *  Are we running on cf?
     */
    public static native
    boolean isCf();
    public static native
    boolean isCfMaster();
    public static native
    boolean isCfLocalHost();
    public static native
    String getLocalHostName();

    /**
     * Architectures not listed are reported on stdout and treated as little-endian.
     */
    public static boolean
        isNativeBigEndian()
    {
        String osarch  = System.getProperty("os.arch");
        if (osarch.equals("alpha") || osarch.equals("i386") || osarch.equals("amd64")
            || osarch.equals("x86_64") || osarch.equals("aarch64")) {
            return false;
        } else if (osarch.equals("sparc")) {
            return true;
        }
        System.out.println("Unexpected os.arch property (" + osarch +
                               "), isNativeBigEndian is assuming false");
        return false;
    }

    /**
     * get the value of an snmp variable.
     */
    public static native
    String getSnmpValue(String oid);

    public static native
    void killConsoleSetup();

    public static native
    void sendConsoleString(String s);

} // end of ONTAP class
