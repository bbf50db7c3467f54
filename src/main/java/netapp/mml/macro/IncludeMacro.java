package netapp.mml.macro;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import netapp.mml.Macro;
import netapp.mml.Parser;
import netapp.mml.SearchPath;
import netapp.util.NestedPairs;
import netapp.util.Pairs;

/**
* Include external file.
* Used to bring in additional definitions that may not have been
* included in the current MML. The file is looked up on "mml.searchPath".
* 
* "file" names the file to be included
* "format" can specify what string format is to be used.
* Default format is mml (use the MML parser).
* If the file has a ".nv" extension or the format is "nv", the file is read
* as name=value lines.
*/
public class IncludeMacro extends Macro {

    public IncludeMacro() {
        super("include", false);
    }

    @Override
    public void expand(Parser parser, NestedPairs tagPairs, Writer writer)
        throws IOException
    {
        String filename = tagPairs.getNoRecursion("file");
        String format   = tagPairs.getNoRecursion("format");
        // Read with get, unlike the tag's attributes, which use getNoRecursion.
        SearchPath searchPath = new SearchPath(tagPairs.get("mml.searchPath"));
        Reader  inputReader = null;    // Handle to the open file.

        if (format == null)
            format = "mml";
        if (filename != null) {
            try {
                inputReader = searchPath.findFileReader(filename);
                // The ".nv" extension takes precedence, so format="mml" cannot force MML parsing
                // of a .nv file. Both paths write into tagPairs.parent(), not the include tag's
                // own pairs.
                if (filename.endsWith(".nv") || "nv".equals(format)) 
                    includePairs(parser, tagPairs.parent(), inputReader);
                else
                    parser.expand(inputReader, tagPairs.parent(), writer);
            } catch(FileNotFoundException e) {
                // A missing file leaves an HTML comment in the output; other IOExceptions
                // propagate. If the file was opened, finally still closes the reader.
                writer.write("<!-- File " + filename + " not found. -->");
                return;
            } finally {
                if (inputReader != null)
                    inputReader.close();
            }
        }
    }

    /** Include name/value lines as Pairs.
    * Values are passed through parser.expandToString(); a line without a
    * value sets the name to "1", an empty line is skipped.
    */
    public static void includePairs(Parser parser, Pairs pairs, Reader r)
        throws IOException
    {
        BufferedReader  br = new BufferedReader(r);
        String          s = null;

        try {
            while (true) {
                if ((s = br.readLine()) == null)
                    break;
                // Splitting on '=' drops empty tokens. "a=b=c" sets a to "b", "=x" sets x to "1",
                // and a line of only '=' is skipped.
                StringTokenizer st = new StringTokenizer(s, "=", false);
                if (!st.hasMoreTokens())
                    continue;
                String name = st.nextToken();
                String value;
                try {
                    value = st.nextToken();
                } catch(Exception e) {
                    value = "1";
                }
                // Each value is expanded against pairs that already hold the earlier lines.
                pairs.set(name, parser.expandToString(value, pairs));
            }
        } catch(NoSuchElementException e) {
        }
    }
}
