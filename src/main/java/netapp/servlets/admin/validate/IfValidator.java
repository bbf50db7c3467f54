/*
 * Validates an interface option by resolving its address and then its netmask with
 * InetAddress.getByName; the value argument is not read. The first one that fails to resolve sets
 * an HTML error naming the card, and the method returns false.
 */
package netapp.servlets.admin.validate;

import java.net.InetAddress;
import java.net.UnknownHostException;

import netapp.servlets.admin.ApiOption;
import netapp.servlets.admin.Validator;
import netapp.servlets.admin.option.IfOption;

public class IfValidator implements Validator {

    protected String description;

    public boolean isValid(ApiOption opt, Object value) {
        IfOption ifo = (IfOption) opt;
	
	try {
	    InetAddress.getByName(ifo.addr);
	} catch (UnknownHostException ex) {
	    opt.setErrorMessage(ApiOption.escape(ifo.card) + " address <B>" + 
				ApiOption.escape(ifo.addr) + "</B> is not a " +
				"valid IP address.");
	    return false;
	}

	try {
	    InetAddress.getByName(ifo.netmask);
	} catch (UnknownHostException ex) {
	    opt.setErrorMessage(ApiOption.escape(ifo.card) + " netmask <B>" + 
				ApiOption.escape(ifo.netmask) + "</B> is not a " +
				"valid mask.");
	    return false;
	}	

	return true;
    }
}
