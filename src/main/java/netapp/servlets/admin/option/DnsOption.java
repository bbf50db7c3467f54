/*
 * Writes the DNS domain name to the registry through RegOption, then mirrors it into two option
 * lines in /etc/rc. DNS is enabled when the name is non-empty and disabled otherwise.
 */
package netapp.servlets.admin.option;

import netapp.servlets.admin.ApiObject;
import netapp.servlets.admin.Validator;
import netapp.util.EtcRc;

//----------------------------------------------------------------------
// Class: DnsOption
//----------------------------------------------------------------------
public class DnsOption
extends RegOption
{
	public DnsOption( ApiObject obj, String paramName, Validator validator )
	{
		this( obj, paramName, paramName, validator );
	}

	public DnsOption( ApiObject obj, String paramName, String regName,
	Validator validator )
	{
		// This four-argument RegOption constructor takes (paramName, label, validator) after obj,
		// so regName lands in the label slot and the registry key stays paramName.
		super( obj, paramName, regName, validator );
	}

	public boolean set()
	{
		String regValue;
		if( !super.set() )
		{
			return( false );
		}
		regValue = newValue();
		try
		{
			String status = "off";
			if( regValue != null && regValue.length() > 0 )
			{
				status = "on";
			}
			EtcRc.setLine( "options dns.domainname " +
			( regValue != null ? regValue : "\"\"" ),
			"options dns.domainname", "ifconfig", "", true, false );
			EtcRc.setLine( "options dns.enable " + status,
			"options dns.enable", "ifconfig", "", true, true );
		}
		catch( Exception e )
		{
			setMessage( "Failed to update /etc/rc." );
			return( false );
		}
		return( true );
	}
}
