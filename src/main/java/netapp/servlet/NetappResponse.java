/*
 * Holds the status and headers in two parallel vectors until commit turns them into an HTTP/1.0
 * head on the buffered socket stream. Every body write and flush, sendError and flushBuffer call
 * commit first, so the head goes out once and before any body byte. The writer wraps the body
 * stream, which wraps out, so flushBuffer must flush the writer before out. The committed flag
 * orders all of this; reset clears it with the status, headers, body and writer, and init must run
 * before any output because out is set only there.
 */
package netapp.servlet;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * The response that a servlet writes on the request's socket: the status
 * line and headers go out before the first byte of the body, or at finish.
 * Pooled: init, and reset, which also recycles it after finish.
 */
public class NetappResponse implements HttpServletResponse
{
	private NetappRunner runner;
	private OutputStream out;
	private int status = SC_OK;
	/**
	 * Entry i of header_names and entry i of header_values form one header line; setHeader
	 * replaces the first entry of that name, and addHeader appends, so repeated headers such as
	 * Set-Cookie are kept in order.
	 */
	private Vector header_names = new Vector();
	private Vector header_values = new Vector();
	private ServletOutputStream body;
	private PrintWriter writer;
	/**
	 * Once true, later status and header changes still update the fields but never reach the wire.
	 */
	private boolean committed;

	public NetappResponse()
	{
	}

	public void init(NetappRunner runner) throws IOException
	{
		this.runner = runner;
		// Buffered, so the head and small body writes go out together on flush or once 8192 bytes
		// are pending.
		out = new BufferedOutputStream(runner.getOutputStream());
	}

	/** Sends what is left: the headers if nothing was written, and the body. */
	public void finish() throws IOException
	{
		flushBuffer();
	}

	/**
	 * out is left as the last init set it; body and writer are dropped so the next getWriter picks
	 * up the new content type's charset.
	 */
	public void reset()
	{
		status = SC_OK;
		header_names.removeAllElements();
		header_values.removeAllElements();
		body = null;
		writer = null;
		committed = false;
	}

	private void commit() throws IOException
	{
		if (committed)
			return;
		// Set before the write, so a write that fails part-way still leaves the response marked
		// committed and a second head is never started.
		committed = true;
		// Example: status 404 gives "HTTP/1.0 404 Not Found"; a code not in reason's table gives
		// "HTTP/1.0 299 " with an empty phrase.
		StringBuffer head = new StringBuffer("HTTP/1.0 " + status + " " + reason(status) + "\r\n");
		head.append("Server: " + runner.getServerInfo() + "\r\n");
		for (int i = 0; i < header_names.size(); i++)
			head.append(header_names.elementAt(i) + ": " + header_values.elementAt(i) + "\r\n");
		head.append("\r\n");
		out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	private static String reason(int status)
	{
		switch (status)
		{
		case SC_OK: return "OK";
		case SC_MOVED_TEMPORARILY: return "Moved Temporarily";
		case SC_BAD_REQUEST: return "Bad Request";
		case SC_UNAUTHORIZED: return "Unauthorized";
		case SC_NOT_FOUND: return "Not Found";
		case SC_INTERNAL_SERVER_ERROR: return "Internal Server Error";
		// Any other code gets an empty reason phrase.
		default: return "";
		}
	}

	public void sendError(int sc, String msg) throws IOException
	{
		status = sc;
		// If the response is already committed, the new status and content type are not sent; only
		// the message is appended to the body.
		setContentType("text/plain");
		commit();
		// With msg null the body is the reason phrase, so sendError(404) writes "Not Found" and a
		// newline.
		out.write(((msg != null ? msg : reason(sc)) + "\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	public void sendError(int sc) throws IOException { sendError(sc, null); }

	public void sendRedirect(String location)
	{
		// Only records the status and Location; they go out at the next commit, and nothing is
		// written here.
		setStatus(SC_MOVED_TEMPORARILY);
		setHeader("Location", location);
	}

	public void setStatus(int sc) { status = sc; }

	/**
	 * sm is ignored; the phrase always comes from reason.
	 */
	public void setStatus(int sc, String sm) { status = sc; }

	public void setHeader(String name, String value)
	{
		// Vector.indexOf compares with equals, so header names match case-sensitively:
		// "content-type" and "Content-Type" become two headers.
		int i = header_names.indexOf(name);

		if (i < 0)
			addHeader(name, value);
		else
			header_values.setElementAt(value, i);
	}

	public void addHeader(String name, String value)
	{
		header_names.addElement(name);
		header_values.addElement(value);
	}

	public boolean containsHeader(String name) { return header_names.contains(name); }

	public void setIntHeader(String name, int value) { setHeader(name, String.valueOf(value)); }

	public void addIntHeader(String name, int value) { addHeader(name, String.valueOf(value)); }

	public void setDateHeader(String name, long date) { setHeader(name, httpDate(date)); }

	public void addDateHeader(String name, long date) { addHeader(name, httpDate(date)); }

	private static String httpDate(long date)
	{
		// Example: date 0 formats as "Thu, 01 Jan 1970 00:00:00 GMT".
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(date));
	}

	public void setContentType(String type) { setHeader("Content-Type", type); }

	public void setContentLength(int len) { setIntHeader("Content-Length", len); }

	/** The charset of the content type, else ISO-8859-1. */
	public String getCharacterEncoding()
	{
		int i = header_names.indexOf("Content-Type");
		String type = i < 0 ? "" : (String) header_values.elementAt(i);

		i = type.indexOf("charset=");
		// Example: "text/html; charset=UTF-8" yields "UTF-8"; with no Content-Type, or none naming
		// a charset, ISO-8859-1 is returned.
		return i < 0 ? "ISO-8859-1" : type.substring(i + 8).trim();
	}

	public ServletOutputStream getOutputStream()
	{
		if (body == null)
		{
			// Made once per reset cycle; each of its write and flush paths commits first, so the
			// head precedes the first body byte.
			body = new ServletOutputStream()
			{
				public void write(int b) throws IOException
				{
					commit();
					out.write(b);
				}

				public void write(byte[] b, int off, int len) throws IOException
				{
					commit();
					out.write(b, off, len);
				}

				public void flush() throws IOException
				{
					commit();
					out.flush();
				}
			};
		}
		return body;
	}

	public PrintWriter getWriter() throws IOException
	{
		// The charset is fixed when the writer is first made; a content type set afterwards does
		// not change it.
		if (writer == null)
			writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()));
		return writer;
	}

	public void flushBuffer() throws IOException
	{
		// The writer holds characters of its own, so they are pushed into out before out is
		// flushed.
		if (writer != null)
			writer.flush();
		commit();
		out.flush();
	}

	public boolean isCommitted() { return committed; }

	/**
	 * Reports the default buffer size of the BufferedOutputStream made in init; setBufferSize does
	 * not change it.
	 */
	public int getBufferSize() { return 8192; }

	public void setBufferSize(int size) { }

	public Locale getLocale() { return Locale.getDefault(); }

	public void setLocale(Locale locale) { }

	/**
	 * Only the cookie's name and value are sent.
	 */
	public void addCookie(Cookie cookie) { addHeader("Set-Cookie", cookie.getName() + "=" + cookie.getValue()); }

	/**
	 * URLs are returned unchanged.
	 */
	public String encodeURL(String url) { return url; }

	public String encodeUrl(String url) { return url; }

	public String encodeRedirectURL(String url) { return url; }

	public String encodeRedirectUrl(String url) { return url; }
}
