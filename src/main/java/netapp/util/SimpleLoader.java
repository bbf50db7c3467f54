package netapp.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SimpleLoader extends ClassLoader {

	private boolean debug=false;
	private Hashtable zipFiles=new Hashtable();
	Object[] NetappSigners=new Object[1];
	private String app_path;

	public SimpleLoader(String path) {
		this(path,false);
	}

	public SimpleLoader(String path,boolean enable_debug) {
		app_path=path;
		debug=enable_debug;
	}
	// This bit gets called by the default loadClass 
	// Classes whose names contain "java." or "sun." always come from the system loader
	protected Class loadClass(String name, boolean resolve)
	throws ClassNotFoundException {
		// First check if it's already been loaded
		Class result=findLoadedClass(name);
		if (result!=null) {
			if (debug) System.out.println("SimpleLoader: "+app_path+" ["+name+"] Loaded");
			return result;
		}

		// Array classes, such as "[Ljava.lang.String;", come from their element's loader
		if (name.startsWith("[")) return Class.forName(name, false, this);

		// Next, check if it is a system-class (incl Loader exclusions)
		if (name.indexOf("java.")!=-1 || name.indexOf("sun.")!=-1) {
			if (debug) System.out.println("SimpleLoader: "+app_path+" ["+name+"] System Class");
			return findSystemClass(name);
		}
		// Try to load it as a Local class
		try {
			// Any other name is taken from the path first, then from the system loader if not
			// found.
			byte[] data = LoadLocal(name);
			result=defineClass(data,0,data.length);
			if (resolve) resolveClass(result);
			setSigners(result,NetappSigners);
			if (debug) System.out.println("SimpleLoader: "+app_path+" ["+name+"] Local Copy");
			return result;
		}
		catch (ClassNotFoundException e){}
		// Check if it's a system-class after all
		if (debug) System.out.println("SimpleLoader: "+app_path+" ["+name+"] System Class");
		return findSystemClass(name);
	}


	/**
	 * Tokens ending in ".zip" are opened once and kept in zipFiles. Any other token is used as a
	 * directory root.
	 */
	private byte[] LoadLocal(String classname)
	throws ClassNotFoundException {
		if (app_path==null) throw new ClassNotFoundException();
		// Replace all dots with slashes
		String name=classname.replace('.','/');
		StringTokenizer st=new StringTokenizer(app_path,":");
		while (st.hasMoreTokens()) {
			String path=st.nextToken();
			try {
				InputStream is=null;
				ZipFile zf=null;
				if (path.endsWith(".zip")) {
					try {
						zf=(ZipFile)zipFiles.get(path);
						if (zf==null) {
							zf=new ZipFile(path);
							zipFiles.put(path,zf);
						}
						ZipEntry ze=zf.getEntry(name+".class");
						if (ze!=null) {
							is=zf.getInputStream(ze);
							byte[] data = new byte[(int) ze.getSize()];
							new DataInputStream(is).readFully(data);
							is.close();
							// The zip file stays open in the cache until finalize
							return data;
						}
					} catch (Exception e) {
						// A failure in one archive moves on to the next token.
						continue;
					}
				} else {
					File f=new File(path,name+".class");
					if (f.exists()) {
						FileInputStream fis=new FileInputStream(f);
						byte[] data = new byte[(int) f.length()];
						fis.read(data);
						fis.close();
						return data;
					}
				}
			} catch (Exception e){}
		}
		throw new ClassNotFoundException();
	}

	/**
	 * Closes every cached archive. Errors on close are ignored.
	 */
	public void finalize() throws Throwable {
		Enumeration e=zipFiles.elements();
		while (e.hasMoreElements()) {
			ZipFile zf=(ZipFile)e.nextElement();
			try { 
				if (debug) System.err.println("SimpleLoader: finalize -"+zf.getName());
				zf.close(); 
			} catch (Exception ee){}
		}
	}

}
