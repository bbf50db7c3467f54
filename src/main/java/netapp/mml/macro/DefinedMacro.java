package netapp.mml.macro;

import java.io.IOException;
import java.io.Writer;

import netapp.mml.Macro;
import netapp.mml.Parser;
import netapp.util.NestedPairs;

/**
 * A macro created by <define>. Each use expands the stored MML text in the caller's pairs.
 */
public class DefinedMacro extends Macro {
    private String m_value;

    /** Create a new defined macro.
    * Sets the replacement value and initializes the superclass to the
    * right name.
    */
    public DefinedMacro(String name, String value) {
        super(name, true);
        m_value = value;
    }

    /** Run the macro.
    * Replaces macro with defined MML text.
    */
    @Override
    public void expand(Parser parser, NestedPairs tagPairs, Writer writer) throws IOException {
        String contents = tagPairs.getNoRecursion("contents");

        // The caller's body is expanded first and stored back as "contents", so the stored text
        // sees the already-expanded body.
        if (contents != null)
            tagPairs.set("contents", parser.expandToString(contents, tagPairs));
        if (m_value != null)
            parser.expand(m_value, tagPairs, writer);
    }
}
