/*
 * Accepts an empty NT domain name, or one containing none of \ / : * ? " < > |. At the first such
 * character it sets an HTML error naming that character, so "A:B" is rejected for ":".
 */
package netapp.servlets.admin.validate;

import netapp.servlets.admin.ApiOption;
import netapp.servlets.admin.Validator;

public class NTDomainValidator implements Validator {

    public final static String illegalChars = "\\/:*?\"<>|";

    public boolean isValid(ApiOption opt, Object value) {
	String domain = (String) value;

	if (domain.length() == 0)
	    return true;	

	for (int i = 0; i < domain.length(); i++) {
	    if (illegalChars.indexOf(domain.charAt(i)) != -1) {
		opt.setErrorMessage("NT domain name <B>" + 
				    ApiOption.escape(domain) + "</B> must " +
				    "not contain <B>" + 
				    ApiOption.escape(domain.substring(i, i + 1)) + "</B>.");
		return false;
	    }
	}

	return true;
    }
}
