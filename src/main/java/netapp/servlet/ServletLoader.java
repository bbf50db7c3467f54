package netapp.servlet;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import netapp.util.SimpleLoader;

/**
 * The class loader of one servlet, named "dir/name": it loads the servlet
 * through a SimpleLoader from the class files under dir, else from the
 * filer's jar, and keeps its instance until a class file it was loaded
 * from changes.
 */
public class ServletLoader
{
	private String dir;
	private SimpleLoader loader;
	private Hashtable servlets = new Hashtable();	// class name -> Servlet
	private Hashtable stamps = new Hashtable();	// class name -> class file's time

	public ServletLoader(String path)
	{
		dir = path.substring(0, path.lastIndexOf('/'));
		loader = new SimpleLoader(dir);
	}

	/** The servlet of the class, loaded and initialised once; null if there is no such class. */
	public synchronized Servlet loadServlet(String name, ServletConfig config) throws ServletException
	{
		Servlet servlet = (Servlet) servlets.get(name);

		if (servlet != null)
			return servlet;
		try
		{
			stamps.put(name, Long.valueOf(classFile(name).lastModified()));
			servlet = (Servlet) loader.loadClass(name).getDeclaredConstructor().newInstance();
		}
		catch (ClassNotFoundException e)
		{
			return null;
		}
		catch (ReflectiveOperationException e)
		{
			throw new ServletException("Can't create servlet " + name + ": " + e);
		}
		servlet.init(config);
		servlets.put(name, servlet);
		return servlet;
	}

	/** True if the class file of a servlet this loader holds has changed, or has appeared. */
	public synchronized boolean newVersionAvailable(String name)
	{
		for (Enumeration e = stamps.keys(); e.hasMoreElements();)
		{
			String cls = (String) e.nextElement();

			if (classFile(cls).lastModified() != ((Long) stamps.get(cls)).longValue())
				return true;
		}
		return false;
	}

	/** Destroys the servlets this loader holds. */
	public synchronized void unloadServlet(String name)
	{
		for (Enumeration e = servlets.elements(); e.hasMoreElements();)
			((Servlet) e.nextElement()).destroy();
		servlets.clear();
	}

	public Enumeration getServlets()
	{
		return servlets.elements();
	}

	private File classFile(String name)
	{
		return new File(dir, name.replace('.', '/') + ".class");
	}
}
