/*
 * Stores an admin-host option in the registry through RegOption, then writes an empty value to an
 * action key. If either registry write fails, set returns false and the failure is reported as a
 * message.
 */
package netapp.servlets.admin.option;

import netapp.servlets.admin.ApiObject;
import netapp.servlets.admin.Validator;
import netapp.util.Registry;

//----------------------------------------------------------------------
// Class: AdminHostOption
//----------------------------------------------------------------------
public class AdminHostOption
extends RegOption
{
	public AdminHostOption( ApiObject obj, String paramName, String label,
	Validator validator )
	{
		// The parameter name doubles as the registry key.
		super( obj, paramName, paramName, label, validator );
	}

	public AdminHostOption( ApiObject obj, String paramName, String regName,
	String label, Validator validator )
	{
		super( obj, paramName, regName, label, validator );
	}

	public boolean set()
	{
		if( !super.set() )
		{
			return( false );
		}
		try
		{
			// The registry update action triggers the update of /etc/exports.
			Registry.set( "action.admin.hosts.set", "" );
		}
		catch( Exception e )
		{
			setMessage( "Failed to update /etc/exports." );
			return( false );
		}
		return( true );
	}
}
