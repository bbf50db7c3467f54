/*
 * Accepts an empty string, or one with exactly one '@' that is neither the first nor the last
 * character ("a@b" passes, "@b" and "a@b@c" fail); otherwise it sets an HTML error on the option.
 */
package netapp.servlets.admin.validate;

import netapp.servlets.admin.ApiOption;
import netapp.servlets.admin.Validator;

public class EmailValidator implements Validator {
    public boolean isValid(ApiOption opt, Object value) {	
	String email = (String) value;
	
	if (email.length() == 0)
	    return true;
	
	int atidx = email.indexOf('@');
	if (atidx < 1 || atidx >= (email.length() - 1) ||
	    email.indexOf('@', atidx+1) != -1) {
	    opt.setErrorMessage("Email address <B>" + ApiOption.escape(email) + "</B> must contain " +
				"an address like <I>your.name@your.domain</I>");
	    return false;
	}

	return true;
    }
}
