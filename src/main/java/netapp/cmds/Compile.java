/*
 * Command-line front end to java.lang.Compiler. Given -on or -off it enables or disables the
 * compiler, given a path ending in .zip it asks it to compile each class listed in the archive,
 * and otherwise it treats the single argument as a class name.
 */
package netapp.cmds;

import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Compile {

  public static void main(String[] args) {

    if (args.length != 1) {
      usage();
      return;
    }
    if (args[0].equals("-on")) {
      Compiler.enable();
      return;
    }
    if (args[0].equals("-off")) {
      Compiler.disable();
      return;
    }
    if (args[0].endsWith(".zip")) {
      doZip(args[0]);
      return;
    }
    compile(args[0]);
  }

  private static void doZip(String path) {
    try (ZipFile f = new ZipFile(path)) {
      Enumeration i = f.entries();
      while (i.hasMoreElements()) {
        ZipEntry e = (ZipEntry)i.nextElement();
        String name = e.getName();
        // An entry path such as a/b/C.class is cut before .class and its slashes are turned into
        // dots, giving a.b.C.
        int t = name.indexOf(".class");
        if (t >= 0) {
          compile(name.substring(0,t).replace('/','.'));
        }
      }

    } catch (Exception e) {
      System.err.println("Shoot "+e);
    }
  }

  private static void usage() {
    System.err.println("usage: Compile <-on | -off | class-name | zip>");
  }

  private static void compile(String cls) {
    System.err.println("Compiling " + cls);
    try {
      // The class is loaded and initialized before compileClass is asked to compile it.
      Class x = Class.forName(cls);
      if (Compiler.compileClass(x) == false) 
        System.err.println("Could not compile " + cls);
    } catch (Exception e) {
      System.err.println("Could not file class " + cls);
    }
  }
}
