/*
 * Handles the root password. A value starting with an asterisk counts as not entered. A real value
 * is validated together with its name_again confirmation, both are copied into the transaction,
 * and after a successful registry write the user is told to log in as root.
 */
package netapp.servlets.admin.option;

import netapp.servlets.admin.ApiObject;
import netapp.servlets.admin.validate.PasswordValidator;

//----------------------------------------------------------------------
// Class: PasswordOption
//----------------------------------------------------------------------
public class PasswordOption
extends RegOption
{
	private String m_confirmedPassword;

	public PasswordOption( ApiObject obj, String paramName )
	{
		this( obj, paramName, paramName );
	}

	public PasswordOption( ApiObject obj, String paramName, String label )
	{
		// Goes through the label-plus-validator RegOption constructor, so the registry key is
		// paramName and a new PasswordValidator is always attached.
		super( obj, paramName, label, new PasswordValidator() );
	}

	public boolean isPresent()
	{
		// A value beginning with * counts as absent, so store neither validates nor stores it.
		if( super.isPresent() && !newValue().startsWith( "*" ) )
		{
			return( true );
		}
		return( false );
	}

	public void log()
	{
		// A non-empty current registry value is what separates changing the password from setting
		// it for the first time.
		String orig = originalValue();
		if( orig != null && orig.length() > 0 )
		{
			log( "Changing the password for \"root\"." );
		}
		else
		{
			log( "Setting the password for \"root\"." );
		}
	}

	public boolean set()
	{
		if( super.set() )
		{
			setMessage(
			"<P>Use the new password (with username root) when asked for the" +
			" Administration password." );
			return( true );
		}
		return( false );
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
			m_apiObject.transaction.set( m_paramName, newValue() );
			// The confirmation is copied from the transaction under the same name, where isValid
			// later reads it.
			m_apiObject.transaction.set( m_paramName + "_again",
			m_apiObject.getTransactionParameter( m_paramName + "_again" ) );
		}
		if( m_message != null )
		{
			m_apiObject.message( m_message );
		}
	}

	// PasswordValidator requires two arguments.
	// Use them or fall back to the default check without them.
	public boolean isValid()
	{
		// Check for instanceof because it will blow up badly otherwise.
		if( m_validator != null && m_validator instanceof PasswordValidator &&
		m_paramName != null )
		{
			String[] arg = new String[ 2 ];
			// arg[0] is the new password and arg[1] is its confirmation.
			arg[ 0 ] = newValue();
			arg[ 1 ] = m_apiObject.getTransactionParameter( m_paramName +
			"_again" );
			return( m_validator.isValid( this, arg ) );
		}
		return( super.isValid() );
	}
}
