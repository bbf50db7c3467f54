package netapp.servlets.admin;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import netapp.mml.Parser;
import netapp.mml.SearchPath;
import netapp.util.NestedPairs;
import netapp.util.Pairs;

/**
 * The admin servlets' replies: name=value lines for programs such as
 * netapp.util.AppApi, or a page, an MML view found on the path
 * "mml.searchPath" (default: the httpd's root), expanded over the reply.
 */
public class NetAppServlet extends HttpServlet
{
	/** One name=URL-encoded value a line: the reply's own names, and its transaction's cookie. */
	public void print_api_output(HttpServletResponse res, Pairs pairs) throws IOException
	{
		Enumeration names;

		res.setContentType("text/plain");
		PrintWriter out = res.getWriter();
		// NestedPairs lists only its own names, not those it inherits.
		names = pairs instanceof NestedPairs ? ((NestedPairs) pairs).getNamesNoRecursion() : pairs.getNames();
		while (names.hasMoreElements())
		{
			String name = (String) names.nextElement();
			// URL-encoding keeps a value with a newline or "=" from breaking the one-pair-a-line
			// format.
			out.println(name + "=" + URLEncoder.encode(pairs.get(name), StandardCharsets.UTF_8));
		}
		// The transaction's cookie is added only when the reply has no transactionCookie of its
		// own, so the name appears once.
		if (pairs instanceof NestedPairs && ((NestedPairs) pairs).parent() instanceof Transaction
		    && ((NestedPairs) pairs).getNoRecursion("transactionCookie") == null)
			out.println("transactionCookie=" + ((Transaction) ((NestedPairs) pairs).parent()).cookie());
		out.flush();
	}

	/** The page expanded over the pairs, which the page's own settings do not reach. */
	public void print_api_html(HttpServletRequest req, HttpServletResponse res, Pairs pairs, String page)
		throws ServletException, IOException
	{
		// The default search path and everything the page sets go into this child scope and never
		// into pairs.
		NestedPairs scope = new NestedPairs(pairs);
		Reader in;

		if (scope.get("mml.searchPath") == null)
			scope.set("mml.searchPath", getServletContext().getRealPath("/"));
		try
		{
			in = new SearchPath(scope.get("mml.searchPath")).findFileReader(page);
		}
		catch (FileNotFoundException e)
		{
			// A missing page gets a 404 before any content type is set or the writer is taken.
			res.sendError(HttpServletResponse.SC_NOT_FOUND, "page " + page + " not found");
			return;
		}
		res.setContentType("text/html; charset=UTF-8");
		PrintWriter out = res.getWriter();
		try
		{
			new Parser(scope).expand(in, scope, out);
		}
		finally
		{
			// The reader is closed even when expansion throws.
			in.close();
		}
	}
}
