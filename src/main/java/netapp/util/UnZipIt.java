package netapp.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletOutputStream;

import netapp.io.waflFile;

/**
 * This handy class, and the accompanying main() method, can be used
 * to list the contents of a ZIP file, or to extract all files
 * contained in the archive.
 *
 *
 */
public class UnZipIt {
   /**
    * Entries under this prefix are skipped by unzipit, and extractManifest looks here for
    * MANIFEST.NA.
    */
   public static final String META_NA = "META-NA/";
   public static final String MANIFEST_NA = "MANIFEST.NA";

   private ServletOutputStream out;
   private int sofar;
   private InputStream in;
   private int contleng;


/**
 * Extracts all the files from a ZIP file.
 *
 * Extracts all the files from the zip file named in
 * <I>fname</I>. This method assumes that <I>fname</I>
 * already exists. If the entries in the zip file contain
 * subdirectories, the subdirectories are created.
 *
 * @param fname Name of ZIP file.
 *
 * @return Vector of file names, which are valid for File objects
 * read locally in the JVM.
 *
 * @exception java.io.IOException if problems extracting files.
 *
 */
   public static Vector unzipit(String fname)
      throws java.io.IOException
   {
      return unzipit(fname, true);
   }

   public static Vector unzipit(String fname,
                                boolean preserve)
      throws java.io.IOException
   {
      return unzipit(fname, preserve, "/");
   }

/**
 * Calls unzipit(fname,preserve,reldir,null,null)
 */
   public static Vector unzipit(String fname,
                                boolean preserve,
                                String reldir)
      throws java.io.IOException
   {
      return unzipit(fname, preserve, reldir, null, null);
   }

/**
 * Extracts all the files from a ZIP file.
 *
 * Extracts all the files from the zip file named in
 * <I>fname</I>. This method assumes that <I>fname</I>
 * already exists. If the entries in the zip file contain
 * subdirectories, the subdirectories are created.
 *
 * The whole idea of a <I>detourlist</I> and <I>detourloc</I>
 * is to make it a little easier on the user in some cases. If
 * the user is planning on providing a relative class path at
 * some point after unzipping, the files listed in <I>detourfiles</I>
 * will need to be referred to as <I>filename.detourloc</I> instead of
 * just <I>filename</I>.
 *
 * @param fname Filename of the .zip file.
 *
 * @param preserve If true, extracted files and directories are given
 *                 owner 0, group 0 and default permissions.
 *
 * @param detourlist List of file names whose names will be changed
 *                   to detourfile.detoursuffix whenever the files are
 *                   created.
 *
 * @exception java.io.IOException if problems happen while reading zip,
 *            or an entry would be placed outside reldir.
 *
 */
   public static Vector unzipit(String fname,
                                boolean preserve,
                                String reldir,
                                Vector detourlist,
                                String detoursuffix)
      throws java.io.IOException
   {
      // Holds each entry's path after the reldir prefix is added but before any detour suffix is
      // appended.
      Vector rets = new Vector();
      ZipEntry ze;
      String metaInf = "META-INF/";

      if (reldir == null) {
         throw new IOException("reldir==null in unzipit!?");
      }

      // for converting this zipfile to a detour zipfile
      boolean dtflag = (detourlist != null && detourlist.size() > 0);
      Vector detours = null;
      if (dtflag) {
         // The list is cloned so the removals below do not change the caller's Vector. Each listed
         // name is renamed at most once, for its first matching entry.
         detours = (Vector)detourlist.clone();
         if (detoursuffix == null) {
            detoursuffix = "detour";
         }
      }

      File f = new File(fname);

      if (!f.isFile()) {
         throw new IOException("Can't read path="+fname);
      }
      FileInputStream raw = new FileInputStream(f);
      ZipInputStream zin = new ZipInputStream(raw);

      // iterate over all the elements of zip
      int num=0;
      while (true) {
         try {
            // Any failure reading the next entry closes the stream and is rethrown as IOException.
            ze = zin.getNextEntry();
         } catch (Exception e) {
            zin.close();
            throw new IOException("Exception trying to read zip: "+
                                  e.getMessage());
         }
         if (ze == null) {
            break;
         }

         String path = ze.getName();

         // META-INF and META-NA entries are neither extracted nor returned.
         if (path.startsWith(metaInf)
             || path.startsWith(META_NA))
         {
            zin.closeEntry();
            continue;
         }
         // Strips the trailing slash so a directory entry names the directory itself.
         if (path.endsWith("/")) // trailing delimiter?
            path = path.substring(0, path.length()-1); //strip it off

         // relative paths are placed under reldir
	 if(path.charAt(0) != '/')
            path = reldir + File.separator + path;

         // and no entry is placed outside reldir
         if (!Paths.get(path).normalize().startsWith(Paths.get(reldir).normalize())) {
            zin.close();
            throw new IOException("Entry outside of "+reldir+": "+ze.getName());
         }

         num++;
         rets.addElement(path);
         if (ze.isDirectory()) {
            doDirectory(path, preserve);
         } else {
            // see if this is a file we should rename
            if (dtflag && detours != null) {
               for (int h=0; h < detours.size(); h++) {
                  if (path.equals((String)detours.elementAt(h))) {
                     path += "."+detoursuffix;
                     detours.removeElementAt(h);
                     break;
                  }
               }
            }
            doFile(path, preserve, zin);
         }
         zin.closeEntry();
      }
      zin.close();

      return rets;
   }


