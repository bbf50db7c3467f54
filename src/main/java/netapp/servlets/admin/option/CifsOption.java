/*
 * Declares registry-backed options whose set and log do nothing, so applying one writes nothing
 * and reports success, and logging one records nothing. The inherited store and value-reading
 * paths still run.
 */
package netapp.servlets.admin.option;

import netapp.servlets.admin.ApiObject;
import netapp.servlets.admin.Validator;

//----------------------------------------------------------------------
// Class: CifsOption
//----------------------------------------------------------------------
public class CifsOption
extends RegOption
{
	public CifsOption( ApiObject obj, String paramName, Validator validator )
	{
		// No label is given, and the parameter name is also the registry key.
		super( obj, paramName, paramName, null, validator );
	}

	public CifsOption( ApiObject obj, String paramName, String regName,
	Validator validator )
	{
		super( obj, paramName, regName, null, validator );
	}

	public CifsOption( ApiObject obj, String paramName, String regName,
	String label, Validator validator )
	{
		super( obj, paramName, regName, label, validator );
	}

	public boolean set()
	{
		return( true );
	}

	public void log()
	{
		return;
	}
}
