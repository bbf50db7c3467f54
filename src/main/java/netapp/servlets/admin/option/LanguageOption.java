/*
 * Sets the root volume's language by running a vol lang command rather than writing the registry
 * directly. The registry key it is bound to is derived from the root volume name.
 */
package netapp.servlets.admin.option;

import netapp.servlets.admin.ApiObject;
import netapp.servlets.admin.Validator;
import netapp.util.ONTAP;
import netapp.util.Registry;

//----------------------------------------------------------------------
// Class: LanguageOption
//----------------------------------------------------------------------
public class LanguageOption
extends RegOption
{
	/**
	 * Reads the root volume name from the registry, using vol0 when the key is missing or the read
	 * fails.
	 */
	public static String determineRootVolume()
	{
		// Determine the root volume.
		String volume;
		try
		{
			volume = Registry.get( "status.wafl.rootvolume" );
		}
		catch( Exception e )
		{
			volume = null;
		}
		if( volume == null )
		{
			volume = "vol0";
		}
		return( volume );
	}

	public static String determineRegistryKey()
	{
		String volume = determineRootVolume();
		// Example: root volume vol0 yields options.vols.vol0.lang.
		return( "options.vols." + volume + ".lang" );
	}

	public LanguageOption( ApiObject obj, String paramName, String label,
	Validator validator )
	{
		this( obj, paramName, determineRegistryKey(), label, validator );
	}

	public LanguageOption( ApiObject obj, String paramName, String regName,
	String label, Validator validator )
	{
		super( obj, paramName, regName, label, validator );
	}

	public boolean set()
	{
		String value = newValue();
		// Append the UTF-8 suffix when UTF-8 is requested for NFS.
		String utf8 = m_apiObject.getTransactionParameter( "nfs.utf8" );
		// Example: value en with nfs.utf8 set to utf8 becomes en.UTF-8.
		if( utf8 != null && "utf8".equals( utf8 ) )
		{
			value = value + ".UTF-8";
		}
		String result = ONTAP.systemGrab( "vol lang " +
		determineRootVolume() + " " + value );
		// Any command output is shown as a warning, while set still returns true.
		if( result.length() > 0 )
		{
			setWarningMessage( result );
		}
		return( true );
	}
}
