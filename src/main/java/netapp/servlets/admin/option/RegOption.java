/*
 * Binds an admin parameter to one registry key: set writes newValue under that key, and
 * originalValue reads the current value back. The shorter constructors all lead into the
 * five-argument one, filling a missing registry key with the parameter name and a missing label or
 * validator with null. A registry failure makes set return false with a message and makes
 * originalValue return an empty string.
 */
package netapp.servlets.admin.option;

import netapp.servlets.admin.ApiObject;
import netapp.servlets.admin.ApiOption;
import netapp.servlets.admin.Validator;
import netapp.util.Registry;
import netapp.util.RegistryException;

//----------------------------------------------------------------------
// Class: RegOption
// Concern: Sets a single option that is present in the registry.
//----------------------------------------------------------------------
public class RegOption
extends ApiOption
{
	protected String m_registryKey;

	public RegOption( ApiObject obj, String paramName )
	{
		this( obj, paramName, paramName, null, null );
	}

	public RegOption( ApiObject obj, String paramName, String regName )
	{
		this( obj, paramName, regName, null, null );
	}

	public RegOption( ApiObject obj, String paramName, String regName,
	String label )
	{
		this( obj, paramName, regName, label, null );
	}

	public RegOption( ApiObject obj, String paramName, Validator validator )
	{
		this( obj, paramName, paramName, null, validator );
	}

	/**
	 * Mind the argument order: the third argument here is the label, not a registry key.
	 */
	public RegOption( ApiObject obj, String paramName, String label,
	Validator validator )
	{
		this( obj, paramName, paramName, label, validator );
	}

	public RegOption( ApiObject obj, String paramName, String regName,
	String label, Validator validator )
	{
		super( obj, paramName, label, validator );
		m_registryKey = regName;
	}

	public boolean set()
	{
		try
		{
			Registry.set( m_registryKey, newValue() );
			return( true );
		}
		catch( RegistryException e )
		{
			setMessage( "Failed to set the registry value." );
			return( false );
		}
	}

	public String originalValue()
	{
		try
		{
			return( Registry.get( m_registryKey ) );
		}
		catch( RegistryException e )
		{
			return( "" );
		}
	}
}
