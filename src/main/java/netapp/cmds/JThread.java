/*
 * Thread that runs a Java command. The constructor takes the class name from argv[0] and its
 * arguments from argv[1] up to eofset. run loads the class through a SimpleLoader rooted at
 * AppPath and invokes its static main with those arguments.
 */
package netapp.cmds;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import netapp.util.SimpleLoader;

// class JThread: The Thread that runs each Java command

class JThread extends Thread {

  public JThread(ThreadGroup group, String argv[], int eofset, String AppPath) {
    super(group, argv[0]);
    java_class = argv[0];

    // Build command line for main
    java_args = new String[eofset-1];
    this.AppPath = AppPath;
    for (int i = 1; i < eofset; i++)
      java_args[i-1] = argv[i];
  }   

  public void run() {
    try {

      Class ClsArgs[] = new Class[1];
      Object ObjArgs[] = new Object[1];
      ClassLoader loader = new SimpleLoader(AppPath, jsh.Debug);

      // The parameter type String[] is looked up through the same loader so that getMethod matches
      // main(String[]).
      Method method = loader.loadClass(java_class).getMethod("main",
            ClsArgs[0] = loader.loadClass ("[Ljava.lang.String;"));
      ObjArgs[0] = java_args;
      method.invoke (null, ObjArgs);

    } catch (ClassNotFoundException e) {
      // Short-hand: assume that un-prefixed commands are actually in netapp.cmds
      if (!java_class.startsWith("netapp.cmds.")) {
        java_class = ("netapp.cmds."+java_class);
        // Retries with the netapp.cmds prefix; the prefixed name then fails the check, so the
        // recursion stops after one step.
        run();
        return;
      }
      System.err.println("No such class: " + java_class);
    } catch (Throwable e) {
      // Unwraps the exception thrown inside main so the report shows the command's own error.
      if (e instanceof InvocationTargetException)
        e = ((InvocationTargetException) e).getTargetException();
      System.err.println(java_class + " Exception: " + e + ": " + e.getMessage());
      e.printStackTrace();
    }
  }

  private String java_class;
  private String java_args[];
  private String AppPath;
}
