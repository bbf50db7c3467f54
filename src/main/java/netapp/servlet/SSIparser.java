/*
 * Reads the whole page as ISO-8859-1 and streams it through the response writer: text outside
 * servlet blocks is copied unchanged, and each block is replaced by what its servlet writes.
 * Before each servlet runs, the request's parameters field is set to that block's params, and it
 * is not restored afterwards.
 */
package netapp.servlet;

import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Servlet;

import netapp.util.Pairs;

/**
 * Serves a server-side-include page: copies it as text/html, and runs
 * each block
 *	<servlet code=Class [name=value ...]> <param name=p value=v> ... </servlet>
 * in its place, through the servlet Class with the tag's other attributes
 * as init parameters and the params as request parameters.
 */
public class SSIparser
{
	private static final Pattern SERVLET = Pattern.compile("<servlet\\b([^>]*)>(.*?)</servlet\\s*>",
		Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
	/**
	 * A value may be double-quoted, single-quoted or bare; groups 3, 4 and 5 hold those forms, and
	 * value returns whichever one matched.
	 */
	private static final Pattern ATTRIBUTE = Pattern.compile("([\\w.-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

	private NetappRunner runner;
	private NetappRequest req;
	private NetappResponse resp;

	public SSIparser(NetappRunner runner, NetappRequest req, NetappResponse resp)
	{
		this.runner = runner;
		this.req = req;
		this.resp = resp;
	}

	public void parse(String path) throws Exception
	{
		String page = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.ISO_8859_1);
		Matcher block = SERVLET.matcher(page);
		int done = 0;

		resp.setContentType("text/html");
		PrintWriter out = resp.getWriter();
		while (block.find())
		{
			String code = null, init = "";
			Pairs params = new Pairs();

			// The preceding text is written and flushed first so it lands before the servlet's own
			// output through the same response.
			out.write(page, done, block.start() - done);
			out.flush();
			done = block.end();
			// Example: <servlet code=Foo a=1 b='x y'> gives code Foo and init "a=1,b=x y".
			for (Matcher a = ATTRIBUTE.matcher(block.group(1)); a.find();)
			{
				if (a.group(1).equalsIgnoreCase("code"))
					code = value(a);
				else
					init += (init.length() > 0 ? "," : "") + a.group(1) + "=" + value(a);
			}
			for (Matcher p = PARAM.matcher(block.group(2)); p.find();)
			{
				String name = null, value = "";

				for (Matcher a = ATTRIBUTE.matcher(p.group(1)); a.find();)
				{
					if (a.group(1).equalsIgnoreCase("name"))
						name = value(a);
					else if (a.group(1).equalsIgnoreCase("value"))
						value = value(a);
				}
				// A param without a name is skipped; one without a value gets the empty string.
				if (name != null)
					params.set(name, value);
			}
			Servlet servlet = code == null ? null : runner.SSIservlet(code, init);
			// A block with no code attribute or an unknown class is left out of the output and
			// logged, since done has already moved past it.
			if (servlet == null)
			{
				runner.log("SSI " + path + ": servlet " + code + " not found");
				continue;
			}
			req.parameters = params;
			servlet.service(req, resp);
			out.flush();
		}
		// The tail after the last block is written but not flushed here; flushBuffer flushes it.
		out.write(page, done, page.length() - done);
	}

	private static String value(Matcher a)
	{
		return a.group(3) != null ? a.group(3) : a.group(4) != null ? a.group(4) : a.group(5);
	}
}
