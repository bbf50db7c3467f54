/*
 * Rejects an empty host name with an error, then requires every character to be a letter, digit,
 * dash or underscore, setting an HTML error on the option at the first character outside that set,
 * so "a.b" fails.
 */
package netapp.servlets.admin.validate;

import netapp.servlets.admin.ApiOption;
import netapp.servlets.admin.Validator;

public class HostnameValidator implements Validator {
    
    public final static String validChars = 
	"-_abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    public boolean isValid(ApiOption opt, Object value) {
	String host = (String) value;

	if (host.length() == 0) {
	    opt.setErrorMessage("Host name can't be empty.");
	    return false;
	}

	for (int i = 0; i < host.length(); i++) {
	    if (validChars.indexOf(host.charAt(i)) == -1) {
		opt.setErrorMessage("Host name <B>" + 
				    ApiOption.escape(host) + "</B> must contain " +
				    "only alphanumeric characters, dashes, and " +
				    "underscores.");
		return false;
	    }
	}

	return true;
    }
}
