/*
 * Accepts an empty value, or a language whose "etc.lang.codepage.<lang>" registry entry exists. A
 * missing entry, or any exception from the lookup, is treated as unsupported and sets an HTML
 * error.
 */
package netapp.servlets.admin.validate;

import netapp.servlets.admin.ApiOption;
import netapp.servlets.admin.Validator;
import netapp.util.Registry;

public class LanguageValidator implements Validator {
    public boolean isValid(ApiOption opt, Object value) {	
	String lang = (String) value;
	
	if (lang.length() == 0)
	    return true;
	
	String codepage;
	try {
	    codepage = Registry.get("etc.lang.codepage." + lang);
	} catch (Exception ex) {
	    codepage = null;
	}
	if (codepage == null) {
	    opt.setErrorMessage("Language <B>" + ApiOption.escape(lang) + "</B> is not a " +
				"supported language.");
	    return false;
	}
	
	return true;
    }
}
