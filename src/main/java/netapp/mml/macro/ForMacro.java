package netapp.mml.macro;

import java.io.IOException;
import java.io.Writer;
import java.util.StringTokenizer;

import netapp.mml.Macro;
import netapp.mml.Parser;
import netapp.util.NestedPairs;
import netapp.util.Pairs;

/**
* The <for> macro.
*
* <p> The "for" macro can be used to apply the contents to a series
* of items. "for" can step through one set of items
* and at the same time through a second set.
*<p> Attributes for the "for" macro which influence its behavior.
* <ul>
* <li> in: items whose values to step through
* <li> in2: optional second set of items.
* <li> index2: optional second loop index variable name
* <li> index: name of variable (default is "_")
* <li> separator: separator used to delimit loop items (default is " ")
* </ul>
*<p> Contents is the text expanded once for each item.
* Each iteration has nested pairs on top of the tagPairs with the index set
* to the next item.
*/
public class ForMacro extends Macro {
    public ForMacro() {
        super("for", true);
    }

    @Override
    public void expand(Parser parser, NestedPairs tagPairs, Writer writer)
        throws IOException
    {
        String contents = tagPairs.getNoRecursion("contents");

        if (contents != null) {
            String index = tagPairs.getNoRecursion("index", "_");
            String index2 = tagPairs.getNoRecursion("index2");
            String in = tagPairs.getNoRecursion("in", "");
            String in2 = tagPairs.getNoRecursion("in2", "");
            String sep = tagPairs.getNoRecursion("separator", " ");
            // Every character of the separator is a delimiter, and empty items are skipped: "a,,b"
            // with "," gives two iterations. An empty "in" gives none.
            StringTokenizer st = new StringTokenizer(in, sep);
            StringTokenizer st2 = new StringTokenizer(in2, sep);

            Pairs loopPairs;
            while(st.hasMoreTokens()) {
                String v = st.nextToken();
                // "in" alone sets the number of iterations. When "in2" is shorter the index2
                // variable gets "", and extra "in2" items are ignored.
                String v2 = st2.hasMoreTokens() ? st2.nextToken() : "";

                // A new layer over tagPairs each iteration, so the index values are set there and
                // not on tagPairs itself.
                loopPairs = new NestedPairs(tagPairs);
                loopPairs.set(index, v);
                if (index2 != null)
                    loopPairs.set(index2, v2);
                parser.expand(contents, loopPairs, writer);
            }
        }
    }
}
