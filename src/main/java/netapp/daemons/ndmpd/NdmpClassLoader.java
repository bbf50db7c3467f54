package netapp.daemons.ndmpd;

import java.lang.reflect.Method;
import java.util.StringTokenizer;

import netapp.util.ONTAP;
import netapp.util.SimpleLoader;

//
// send ndmpd admin requests like 'ndmpd on'
// to the right host (self or partner) depending
// on which host was cluster failed.
//

public final class NdmpClassLoader extends Thread {
 
/**
 * Loader over the class path with "classes.zip" entries removed. It is used when the command must
 * go to the partner.
 */
private static SimpleLoader partnerClassLoader = new SimpleLoader(classPath());
// keep a thread running so the JVM does not exit
// for lack of active threads
private static NdmpClassLoader classLoaderThread = new NdmpClassLoader();
 

/**
 * Starts itself on construction. The static field creates one instance when the class is loaded.
 */
NdmpClassLoader( ) {
	super("ndmpdclassloader");
	start();
}

	/**
	 * Splits on ':' and drops entries containing "classes.zip", leaving a trailing ':'. For
	 * example, "a.jar:classes.zip:b" gives "a.jar:b:". Any exception, such as an unset property,
	 * returns null.
	 */
	private static String classPath() {
	try {
	String classPath = System.getProperty("java.class.path");
	StringBuffer filtered = new StringBuffer(classPath.length());

	for (StringTokenizer st = new StringTokenizer(classPath, ":");
			st.hasMoreTokens();) {
		String path = st.nextToken();
		if (path.indexOf("classes.zip") != -1) continue;
		filtered.append(path);
		filtered.append(':');
	}
	return filtered.toString();
	} catch(Exception e) {
	return null;
	}
	}



public static void main(String args[]) {


	// When isCfLocalHost() is true, the command runs directly. Otherwise NdmpAdmin.main is invoked
	// by reflection through partnerClassLoader.
	if (ONTAP.isCfLocalHost()) {
		NdmpAdmin.main(args);
		return;
	}
	// need to send to partner
	try {
	final Class classPar[] = new Class[1];
	final Object argObj[] = new Object[1];
	Class c = partnerClassLoader.loadClass("netapp.daemons.ndmpd.NdmpAdmin");
	// The parameter type for main(String[]) is looked up through the same loader.
	classPar[0] = partnerClassLoader.loadClass("[Ljava.lang.String;");
	Method m = c.getMethod("main", classPar);
	argObj[0] = args;

	m.invoke(null, argObj);
	// after killall the partner gets a fresh class loader
	if (args != null && args[0].equals("killall")) {
		partnerClassLoader = new SimpleLoader(classPath());
	}
	} catch (ClassNotFoundException e) {
		System.err.println("No such class: netapp.daemons.ndmpd.NdmpAdmin");
	} catch (Exception e) {
		System.err.println("Exception: "+e+":"+e.getMessage());
		e.printStackTrace();
	}

}

/**
 * Sleeps in a loop so the thread stays alive. Any interrupt ends it.
 */
public void run() {
	try {
	while(true) 
		Thread.sleep(100000000);
	} catch (Exception e) { }
}
}
