package netapp.mml.macro;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;

import netapp.mml.Macro;
import netapp.mml.Parser;
import netapp.mml.Tokenizer;
import netapp.util.NestedPairs;

/** Conditional output.
* If the expanded "condition" attribute is non-empty, the "If Yes" branch of
* the contents (aka body) is included in the expansion, else the "IfNo" branch.
* IfNo: If the body contains the tag "else" then the text preceding it is the
* "If Yes" branch and the text following is the "IfNo" branch. If no else is given,
* then the If Yes branch is taken to be all of it.
* IfYes: Contents are reexamined for more embedded if macros.
*/
public class IfMacro extends Macro {
    /**
     * Holds the two raw halves of the body. Neither is expanded here.
     */
    private class Branches {
        public String m_ifyes;
        public String m_ifno;

        public Branches(String yes, String no) {
            m_ifyes = yes;
            m_ifno = no;
        }
    }

    public IfMacro() {
        super("if", true);
    }

    /** Run the if macro. */
    @Override
    public void expand(Parser parser, NestedPairs tagPairs, Writer writer)
        throws IOException
    {
        String contents = tagPairs.getNoRecursion("contents", "");
        String condition = tagPairs.getNoRecursion("condition");
        // The body is split before the condition is expanded, and only the chosen branch is
        // expanded, so macros in the other branch never run.
        Branches b = parseToUnnestedElse(parser, contents);
        
        // If the condition is true, get the if-yes part.
        // If false, get the if-no part.
        condition = parser.expandToString(condition, tagPairs);
        // A null or empty expansion takes the else branch. Any other text, including "0" or
        // "false", takes the yes branch.
        if (condition != null && condition.length() != 0)
            parser.expand(b.m_ifyes, tagPairs, writer);
        else
            parser.expand(b.m_ifno, tagPairs, writer);
    }

    /** Parse enclosed text into ifyes and ifno parts.
    * <p> A tag-by-tag analysis is made so that nested "if" macros are
    * matched. Only an "<else" occurring at nesting level 0 is accepted.
    *<p> The resulting notions of ifyes and ifno are just what is recorded. No
    * further interpretation is given; nested ifs will be scanned the
    * next time around.
    */
    private Branches parseToUnnestedElse(Parser parser, String in)
    {
        Tokenizer tokenizer = new Tokenizer(new StringReader(in), parser.m_table);
        StringBuffer yes = new StringBuffer(32);
        // Counts open nested if tags, so an <else inside them stays in the yes text.
        int level = 0;
        String s = "";

        while (true) {
            switch (tokenizer.nextToken()) {
            case Tokenizer.BEGTAG:   // start of a macro
                s = tokenizer.tagName;
                if (s != null) {
                    // A self-closing <if .../> has no end tag, so it must not raise the level.
                    if (s.equalsIgnoreCase("if") && !tokenizer.strippedValue.endsWith("/"))
                        level++;
                }
                yes.append(tokenizer.rawValue);
                break;

            case Tokenizer.ENDTAG:   // end of a macro
                s = tokenizer.tagName;
                if (s != null && s.equalsIgnoreCase("if")) {
                    // Held at 0 so a stray </if> cannot push the level negative and hide a later
                    // top-level else.
                    if (level > 0)
                        level--;
                }
                yes.append(tokenizer.rawValue);
                break;

            case Tokenizer.TEXT:
            case Tokenizer.VARIABLE:
                s = tokenizer.rawValue;
                // The else tag arrives as a TEXT or VARIABLE token whose raw value is "<else",
                // matched ignoring case.
                if (s.equalsIgnoreCase("<else") && level == 0) {
                    // Skips the one character after "<else", the '>' of a plain <else>. The rest
                    // is taken verbatim as the no branch.
                    tokenizer.nextChar();
                    String no = tokenizer.advanceTo("\0");
                    return new Branches(yes.toString(), no);
                } else
                    yes.append(s);
                break;

            case Tokenizer.EOF:   // end of input
                // With no top-level else, the whole body is the yes branch and the no branch is
                // empty.
                return new Branches(yes.toString(), "");

            default:
                break;
            }
        }
    }
}
