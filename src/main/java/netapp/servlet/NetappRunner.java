/*
 * Serves one HTTP request per thread and also acts as the ServletContext that servlets see. invoke
 * builds a runner from argv, starts a thread in a new ServletGroup, and destroys groups queued by
 * earlier requests. run sends the request either to the SSIparser, for pages outside /servlets, or
 * to a named servlet. It maps the result to 200, 404 or 500 for the access log, closes the socket,
 * and queues its group for destruction. Loaders are cached per directory and name in a static
 * table and are replaced when a new version is available. Request and response objects come from
 * static pools and are returned in finally blocks.
 */
package netapp.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import netapp.security.FilerSecurity;

import sun.servlet.util.Pool;

public class NetappRunner implements ServletContext, Runnable
{
	/**
	 * Status codes passed to sendError and to the native accessLog.
	 */
	private static final int HTTP_OK = 200;
	private static final int HTTP_NOT_FOUND = 404;
	private static final int HTTP_SERVER_ERROR = 500;

	/**
	 * Shared by all request threads and keyed by dir + "/" + servlet name; getLoader and
	 * unloadServlet change it under the class lock.
	 */
	private static Hashtable loaders = new Hashtable();  // path -> ServletLoader
    /**
     * Every alloc from these pools is matched by reset and free in a finally block, so objects are
     * reused across requests.
     */
    private static Pool reqPool = new Pool("netapp.servlet.NetappRequest");
    private static Pool resPool = new Pool("netapp.servlet.NetappResponse");
    /**
     * Set by execute or SSIservlet just before getServlet or loadServlet reads it.
     */
    private ServletLoader loader;
	/**
	 * Loaded once by the static initializer; getServlet reads the keys servlet.<name>.code and
	 * servlet.<name>.initArgs.
	 */
	private static Properties servletProps = new Properties();
	private static String servletPropFile = "/etc/http/servlet.props";

    private Socket socket;
    private int client;
	private String uri;
    private String translated_path;
    private String method;
	private String protocol;
	/**
	 * Parallel vectors: element i of header_names is paired with element i of header_values.
	 */
	private Vector header_names = new Vector();
	private Vector header_values = new Vector();
	private boolean is_ssi = false;
	private ServletGroup grp;
	/**
	 * Singly linked list of thread groups whose request has finished and that are waiting to be
	 * destroyed.
	 */
	private static GroupList deadGroups;

    private String scheme="http", port="80";
    private String servlet_path, servlet_name, path_info, query_string;
	private String root_dir = "/";
	/**
	 * Gives each group a unique name, so the groups are named Servlet0, Servlet1, and so on.
	 */
	static private int cnt;
	
	static {
		// Any exception from installing the security manager is swallowed, so class initialization
		// continues.
		try {
			System.setSecurityManager(new FilerSecurity());
		} catch (Exception e) {}

		loadServletProps();
        // Renames whichever thread triggers class initialization.
        Thread.currentThread().setName("Servlet Engine");
	}

	/**
	 * Runs on the caller's thread; a failure to start the request thread is reported to the client
	 * as a 500 here.
	 */
	public static final void invoke(Socket s, int client, String[] argv)
	{
		NetappRunner running;

		running = new NetappRunner(s, client, argv);
		try 
		{
			// Each request gets its own ThreadGroup, which run later queues with addGroup once it
			// finishes.
			running.grp = new ServletGroup("Servlet" + cnt++);
			new Thread(running.grp, running, running.servlet_name).start();
			// Runs after start, so it can destroy groups left by earlier requests but not this
			// one.
			cleanGroups();
		}
		catch (Throwable e1)
		{
			if (running != null)
			{
				String m;

				// A null message becomes " " so the log line and sendError still get text.
				if (( m = e1.getMessage()) == null)
					m = " ";
				running.log("Can't start Servlet: " + m);
				try
				{
					NetappResponse t_resp;

					t_resp = new NetappResponse();
					t_resp.init(running);
					t_resp.sendError(HTTP_SERVER_ERROR, m);
				}
				catch (Exception e2) {}
			}
			// The socket is closed on any failure inside the try.
			try {
				s.close();
			}
			catch (Exception e2) {}
		}
	}

