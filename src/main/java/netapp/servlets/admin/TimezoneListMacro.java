package netapp.servlets.admin;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

import netapp.mml.Macro;
import netapp.mml.Parser;
import netapp.util.NestedPairs;
import netapp.util.Registry;
import netapp.util.SortableVector;

/**
 * Builds the TimezoneList macro as an HTML select menu, with one option for each file found under
 * ZONEINFO_DIR.
 */
public class TimezoneListMacro extends Macro
{
    public static final String ZONEINFO_DIR = "/etc/zoneinfo";

    public TimezoneListMacro() { super("TimezoneList", true); }
    
    /**
     * Filename filter that returns true only for files
     *  (skips hidden entries)
     */
    public static FilenameFilter onlyFiles = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            // Dot-prefixed entries are skipped, so hidden files and directories never show up as
            // zones.
            if (name.startsWith(".")) return false;
            return new File(dir, name).isFile();
        }
    };

    /**
     * Filename filter that returns true only for directories
     *  (skips hidden entries)
     */
    public static FilenameFilter onlyDirectories = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            if (name.startsWith(".")) return false;
            return new File(dir, name).isDirectory();
        }
    };
    
    /**
     * Recursive function to walk the ZONEINFO dir and build up a list of timezones
     *  like America/Los_Angeles
     */
    private static void addTimezones(
            Vector timezones, 
            String basedir, 
            String prefix)
    {
        File dir = new File(basedir);
        // A missing or non-directory base adds nothing, so the menu comes out empty instead of
        // failing.
        if (dir==null || (!dir.isDirectory())) return;
        
        // find the files in this dir
        String[] files = dir.list(onlyFiles);
        for(int i=0; i < files.length; i++) {
            // The prefix holds the path relative to ZONEINFO_DIR, so file Los_Angeles in
            // subdirectory America becomes "America/Los_Angeles" where the separator is "/".
            timezones.addElement(prefix+files[i]);
        }
        
        // recurse on the subdirectories
        String[] subdirs = dir.list(onlyDirectories);
        for(int i=0; i < subdirs.length; i++) {
            // Both the path and the prefix grow by one directory per level, so nesting of any
            // depth is listed.
            addTimezones(timezones, 
                         basedir+File.separator+subdirs[i], 
                         prefix+subdirs[i]+File.separator);
        }
    }
    
    /**
     * Expander of the <TimezoneList> macro.  Generates an HTML 
     *  <SELECT> menu
     */
    public void expand(Parser parser, NestedPairs attrs, Writer out)
      throws IOException
    {
        String defaultTz = attrs.getNoRecursion("default");
        String varname = attrs.getNoRecursion("varname", "options.timezone");
        // The default comes from the attribute, then from the registry, then falls back to "GMT".
        // A registry error counts as unset.
        if (defaultTz==null) {
            try { defaultTz = Registry.get("options.timezone"); } 
            catch (Exception e) { defaultTz=null; }
            if (defaultTz==null) defaultTz = "GMT";
        }
            
        
        // find the available options
        SortableVector timezones = new SortableVector();
        addTimezones(timezones, ZONEINFO_DIR, "");
        // Sorted because dir.list gives no guaranteed order.
        timezones.sort();        

        // output each one in the menu
        out.write("<SELECT NAME=\""+varname+"\">\n");
        for(int i=0; i < timezones.size(); i++) {
            out.write("<OPTION ");
            String tz = (String)timezones.elementAt(i); 
            // Only an exact match with the relative path is marked SELECTED. If nothing matches,
            // no option is preselected.
            if (defaultTz.equals(tz)) out.write(" SELECTED=1 ");
            out.write(">"+tz+"\n");
        }
        out.write("</SELECT>\n");
    }

    // test driver
    public static void main(String[] args) {
        SortableVector timezones = new SortableVector();
        addTimezones(timezones, ZONEINFO_DIR, "");
        timezones.sort();        
        for(int i=0; i < timezones.size(); i++) {
            System.out.println((String)timezones.elementAt(i));
        }
    }
}
