/*
 * Handles administrative API requests. Each public Action method reads request parameters, does
 * one job and reports through success(), error() and set(), which fill the response pairs
 * inherited from ApiObject. The jobs are garbage collection, scheduling a reboot, running system
 * commands, unpacking uploaded zip packages and editing the rc file. upgradeAction and
 * installAction share one order of steps on the boot directory: they rename the current netapp-x86
 * and netapp-alpha entries to .old and then unzip the package. On a failure, or when no netapp_
 * boot image is found, restoreSymlinks renames the .old entries back; otherwise a new symlink is
 * pointed at the unpacked image.
 */
package netapp.servlets.admin.obj;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import netapp.io.waflException;
import netapp.io.waflFile;
import netapp.servlets.admin.Api;
import netapp.servlets.admin.ApiObject;
import netapp.servlets.admin.RebootThread;
import netapp.servlets.admin.UploadUtil;
import netapp.util.EtcRc;
import netapp.util.ONTAP;
import netapp.util.Pairs;
import netapp.util.UnZipIt;

public class util extends ApiObject {

    /**
     * Ends with a slash so names can be appended directly; for example bootdir + "netapp-x86"
     * gives "/etc/boot/netapp-x86".
     */
    private static final String bootdir = "/etc/boot/";

    public void gcAction() {
        Runtime.getRuntime().gc();
        success();
    }

    /**
     * A missing delay leaves 0, and only a positive value is passed to setDelay, so "0" or "-5"
     * start the thread with its own default delay. A non-numeric delay reports error code 4 and
     * starts no thread.
     */
    public void rebootAction() {
	RebootThread t = new RebootThread();
	int delay = 0;
	Pairs p = Api.parameterPairs(req);
	String dstr = p.get("delay");
	if (dstr != null) {
	    try {
		delay = Integer.parseInt(dstr);
	    } catch (NumberFormatException e) {
		error("4", "Unable to parse delay parameter: " + 
		      e.getMessage());
		return;
	    }
	}
	if (delay > 0) t.setDelay(delay);
	t.start();
	success();
    }

    /**
     * The download command runs inside a try whose catch is empty, so the action reports success
     * whether or not the command throws.
     */
    public void downloadAction() {
	try {
	    if (Api.debug) {
		ONTAP.syslog(ONTAP.LOG_INFO, "Api util.download is executing download");
	    }
	    ONTAP.system("download");
	}
	catch (Exception ex) {
	}
        success();
    }

    /**
     * nfiles counts every listed name, but file and size entries are written only for files still
     * present, so indexes can have gaps. With three names where the second was removed in the
     * meantime, nfiles is 3 and only file0/size0 and file2/size2 are set.
     */
    public void listuploadedAction() {
	UploadUtil u = new UploadUtil();
	String[] files = u.filesUploaded();
	set("nfiles", Integer.toString(files.length));
	for (int i=0; i<files.length; i++) {
	    File f = new File(UploadUtil.incomingPathOf(files[i]));
	    if (f.exists()) { // exists check needed for race condition
		set("file"+i, files[i]);
		set("size"+i, Long.toString(f.length()));
	    }
	}
	success();
    }

    /**
     * Debug is turned off only when enable is present and is not exactly "true". An absent
     * parameter turns it on, as "true" does.
     */
    public void debugAction() {
	String debugParam = req.getParameter("enable");
	if ((debugParam != null) && (! debugParam.equals("true"))) {
	    Api.debug = false;
	} else {
	    Api.debug = true;
	}
	success();
    }
    
