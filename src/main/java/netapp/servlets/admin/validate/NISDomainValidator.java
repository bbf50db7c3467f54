/*
 * Checks a NIS domain name: an empty value passes, more than 256 characters fails, and every
 * character must be a letter, digit, dash, underscore, dot or plus. Each failure sets an HTML
 * error on the option and returns false.
 */
package netapp.servlets.admin.validate;

import netapp.servlets.admin.ApiOption;
import netapp.servlets.admin.Validator;

public class NISDomainValidator implements Validator {

    public final static int MAXHOSTNAMELEN = 256;
    public final static String validChars = 
	"-_.+abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    public boolean isValid(ApiOption opt, Object value) {
	String domain = (String) value;

	if (domain.length() == 0)
	    return true;

	// A length of exactly 256 is allowed; only 257 or more fails.
	if (domain.length() > MAXHOSTNAMELEN) {
	    opt.setErrorMessage("NIS domain name <B>" + 
				ApiOption.escape(domain) + "</B> must " +
				"be no more than " + MAXHOSTNAMELEN + 
				" characters long.");
	    return false;
	}

	for (int i = 0; i < domain.length(); i++) {
	    if (validChars.indexOf(domain.charAt(i)) == -1) {
		opt.setErrorMessage("NIS domain name <B>" + 
				    ApiOption.escape(domain) + "</B> must " +
				    "contain only alphanumeric characters, " +
				    "dashes, underscores, dots, and plus.");
		return false;
	    }
	}

	return true;
    }
}
