/*
 * Saves the gateway option to the registry and, only when that write succeeds, runs the routed on
 * command at the secret privilege level. The command's output is not examined.
 */
package netapp.servlets.admin.option;

import netapp.servlets.admin.ApiObject;
import netapp.servlets.admin.Validator;
import netapp.util.ONTAP;

//----------------------------------------------------------------------
// Class: GatewayOption
//----------------------------------------------------------------------
public class GatewayOption
extends RegOption
{
	public GatewayOption( ApiObject obj, String paramName, String label )
	{
		// The label argument is not passed on, so this builds an option with a null label and no
		// validator.
		this( obj, paramName, paramName, null, null );
	}

	public GatewayOption( ApiObject obj, String paramName, String label,
	Validator validator )
	{
		this( obj, paramName, paramName, label, validator );
	}

	public GatewayOption( ApiObject obj, String paramName, String regName,
	String label, Validator validator )
	{
		super( obj, paramName, regName, label, validator );
	}

	public boolean set()
	{
		boolean success;
		success = super.set();
		if( success )
		{
			ONTAP.systemGrab( "routed on", ONTAP.SH_PRIV_SECRET );
		}
		return( success );
	}
}