    /**
     * A missing or empty cmd gives error code 2. An IllegalArgumentException is reported with its
     * message. Any other exception also prints a stack trace before error code 4 is sent. The
     * command's output is returned under "output".
     */
    public void ONTAPAction() {
	String cmd = req.getParameter("cmd");
	if ((cmd != null) && (! cmd.equals(""))) {
	    try {
		if (Api.debug) { 
		    ONTAP.syslog(ONTAP.LOG_INFO, 
				 "Api util.ONTAP is executing cmd=" + cmd);
		}
		String output = ONTAP.systemGrab(cmd, ONTAP.SH_PRIV_SECRET);
		
		if (Api.debug) { 
		    ONTAP.syslog(ONTAP.LOG_INFO, 
				 "Api util.ONTAP output=" + output );
		}
		set("output", output);
		success();
	    }
	    catch (IllegalArgumentException e) {
		error("4", "Exception for cmd=" + cmd + " msg=" + e.getMessage());
	    }
	    catch (Exception ex) {
		ex.printStackTrace();
		error("4", ("Exception while executing cmd=" + cmd + 
			    " msg=" + ex.getMessage()));
	    }
	} else {
	    error("2", "No cmd parameter");
	}
    }


    /**
     * relativedir defaults to /etc. unpackit writes nfound straight into outpairs, and any
     * non-null string it returns becomes the error message.
     */
    public void unpackAction() {
        UploadUtil u = new UploadUtil();
	String filename = req.getParameter("file");
	if (filename == null) {
	    error("2", "No file parameter");
	} else {
	    String relativedir = req.getParameter("relativedir"); 
	    if (relativedir == null) relativedir = "/etc";  // XXX hard-coded #
	    String error =
		unpackit(UploadUtil.incomingPathOf(filename), outpairs, relativedir);
	    if (error != null) {
		error(error);
	    } else {
		success();
	    }
	}
    }

    /**
     * @return null on success, or error message on failure
     */

    static String unpackit(String whichFile, Pairs p, String rdir) {

	int nFound = 0;
	try {
	    // The count is all this method uses from the unzip result. An archive that yields zero
	    // entries is treated as a failure, so nfound is set only to a positive count.
	    Vector filesFound = UploadUtil.unzipit(whichFile, null, rdir);
	    nFound = filesFound.size();
	}

	catch (IOException ex) {
	    return "IOException while unzipping path=" + 
		whichFile + " msg=" + ex.getMessage();
	}

	if (nFound == 0) {
	    return "No files found, perhaps the file is not a zip.";
	} else {
	    p.set("nfound", Integer.toString(nFound));
	}
	return null;
    }


    /**
     * rename the saved .old boot files back to their original names
     */

    private void restoreSymlinks() {
	// The two renames are independent. File.renameTo signals failure by returning false rather
	// than throwing, so an absent .old file leaves its entry as it is and the other rename is
	// still tried.
	try {
	    File fold1 = new File(bootdir + "netapp-x86.old");
	    fold1.renameTo(new File(bootdir + "netapp-x86"));
	    File fold2 = new File(bootdir + "netapp-alpha.old");
	    fold2.renameTo(new File(bootdir + "netapp-alpha"));
	}
	catch (Exception ignore) {
	}
    }
    
    /**
     * @return true iff got no error
     */

    private boolean createBootSymlink(Vector unzippedFiles) {
	// If several unzipped paths start with /etc/boot/netapp_, the last one in the vector wins.
	String matching = null;
	String prefix = bootdir+"netapp_";
	for (Enumeration ee = unzippedFiles.elements(); ee.hasMoreElements(); ) {
	    String f = (String) ee.nextElement();
	    if (f.startsWith(prefix)) {
		matching = f;
	    }
	}
	// A package with no boot image restores the old entries and still returns true, so
	// installAction goes on to run download.
	if (matching == null) {
	    restoreSymlinks();
	} else {
	    // set up symlink to the matching path
	    String suffix = null;
	    // The suffix decides which link is replaced. For example "/etc/boot/netapp_new-x86" gives
	    // the link /etc/boot/netapp-x86, whose target is the relative name "netapp_new-x86".
	    if (matching.endsWith("-x86")) {
		suffix = "-x86";
	    } else if (matching.endsWith("-alpha")) {
		suffix = "-alpha";
	    }
	    // error() has already been recorded here, so callers that get false only delete the
	    // package and return.
	    if (suffix == null) {
		error("Error while searching for new bootfile in the uploaded "+
		      "software package.  Reason: Unrecognized suffix on " + matching);
		restoreSymlinks();
		return false;
	    }
	    String symlinkpath = bootdir+"netapp"+suffix;
	    waflFile symlink = new waflFile(symlinkpath);
	    int lastslash = matching.lastIndexOf("/");
	    String relpath = matching.substring(lastslash+1);
	try {
	    symlink.symlink(relpath);
	    ONTAP.syslog(ONTAP.LOG_INFO, 
		     "Updated symlink to the new boot image " + matching);
	}
	catch (waflException ex) {
	    String msg = "Erroring updating symlink to the new boot image "+matching+
		". Reason: " + ex.getMessage();
	    error(msg);
	    ONTAP.syslog(ONTAP.LOG_ERR, msg);
	    restoreSymlinks();
	    return false;
	}
	}
	return true;
    }
    
