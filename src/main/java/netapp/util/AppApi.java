package netapp.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.StringTokenizer;

//====================================================================
/**
 *	Invoke one of the servlet APIs from a regular application.
 *	       
 *	AppApi will accept arguments and provide a return pairset.
 */
public class AppApi
{
	/**
	 *	Port that apache is listening on.
	 */
	public static int		port = 80;

	/**
	 *	If true, be very verbose with output to stdout.
	 */
	static public boolean	debug = false;

	//----------------------------------------------------------------
	/**
	 *	Return code: success.
	 */
	static public final String SUCCESS = "0";

	//----------------------------------------------------------------
	/**
	 *	Return code: invalid UTF8 char encoding.
	 */
	static public final String ENCODING_ERROR = "1";

	//----------------------------------------------------------------
	/**
	 *	Return code: parsing error.
	 */
	static public final String INVALID_ARGUMENT = "2";

	//----------------------------------------------------------------
	/**
	 *	Return code: access denied.
	 */
	static public final String ACCESS_DENIED = "3";

	//----------------------------------------------------------------
	/**
	 *	Return code: object error.
	 */
	static public final String OBJECT_ERROR = "4";

	//----------------------------------------------------------------
	/**
	 *	Return code: api error.
	 */
	static public final String API_ERROR = "5";

	//----------------------------------------------------------------
	/**
	 *	Return code: in progress.
	 */
	static public final String IN_PROGRESS = "6";

	//----------------------------------------------------------------
	/**
	 *	Invoke the specified API, with the given arguments.
	 *
	 *	@param	host	host to connect to
	 *	@param	user	user name to authenticate
	 *	@param	password	password
	 *	@param	pairs	name/value pairs with command parameters
	 *	@return	a Pairs object with the result name/value pairs.
	 */
	static public Pairs
	invoke(String host, String user, String password, Pairs pairs)
	{
		// Starts empty so either catch below can fill in status and message; invoke never throws,
		// and every failure comes back as status API_ERROR.
		Pairs	p = new Pairs();

		try {
			// On success the returned pairs replace this empty set entirely.
			p = realinvoke(host, user, password, pairs);
		}
		catch ( IOException ex ) {
			p.set("status", API_ERROR);
			p.set("message", "IOException:" + ex);
		}
		catch ( Exception ex ) {
			p.set("status", API_ERROR);
			p.set("message", "Exception:" + ex);
		}
		
		return(p);
	}

	//----------------------------------------------------------------
	/**
	 *	Invoke the specified API, with the given arguments - real method.
	 *
	 *	@param	host	host to connect to
	 *	@param	user	user name to authenticate
	 *	@param	password	password
	 *	@param	p	name/value pairs with command parameters
	 *	@return	a Pairs object with the result name/value pairs.
	 */
	static public Pairs
	realinvoke(String host, String user, String password, Pairs p)
	throws IOException
	{
		//----------------
		// Construct the URI line
		String methodLine = "/servlets/netapp.servlets.admin.Api?" +
							p.toEncodedString();

		//----------------
		// Construct the auth line
		if (password == null || password.equals("NOPASSWORD")) {
			// A null password and the literal "NOPASSWORD" both send an empty password, so the
			// credentials become "user:".
			password = "";
		}
		String temp = user + ":" + password;
		int length = temp.length();
		byte []bytes = new byte[length];
		// This getBytes form keeps only the low eight bits of each char, one byte per char; e.g.
		// user "root" with an empty password gives the 5 bytes of "root:".
		temp.getBytes(0, length, bytes, 0);
		temp = Base64.encode(bytes);
		String authLine = "Authorization: Basic " + temp;

		//----------------
		// Open the http connection
		Socket	s = new Socket(host, port);
		// The socket is opened before the try, so a connect failure goes straight to the caller
		// with nothing to close.
		try {

			//----------------
			// Create a print stream for sending stuff on the socket
			PrintStream ps = new PrintStream(s.getOutputStream());

			//----------------
			// Create a data input stream for reading lines from the socket
			DataInputStream dis = new DataInputStream(s.getInputStream());

			//----------------
			// Write out the GET line and the authorization
			String line = "GET " + methodLine + " HTTP/1.0";
			if (debug) {
				System.out.println("method line = " + line);
				// Credentials are not printed
				System.out.println("auth line = Authorization: Basic <hidden>");
			}
			// An HTTP/1.0 request: the GET line, the Basic auth header, then the blank line that
			// ends the headers.
			ps.println(line);
			ps.println(authLine);
		
			//----------------
			// Finish off with a blank line
			ps.println("");
		
			//----------------
			// Now from the connection read back the return value
			// (get out error codes, etc)
			String	code = null;
			String	headerLines = "";
			// Headers end at the first empty line or at end of stream; every header line is kept
			// for the error text.
			while ((line = dis.readLine()) != null && !(line.equals(""))) {
				if (code == null) {
					// I'm only going to care about the first line
					code = line;
				}
				headerLines += line + "\n";
			}
			// A connection closed before any header line is an error, not an empty result.
			if (code == null) {
				throw new IOException("No lines received?");
			}
			// Throws unless the status is 200, so the body below is only parsed for successful
			// responses.
			handleFirstLine(code, headerLines);

			//----------------
			// Now, as lines of "name=value"
			Pairs ret = new Pairs();
			// The body is read until the server closes the connection, each line handed to
			// addCGIEncodedValues.
			while ((line = dis.readLine()) != null) {
				if (debug) System.out.println("output line = " + line);
				ret.addCGIEncodedValues(line);
			}

			return(ret);
		}
		finally {
			// the connection is closed whatever the answer
			s.close();
		}
	}