   private static void doFile(String path,
                              boolean preserve,
                              ZipInputStream zin)
      throws IOException
   {
      int count;

      // get the directory part of the path
      String dirpath;
      String tmp = "";
      int lastslash;
      // Splits on '/', not File.separator. "/tmp/x/a/b.txt" gives "/tmp/x/a", and a name with no
      // '/' falls back to "/".
      if ((lastslash = path.lastIndexOf("/")) >=0) {
         tmp = path.substring(0,lastslash);
      }
      dirpath = tmp;

      // make the directory if "/" didn't come back
      if (dirpath.equals("")) {
         dirpath = "/";
      }

      try {
         File tmpf = new File(dirpath);
         tmpf.mkdirs();
      } catch (SecurityException e) {
         zin.close();
         throw new IOException("SecurityException trying to create "+
                               "directory: " + dirpath + " msg="+
                               e.getMessage());
      }

      // make an existing file writable before overwriting it
      waflFile fwf = new waflFile(path);
      // This runs whether or not preserve is set. An existing file gets owner 0:0 and mode 0644
      // before it is overwritten.
      if (fwf.exists()) {
         fwf.chown(0,0);
         fwf.chmod(0644);
      }

      // open a file
       byte[] b = new byte[4096];
      FileOutputStream fos = new FileOutputStream(path);
      while (true) {
         // read returns -1 at the end of the current entry, not the end of the archive.
         if ((count = zin.read(b, 0, b.length)) < 0) {
            break;
         }
         fos.write(b, 0, count);
      }
      fos.close();

      // default user & group for this file
      if (preserve) {
         waflFile gotit = new waflFile(path);
         gotit.chown(0,0);
         gotit.chmod(0644);
      }
   }