    public void upgradeAction() {
        UploadUtil u = new UploadUtil();
	String filename = req.getParameter("file");
	if (filename == null) {
	    error("2", "No file parameter");
	} else {
	    String relativedir = req.getParameter("relativedir"); 
	    if (relativedir == null) relativedir = "/etc";  // XXX hard-coded #
	    String upgradefile = UploadUtil.incomingPathOf(filename);
	    if (! (new File(upgradefile)).exists()) {
		error("No such file: " + upgradefile);
		return;
	    }
	    ONTAP.syslog(ONTAP.LOG_INFO, "Upgrade using " + 
			 upgradefile + " is beginning.");

	    // The current boot entries are moved aside before unzipping so the package can write fresh
	    // ones. From here on, each failure path calls restoreSymlinks to put them back.
	    try {
		// swap out the boot files
		File f1 = new File("/etc/boot/netapp-x86");
		File f2 = new File("/etc/boot/netapp-alpha");
		File newf1 = new File("/etc/boot/netapp-x86.old");
		File newf2 = new File("/etc/boot/netapp-alpha.old");
		f1.renameTo(newf1);
		f2.renameTo(newf2);
	    }
	    catch (Exception ex) {
		error("Error installing boot files: " + ex.getMessage());
		return;
	    }

	    Vector unzippedFiles = new Vector();
	    try {
		// unzip it to disk
		unzippedFiles = UploadUtil.unzipit(upgradefile, null, relativedir);
	    }
	    catch (IOException ex) {
		ONTAP.syslog(ONTAP.LOG_ERR, 
			     "IOException while unzipping upgrade:" +
			     ex.getMessage());
		error("IOException while unzipping: " + ex.getMessage());
		restoreSymlinks();
		return;
	    }
	    
	    int nFound = 0;
	    // A null result from unzipit is counted as zero files, like an empty archive.
	    nFound = unzippedFiles == null ? 0 : unzippedFiles.size();

	    if (nFound == 0) {
		error("No files found, perhaps the file is not a zip.");
		// put boot files back...
		restoreSymlinks();
		return;
	    } else {
		ONTAP.syslog(ONTAP.LOG_INFO, 
			     "Upgrade has unpacked " + nFound + " files.");
	    }
		
	    String matching = null;
	    String prefix = bootdir+"netapp_";
	    for (Enumeration ee = unzippedFiles.elements(); ee.hasMoreElements(); ) {
		String f = (String) ee.nextElement();
		if (f.startsWith(prefix)) {
		    matching = f;
		}
	    }
	    // Unlike the suffix and symlink failures below, a package without a boot image still ends
	    // in success, with nfound set.
	    if (matching == null) {
		restoreSymlinks();
		// falls through to success
	    } else {
		// set up symlink to the matching path
		String suffix = null;
		if (matching.endsWith("-x86")) {
		    suffix = "-x86";
		} else if (matching.endsWith("-alpha")) {
		    suffix = "-alpha";
		}
		if (suffix == null) {
		    error("Unrecognized suffix on " + matching);
		    restoreSymlinks();
		    return;
		}
		String symlinkpath = bootdir+"netapp"+suffix;
		waflFile symlink = new waflFile(symlinkpath);
		int lastslash = matching.lastIndexOf("/");
		String relpath = matching.substring(lastslash+1);
		// updating the symlink is the last thing before exiting with success
		ONTAP.syslog(ONTAP.LOG_INFO, "Upgrade is updating symlink.");
		
		try {
		    symlink.symlink(relpath);
		}
		catch (waflException ex) {
		    error("Symlink error: " + ex.getMessage());
		    restoreSymlinks();
		    return;
		}

	    }
	    set("nfound", Integer.toString(nFound));
	    success();
	}
    }