	/**
	 * argv layout: 0 translated path, 1 root dir, 2 method, 3 URI, 4 protocol, then header
	 * name/value pairs. It needs at least five entries and a translated path that begins with the
	 * root dir.
	 */
	public NetappRunner(Socket s, int client, String[] argv)
	{
		this.client = client;
		socket = s;

		translated_path = argv[0];
		root_dir = argv[1];
		method = argv[2];
		uri = argv[3];
		protocol = argv[4];

		// Strips the root prefix. For example, root /web and translated path /web/servlets/Foo/x
		// give /servlets/Foo/x.
		String pgm = translated_path.substring(root_dir.length());
		// A plain prefix test, so a path such as /servletsfoo also takes this branch.
		if (pgm.startsWith("/servlets")) 
		{
			parse_uri(pgm);	
			is_ssi = false;
		}
		else 
		{      
			// Every other path is an SSI page, and the whole translated path is handed to the
			// fixed SSIparser servlet.
			path_info = translated_path;
			servlet_path = "/etc/java";
			servlet_name = "netapp.servlet.SSIparser";
			is_ssi = true;
		}

		// Reads pairs from index 5; an odd number of trailing entries makes argv[i+1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 5 ; i < argv.length; i +=2) 
		{
			header_names.addElement(argv[i]);
			header_values.addElement(argv[i+1]);
		}
	}

	public void run()
	{
		try 
		{
			if (is_ssi)
				SSIparse();
			else
				execute();
			// Logs 200 whenever the handler returns, whatever status the servlet set on the
			// response.
			accessLog(HTTP_OK);
		}
		catch (NotFoundException e1)
		{
			// Failures while writing the error page are ignored, so the 404 is still logged.
			try 
			{
				NetappResponse t_resp;
  
				t_resp = new NetappResponse();
				t_resp.init(this); 
				t_resp.sendError(HTTP_NOT_FOUND, e1.getMessage());
			}
			catch (Exception e2) {}
			accessLog(HTTP_NOT_FOUND);
		}
		catch (Throwable e3)
		{
			try
			{
				NetappResponse t_resp;

				t_resp = new NetappResponse();
				t_resp.init(this);
				t_resp.sendError(HTTP_SERVER_ERROR, e3.getMessage());
			}
			catch (Exception e4) {}
			accessLog(HTTP_SERVER_ERROR);
		}
		
		finally
		{	
			// On every path the socket is closed and the group queued. It is not destroyed here
			// because this thread is still running inside it.
			try {
				socket.close();
			}
			catch (Exception ignored) {}

			addGroup(grp);
		}
	}

	private static synchronized void addGroup(ServletGroup grp)
	{
		GroupList t_grp;

		// Pushes onto the head of the list.
		t_grp = new GroupList();
		t_grp.group = grp;
		t_grp.next = deadGroups;
		deadGroups = t_grp;
	}

	private static synchronized void cleanGroups()
	{
		GroupList grplist;

		// Detaches the whole list first. A group that still holds live threads throws
		// IllegalThreadStateException and is pushed back for the next call. For example, with list
		// A then B, where A is empty and B is busy, the result is deadGroups = B.
		grplist = deadGroups;
		deadGroups = null;
		while (grplist != null)
		{
			ThreadGroup t_grp;

			t_grp = grplist.group;
			try 
			{
				t_grp.destroy();
				grplist = grplist.next;
			}
			catch (IllegalThreadStateException e)
			{
				GroupList t_next; 

				t_next = grplist.next;
				grplist.next = deadGroups;
				deadGroups = grplist;
				grplist = t_next;
			}
		}	
	}

	public static void loadServletProps()
	{
		File f;

		f = new File(servletPropFile);
		try 
		{
			// A missing or unreadable file leaves the properties as they were, which is empty at
			// class init.
			servletProps.load(new FileInputStream(f));
		}
		catch (IOException e) {}

	}

	private void SSIparse() throws Exception
    {
        NetappRequest req = null;
        NetappResponse resp = null;
    
		// The request and response are taken from the pools before the try, and the finally
		// returns both even when parse throws.
		req = (NetappRequest) reqPool.alloc();
            req.init(this);
            resp = (NetappResponse) resPool.alloc();
            resp.init(this);
            resp.setStatus(HTTP_OK);
            resp.setDateHeader("Date", System.currentTimeMillis());

            try {
                SSIparser parser = new SSIparser(this, req, resp);
                parser.parse(translated_path);
			}
			finally {
                resp.finish();
				req.reset();
                reqPool.free(req);
				resp.reset();
                resPool.free(resp);
            }
    }