   private static void doDirectory(String path, boolean preserve)
      throws IOException
   {
      try {
         if (preserve) {
            waflFile dir = new waflFile(path);

            // make sure we're not overwriting a symlink
            dir.followLink = false;
            if (dir.isSymlink()) {
               waflFile del = new waflFile(path+".tobedeleted");
               dir.renameTo(new waflFile(path+".oldlink"));
            }

            // create it nicely in any case
            dir.mkdir();
            dir.chown(0,0);
            dir.chmod(0755);
         } else {
            // File.mkdir creates only the last level and returns false, without throwing, if it
            // already exists or fails.
            File tmpf = new File(path);
            tmpf.mkdir();
         }

      } catch (SecurityException e) {
         throw new IOException("SecurityException trying to create "+
                                 "directory: " + path + " msg="+
                                 e.getMessage());
      }
   }

/**
 * Loads the names of files contained in a ZIP file.
 *
 * @param fname Filename of zip file to read.
 *
 * @return Vector of String paths for file names and directories.
 *
 */
   public static Vector testZip(String fname)
      throws IOException
   {
      int count;
      ZipEntry ze;

      byte[] b = new byte[4096];
      File f = new File(fname);
      Vector rets = new Vector();

      // check readability
      if (!f.isFile()) {
         throw new IOException("Unable to read file "+fname);
      }

      FileInputStream in = new FileInputStream(f);
      ZipInputStream zin = new ZipInputStream(in);

      // read every entry through to verify the archive
      while (true) {
         if ((ze = zin.getNextEntry()) == null) {
            break;
         }
         String path = ze.getName();
         rets.addElement(path);
         if (!ze.isDirectory()) {
            while (true) {
               if ((count = zin.read(b, 0, b.length)) < 0) {
                  break;
               }
            }
         }
         zin.closeEntry();
      }

      zin.close();

      if (rets.isEmpty()) {
         throw new IOException(fname+" is not a .zip file.");
      }

      return rets;
   }

/**
 * Extracts a <A HREF="Pairs.html">Pairs</A> object from the
 * zip file.
 *
 * The manifest allows us to insert arbitrary settings into zips
 * to be used for various purposes. It looks like this:
 *
 * <PRE>
 * META-NA
 *   MANIFEST.NA
 * </PRE>
 *
 * The MANIFEST.NA must start with the line
 * '# MANIFEST 1.x'. After this each line is either
 * a comment, starting with #, or a line of assignment in
 * the form 'setting=value'. Everything after the first '='
 * is the value.
 *
 * @param the zip file to extract.
 *
 * @return a Pairs object.
 *
 * @exception IOException if MANIFEST.NA is not present or invalid.
 *
 */
   public static Pairs extractManifest(String zipname) throws IOException {
      ZipEntry ze;
      Pairs p = new Pairs();
      boolean seen = false;

      File f = new File(zipname);
      if (!f.isFile()) {
         throw new IOException("Unable to read the file "+zipname);
      }

      // unzip the zfile, ignore everything but the manifest
      FileInputStream raw = new FileInputStream(f);
      ZipInputStream zin = new ZipInputStream(raw);

      // first read the manifest
      while (!seen) {
         if ((ze = zin.getNextEntry()) == null) {
            break;
         }

         // is it the manifest?
         if (ze.getName().equals(META_NA+MANIFEST_NA)) {
            seen = true;

            // now read lines from the file
            BufferedReader br;
            String line;
            // Reads only the current entry's data through zin. The reader is not closed, since
            // closing it would close zin before closeEntry.
            br = new BufferedReader(new InputStreamReader(zin));

            // the first line must start with magic
            line = br.readLine();
            if (line == null || !line.startsWith("# MANIFEST 1.")) { //verify version
               zin.close();
               throw new IOException("MANIFEST.NA must start with "+
                                     "# MANIFEST 1.");
            }

            // the rest are key=value pairs
            while ((line = br.readLine()) != null) {
               // ignore comments
               if (line.startsWith("#")) {
                  continue;
               }

               // get the data
               String value = "";
               int eq;
               // Lines without '=' are ignored. The key is the text before the first '=',
               // untrimmed. "x=1=2" gives key "x" and value "1=2", and "x=" gives an empty value.
               if ((eq = line.indexOf("=")) >= 0) {
                  if (eq < line.length()-1) {
                     value = line.substring(eq+1);
                  }
                  p.set(line.substring(0, eq), value);
               }
            }
         }
         zin.closeEntry();
      }
      zin.close();

      if (!seen) {
         throw new IOException(META_NA+MANIFEST_NA+" is not found.");
      }

      return p;
   }

/**
 * Executed when invoked on the command line as a Java application.
 * Expects the filename of a zip file as argument; with -t the
 * archive is only listed, otherwise it is extracted.
 *
 * @param args Array of command line arguments.
 *
 */
   public static void main(String args[]) {
      Enumeration e;
      Vector rets;

      int argc=0;

      boolean t_flag=false;

      // All leading dash arguments are consumed and unknown ones are ignored. The first non-dash
      // argument is the zip file.
      while (args.length > argc && args[argc].startsWith("-")) {
         String arg = args[argc++];
         if (arg.equals("-t")) {
            t_flag = true;
         }
      }

      if (args.length - argc < 1) {
         System.err.println("usage: UnZipIt [-t] {zipfile}");
         System.exit(1);
      }

      String path = args[argc];
      try {
         if (t_flag) {
            rets = testZip(path);
         } else {
            // Extraction from the command line uses preserve false and reldir "/".
            rets = unzipit(path, false);
         }
         e = rets.elements();
         while (e.hasMoreElements()) {
            String fs = (String)e.nextElement();
            System.out.println(fs);
         }
      } catch (IOException ioe) {
         System.err.println("IOException while unzipping: " +
                            ioe.getMessage());
         ioe.printStackTrace();
      }
   }

}
