/*
 * Splits the value on commas and runs the single-address check on each piece, stopping at the
 * first failure; the tokenizer skips empty pieces, so "" passes and "a,,b" checks only a and b.
 */
package netapp.servlets.admin.validate;

import java.util.StringTokenizer;

import netapp.servlets.admin.ApiOption;
import netapp.servlets.admin.Validator;

public class IpAddrListValidator extends IpAddrValidator implements Validator {

    public IpAddrListValidator(String desc) {
	super(desc);
    }

    public boolean isValid(ApiOption opt, Object value) {
	String s = (String) value;

	StringTokenizer t = new StringTokenizer(s, ",");
	while (t.hasMoreTokens()) {
	    if (!super.isValid(opt, t.nextToken()))
		return false;
	}
	return true;
    }
}
