/*
 * Configures one network interface from transaction parameters that share a tag prefix: card,
 * addr, netmask, mediatype and wins. The constructor snapshots those values, and store copies them
 * back into the transaction after validation. set turns them into an ifconfig line in /etc/rc and,
 * for an enabled interface, adds a hosts entry named after the system host name. An empty addr
 * takes the interface down.
 */
package netapp.servlets.admin.option;

import java.io.IOException;

import netapp.servlets.admin.ApiObject;
import netapp.servlets.admin.ApiOption;
import netapp.servlets.admin.Validator;
import netapp.util.EtcHosts;
import netapp.util.EtcRc;
import netapp.util.Registry;

//----------------------------------------------------------------------
// Class: IfOption
// Concern: Set the properties of a single network interface.
//----------------------------------------------------------------------
public class IfOption
extends ApiOption
{
	/**
	 * These are read once from the transaction at construction, and store and set use the copies
	 * rather than later parameter values.
	 */
	public String card;
	public String addr;
	public String netmask;
	public String mediatype;
	public String wins;

	public IfOption( ApiObject obj, String tag, Validator validator )
	{
		super( obj, tag, validator );
		card = obj.getTransactionParameter( tag + ".card" );
		addr = obj.getTransactionParameter( tag + ".addr" );
		netmask = obj.getTransactionParameter( tag + ".netmask" );
		mediatype = obj.getTransactionParameter( tag + ".mediatype" );
		wins = obj.getTransactionParameter( tag + ".wins" );
	}

	/**
	 * Presence in the request is keyed on tag.addr alone, and the other sub-parameters do not
	 * count.
	 */
	public boolean isPresent()
	{
		if( m_paramName == null )
		{
			return( false );
		}
		// if 'addr' part of request then 'ifaddr' is changed.
		String param = m_paramName + ".addr";
		String value = m_apiObject.getParameter( param );
		if( value != null )
		{
			return( true );
		}
		return( false );
	}

	/**
	 * Uses the addr snapshot, so the answer reflects the transaction as it was at construction.
	 */
	public boolean isPresentInTransaction()
	{
		if( m_paramName == null )
		{
			return( false );
		}
		if( addr != null )
		{
			return( true );
		}
		return( false );
	}

	public boolean isChanged()
	{
		if( !isPresent() && !isPresentInTransaction() )
		{
			return( false );
		}
		return( true );
	}

	public void store()
	{
		if( !isPresent() )
		{
			return;
		}

		if( m_apiObject.transaction == null )
		{
			return;
		}

		if( !isValid() )
		{
			m_apiObject.error( getMessage() );
			return;
		}

		m_apiObject.transaction.set( m_paramName + ".card", card );
		m_apiObject.transaction.set( m_paramName + ".addr", addr );
		m_apiObject.transaction.set( m_paramName + ".netmask", netmask );
		m_apiObject.transaction.set( m_paramName + ".mediatype", mediatype );
		m_apiObject.transaction.set( m_paramName + ".wins", wins );

		if( m_message != null )
		{
			m_apiObject.message( m_message );
		}
	}

	/**
	 * Always returns the empty string, because the interface values live in the public fields
	 * instead.
	 */
	public String newValue()
	{
		return( "" );
	}

	public void log()
	{
		if( addr != null && addr.length() != 0 )
		{
			log( "Setting interface card " + card + " to address " + addr + "." );
		}
		else
		{
			log( "Disabling interface card " + card + "." );
		}
	}

	public boolean set()
	{
		String value = "";
		StringBuffer sb = new StringBuffer();
		boolean disabled = false;
		sb.append( "ifconfig " + card );
		value = addr;
		if( value == null || value.length() == 0 )
		{
			// Disable the network interface.
			sb.append( " down" );
			disabled = true;
		}
		else
		{
			sb.append( " `hostname`-" + card );
			if( netmask != null && netmask.length() > 0 )
			{
				sb.append( " netmask " + netmask );
			}
			if( mediatype != null && mediatype.length() > 0 )
			{
				sb.append( " mediatype " + mediatype );
			}
			// A wins value other than on or off adds nothing to the line.
			if( wins != null )
			{
				if( "on".equals( wins ) )
				{
					sb.append( " wins" );
				}
				else if( "off".equals( wins ) )
				{
					sb.append( " -wins" );
				}
			}
		}

		try
		{
			EtcRc.setLine( sb.toString(), "ifconfig " + card, "hostname ifconfig",
			"", false, true );
		}
		catch( IOException e )
		{
			setMessage( "Failed to write ifconfig line to /etc/rc." );
			return( false );
		}
		try
		{
			// The host name comes from the pending transaction first, so a host name changed in
			// the same request is used. Otherwise it falls back to the registry.
			value = m_apiObject.getTransactionParameter( "options.system.hostname" );
			if( value == null )
			{
				value = Registry.get( "options.system.hostname" );
			}
			if( value != null && disabled == false )
			{
				// Only when the tag ends in 1 is the bare host name passed as the third argument,
				// alongside the name host-card.
				EtcHosts.setHostAddr( addr, value + '-' + card, m_paramName.endsWith( "1" ) ? value : null, null );
			}
		}
		catch( IOException e )
		{
			setMessage( "Failed to write " + addr + " entry to /etc/hosts." );
			return( false );
		}
		return( true );
	}
}