	//----------------------------------------------------------------
	/**
	 *
	 *	Useage: AppApi [-d][-u username] {host} {password} {api-name} [{otherpairvalues}]
	 */
	static public void
	main(String []args)
	{
		boolean	encoded = true;
		boolean	expand = false;
		int		i;
		String	user = "root";		// could be another user, i guess

		//----------------
		// Parse args
		for(i=0; i<args.length; ) {
			String arg = args[i];
			// Options must come first; the first argument without a leading "-" ends option
			// parsing, and unknown options are ignored.
			if (!arg.startsWith("-")) {
				break;
			}
			i++;
			if (arg.equals("-d")) {
				debug = true;
			}
			if (arg.equals("-e")) {
				encoded = false;
			}
			// -x also turns off encoded output, since encoded is checked first when printing.
			if (arg.equals("-x")) {
				encoded = false;
				expand = true;
			}
			// -u takes the following argument as the user name.
			if (arg.equals("-u")) {
				// Next arg is username
				user = args[i++];
			}
		}

		// At least three positionals (host, password, api) must follow the options; e.g. three
		// args and no options gives 0 >= 1, false, so it proceeds.
		if (i >= args.length - 2) {
			System.err.println("Usage: AppApi [-d] {host} {password} {api-name} [{otherpairvalues}]");
			System.exit(1);
		}

		String host = args[i++];
		String passwd = args[i++];

		//----------------
		// Given the API name, there are two forms, either
		//	{object}.{action}	or	{api}
		// So, spend some effort trying to store these as values in the pairset.
		Pairs	p = new Pairs();
		String api = args[i++];
		// Splits at the first dot only: "a.b.c" gives obj "a" and action "b.c"; a name with no dot
		// is sent as api.
		int stPos = api.indexOf(".");
		if (stPos < 0) {
			// just got general/api stuff
			p.set("api", api);
		}
		else {
			String obj = api.substring(0, stPos);
			String action = api.substring(stPos + 1);
			p.set("obj", obj);
			p.set("action", action);
		}

		//----------------
		// Additional command arguments into pairs
		for(; i<args.length; i++) {
			if (debug) {
				System.out.println("adding arg to pairs = " + args[i]);
			}
			// Each extra argument is added as encoded name=value text.
			p.addCGIEncodedValues(args[i]);
		}

		if (debug) {
			System.out.println("input pairs = " + p);
		}
		Pairs ret = invoke(host, user, passwd, p);

		// Default is the encoded string; -e prints the decoded string, -x one name=value per line.
		if (encoded) {
			// Output in encoded format
			System.out.println(ret.toEncodedString());
		}
		else if (expand) {
			// Output each name=value on a separate line
			Enumeration	names = ret.getNames();	
			while (names.hasMoreElements()) {
				String	key = (String) names.nextElement();
				String	value = ret.get(key);
				System.out.println(key + "=" + value);
			}
		}
		else {
			// Output in decoded format
			System.out.println(ret.toDecodedString());
		}
	}

	//----------------------------------------------------------------
	/**
	 *	Check that we got the first line correctly.
	 */
	static void
	handleFirstLine(String firstLine, String headerLines)
	throws IOException
	{
		String	codeStr = null;
		String	codeRest = null;
		int		code = -1;

		//----------------
		// Parse the first line (should be something like...
		//	HTTP/1.1 200 OK
		StringTokenizer	st = new StringTokenizer(firstLine);
		// Tokens split on whitespace: version, code, then the first word of the reason phrase.
		if (st.hasMoreTokens()) {
			st.nextToken();	// version, not checked
		}
		if (st.hasMoreTokens()) {
			codeStr = st.nextToken();
		}
		if (st.hasMoreTokens()) {
			codeRest = st.nextToken();
		}

		// A status line with no reason phrase, such as "HTTP/1.0 200", is rejected even though its
		// code is valid.
		if (codeRest == null) {
			throw new IOException("Unable to parse first line? (line=" +
								  firstLine + ")");
		}
		try {
			code = Integer.parseInt(codeStr);
		}
		catch (Exception e) {
			// unparsable code stays -1
		}
		// Non-numeric and negative codes both end up here.
		if (code < 0) {
			throw new IOException("Bad code on first line? (line=" +
								  firstLine + ")");
		}

		// 401 gets its own message; any other code but 200, other 2xx codes included, is an error
		// carrying the full headers.
		if (code == 401) {
			throw new IOException("Unauthorized, bad user/passwd");
		}
		else if ( code != 200 ) {
			throw new IOException("Error code (" + code +
								  "), headerLines:" + headerLines);
		}
	}

}
