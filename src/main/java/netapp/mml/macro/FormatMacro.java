package netapp.mml.macro;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import netapp.mml.Macro;
import netapp.mml.Parser;
import netapp.mml.StringParser;
import netapp.util.NestedPairs;

/** Format numbers for output.
* The expanded "value" is formatted with the DecimalFormat "pattern";
* values that are not numbers are formatted as 0.
*/
public class FormatMacro extends Macro {
    public FormatMacro() {
        super("format", false);
    }

    @Override
    public void expand(Parser parser, NestedPairs tagPairs, Writer writer)
        throws IOException
    {
        String format = tagPairs.getNoRecursion("pattern", "");
        String type = tagPairs.getNoRecursion("type", "number");
        // Only "value" is expanded; the pattern is used as written. A missing value formats as 0.
        String val  = parser.expandToString(tagPairs.getNoRecursion("value", "0"), tagPairs);
        StringBuffer	buf = new StringBuffer();
        // An invalid pattern makes DecimalFormat throw IllegalArgumentException out of expand.
        NumberFormat    nf = new DecimalFormat(format);
        double          num;
        
        // Any parse failure, including an empty expansion, formats as 0. With pattern "0.00",
        // "3.14159" writes "3.14" and "abc" writes "0.00".
        try {
            num = new Double(val);
        } catch(Exception e) {
            num = 0.0;
        }
        writer.write(nf.format(num));
    }

    /** Do one print format.
    * Writes the argument; the format specifier is ignored.
    */
    private static void doOnePrintf(Parser parser, String str, String arg, Writer writer)
        throws IOException
    {
        writer.write(arg);
    }

    /** Do printf variable replacement.
    * Scan the string and replace %s, %d and %f with the corresponding argument.
    * "%%" is written as "%".
    *<p> Argument numbers in the form arg1, arg2, etc. are used
    * to reference the values supplied.
    *<p> All modifiers are simply stripped off and ignored.
    */
    public static void doPrintf(Parser parser, String in, NestedPairs tagPairs, Writer writer)
        throws IOException
    {
        StringParser    parser2 = new StringParser(new StringReader(in));
        int             arg = 0;

        // Each pass copies the text before the next '%'. Reaching end of input ends the loop.
        while (true) {
            writer.write(parser2.advanceTo("%"));
            if (parser2.peekChar() == -1)
                break;
            parser2.nextChar();
            // "%%" writes one '%' and uses no argument.
            if (parser2.peekChar() == '%') {
                parser2.nextChar();
                writer.write("%");
                continue;
            }

            // Modifiers up to the conversion letter are collected. Arguments are numbered from 1
            // in order of appearance, so "%5.2f and %s" uses arg1 then arg2.
            String mod = parser2.advanceTo("dfs");
            arg++;
            String a = parser.expandToString(tagPairs.getNoRecursion("arg" + Integer.toString(arg)), tagPairs);

            doOnePrintf(parser, mod + (char)parser2.nextChar(), a, writer);
        }
    }
}