    /**
     * All request parameters are copied into outpairs first, so the response echoes them alongside
     * nfound or the error.
     */
    public void installAction() {

	// final product is outpairs
	outpairs.addCGIEncodedValues(parameterPairs().toEncodedString());

	String whichFile = req.getParameter("file");

	if (whichFile == null) {
	    error("2", "Missing required parameter: file");
	    return;
	}

	String fullPath = UploadUtil.incomingPathOf(whichFile);

	// Any value of cancel2, even an empty one, deletes the uploaded package and ends with an
	// error.
	String cancel2 = req.getParameter("cancel2");
	if (cancel2 != null) {
	    installCleanup(fullPath);
	    error("Installation is canceled by user.");
	    return;
	}

	String downloadParam = req.getParameter("download");
	// download and reboot are enabled only by the exact string "true".
	boolean download = ((downloadParam != null) && downloadParam.equals("true"));

	String rebootParam = req.getParameter("reboot");
	boolean reboot = ((rebootParam != null) && rebootParam.equals("true"));

	String productName = req.getParameter("productname");
	if (productName == null) productName = "Unknown Product"; // XXX hard code
	
	String productVersion = req.getParameter("productversion");
	if (productVersion == null) productVersion = ""; // XXX hard code

	// remaining parameters valid only if reboot is requested
	int rebootDelay = 0;
	Vector delayFiles = new Vector();
	// rebootdelay and delayextract are read only when reboot is set. A rebootdelay that cannot be
	// parsed stays 0. delayextract is split on "|", so "a|b" yields two names; they are passed to
	// UnZipIt and later to the final RebootThread.
	if (reboot) {

	    String rebootDelayParam = req.getParameter("rebootdelay");
	    if (rebootDelayParam != null) {
		try { 
		    rebootDelay = Integer.parseInt(rebootDelayParam); 
		}
		catch (NumberFormatException ignore) { 
		}
	    }

	    String dfp = req.getParameter("delayextract");
	    if (dfp != null) {
		StringTokenizer st = new StringTokenizer(dfp, "|");
		while (st.hasMoreTokens()) {
		    delayFiles.addElement(st.nextToken());
		}
	    }
	}

	// if download or reboot is requested, start a RebootThread(-1) first
	if (download || reboot) {
	    // This thread starts before the package existence check, so it runs even when a later step
	    // returns an error.
	    RebootThread r = new RebootThread(-1);
	    r.start();
	    ONTAP.system("uptime");
	}
	
	String relativedir = req.getParameter("relativedir"); 
	if (relativedir == null) relativedir = "/etc";  // XXX hard-coded #

	
	int nFound = 0;

	// This early return happens before any cleanup, so the missing file is not deleted and no boot
	// entries have been touched yet.
	if (! (new File(fullPath)).exists()) {
	    error("Failed to locate the uploaded software package " + fullPath);
	    return;
	}	    

	ONTAP.syslog(ONTAP.LOG_INFO, "Installation of " +
		     productName + " " + productVersion + " is beginning.");

	// The boot entries are renamed only when download is requested. Later failure paths call
	// restoreSymlinks only under the same condition.
	if (download) {
	    try {
		// swap out the boot files
		File f1 = new File("/etc/boot/netapp-x86");
		File f2 = new File("/etc/boot/netapp-alpha");
		File newf1 = new File("/etc/boot/netapp-x86.old");
		File newf2 = new File("/etc/boot/netapp-alpha.old");
		f1.renameTo(newf1);
		f2.renameTo(newf2);
	    }

	    catch (Exception ex) {
		installCleanup(fullPath);
		error("Error renaming existing boot files. Reason: " + ex.getMessage());
		return;
	    }
	}

	Vector unzippedFiles = new Vector();
	// The same suffix must reach both UnZipIt and RebootThread.setFileList, which is why it is
	// held in one local variable.
	String detourSuffix = "webinstall"; 
	try {

	    // unzip it to disk
	    unzippedFiles = 
		UnZipIt.unzipit(fullPath, true, relativedir, delayFiles, detourSuffix);
	}
	catch (IOException ex) {
	    String msg = "Error while unzipping software package for " +
		productName + " " + productVersion + ". Reason:" + ex.getMessage();
	    ONTAP.syslog(ONTAP.LOG_ERR, msg);      
	    installCleanup(fullPath);
	    error(msg);
	    if (download) {
		restoreSymlinks();
	    }
	    return;
	}
	    
	nFound = unzippedFiles == null ? 0 : unzippedFiles.size();

	if (nFound == 0) {
	    installCleanup(fullPath);
	    error("No files found, perhaps the uploaded file is not a zip.");
	    if (download) {
		// put boot files back...
		restoreSymlinks();
	    }
	    return;
	}
	
	 
	if (download) {
	    // createBootSymlink has already reported its error and restored the boot entries, so only
	    // the package file is removed here.
	    if (! createBootSymlink(unzippedFiles)) {
		installCleanup(fullPath);
		return;
	    } else {
		try {
		    ONTAP.syslog(ONTAP.LOG_INFO, productName + " " +
				 productVersion + " installation is executing download.");
		    ONTAP.system("download");
		}
		catch (Exception ex) {
		    String msg = "Error while executing download. Reason: " + ex.getMessage();
		    ONTAP.syslog(ONTAP.LOG_ERR, msg);      
		    installCleanup(fullPath);
		    error(msg);
		    return;
		}
	    }
	}


	set("nfound", Integer.toString(nFound));

	// The uploaded package is deleted on success as well as on most failure paths.
	installCleanup(fullPath);

	if (reboot) {
	    // This second RebootThread uses the default constructor and gets the delay files and delay
	    // only when they are non-empty or positive.
	    RebootThread r = new RebootThread();
	    if (delayFiles.size() > 0) {
		r.setFileList(delayFiles, detourSuffix);
	    }
	    if (rebootDelay > 0) {
		r.setDelay(rebootDelay);
	    }
	    r.start();
	}

	ONTAP.syslog(ONTAP.LOG_INFO, productName + " " + productVersion + 
		     " has been successfully installed.");
	success();
    }

