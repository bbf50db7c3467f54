/*
 * Stores an HTTP license value through LicenseOption, which turns an empty value into "off". For
 * any value other than "off", it also switches the httpd enable registry option on.
 */
package netapp.servlets.admin.option;

import netapp.servlets.admin.ApiObject;
import netapp.servlets.admin.Validator;
import netapp.util.Registry;

//----------------------------------------------------------------------
// Class: HTTPLicenseOption
//----------------------------------------------------------------------
public class HTTPLicenseOption
extends LicenseOption
{
	public HTTPLicenseOption( ApiObject obj, String paramName,
	Validator validator )
	{
		super( obj, paramName, paramName, null, validator );
	}

	public HTTPLicenseOption( ApiObject obj, String paramName, String regName,
	String label, Validator validator )
	{
		super( obj, paramName, regName, label, validator );
	}

	public boolean set()
	{
		if( super.set() )
		{
			// A value of "off" leaves the httpd option untouched rather than switching it off.
			if( !"off".equals( newValue() ) )
			{
				try
				{
					Registry.set( "options.httpd.enable", "on" );
				}
				catch( Exception e )
				{
					setMessage( "Failed to enable HTTP." );
					return( false );
				}
			}
			return( true );
		}
		return( false );
	}
}
