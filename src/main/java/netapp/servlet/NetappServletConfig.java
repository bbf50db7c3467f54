/*
 * The constructor parses the init string once into a table that getInitParameter and
 * getInitParameterNames read; the runner serves as the servlet context. Items split on commas,
 * then at the first '=', both sides trimmed; an item with no '=' or starting with it is dropped,
 * and a repeated key keeps its last value.
 */
package netapp.servlet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * A servlet's configuration: its name, the engine, and the init
 * parameters of the "k=v,k=v" string of servlet.props or an SSI tag.
 */
public class NetappServletConfig implements ServletConfig
{
	private NetappRunner context;
	private String name;
	private Hashtable params = new Hashtable();

	public NetappServletConfig(NetappRunner context, String name, String initArgs)
	{
		this.context = context;
		this.name = name;
		if (initArgs != null)
		{
			for (StringTokenizer st = new StringTokenizer(initArgs, ","); st.hasMoreTokens();)
			{
				String arg = st.nextToken();
				int eq = arg.indexOf('=');

				// Example: " a = 1 ,b=x=y, c" gives a=1 and b=x=y, and c is dropped.
				if (eq > 0)
					params.put(arg.substring(0, eq).trim(), arg.substring(eq + 1).trim());
			}
		}
	}

	public String getInitParameter(String name) { return (String) params.get(name); }

	public Enumeration getInitParameterNames() { return params.keys(); }

	public ServletContext getServletContext() { return context; }

	public String getServletName() { return name; }
}
