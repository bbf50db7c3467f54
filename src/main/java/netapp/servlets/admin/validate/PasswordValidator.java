/*
 * Expects a two-element String array holding the password and its confirmation. A wrong length or
 * a null entry asks for re-entry, and unequal entries report a mismatch.
 */
package netapp.servlets.admin.validate;

import netapp.servlets.admin.ApiOption;
import netapp.servlets.admin.Validator;

public class PasswordValidator implements Validator {

    public boolean isValid(ApiOption opt, Object value) {	
	String[] pws = (String[]) value;

	if (pws.length != 2 || pws[0] == null || pws[1] == null) {
	    opt.setErrorMessage("You must enter the password again " +
				"for confirmation.");
	    return false;
	}

	if (!pws[0].equals(pws[1])) {
	    opt.setErrorMessage("The two passwords don't match.");
	    return false;
	}

	return true;
    }
}
