/*
 * Serves a NetappRunner's request to servlets through HttpServletRequest: headers, method, paths
 * and addresses are forwarded to the runner, while parameters are built on first use from the
 * query string plus, for a form-encoded POST, the body. Instances are pooled, so init must come
 * before any getter and reset after the request, clearing the runner, the cached parameters and
 * the stream wrapper. Sessions, cookies, attributes and authentication answer null, false or
 * empty.
 */
package netapp.servlet;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import netapp.util.ONTAP;
import netapp.util.Pairs;

/**
 * The request that NetappRunner hands to a servlet.  Its parameters come
 * from the query string and, for a form-encoded POST, from the body, which
 * is read only when a parameter is asked for; the rest is read from the
 * runner.  Pooled: init and reset.
 */
public class NetappRequest implements HttpServletRequest
{
	private NetappRunner runner;
	/**
	 * When already set, parameters() returns it unchanged and reads neither the query string nor
	 * the body.
	 */
	Pairs parameters;	// SSIparser sets those of each <servlet> block
	private ServletInputStream input;

	public NetappRequest()
	{
	}

	public void init(NetappRunner runner)
	{
		this.runner = runner;
	}

	public void reset()
	{
		runner = null;
		parameters = null;
		input = null;
	}

	/**
	 * Builds the parameters once and caches them, since the body can be read only once. The body
	 * is used only when the method is POST, Content-Type starts with the form type and
	 * Content-Length is positive; otherwise, including a missing Content-Length (-1), only the
	 * query string is used.
	 */
	private Pairs parameters() throws IOException
	{
		if (parameters == null)
		{
			Pairs p = new Pairs(getQueryString());
			String type = getContentType();

			if ("POST".equals(getMethod()) && type != null
			    && type.startsWith("application/x-www-form-urlencoded") && getContentLength() > 0)
			{
				byte[] body = getInputStream().readNBytes(getContentLength());

				// readNBytes returns fewer bytes only at end of stream: with Content-Length 10 and
				// a body ending after 6 bytes this throws, parameters stays null, and the next
				// call tries again.
				if (body.length < getContentLength())
					throw new EOFException();
				// ISO-8859-1 maps each byte to one char, so the body reaches addCGIEncodedValues
				// byte for byte.
				p.addCGIEncodedValues(new String(body, StandardCharsets.ISO_8859_1));
			}
			parameters = p;
		}
		return parameters;
	}

	public String getParameter(String name)
	{
		// A body that fails to read makes every name look absent.
		try
		{
			return parameters().get(name);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public Enumeration getParameterNames()
	{
		try
		{
			return parameters().getNames();
		}
		catch (IOException e)
		{
			return new Vector().elements();
		}
	}

	public String[] getParameterValues(String name)
	{
		String value = getParameter(name);
		return value == null ? null : new String[] { value };
	}

	public ServletInputStream getInputStream() throws IOException
	{
		// One wrapper per request, so parameters() and the servlet read the same stream: a form
		// body consumed for parameters is gone for getReader.
		if (input == null)
		{
			final InputStream in = runner.getInputStream();

			input = new ServletInputStream()
			{
				public int read() throws IOException { return in.read(); }
				public int read(byte[] b, int off, int len) throws IOException { return in.read(b, off, len); }
			};
		}
		return input;
	}

	public BufferedReader getReader() throws IOException
	{
		return new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.ISO_8859_1));
	}

	public int getContentLength() { return getIntHeader("Content-Length"); }

	public String getContentType() { return getHeader("Content-Type"); }

	public String getHeader(String name) { return runner.getHeader(name); }

	public int getIntHeader(String name)
	{
		String value = getHeader(name);
		// Absent gives -1; surrounding spaces are allowed, and anything non-numeric throws
		// NumberFormatException.
		return value == null ? -1 : Integer.parseInt(value.trim());
	}

	public long getDateHeader(String name)
	{
		String value = getHeader(name);
		// Date.parse gives milliseconds since the epoch and throws IllegalArgumentException on a
		// date it can't parse.
		return value == null ? -1 : Date.parse(value);
	}

	public Enumeration getHeaders(String name)
	{
		Vector v = new Vector();
		if (getHeader(name) != null)
			v.addElement(getHeader(name));
		return v.elements();
	}

	public Enumeration getHeaderNames() { return null; }

	public String getRemoteAddr()
	{
		int a = runner.getRemoteAddr();
		// The runner gives the IPv4 address as one int, high byte first: 0xC0A80001 gives
		// 192.168.0.1. The top byte uses >>> so a negative int still yields 192, not -64; the
		// others are masked with 255.
		return (a >>> 24) + "." + (a >> 16 & 255) + "." + (a >> 8 & 255) + "." + (a & 255);
	}

	public String getRemoteHost() { return getRemoteAddr(); }

	public String getMethod() { return runner.getMethod(); }

	public String getRequestURI() { return runner.getRequestURI(); }

	public String getQueryString() { return runner.getQueryString(); }

	public String getPathInfo() { return runner.getPathInfo(); }

	public String getPathTranslated() { return runner.getTranslatedPath(); }

	public String getServletPath() { return runner.getServletPath(); }

	public String getProtocol() { return runner.getProtocol(); }

	public String getScheme() { return runner.getScheme(); }

	/**
	 * The runner keeps the port as a string; a non-numeric one throws NumberFormatException.
	 */
	public int getServerPort() { return Integer.parseInt(runner.getPort()); }

	public String getServerName() { return ONTAP.getLocalHostName(); }

	public String getRealPath(String path) { return runner.getRealPath(path); }

	public Object getAttribute(String name) { return null; }

	public Enumeration getAttributeNames() { return new Vector().elements(); }

	public void setAttribute(String name, Object value) { }

	public void removeAttribute(String name) { }

	public String getCharacterEncoding() { return null; }

	public Locale getLocale() { return Locale.getDefault(); }

	public Enumeration getLocales()
	{
		Vector v = new Vector();
		v.addElement(getLocale());
		return v.elements();
	}

	public boolean isSecure() { return false; }

	public RequestDispatcher getRequestDispatcher(String path) { return null; }

	public String getAuthType() { return null; }

	public String getContextPath() { return ""; }

	public Cookie[] getCookies() { return null; }

	public String getRemoteUser() { return null; }

	public Principal getUserPrincipal() { return null; }

	public boolean isUserInRole(String role) { return false; }

	public String getRequestedSessionId() { return null; }

	public HttpSession getSession() { return null; }

	public HttpSession getSession(boolean create) { return null; }

	public boolean isRequestedSessionIdFromCookie() { return false; }

	public boolean isRequestedSessionIdFromURL() { return false; }

	public boolean isRequestedSessionIdFromUrl() { return false; }

	public boolean isRequestedSessionIdValid() { return false; }
}
