package netapp.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.zip.CRC32;

//====================================================================
/**
 *	Upload a file to the appliance (as a server-relative URI).
 *	Uses the <code>/servlets/netapp.servlets.admin.Upload</code>
 *	servlet API.
 */
public class AppUpload
{
	/**
	 *	Port that apache is listening on.
	 */
	static public int		port = 80;

	/**
	 *	If true, be very verbose with output to stdout.
	 */
	static public boolean	debug = false;

	/**
	 *	If true, output the resulting pairs in encoded format
	 *	(else, use decoded format - user friendly format).
	 */
	static public boolean	encoded = true;

	//================================================================
	//			Instance variables
	//================================================================
	/**
	 *	Stream to send output to (i.e. the socket).
	 */
	public PrintStream	outStream;

	//================================================================
	//			Static methods
	//================================================================
	/**
	 *	Upload the local <i>uploadFile</i> to the host <i>host</i>,
	 *	using <i>targetFile</i> as the file name.
	 *
	 *	@param	host	host to connect to
	 *	@param	user	user name to authenticate
	 *	@param	password	password
	 *	@param	uploadFile	name of local file to send
	 *	@param	targetFile	name of file to send remotely as (on appl server)
	 *
	 *	@return	a Pairs object with the result name/value pairs.
	 */
	static public Pairs
	upload(String host, String user, String password, String uploadFile, String targetFile)
	{
		// Starts empty so a catch can fill it; upload never throws and reports every failure as
		// status API_ERROR.
		Pairs	p = new Pairs();

		// UnknownHostException must be caught before its superclass IOException; the other order
		// does not compile.
		try {
			p = realupload(host, user, password, uploadFile, targetFile);
		}
		catch ( UnknownHostException ex ) {
			p.set("status", AppApi.API_ERROR);
			p.set("message", "No such host? msg=" + ex.getMessage());
		}
		catch ( IOException ex ) {
			p.set("status", AppApi.API_ERROR);
			p.set("message", "AppUpload IOException: " + ex.getMessage());
		}
		catch ( Exception ex ) {
			p.set("status", AppApi.API_ERROR);
			p.set("message", "AppUpload Exception: " + ex.getMessage());
		}

		return(p);
	}