	/**
	 * Returns one loader per dir/name. When the cached loader reports a newer version, the servlet
	 * is unloaded and a fresh loader replaces it, so the next load picks up the new class.
	 */
	private static synchronized ServletLoader getLoader(String dir, String name)
	{
		String path;
		ServletLoader loader;

		path = dir + "/" + name;
		loader = (ServletLoader) loaders.get(path);
		if (loader == null)
		{
			loader = new ServletLoader(path);
			loaders.put(path, loader);
		}
		else
		{
			if (loader.newVersionAvailable(name))
			{
				loader.unloadServlet(name);
				loaders.remove(path);
				loader = new ServletLoader(path);
				loaders.put(path, loader);
			}	
		}	
		return loader;
	}

    // Construct a request and response and send it off to the servlet.
    private void execute() throws Exception, NotFoundException
    {
        Servlet servlet;
        NetappRequest req = null;
        NetappResponse resp = null;
		String name;

		// For URIs without a name segment this is the placeholder set by parse_uri.
		name = getServletName();

		// Sets the loader field that getServlet reads.
		loader = getLoader(getRealPath("/servlets"), name);
        try {
            servlet = getServlet(name);
            if (servlet == null) 
			{
                // run turns this into a 404 response.
                throw new NotFoundException("servlet " + name + " not found");
            }
            req = (NetappRequest) reqPool.alloc();
            req.init(this);
            resp = (NetappResponse) resPool.alloc();
            resp.init(this);
            
            resp.setStatus(HTTP_OK);
            resp.setDateHeader("Date", System.currentTimeMillis());
            servlet.service(req, resp);
        }
        finally {
            // resp and req stay null when getServlet fails or returns null, so there is nothing to
            // return to the pools.
            if ( resp != null ) {
                resp.finish();
				resp.reset();
                resPool.free(resp);
            }
            if ( req != null ) {
				req.reset();
                reqPool.free(req);
            }
        }
    }

    // Load the servlet.
    public synchronized Servlet getServlet(String name) throws ServletException
    {
        Servlet sErv;
		String code, init;

		// A servlet.<name>.code entry redirects the request name to another class. For example,
		// servlet.foo.code=Bar loads Bar with a config named Bar. initArgs is null when the key is
		// absent.
		code = servletProps.getProperty("servlet." + name + ".code");
		init = servletProps.getProperty("servlet." + name + ".initArgs");
		if (code == null)
		{
			sErv = loader.loadServlet(name, 
				new NetappServletConfig(this, name, init));
		}
		else
		{
			sErv = loader.loadServlet(code, 
				new NetappServletConfig(this, code, init));
		}

        return sErv;
    }

	/**
	 * Returns true whether or not a loader was cached for root/name.
	 */
	public static synchronized boolean unloadServlet(String root, 
		String name)
	{
		ServletLoader loader;
		String path;

		path = root + "/" + name;
		loader = (ServletLoader) loaders.get(path);
		if (loader == null)
			return true;

		loader.unloadServlet(name);
		loaders.remove(path);
		return true;
	}

    /**
     * Used for servlets named inside SSI pages: it skips the property lookup, passes args
     * directly, and replaces the loader field.
     */
    Servlet SSIservlet(String serv, String args) throws ServletException
	{
        Servlet sErv;

		loader = getLoader(getRealPath("/servlets"), serv);
		sErv = loader.loadServlet(serv, 
			new NetappServletConfig(this, serv, args));
        return sErv;
	}

	public String getHeader(String name)
	{
		// Linear search that ignores case; the first match wins and null means the header is
		// absent.
		for (int i = 0; i < header_names.size(); i++)
		{
			String nam = (String) header_names.elementAt(i);
			if (nam.equalsIgnoreCase(name))
			{
				return (String) header_values.elementAt(i);
			}
		}
		return null;
	}

