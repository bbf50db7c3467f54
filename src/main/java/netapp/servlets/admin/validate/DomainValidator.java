/*
 * Checks a domain name string and, on failure, records an HTML error message on the option and
 * returns false. An empty value passes. Otherwise the checks run in order: the length limit, the
 * allowed characters, a letter as the first character, and a letter or digit as the last.
 */
package netapp.servlets.admin.validate;

import netapp.servlets.admin.ApiOption;
import netapp.servlets.admin.Validator;

public class DomainValidator implements Validator {

    public final static int MAXDOMAINNAMELEN = 256;
    public final static String letters =
	"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public final static String digits =
	"0123456789";
    public final static String validChars = 
	"-.abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * The value must be a String, and the first failing check sets the message and stops. Example:
     * "a-.b" passes all four checks, while "1abc" fails only the first-letter rule.
     */
    public boolean isValid(ApiOption opt, Object value) {
	String domain = (String) value;

	if (domain.length() == 0)
	    return true;

	if (domain.length() > MAXDOMAINNAMELEN) {
	    opt.setErrorMessage("Domain name <B>" + ApiOption.escape(domain) + "</B> must " +
				"be no more than " + MAXDOMAINNAMELEN + 
				" characters long.");
	    return false;
	}

	for (int i = 0; i < domain.length(); i++) {
	    if (validChars.indexOf(domain.charAt(i)) == -1) {
		opt.setErrorMessage("Domain name <B>" + 
				    ApiOption.escape(domain) + "</B> must contain " +
				    "only alphanumeric characters, dashes, and " +
				    "dots.");
		return false;
	    }
	}

	if (letters.indexOf(domain.charAt(0)) == -1) {
	    opt.setErrorMessage("Domain name <B>" + domain + "</B> must begin " +
				"with a letter.");
	    return false;
	}
		
	char last = domain.charAt(domain.length() - 1);
	if (letters.indexOf(last) == -1 &&
	    digits.indexOf(last) == -1) {
	    opt.setErrorMessage("Domain name <B>" + domain + "</B> must end " +
				"with a letter or a digit.");
	    return false;
	}

	return true;
    }
}
