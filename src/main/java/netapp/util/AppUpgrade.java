package netapp.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

//====================================================================
/**
 *	This application is for upgrading an appliance.
 *
 *	<p>		It will accept either a filename for a file containing
 *			a list of upgrades to perform, or alternately take a
 *			host/password.  It works by invoking <code>AppUpload</code>
 *			and <code>AppApi</code> APIs.
 */
public class AppUpgrade
{
	//----------------------------------------------------------------
	/**
	 *	If true, report progress to stdout.
	 */
	static public boolean verbose = true;

	//----------------------------------------------------------------
	/**
	 *	If true, also print the pairs returned by each API.
	 */
	static public boolean extraVerbose = false;

	//----------------------------------------------------------------
	/**
	 *	If true, reboot the host after the upgrade.
	 */
	static public boolean reboot = false;

	//----------------------------------------------------------------
	/**
	 *	Main entry point.
	 */
	static public void
	main(String []argv)
	{
		DataInputStream	dis = null;
		int		i;
		String	defaultFile = null;

		//----------------
		// Parse args
		for(i=0; i<argv.length; ) {
			String arg = argv[i];
			// Options end at the first argument without a leading "-"; unknown options are
			// ignored, and -f consumes the next argument.
			if (!arg.startsWith("-")) {
				break;
			}
			i++;
			if (arg.equals("-f")) {
				// The next arg is the upgrade filename, save that off
				defaultFile = argv[i++];
			}
			else if (arg.equals("-b")) {
				reboot = true;
			}
			else if (arg.equals("-q")) {
				verbose = false;
			}
			else if (arg.equals("-x")) {
				extraVerbose = true;
			}
		}

		// Exactly one positional names an upgrade list file; exactly three give host, password and
		// zip file; any other count prints usage and exits with status 1.
		if (i + 1 == argv.length) {
			//----------------
			// The filename to open has been specified,
			// open a data stream to the file
			String filename = argv[i++];
			try {
				dis = new DataInputStream(new FileInputStream(filename));
			}
			catch (IOException ex) {
				System.err.println("IOException opening upgrade " +
								   "list (" + filename + ") " +
								   "msg=" + ex.getMessage());
				System.exit(1);
			}

			//----------------
			// Process the file
			try {
				// A read failure abandons the remaining lines and exits with status 1; a failed
				// upgrade of one host does not.
				processUpgradeFile(dis, defaultFile);
				dis.close();
			}
			catch (IOException ex) {
				System.err.println("IOException reading upgrade " +
								   "lines (" + filename + ") " +
								   "msg=" + ex.getMessage());
				System.exit(1);
			}
		}
		else if (i + 3 == argv.length) {
			//----------------
			// Upgrade the specified host
			String host = argv[i++];
			String password = argv[i++];
			String zipFile = argv[i++];
			// Single-host mode passes no architecture.
			String msg = doUpgrade(host, null, password, zipFile);
			if (msg != null) {
				System.err.println("Error while upgrading host=" + host +
								   ", msg=" + msg);
				return;
			}
		}
		else {
			usage();
		}
	}

	//----------------------------------------------------------------
	/**
	 *	Usage message for messing with this application.
	 */
	static void
	usage()
	{
		System.err.println("Usage: AppUpgrade {upgrade-list-file}");
		System.err.println("          -or-");
		System.err.println(
					"       AppUpgrade "+
					"{host} {password} {upgradefile}");
		System.exit(1);
	}

	//----------------------------------------------------------------
	/**
	 *	Process the upgrade lines, upgrading each listed host.
	 */
	static void
	processUpgradeFile(DataInputStream dis, String defaultZipFile)
	throws IOException
	{
		String	line;

		// One host per line; an IOException while reading ends processing and goes to the caller.
		while ((line = dis.readLine()) != null) {
			//----------------
			// Parse line - e.g.
			// host:arch:password:file.zip
			PwParse st = new PwParse(line);
			String host = null;
			String arch = null;
			String zipFile = null;
			// Password stays empty when the line has no third field.
			String password = "";

			//----------------
			// Host name
			if (st.hasMoreTokens()) {
				host = st.nextToken();
			}
			// Lines with no token and lines whose host starts with "#" are skipped without a
			// message.
			if (host == null) {
				continue;
			}
			if (host.startsWith("#")) {
				continue;
			}

			//----------------
			// Architecture
			if (st.hasMoreTokens()) {
				arch = st.nextToken();
				// Might want to lookup this arch
			}

			//----------------
			// Root password
			if (st.hasMoreTokens()) {
				password = st.nextToken();
			}

			//----------------
			// Zip file to upgrade to
			if (st.hasMoreTokens()) {
				zipFile = st.nextToken();
			}


			//----------------
			// Ok, so now we've got the host, the arch and the zip file name
			// so invoke the upgrade
			if ( arch == null ) {
				// A line with only a host is reported and skipped; architecture is required.
				System.err.println("No architecture on line: " + line);
				continue;
			}

			//----------------
			// Setup the zip filename.  The -f option, if given,
			// overrides the zip file named on the line.
			String fromZip = zipFile;
			// E.g. a line naming a.zip with -f b.zip upgrades to b.zip and prints a note; without
			// -f, a.zip is used.
			if (fromZip == null) {
				fromZip = defaultZipFile;
			}
			else {
				if (defaultZipFile != null) {
					// Complain loudly
					fromZip = defaultZipFile;
					System.err.println(
							"\nNOTE: command-line -f option (" +
							defaultZipFile + ")\n\t" +
							"is overriding upgrade file (" +
							zipFile + ").");
				}
			}
			// With neither a zip on the line nor -f, this host is skipped and the next line is
			// processed.
			if (fromZip == null) {
				System.err.println("No default zip file for host=" + host +
								   ", you must provide a -f option!");
				continue;
			}

			//----------------
			// Finally, invoke the upgrade
			String msg = doUpgrade(host, arch, password, fromZip);
			// A failed host is reported and the loop goes on to the next line.
			if (msg != null) {
				System.err.println("Error while upgrading host=" + host +
								   ", msg=" + msg);
			}

		}
	}