    public InputStream getInputStream() throws IOException 
	{
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException
	{
        return socket.getOutputStream();
    }

    public String getMethod() 
	{
        return method;
    }

    public Enumeration getServlets() 
	{
        // Keyed by the servlet object itself, so a servlet reported by several loaders appears
        // once.
        Hashtable loadedServlets = new Hashtable();
        Enumeration servlets;
        Servlet servlet;

        // Put all loaders' servlets in a single big hash.
        for (Enumeration loads = loaders.elements(); loads.hasMoreElements(); ) 
		{
            ServletLoader loader = (ServletLoader) loads.nextElement();
            servlets = loader.getServlets();
            while ( servlets.hasMoreElements() ) 
			{
                servlet = (Servlet) servlets.nextElement();
                loadedServlets.put(servlet, servlet);
            }
        }
        return loadedServlets.elements();
    }

    /**
     * The native method resolves path against root_dir.
     */
    public String getRealPath(String path) 
			{ return getRealPath0 (root_dir, path); }
    private native String getRealPath0(String root, String path);

    public String getMimeType(String url) 
	{
        // Guesses from the file name; any name it cannot match yields text/plain.
        String mt = URLConnection.guessContentTypeFromName(url);
        if (mt != null)
            return mt;
		else
			return "text/plain";
    }

    // Returns the server type.
    public String getServerInfo() { return "Network Appliance ONTAP/4.x"; }

    // Logs a message.
    public void log(String msg) { System.err.println("[Servlet Log] " + msg); }

    // No attributes are supported; always returns null.
    public Object getAttribute(String name) { return null; }

    // The rest of the servlet API's ServletContext: no attributes, init
    // parameters, dispatchers or resources.
    public Enumeration getAttributeNames() { return new Vector().elements(); }
    public void setAttribute(String name, Object object) { }
    public void removeAttribute(String name) { }
    public ServletContext getContext(String uripath) { return null; }
    public String getInitParameter(String name) { return null; }
    public Enumeration getInitParameterNames() { return new Vector().elements(); }
    public int getMajorVersion() { return 2; }
    public int getMinorVersion() { return 2; }
    public RequestDispatcher getNamedDispatcher(String name) { return null; }
    public RequestDispatcher getRequestDispatcher(String path) { return null; }
    public URL getResource(String path) { return null; }
    public InputStream getResourceAsStream(String path) { return null; }
    public Enumeration getServletNames() { return new Vector().elements(); }
    /**
     * Delegates to log(String, Throwable), which logs t.toString() and no stack trace.
     */
    public void log(Exception e, String msg) { log(msg, e); }
    public void log(String msg, Throwable t) { log(msg + ": " + t); }

    // Internal accessor methods, only for use by our servlet package.
    String getScheme() { return scheme; }
    String getPort() { return port; }
    String getPathInfo() { return path_info; }
    String getTranslatedPath() { return translated_path; }
    String getQueryString() { return query_string; }
	String getRequestURI() { return uri; }
    /**
     * For example, /servlets + / + Foo; for SSI pages it is /etc/java/netapp.servlet.SSIparser.
     */
    String getServletPath() { return servlet_path + "/" + servlet_name; }
	String getServletName() { return servlet_name; }
    String getProtocol() { return protocol; }
	int getRemoteAddr() { return client; }
	private native void accessLog(int status);

    // URI format is:  /servlet-path/servlet-name/path-info?query-string
    private void parse_uri(String s) 
	{
        // Trace for /servlets/Foo/a/b?x=1: query_string is x=1 and s becomes /servlets/Foo/a/b.
        // Next i=9, so servlet_path=/servlets; then i2=10 and i=13, so servlet_name=Foo.
        // path_info=a/b, with no leading slash.
        int i, i2;

        // All query-string args are stripped.
        if ( (i = s.indexOf("?")) != -1) 
		{
            query_string = s.substring(i+1);
            s = s.substring(0, i);
        }
      
        // Pull servlet-path out of path.
        i2 = 0;
        i = s.indexOf("/", i2+1);
        // With no second slash, as in /servlets, only the placeholder name is set and servlet_path
        // stays null.
        if ( i < 0 ) 
		{
            servlet_name = "NoServletNameProvided";
            return;
        }
        servlet_path = s.substring(i2, i);

        // Pull servlet-name out of path.
        i2 += servlet_path.length() + 1;
        i = s.indexOf("/", i2);
        if ( i != -1 ) 
		{
            servlet_name = s.substring(i2, i);
            path_info = s.substring(i2+servlet_name.length()+1);
        }
        else
            servlet_name = s.substring(i2);
    }
}
