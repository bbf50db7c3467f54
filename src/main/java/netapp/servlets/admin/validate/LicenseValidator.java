/*
 * Accepts an empty key, the word "off", or any key of exactly seven characters; other lengths set
 * an error naming the service passed to the constructor. The characters themselves are not
 * checked.
 */
package netapp.servlets.admin.validate;

import netapp.servlets.admin.ApiOption;
import netapp.servlets.admin.Validator;

public class LicenseValidator implements Validator {
    private String m_service = "";

    public LicenseValidator(String svr) {
	m_service = svr;
    }

    public boolean isValid(ApiOption opt, Object value) {
	String license = (String) value;
	
	if (license.length() == 0)
	    return true;	

	if (license.equals("off"))
	    return true;
	
	if (license.length() != 7) {
	    opt.setErrorMessage("The " + m_service + " license key must be 7 " +
				"characters long.");
	    return false;
	}
	
	return true;
    }
}
