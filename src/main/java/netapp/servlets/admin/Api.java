/*
 * Handles an admin API request end to end. It resolves obj and action from parameters or from a
 * compact api=obj/action form, builds output pairs layered over a Transaction when a
 * transactionCookie is given, and returns early on back or cancel. It runs the ObjAction, and
 * errors are recorded as message and status 5 instead of being thrown. It then picks the onsuccess
 * or onerror page from the request or the output pairs, or prints the raw pairs.
 */
package netapp.servlets.admin;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import netapp.util.NestedPairs;
import netapp.util.Pairs;
import netapp.util.RegistryPairs;

public class Api extends NetAppServlet
{
	/**
	 * When true, service writes its input and output pairs to stderr at entry and exit.
	 */
	public static boolean debug = false;

	public String getServletInfo()
	{
		return "Api Servlet";
	}

	public void service(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		String obj;
		String action;
		String back;
		String cancel;
		String onback;
		String oncancel;
		ObjAction oa;
		String api;
		RegistryPairs objpairs;
		NestedPairs outpairs;
		Transaction transaction;
		String transactionCookie;

		if (debug == true)
 			System.err.println("Api.service begins, inpairs=" + 
				parameterPairs(req) + " thread=" + Thread.currentThread().toString());

		obj = req.getParameter("obj");
		action = req.getParameter("action");
		api = req.getParameter("api");

		// if a compact api parameter is present, unpack it into the api params.
		if (obj == null && api != null) 
		{
			StringTokenizer tok;

			// For example, api=volume/list gives obj volume and action list. With volume alone,
			// action stays null and later becomes default. Extra tokens are ignored, and api is
			// ignored entirely whenever obj is given.
			tok = new StringTokenizer(api, "/", false);
			obj = tok.hasMoreTokens() ? tok.nextToken() : null;
			action = tok.hasMoreTokens() ? tok.nextToken() : null;
		}

        // default for obj
        if (obj == null) obj = "setup";

		objpairs = new RegistryPairs(); 
		transaction = null;
		transactionCookie = req.getParameter("transactionCookie");
		if (transactionCookie != null)
		{
			// The transaction wraps objpairs, and the output pairs are layered over the
			// transaction.
			transaction = new Transaction(objpairs, obj, transactionCookie);
			outpairs = new NestedPairs(transaction);
		}
		else 
			outpairs = new NestedPairs(objpairs); 
			
		if (action == null) action = "default";

		back = req.getParameter("back");
		onback = req.getParameter("onback");
		// Both parameters are needed. The onback page is rendered without running any action, and
		// the same holds for cancel below.
		if (back != null && onback != null) 
		{
			print_api_html(req, res, outpairs, onback);
			return;
		}
        
		cancel = req.getParameter("cancel");
		oncancel = req.getParameter("oncancel");
		if (cancel != null && oncancel != null) 
		{
			print_api_html(req, res, outpairs, oncancel);
			return;
		}

		try
		{
			oa = ObjAction.getInstance(obj, action);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			outpairs.set("message", "api instance creation error (obj=" + obj + 
				" action=" + action + ") Exception=" + e.toString() + " msg=" +
				e.getMessage());
			outpairs.set("status", API_ERROR_STATUS);
			// A null oa skips invocation, so the creation error stays in outpairs.
			oa = null;
		}

		try
		{
			if (oa != null)
			{
				oa.invoke(req, res, outpairs, transaction);
			}
		}
		catch (InvocationTargetException e1)
		{
			/* Exception was thrown by called method */
			e1.printStackTrace();
			// The target is the action's own exception, and the message below reports it rather
			// than the wrapper.
			e1.getTargetException().printStackTrace();

			outpairs.set("message", "api invocation error (obj=" + obj +
				" action=" + action + ") Exception=" + e1.getTargetException().toString() + " msg=" +
				e1.getTargetException().getMessage());
			outpairs.set("status", API_ERROR_STATUS);
		}
		catch (Exception e1)
		{
			/* Exception was thrown otherwise */
			e1.printStackTrace();

			outpairs.set("message", "api invocation error (obj=" + obj + 
				" action=" + action + ") Exception=" + e1.toString() + " msg=" +
				e1.getMessage());
			outpairs.set("status", API_ERROR_STATUS);
		}

		String status;

		status = outpairs.get("status");
		// An action that set no status is treated as status 5 with an explanatory message.
		if (status == null) 
		{
			status = API_ERROR_STATUS;
			outpairs.set("status", status);
			outpairs.set("message", "api result error (obj=" + obj + 
				" action=" + action + ") did not set status output value");
		}

		String html_file;

		// Only status 0 selects the success page; any other value selects the error page.
		if (status.equals("0")) 
		{
			html_file = req.getParameter("onsuccess");
			if (html_file == null) html_file = outpairs.get("onsuccess");
		}
		else 
		{
			html_file = req.getParameter("onerror");
			if (html_file == null) html_file = outpairs.get("onerror");
		}

		// No page name prints the raw pairs; an empty page name writes no body at all.
		if (html_file == null) 
			print_api_output(res, outpairs);
		else
		{
			if (!html_file.equals(""))
			{
				print_api_html(req, res, outpairs, html_file);
			}
		}

		if (debug == true)
 			System.err.println("Api.service ends, outpairs=" + 
				outpairs + " thread=" + Thread.currentThread().toString());
	}
	
	/** Collects the CGI parameters into pairs.
	**/
	public static Pairs parameterPairs(HttpServletRequest req)
	{
		Pairs inpairs;
		String name, value;
		Enumeration e;

		inpairs = new Pairs();
		for (e = req.getParameterNames(); e.hasMoreElements();)
		{
			name = (String) e.nextElement();
			// Parameters whose value is null are skipped.
			value = req.getParameter(name);
			if (value != null)
			{
				inpairs.set(name, value);
			}
		}

		return inpairs;
	}

	/**
	 * Generic failure status used by service; it matches ApiObject.INTERNAL.
	 */
	public static final String API_ERROR_STATUS = "5";
}
