/*
 * Forwards the command-line arguments to the main method of a class loaded by name through a
 * SimpleLoader over a colon-separated list of zip paths. If the class is not found, it prints that
 * SecureAdmin is not installed. Other failures are printed, including exceptions thrown inside the
 * forwarded main.
 */
package netapp.cmds;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import netapp.util.SimpleLoader;

public class SecureAdmin {

    //
    // If SecureAdmin is installed, forward command to SecureAdmin
    // main().
    //
    public static void main (String[] argv) {
        String sa_class = "netapp.secureadmin.cmds.SecureAdmin";
        String sa_canon_path =
            "/etc/java/secureadmin.zip:"+
            "/etc/java/jsafe.zip:"+
            "/etc/java/phaos.zip:"+
            "/etc/java/crysec.zip";
        try {
            Class[] mainSignature = new Class[1];
            Object[] mainArgs = new Object[1];
            ClassLoader zs_loader = new SimpleLoader(sa_canon_path, false);
            Class main_class = zs_loader.loadClass(sa_class);
            // The String[] class is loaded through the same loader to build the main signature.
            mainSignature[0] = zs_loader.loadClass("[Ljava.lang.String;");
            Method main_method =
                main_class.getMethod("main", mainSignature);
            mainArgs[0] = argv;
            // The receiver is null because main is static. argv is wrapped in an array so it
            // arrives as main's single parameter.
            main_method.invoke(null, mainArgs);
        } catch( ClassNotFoundException e ) {
            System.err.println("SecureAdmin not installed.");
        } catch( Exception ex ) {
            Throwable ee = ex;
            // Unwraps the reflection wrapper so the message shows what the forwarded main actually
            // threw.
            if( ee instanceof InvocationTargetException ) {
                InvocationTargetException tex =
                    (InvocationTargetException)ee;
                ee = tex.getTargetException();
            }
            System.err.println(sa_class+" Exception: "+ee+": "+ee.getMessage());
        }
    }

}
