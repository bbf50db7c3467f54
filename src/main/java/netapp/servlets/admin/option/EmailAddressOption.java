/*
 * Saves an email address to the registry. Once that succeeds, it copies the address into the
 * autosupport from and to keys, but only where those are missing, empty or unreadable.
 */
package netapp.servlets.admin.option;

import netapp.servlets.admin.ApiObject;
import netapp.servlets.admin.Validator;
import netapp.util.Registry;
import netapp.util.RegistryException;

//----------------------------------------------------------------------
// Class: EmailAddressOption
// Concern: Set an email address and use it as the default "from" and
// "to" autosupport addresses when those are not set.
//----------------------------------------------------------------------
public class EmailAddressOption
extends RegOption
{
	public EmailAddressOption( ApiObject obj, String paramName,
	String label, Validator validator )
	{
		super( obj, paramName, paramName, label, validator );
	}

	/**
	 * Writes def under key only when the current value is null, empty or fails to read. Returns
	 * false only when that write fails, and true when nothing needed writing.
	 */
	private boolean setIfNotPresent( String key, String def )
	{
		String value;
		try
		{
			value = Registry.get( key );
		}
		catch( RegistryException e )
		{
			value = null;
		}

		if( value == null || value.length() == 0 )
		{
			try
			{
				Registry.set( key, def );
			}
			catch( RegistryException e )
			{
				return( false );
			}
		}
		return( true );
	}

	public boolean set()
	{
		String regValue;
		if( !super.set() )
		{
			return( false );
		}
		regValue = newValue();
		// These return values are not checked, so set reports success once the main key is
		// written.
		setIfNotPresent( "options.autosupport.from", regValue );
		setIfNotPresent( "options.autosupport.to", regValue );
		return( true );
	}
}