	/**
	 *	Actually do the upload - only called from upload.
	 */
	static private Pairs
	realupload(String host, String user, String password, String uploadFile,
				String targetFile)
		throws UnknownHostException, IOException
	{
		Pairs	p = null;

		//----------------
		// Construct the URI line
		final String methodLine = "/servlets/netapp.servlets.admin.Upload";
		String line;

		//----------------
		// Construct the auth line
		String temp = user + ":" + password;
		int length = temp.length();
		byte []bytes = new byte[length];
		// Keeps only the low eight bits of each char, one byte per char.
		temp.getBytes(0, length, bytes, 0);
		temp = Base64.encode(bytes);
		String authLine = "Authorization: Basic " + temp;

		//----------------
		// Open the source stream, obtain the crc info
		File		uplFile = new File(uploadFile);
		// A missing file is reported before any connection is made.
		if (!uplFile.exists()) {
			throw new IOException("File " + uploadFile + " doesn't exist!");
		}
		byte []buf = new byte[4096];
		InputStream is = new FileInputStream(uplFile);
		CRC32	crc = new CRC32();
		int	n;
		// The first pass only computes the CRC32; the file is read again below to send it, so it
		// must not change in between.
		while ((n = is.read(buf, 0, buf.length)) > 0) {
			crc.update(buf, 0, n);
		}
		is.close();

		//----------------
		// Open an http connection
		Socket	s = new Socket(host, port);
		// Connect failures, an unknown host included, throw before this try and have nothing to
		// close.
		try {

			//----------------
			// Create a print stream for sending stuff on the socket
			PrintStream ps = new PrintStream(s.getOutputStream());

			//----------------
			// Create a data input stream for reading lines from the socket
			DataInputStream dis = new DataInputStream(s.getInputStream());

			//----------------
			// Generate an arbitrary separator string
			String sep = "-----------------------------" +
						"314159265358979323846264338327" + "\r\n";
			// The remote file name travels in the name attribute while filename is fixed; getValue
			// gives the unsigned 32-bit CRC, written in decimal.
			String cd = "Content-Disposition: form-data; name=\"" +
						targetFile + "\"; filename=\"" +
						"dummy\"" +
						"; crc32=\"" + crc.getValue() + "\"" + "\r\n";

			//----------------
			// Now write out the packet
			ps.print("POST " + methodLine + " HTTP/1.0" + "\r\n");
			ps.print(authLine + "\r\n");
			// Content-length takes into account the CRLFs and some stuff
			// that print may filter...
			long contentLength =
						uplFile.length() +
						2 * sep.length() +
						cd.length() +
						6;
			// The body written below is sep, cd, a CRLF, the file bytes and sep again, so any
			// change to those pieces must change this sum; sep and cd lengths count chars and
			// match bytes only while each char encodes as one byte.
			ps.print("Content-Length: " + contentLength + "\r\n");
			ps.print("\r\n");
			ps.print(sep);
			ps.print(cd);
			ps.print("\r\n");

			// The second pass sends the raw file bytes unchanged between the two separators.
			InputStream uploadStream = new FileInputStream(uplFile);
			while ((n = uploadStream.read(buf, 0, buf.length)) > 0) {
				ps.write(buf, 0, n);
			}
			uploadStream.close();

			ps.print(sep);

			//----------------
			// Now from the connection read back the return value
			// (get out error codes, etc)
			String	code = null;
			String	headerLines = "";
			// Same response handling as AppApi: headers up to the first empty line, status
			// checked, then each body line parsed as pairs until the server closes.
			while ((line = dis.readLine()) != null && !(line.equals(""))) {
				if (code == null) {
					// I'm only going to care about the first line
					code = line;
				}
				headerLines += line + "\n";
			}
			if (code == null) {
				throw new IOException("No lines received?");
			}
			// NOTE: use the handler from AppApi to check the status line
			AppApi.handleFirstLine(code, headerLines);

			//----------------
			// Now, as lines of "name=value"
			p = new Pairs();
			while ((line = dis.readLine()) != null) {
				if (debug) System.out.println("line=" + line);
				p.addCGIEncodedValues(line);
			}
			return(p);
		}
		finally {
			// the connection is closed whatever the answer
			s.close();
		}
	}

	//================================================================
	//			Main entry point
	//================================================================
	/**
	 *	Main entry point.
	 */
	static public void
	main(String []argv)
	{
		int		i;
		String	user = "root";		// could be another user, i guess
		Pairs	ret;

		//----------------
		// Parse args
		for(i=0; i<argv.length; ) {
			String arg = argv[i];
			// Options end at the first argument without a leading "-"; -u consumes the next
			// argument, and unknown options are ignored.
			if (!arg.startsWith("-")) {
				break;
			}
			i++;
			if (arg.equals("-u")) {
				// Next arg is username
				user = argv[i++];
			}
			if (arg.equals("-d")) {
				debug = true;
			}
			if (arg.equals("-e")) {
				encoded = false;
			}
		}

		// At least four positionals must follow the options; e.g. four args and no options gives 0
		// < 1; arguments past the fourth are ignored.
		if (i < argv.length - 3) {
			String host = argv[i++];
			String passwd = argv[i++];
			String upload = argv[i++];
			String target = argv[i++];
			ret = upload(host, user, passwd, upload, target);
		}
		else {
			System.err.println("Usage: AppUpload {host} {password} {zip-filename} {target-filename}");
			// The compiler does not know System.exit never returns, so ret still needs a value on
			// this path.
			System.exit(1);
			// NOT REACHED!
			ret = new Pairs();
		}

		//----------------
		// Output
		if (encoded) {
			// Output in encoded format
			System.out.println(ret.toEncodedString());
		}
		else {
			// Output in decoded format
			System.out.println(ret.toDecodedString());
		}
	}

}