    /**
     * Deletes the uploaded package at its incoming path.
     */
    private void installCleanup(String fullPath) {
	File f = new File(fullPath);
	f.delete();
    }


    public void rclineAction() {

        // toadd and replace are required. after and before default to empty strings. addit and
        // atend default to true when absent, and any value other than "true" makes them false.
        String toadd = req.getParameter("toadd");
        String replace = req.getParameter("replace");
	String after = req.getParameter("after"); 
	if (after == null) after = "";
	String before = req.getParameter("before");
	if (before == null) before = "";
	String atend = req.getParameter("atend");
	String addit = req.getParameter("addit");
	boolean addi = (addit == null) || addit.equals("true");
	boolean atEnd = (atend == null) || atend.equals("true");

	if ((toadd == null) || (replace == null)) {
	    error("2","Missing one or more parameters, this api requires "+
		  "toadd and replace parameters.");
	    return;
	}

	try {
	    // Any exception from setLine is reported with its message, and success is skipped.
	    EtcRc.setLine(toadd, replace, after, before, atEnd, addi);
	}
	catch (Exception ex) {
	    error("Exception in EtcRc.setLine: " + ex.getMessage());
	    return;
	}

	success();
    }



    // this happens to return true 

    public void trueAction() {

	// Returns the request parameters, encoded back into the response, together with success.
	outpairs.addCGIEncodedValues(parameterPairs().toEncodedString());
	
	success();
    }
}
