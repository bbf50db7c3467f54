/*
 * Resolves a value as a host address, then pings it and turns the ping output into an info or
 * warning message on the option. The description given at construction, "IP Address" by default,
 * labels the messages. Null or empty input passes, and only a failed lookup returns false.
 */
package netapp.servlets.admin.validate;

import java.net.InetAddress;
import java.net.UnknownHostException;

import netapp.servlets.admin.ApiOption;
import netapp.servlets.admin.Validator;
import netapp.util.ONTAP;

public class IpAddrValidator implements Validator {

    protected String description;
    
    public IpAddrValidator(String desc) {
	description = desc;
    }

    public IpAddrValidator() {
	this("IP Address");
    }

    public boolean isValid(ApiOption opt, Object value) {
	String addr = (String) value;

	if (value == null || addr.length() == 0)
	    return true;

	try {
	    InetAddress.getByName(addr);
	} catch (UnknownHostException ex) {
	    if (addr.length() == 0) {
		opt.setErrorMessage(description + " may not be empty.");
	    } else if ("0123456789".indexOf(addr.charAt(0)) != -1) {
		opt.setErrorMessage(description + " <B>" + 
				    ApiOption.escape(addr) + "</B> is " +
				    "not a valid IP address.");
	    } else {
		opt.setErrorMessage(description + ": Setup can't find " +
				    "the address for " + 
				    "<B>" + ApiOption.escape(addr) + "</B>.  Try entering " +
				    "the IP address for " + ApiOption.escape(addr) + " instead.");
	    }
	    return false;
	} 

	/* See if we can ping it. */
	String out = ONTAP.systemGrab("ping " + addr + " 1", ONTAP.SH_PRIV_SECRET);
	// The ping reply is matched by its text: ending in "is alive", starting with "no answer", or
	// containing "o route to". Any other output, including null, is passed through as the warning.
	if (out != null && out.endsWith("is alive\n")) {
		opt.setMessage(description + " <B>" + addr + "</B> is up.");
	} else if (out != null && out.startsWith("no answer")) {
		opt.setWarningMessage("Unable to connect to " + 
				      description + " <B>" +
				      addr + "</B>. " +
				      "Please make sure the address is valid " +
				      "before continuing.");
	} else if (out != null && out.indexOf("o route to") != -1) {
		opt.setWarningMessage("Setup cannot determine if " + 
				      description + " <B>" + addr + "</B> is up " +
				      "because there currently is no route to " +
				      "the host.  " +
				      "Please make sure the address is valid " +
				      "before continuing.");
	} else {
		opt.setWarningMessage(out);
	} 

	return true;
    }
}
