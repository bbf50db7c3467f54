/*
 * Joins a numbered run of parameters (name1, name2 and so on) into one separated string kept under
 * a single registry key. Presence checks look only at name1, while validation, storing and joining
 * walk the numbers upward from 1 and stop at the first missing one. store copies the numbered
 * request values into the transaction. newValue then rebuilds the joined string from the
 * transaction, and RegOption.set writes that string.
 */
package netapp.servlets.admin.option;

import netapp.servlets.admin.ApiObject;
import netapp.servlets.admin.Validator;

//----------------------------------------------------------------------
// Class: RegListOption
// Concern: Sets a comma seperated list of objects found in
// parameters named something like wldap1 wldap2 ...
//----------------------------------------------------------------------
public class RegListOption
extends RegOption
{
	public RegListOption( ApiObject obj, String paramName, Validator validator )
	{
		this( obj, paramName, paramName, null, validator );
	}

	public RegListOption( ApiObject obj, String paramName, String regName,
	Validator validator )
	{
		this( obj, paramName, regName, null, validator );
	}

	public RegListOption( ApiObject obj, String paramName, String regName,
	String label, Validator validator )
	{
		super( obj, paramName, regName, label, validator );
	}

	/**
	 * This is public and non-final, so it can be replaced before newValue runs.
	 */
	public String m_separator = ",";

	// This field is considered present if the request contains
	// the first parameter with the prefix of this m_paramName,
	// namely <m_paramName>1.
	public boolean isPresent()
	{
		if( m_paramName == null )
		{
			return( false );
		}
		String param = m_paramName + "1";
		String value = m_apiObject.getParameter( param );
		if( value != null )
		{
			return( true );
		}
		return( false );
	}

	public boolean isPresentInTransaction()
	{
		if( m_paramName == null )
		{
			return( false );
		}
		String param = m_paramName + "1";
		String value = m_apiObject.getTransactionParameter( param );
		if( value != null )
		{
			return( true );
		}
		return( false );
	}

	// Check each parameter matching the pattern m_paramName + number.
	public boolean isValid()
	{
		// Without a validator every item passes. With one, every item is checked even after a
		// failure, and any failure makes the result false.
		if( m_validator == null )
		{
			return( true );
		}
		boolean success = true;
		for( int i = 1;; i++ )
		{
			String param = m_paramName + Integer.toString( i );
			String value = m_apiObject.getTransactionParameter( param );
			if( value == null )
			{
				break;
			}
			if( ! m_validator.isValid( this, value ) )
			{
				success = false;
			}
		}
		return( success );
	}

	public void store()
	{
		if( !isPresent() )
		{
			return;
		}
		if( !isValid() )
		{
			m_apiObject.error( getMessage() );
			return;
		}
		if( m_apiObject.transaction != null )
		{
			// Items are read from the request but written to the transaction under the same
			// numbered names.
			for( int i = 1;; i++ )
			{
				String param = m_paramName + Integer.toString( i );
				String value = m_apiObject.getParameter( param );
				if( value == null )
				{
					break;
				}
				m_apiObject.transaction.set( param, value );
			}
		}
		if( m_message != null )
		{
			m_apiObject.message( m_message );
		}
	}

	public String newValue()
	{
		if( m_paramName == null )
		{
			return( "" );
		}
		// Example: items a and b followed by an empty item 3 give "a,b". An empty or missing item
		// 2 drops everything after it.
		String value = m_apiObject.getTransactionParameter( m_paramName + "1" );
		if( value != null )
		{
			StringBuffer sb;
			sb = new StringBuffer();
			for( int i = 1;; i++ )
			{
				String param = m_paramName + Integer.toString( i );
				value = m_apiObject.getTransactionParameter( param );
				if( value == null || value.length() == 0 )
				{
					break;
				}
				if( sb.length() > 0 )
				{
					sb.append( m_separator );
				}
				sb.append( value );
			}
			return( sb.toString() );
		}

		return( "" );
	}
}
