/*
 * Applies the NIS domain name. A non-empty name is saved to the registry and written as a
 * domain-name line in /etc/rc with NIS enabled. An empty name skips the registry write, blanks
 * that line and disables NIS.
 */
package netapp.servlets.admin.option;

import netapp.servlets.admin.ApiObject;
import netapp.servlets.admin.Validator;
import netapp.util.EtcRc;

//----------------------------------------------------------------------
// Class: NisOption
//----------------------------------------------------------------------
public class NisOption
extends RegOption
{
	public NisOption( ApiObject obj, String paramName, String label,
	Validator validator )
	{
		super( obj, paramName, paramName, label, validator );
	}

	public NisOption( ApiObject obj, String paramName, String regName,
	String label, Validator validator )
	{
		super( obj, paramName, regName, label, validator );
	}

	/**
	 * Reporting a change unconditionally makes set run even when this parameter itself did not
	 * change.
	 */
	public boolean isChanged()
	{
		// Always run when any NIS settings have changed.
		return( true );
	}

	public boolean set()
	{
		String regValue;
		String domainname;
		regValue = newValue();
		try
		{
			String status = "off";
			if( regValue != null && regValue.length() > 0 )
			{
				// The registry is written only in this branch, so clearing the name leaves the
				// earlier registry value in place.
				if( !super.set() )
				{
					return( false );
				}
			  status = "on";
			  domainname = "options nis.domainname " + regValue;
			}
			else
			{
				domainname = "";
			}
			EtcRc.setLine( domainname, "options nis.domainname",
			"ifconfig", "", true, false );
			EtcRc.setLine( "options nis.enable " + status,
			"options nis.enable", "ifconfig", "", true, true );
		}
		catch( Exception e )
		{
			setMessage( "Failed to update /etc/rc." );
			return( false );
		}
		return( true );
	}
}
