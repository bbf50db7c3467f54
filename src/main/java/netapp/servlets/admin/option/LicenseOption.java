/*
 * A registry-backed license option that substitutes "off" for a missing or empty new value. As a
 * result, newValue, and so the value RegOption.set writes, is never null or empty.
 */
package netapp.servlets.admin.option;

import netapp.servlets.admin.ApiObject;
import netapp.servlets.admin.Validator;

//----------------------------------------------------------------------
// Class: LicenseOption
//----------------------------------------------------------------------
public class LicenseOption
extends RegOption
{
	public LicenseOption( ApiObject obj, String paramName, Validator validator )
	{
		// The parameter name is also the registry key, and no label is given.
		super( obj, paramName, paramName, null, validator );
	}

	public LicenseOption( ApiObject obj, String paramName, String regName,
	String label, Validator validator )
	{
		super( obj, paramName, regName, label, validator );
	}

	public String newValue()
	{
		String value = super.newValue();
		if( value == null || value.length() == 0 )
		{
			value = "off";
		}
		return( value );
	}
}
