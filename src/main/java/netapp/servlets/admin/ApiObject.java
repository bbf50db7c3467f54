package netapp.servlets.admin;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import netapp.util.NestedPairs;
import netapp.util.Pairs;

public class ApiObject
{
	/** Stored current HttpServletRequest
	**/
	public HttpServletRequest req;
	/** Stored current HttpServletResponse
	**/
	public HttpServletResponse res;
	/** Pairs that are output data for this api call, passed back
		to caller. caller will check for specific key values.
	**/
	public Pairs outpairs;
	/** Optional Transaction
	**/
	public Transaction transaction;

	/** Returns the parameter value.
	**/
	public String getParameter(String param)
	{
		return req.getParameter(param);
	}

	public String getTransactionParameter(String param)
	{
		String value;
		value = req.getParameter(param);
		// The request value wins; the transaction is consulted only when the parameter is absent.
		if (value == null && transaction != null)
		{
			// fall through to the transaction object
			value = transaction.get(param);
		}
		return value;
	}

	/** Returns the CGI parameters as pairs.
	**/
	public Pairs parameterPairs()
	{
		return Api.parameterPairs(req);
	}

	/** Sets the request fields.
	**/
	public void setRequest(HttpServletRequest req, HttpServletResponse res, Pairs outpairs, Transaction transaction)
	{
		this.req = req;
		this.res = res;
		this.outpairs = outpairs;
		this.transaction = transaction;
	}

	/** Default method, executed on invocation, override in derived classes.
	**/
	public void defaultAction()
	{
	}

	/** Sets a value in the return pairs.
	**/
	public void set(String key, String value)
	{
		outpairs.set(key, value);
	}

	/** Sets status to success, unless it is already set to something else.
	**/
	public void success()
	{
        String status;

        // NestedPairs are read with getNoRecursion, so only a status set directly on these output
        // pairs keeps success() from setting "0".
        if (outpairs instanceof NestedPairs)
        	status = ((NestedPairs) outpairs).getNoRecursion("status");
        else
        	status = outpairs.get("status");
 
        if (status == null)
        {
			outpairs.set("status", "0");
		}
	}

	/** Sets status to success, appends the message as is.
	**/
	public void success(String msg)
	{
		// Unlike success(), this overwrites any status already set.
		outpairs.set("status", "0");
		message(msg);
	}

	/** Sets status to 4 and appends msg.
	**/
	public void error(String msg)
	{
		// "4" is the OBJECT code below.
		error("4", msg);
	}

	/** Sets an error status and appends the error message as is.
	**/
	public void error(String code, String msg)
	{
		outpairs.set("status", code);
		message(msg);
	}

	/** Appends the message (no codes).
	**/
	public void message(String msg)
	{
		String existing;

		existing = outpairs.get("message");
		if (existing != null)
		{
			// Messages accumulate, one per line: "a" then "b" gives "a\nb".
			outpairs.set("message", existing + "\n" + msg);
		}
		else
		{
			outpairs.set("message", msg);
		}
	}

	public ApiObject()
	{
	}

	////////////////////////////////////////////////////////////////
	// Following are the defined status return codes.
	////////////////////////////////////////////////////////////////
	public final String ENCODING = "1";
	public final String ARGUMENT = "2";
	public final String ACCESS = "3";
	public final String OBJECT = "4";
	/**
	 * Matches Api.API_ERROR_STATUS. Success, "0", is not listed here.
	 */
	public final String INTERNAL = "5";
}
