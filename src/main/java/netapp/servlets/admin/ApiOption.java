package netapp.servlets.admin;

import netapp.util.ONTAP;

public class ApiOption
{
	protected ApiObject m_apiObject;
	protected Validator m_validator;
	protected String m_paramName;
	protected String m_message;
	protected String m_description;

	/**
		Constructs an api option without validation and without logging effect.
	**/
	public ApiOption(ApiObject apiObject, String paramName)
	{
		this(apiObject, paramName, null, null);
	}

	/**
		Constructs an api option without validation and with a log string.
	**/
	public ApiOption(ApiObject apiObject, String paramName, String description)
	{
		this(apiObject, paramName, description, null);
	}

	/**
		Constructs a apioption with validation but without logging effect.
	**/
	public ApiOption(ApiObject apiObject, String paramName, Validator m_validator)
	{
		this(apiObject, paramName, null, m_validator);
	}

	/**
		Constructs a apioption with validation and logging effect.
	**/
	public ApiOption(ApiObject apiObject, String paramName, String description, Validator m_validator)
	{
		m_apiObject = apiObject;
		m_paramName = paramName;
		m_description = description;
		this.m_validator = m_validator;
	}

	/**
		Returns the appropriate original value /etc/rc file option. Note - base
		class only returns an empty string.
	**/
	public String originalValue()
	{
		return "";
	}

	/**
		Returns the new value parsed in the HTTP request. If the HTTP parameter
		is not present, returns the empty string.
	**/
	public String newValue()
	{
		String value;
		if (m_paramName == null)
		{
			return "";
		}

		// Never returns null, so an absent parameter and an empty one both read as "". Use
		// isPresent to tell them apart.
		value = m_apiObject.getTransactionParameter(m_paramName);
		if (value != null)
			return value;
		else
			return "";
	}

	/**
		Returns true if the parameter is present in the HTTP request.
	**/
	public boolean isPresent()
	{
		if (m_paramName == null)
		{
			return false;
		}

		// Checks the request only. isPresentInTransaction also consults the transaction.
		if (m_apiObject.getParameter(m_paramName) != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
		Returns true if the parameter is present in the HTTP request, or a
		transaction cookie.
	**/
	public boolean isPresentInTransaction()
	{
		if (m_paramName == null)
		{
			return false;
		}

		if (m_apiObject.getTransactionParameter(m_paramName) != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
		Returns the validity of the new value.
	**/
	public boolean isValid()
	{
		if (m_validator == null)
		{
			return true;
		}

		return m_validator.isValid(this, newValue());
	}

	/**
		Checks for change between new and original values for this option.
	**/
	public boolean isChanged()
	{
		if (!isPresent() && !isPresentInTransaction())
		{
			return false;
		}

		// The base originalValue is "", so without an override any non-empty value counts as a
		// change.
		if (newValue().equals(originalValue()))
		{
			return false;
		}

		return true;
	}

	/**
		Returns updates to m_message.
	**/
	public String getMessage()
	{
		if (m_message == null)
		{
			return "";
		}

		return m_message;
	}

	/**
		Appends message
	**/
	public void setMessage(String msg)
	{
		if (m_message == null)
		{
			// Every piece ends in "<BR>": "a" then "b" gives "a<BR>b<BR>".
			m_message = msg + "<BR>";
		}
		else
		{
			m_message += msg + "<BR>";
		}
	}

	/**
		Appends an error wrapped message
	**/
	public void setErrorMessage(String msg)
	{
		setMessage("<P><B>Error:</B> " + msg);
	}

	/**
		Returns the text with the characters HTML reads as markup escaped, for
		a value echoed in a message.
	**/
	public static String escape(String text)
	{
		if (text == null)
		{
			return null;
		}
		// "&" is replaced first so entities added by the later replacements are not escaped again.
		// For example, "<a&b>" becomes "&lt;a&amp;b&gt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
			.replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
		Appends a warning wrapped message
	**/
	public void setWarningMessage(String msg)
	{
		setMessage("<P><B>Warning:</B> " + msg);
	}

	/**
		Stores the value in the transaction, if present. Otherwise does nothing.
	**/
	public void store()
	{
		// Only values sent in this request are stored. A value held only in the transaction is
		// left alone.
		if (isPresent())
		{
			if (isValid())
			{
				if (m_apiObject.transaction != null)
				{
					m_apiObject.transaction.set(m_paramName, newValue());
				}
				if (m_message != null)
				{
					m_apiObject.message(m_message);
				}
			}
			else
			{
				// An invalid value sets status 4 with whatever messages were accumulated so far.
				m_apiObject.error(getMessage());
				return;
			}
		}
	}

	/**
		This is defined by derived classes.
	**/
	public boolean set()
	{
		return true;
	}

	/**
		Logs the message as if it has already happened. Ideally it should be
		defined in terms of future actions, like like "Sending mail to " +
		url. However, at the current leel of abstraction,
		just specify the log string.
	**/
	public void log(String msg)
	{
		ONTAP.syslog(ONTAP.LOG_INFO, msg);
		// The syslog gets the raw text; the message returned to the page is escaped.
		m_apiObject.message(escape(msg) + "<BR>");
	}

	/**
		Logs this change if the change was made. By default writes a
		"Setting or Unsetting description" message.
	**/
	public void log()
	{
		// Without a description, a change is applied silently.
		if (m_description == null)
		{
			return;
		}

		if (newValue().length() > 0)
		{
			log("Setting " + m_description + " to " + newValue() + ".");
		}
		else
		{
			log("Unsetting " + m_description + ".");
		}
	}

	/**
		Sets new value to file if the user made a change and it is a valid
		location. After updating the file, it logs the change if it was
		successfully updated.
	**/
	public void apply()
	{
		if (isChanged() == true)
		{
			if (isValid())
			{
				// The message and log are written only after set() succeeds. A failed set reports
				// status 4 naming the parameter.
				if (set())
				{
					if (m_message != null)
					{
						m_apiObject.message(m_message);
					}
					log();
				}
				else
				{
					m_apiObject.error("Failed to set " + m_paramName);
					return;
				}
			}
			else
			{
				m_apiObject.error(getMessage());
				return;
			}
		}
	}
}