	//----------------------------------------------------------------
	/**
	 *	Returns true if the pairset indicates some sort of error.
	 */
	static boolean
	hasError(Pairs p)
	{
		String	status = p.get("status");
		// Only the exact SUCCESS code counts as success; a missing status is an error.
		if ( status == null || !status.equals(AppApi.SUCCESS) ) {
			return(true);
		}
		else {
			return(false);
		}
	}

	//----------------------------------------------------------------
	/**
	 *	Returns the error message, or "No message" if there is none.
	 */
	static String
	errorOf(Pairs p)
	{
		String	msg = p.get("message");
		if ( msg == null ) {
			return("No message");
		}
		else {
			return(msg);
		}
	}

	//----------------------------------------------------------------
	/**
	 *	Uploads, unpacks and installs the zip file, then reboots
	 *	if requested.
	 *
	 *	@return		error message, or null if successful
	 */
	static String
	doUpgrade(String host, String arch, String password, String zipFile)
	{
		Pairs	p;
		String	user = "root";

		if (verbose) System.out.println(
								"\n*** Starting upgrade of host=" + host +
								" with zipfile=" + zipFile
										);
		//----------------
		// Upload the file
		//		/servlets/netapp.servlets.admin.Upload
		if (verbose) System.out.println("Uploading...");
		// Uploads under the local file's base name, e.g. "/tmp/build/x.zip" becomes "x.zip"; the
		// unpack step refers to the file by this same name.
		String target = new File(zipFile).getName();
		p = AppUpload.upload(host, user, password, zipFile, target);
		if ( extraVerbose ) System.out.println("uploading api returns p=" + p);
		// Steps run in order upload, unpack, install, reboot; the first failure returns its
		// message and every later step is skipped.
		if ( hasError(p) ) {
			return(errorOf(p));
		}
		if (verbose) System.out.println("Successfully uploaded.");

		//----------------
		// Unpack
		//		/servlets/netapp.servlets.admin.Api?api=/util/upgrade&file=foo.zip
		if (verbose) System.out.println("Unpacking...");
		p = new Pairs();
		p.set("api", "/util/upgrade");
		p.set("file", target);
		p = AppApi.invoke(host, user, password, p);
		if ( extraVerbose ) System.out.println("upgrade api returns p=" + p);
		if ( hasError(p) ) {
			return(errorOf(p));
		}
		if (verbose) System.out.println("Successfully unpacked.");

		//----------------
		// Download (install) the whole thing
		// /servlets/netapp.servlets.admin.Api?api=/util/download
		if (verbose) System.out.println("Downloading...");
		p = new Pairs();
		p.set("api", "/util/download");
		p = AppApi.invoke(host, user, password, p);
		if ( extraVerbose ) System.out.println("download api returns p=" + p);
		if ( hasError(p) ) {
			return(errorOf(p));
		}
		if (verbose) System.out.println("Successfully downloaded.");

		//----------------
		// Reboot
		if (reboot) {
			// Reboot is only requested with -b, and only after the install reports success.
			if (verbose) System.out.println("Rebooting...");
			p = new Pairs();
			p.set("api", "/util/reboot");
			p = AppApi.invoke(host, user, password, p);
			if ( extraVerbose ) System.out.println("reboot api returns p=" + p);
			if ( hasError(p) ) {
				return(errorOf(p));
			}
			if (verbose) System.out.println("Reboot will occur in a few seconds.");
		}

		return(null);
	}

}
