/*
 * Expands a variable reference in two phases that share a NestedPairs of settings.
 * parse/parseString first split a spec string into entries such as name, subscript, separator,
 * operation, operand, pattern/operand pairs, format and iterop. expand later reads those entries
 * from the macro's own level with getNoRecursion and looks the variable up one level higher, in
 * the parent. It can then split and slice a value, or list the names under a prefix, format the
 * pieces and apply a transform. The result is either written out or stored with setVariable.
 */
package netapp.mml.macro;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Vector;

import netapp.mml.Macro;
import netapp.mml.MacroTable;
import netapp.mml.Parser;
import netapp.mml.StringParser;
import netapp.mml.Tokenizer;
import netapp.util.NestedPairs;
import netapp.util.Pairs;

public class VariableMacro extends Macro {

    /**
     * Both fields are overwritten at the start of every expand call and read by all the private
     * helpers, so those helpers only work while an expand call is under way.
     */
    private Parser m_parser;
    private NestedPairs m_pairs;

    public VariableMacro() {
        // Registers the macro under the name "variable".
        super("variable", false);
    }

    // Sets the variable in the nearest scope that already defines it,
    // otherwise in the given pairs.
    public static void setVariable(Pairs pairs, String name, String value) {
        // Walks the parent chain. Each NestedPairs level is checked with getNoRecursion, so only
        // entries defined on that level count. A plain Pairs level is checked with get and ends
        // the walk either way. Example: pairs→P→root with "x" defined only in P sets x in P. If
        // neither pairs nor its ancestors hold x, the value lands in pairs itself.
        Pairs original = pairs;

        Pairs tmp = pairs;
        while (tmp != null) {
            if (tmp instanceof NestedPairs) {
                NestedPairs pairs2 = (NestedPairs) tmp;
                if (pairs2.getNoRecursion(name) != null) {
                    original = tmp;
                    break;
                }
                // Reaching the root without a match falls back to the scope the caller passed in.
                if (pairs2.parent() == null) {
                    original = pairs;
                    break;
                }
                tmp = pairs2.parent();
            } else {
                if (tmp.get(name) != null) {
                    original = tmp;
                    break;
                }
                original = pairs;
                break;
            }
        }
        original.set(name, value);
    }

    /**
     * With truncate on, keeps only the part before the first period and returns null for a name
     * already recorded in names, adding new ones. Example: "a.b", "a.c", "d" gives "a", null, "d".
     * With truncate off, the name comes back unchanged and names is not touched.
     */
    private String truncateIfNecessary(Vector names, String name,
                        boolean truncate) {
        if (truncate) {
            int period = name.indexOf('.');
            if (period != -1) {
                String sname = name.substring(0, period);
                int index = names.contains(sname) ? 1 : 0;
                if (index != 0) {
                    return null;
                }
                name = sname;
            }
            if (names.contains(name)) {
                return null;
            }
            names.addElement(name);
        }
        return name;
    }

    /**
     * Asks the parent scope for the names matching the prefix and strips the prefix length from
     * each one longer than it. Example: prefix "user." with "user.a.x" and "user.a.y" yields the
     * single entry "a". A "…Recurse" iterop keeps "a.x" and "a.y" whole.
     */
    private Vector getAllNames(String name) {
        Vector<String> result = new Vector<String>();
        Vector values = m_pairs.parent().getNamesVector(name);
        boolean truncate = true;
        int len = name.length();
        String iterop = m_pairs.getNoRecursion("iterop");
        if (iterop != null) {
            // Only the Recurse variants of iterop turn truncation off. Any other iterop keeps the
            // default of cutting at the first period.
            truncate = iterop.endsWith("Recurse") ? false : true;
        }
        Enumeration elements = values.elements();
        Vector truncatedVector = new Vector();
        while (elements.hasMoreElements()) {
            String s = (String) elements.nextElement();
            // A name no longer than the prefix is kept as is rather than reduced to an empty
            // string.
            if (s.length() > len)
                s = s.substring(len);
            s = truncateIfNecessary(truncatedVector, s, truncate);
            if (s != null) result.addElement(s);
        }
        return result;
    }

    /**
     * Changes the given vector in place. "*" keeps every entry. Any other subscript keeps the
     * single entry at that index, a non-numeric subscript counts as index 0, and an index at or
     * past the end empties the vector. Example: [a,b,c] with "1" becomes [b], and with "5" becomes
     * [].
     */
    private static Vector sliceVector(Vector vec, String subscript) {
        if (!subscript.equals("*")) {
            int index;
            try {
                index = Integer.parseInt(subscript);
            } catch (NumberFormatException ex) {
                index = 0;
            }
            if (index >= vec.size()) {
                vec.removeAllElements();
            } else {
                Object elem = vec.elementAt(index);
                vec.removeAllElements();
                vec.addElement(elem);
            }
        }
        return vec;
    }

    /**
     * For keys, the entries themselves are the output, so this defers to the plain string
     * formatting.
     */
    private void applyFormatToKeys(String format, String name,
                                   Vector valuesVector, Writer sw)
                                   throws IOException {
        applyFormatToString(format, name, valuesVector, sw);
    }

    /**
     * Each entry is a key suffix. It is joined to name and looked up in the parent, and suffixes
     * with no value are skipped. The written counter puts a space only between values that were
     * actually output. With a format, each value is bound as arg1 in a child scope of the macro
     * settings and printed through FormatMacro.
     */
    private void applyFormatToValues(String format, String name,
                                     Vector valuesVector, Writer buffWriter)
                                     throws IOException {
        // A single child scope is reused, so each iteration overwrites arg1 before printing.
        NestedPairs nestedPairs = new NestedPairs(m_pairs);
        int written = 0;
        for (int i = 0; i < valuesVector.size(); i++) {
            String value;
            value = getValue(name + (String) valuesVector.elementAt(i));
            if (value != null) {
                if (format == null) {
                    if (written++ != 0) {
                        buffWriter.write(" ");
                    }
                    buffWriter.write(value);
                } else {
                    nestedPairs.set("arg1", value);
                    FormatMacro.doPrintf(m_parser, format, nestedPairs,
                                         buffWriter);
                }
            }
        }
    }
  
    /**
     * Like the values case, but it emits key=value for each suffix that has a value. Example:
     * suffixes a,b with values 1,2 and no format give "a=1 b=2". With a format, the key is bound
     * as arg1 and the value as arg2.
     */
    private void applyFormatToKeysAndValues(String format, String name,
                                            Vector valuesVector,
                                            Writer buffWriter)
                                            throws IOException {
        NestedPairs nestedPairs = new NestedPairs(m_pairs);
        int written = 0;
        for (int i = 0; i < valuesVector.size(); i++) {
            String vname = name + (String) valuesVector.elementAt(i);
            String value = getValue(vname);
            if (value == null) {
                continue;
            }
            if (format == null) {
                if (written++ != 0) {
                    buffWriter.write(" ");
                }
                buffWriter.write((String) valuesVector.elementAt(i));
                buffWriter.write("=");
                buffWriter.write(value);
            } else {
                nestedPairs.set("arg1", (String) valuesVector.elementAt(i));
                nestedPairs.set("arg2", value);
                FormatMacro.doPrintf(m_parser, format, nestedPairs, buffWriter);
            }
        }
    }

    /**
     * Every entry is output, none are skipped, so the loop index alone decides where the spaces
     * go.
     */
    private void applyFormatToString(String format, String name,
                                     Vector valuesVector,
                                     Writer buffWriter) throws IOException {
        NestedPairs nestedPairs = new NestedPairs(m_pairs);
        for (int i = 0; i < valuesVector.size(); i++) {
            if (format == null) {
                if (i != 0) {
                    buffWriter.write(" ");
                }
                buffWriter.write((String) valuesVector.elementAt(i));
            } else {
                nestedPairs.set("arg1", (String) valuesVector.elementAt(i));
                FormatMacro.doPrintf(m_parser, format, nestedPairs,buffWriter);
            }
        }
    }

    /**
     * Picks the output style by the prefix of iterop, so "keysRecurse" and the other Recurse
     * variants share the branch of their base form. A null iterop formats the entries as plain
     * strings. "count" writes only the number of entries. An iterop matching none of the prefixes
     * produces an empty string.
     */
    private String applyFormat(String name, Vector valuesVector)
            throws IOException {
        String format = m_pairs.getNoRecursion("format");
        String iterop = m_pairs.getNoRecursion("iterop");
        StringWriter sw = new StringWriter();
        if (iterop == null) {
            applyFormatToString(format, name, valuesVector, sw);
        } else if (iterop.startsWith("keyvalues")) {
            applyFormatToKeysAndValues(format, name, valuesVector, sw);
        } else if (iterop.startsWith("keys")) {
            applyFormatToKeys(format, name, valuesVector, sw);
        } else if (iterop.startsWith("values")) {
            applyFormatToValues(format, name, valuesVector, sw);
        } else if (iterop.startsWith("count")) {
            sw.write(new Integer(valuesVector.size()).toString());
        }
        sw.flush();
        return sw.toString();
    }

    private String getSubscriptedIteratedValue(String name, String subscript)
        throws IOException {
        // Lists the names first, then narrows them to the subscript, so "user.*[0]" formats only
        // the first name found.
        Vector allValues = sliceVector(getAllNames(name), subscript);
        return applyFormat(name, allValues);
    }

    private String getIteratedValue(String name) throws IOException {
        return applyFormat(name, getAllNames(name));
    }

    /**
     * Splits the variable's value at the separator characters, slices the pieces by subscript and
     * formats what remains. A missing or empty value gives "" without any formatting.
     */
    private String getSubscriptedValue(String name, String subscript,
                                       String separator) throws IOException {
        String value = getValue(name);
        if (value != null && value.length() > 0) {
            Vector<String> valuesVector = new Vector<String>();
            StringParser parser =
                new StringParser(new StringReader(value));
            // After each piece, nextChar skips the separator that ended it, until the reader
            // reports end of input (-1).
            while (parser.peekChar() != -1) {
                String s = parser.advanceTo(separator);
                valuesVector.addElement(s);
                parser.nextChar();
            }
            valuesVector = sliceVector(valuesVector, subscript);
            return applyFormat(name, valuesVector);
        }
        return "";
    }

    private String getValue(String name) {
        // Variables are read from the parent so that the macro's own entries, such as name or
        // format, are never taken for variable values.
        return m_pairs.parent().get(name);
    }

    public void expand(Parser parser, NestedPairs pairs, Writer writer)
            throws IOException {
        // These must be set before any helper runs, because every helper reads them.
        m_parser = parser;
        m_pairs = pairs;

        String name = m_pairs.getNoRecursion("name");
        String value = null;
        // Without a name the macro produces no output at all.
        if (name == null) return;

        // The name may itself contain macros, and they are expanded before any lookup.
        name = m_parser.expandToString(name, pairs);
        String subscript = m_pairs.getNoRecursion("subscript");
        // With no separator given, a value is split on any space, tab, carriage return or newline.
        String separator = m_pairs.getNoRecursion("separator", " \t\r\n");
        String iterop = m_pairs.getNoRecursion("iterop");

        // Chooses among four paths by whether a subscript and an iterop are present. A plain
        // lookup is used only when both are absent.
        if (subscript == null) {
            if (iterop == null) {
                value = getValue(name);
                // A plain value with a format is routed through the subscript path with "*", so
                // the whole value gets formatted.
                if (value != null && m_pairs.getNoRecursion("format") != null) {
                    value = getSubscriptedValue(name, "*", "");
                }
            } else {
                value = getIteratedValue(name);
            }
        } else {
            if (iterop == null) {
                value = getSubscriptedValue(name, subscript, separator);
            } else {
                value = getSubscriptedIteratedValue(name, subscript);
            }
        }

        // transformValue never returns null, so the write or assignment below always has a string.
        value = transformValue(name, value, writer);
        String result = m_pairs.getNoRecursion("result");
        // A non-empty result entry, itself expanded, names a variable that receives the value
        // instead of it being written out.
        if (result != null && (result.length() > 0)) {
            result = m_parser.expandToString(result, m_pairs);
            setVariable(m_pairs.parent(), result, value);
        } else {
            m_parser.debugPrintln(30, name + " --> " + value);
            writer.write(value);
        }
    }

    public String transformValue(String variableName, String value,
                                 Writer writer) throws IOException {
        // The operand defaults to an empty string, so it is never null here.
        String operation = m_pairs.getNoRecursion("operation");
        String operand = m_pairs.getNoRecursion("operand", "");
        double dValue = 0.d,
               dOperand = 0.d;
        int iValue = 0,
            iOperand = 0;
        // The value and the operand are each parsed both as double and as int. Text that does not
        // parse becomes 0, so "abc" counts as 0 and "7.5" gives double 7.5 but int 0.
        if (operation != null) {
            try {
                dValue = new Double(value).doubleValue();
            } catch (Exception ex) {
                dValue = 0;
            }
            try {
                iValue = new Integer(value).intValue();
            } catch (Exception ex) {
                iValue = 0;
            }

            if (operand != null) {
                operand = m_parser.expandToString(operand, m_pairs);
                try {
                    dOperand = new Double(operand).doubleValue();
                } catch (Exception ex) {
                    dOperand = 0;
                }
                try {
                    iOperand = new Integer(operand).intValue();
                } catch (Exception ex) {
                    iOperand = 0;
                }
            }

            // Double arithmetic is used when the operand has a period after its first character or
            // when the value is not a whole int. Example: 7 div 2 gives "3", 7.5 div 2 gives
            // "3.75", and 7 div 2.5 gives "2.8". A zero divisor leaves the value unchanged instead
            // of dividing.
            if (operation.equals(":=/") || operation.equals("div")) {
                if (operand.indexOf(".") > 0 || iValue != dValue) {
                    if (dOperand != 0) {
                        dValue /= dOperand;
                    }
                    value = new Double(dValue).toString();
                } else {
                    if (iOperand != 0) {
                        iValue /= iOperand;
                    }
                    value = new Integer(iValue).toString();
                }
            } else if (operation.equals(":=*") || operation.equals("mul")) {
                if (operand.indexOf(".") > 0 || iValue != dValue) {
                    value = new Double(dValue * dOperand).toString();
                } else {
                    value = new Integer(iValue * iOperand).toString();
                }
            } else if (operation.equals(":=+") || operation.equals("add")) {
                if (operand.indexOf(".") > 0 || iValue != dValue) {
                    value = new Double(dValue + dOperand).toString();
                } else {
                    value = new Integer(iValue + iOperand).toString();
                }
            } else if (operation.equals(":=-") || operation.equals("sub")) {
                if (operand.indexOf(".") > 0 || iValue != dValue) {
                    value = new Double(dValue - dOperand).toString();
                } else {
                    value = new Integer(iValue - iOperand).toString();
                }
            } else if (operation.equals(":-")) {
                // The operand is used as a default when the value is missing or empty.
                if (value == null || value.length() == 0) {
                    value = m_parser.expandToString(operand, m_pairs);
                }
            } else if (operation.equals(":+")) {
                // The operand replaces the value only when the value is non-empty.
                if (!(value == null || value.length() == 0))
                    value = m_parser.expandToString(operand, m_pairs);
            } else if (operation.equals(":=")) {
                // Checks pattern1, pattern2 and so on in order until one is missing. The first
                // pattern that is empty or equal to the value supplies its operand as the result.
                // If none match, the result is "". A null value skips the table and ends up as "".
                if (value != null) {
                    String originalValue = value;
                    value = "";
                    for (int i = 1; true; i++) {
                        String pattern = m_pairs.getNoRecursion("pattern" +
                                                         Integer.toString(i));
                        if (pattern == null)
                            break;
                        pattern = m_parser.expandToString(pattern, m_pairs);
                        operand = m_pairs.getNoRecursion("operand" +
                                                         Integer.toString(i), "");
                        if (pattern.length() == 0 ||
                            pattern.equals(originalValue)) {
                            value = m_parser.expandToString(operand, m_pairs);
                            break;
                        }
                    }
                }
            } else if (operation.equals(":?")) {
                // The yes-operand is chosen for a non-empty value and the no-operand otherwise.
                // Both default to "".
                String yesOperand = m_pairs.getNoRecursion("yes-operand", "");
                String noOperand = m_pairs.getNoRecursion("no-operand", "");
                if (value == null || value.length() == 0) {
                    value = m_parser.expandToString(noOperand, m_pairs);
                } else {
                    value = m_parser.expandToString(yesOperand, m_pairs);
                }
            }
        }

        if (value == null) {
            value = "";
        }
        return value;
    }

    /**
     * Splits a trailing "[...]" off the spec. If the expanded subscript starts with a non-digit,
     * that character becomes the separator. Example: "list[,2]" gives name "list", separator ","
     * and subscript "2". "list[3]" gives subscript "3" and keeps the default separator.
     */
    public static void parseStringForSubscript(Parser parser, String spec,
                                               NestedPairs pairs) {
        String name = spec;
        int i = spec.lastIndexOf('[');
        if (spec.endsWith("]") && i != -1) {
            name = spec.substring(0, i);
            pairs.set("name", name);
            String subscript = spec.substring(i + 1, spec.length() - 1);
            subscript = parser.expandToString(subscript, pairs);
            String allnums = "0123456789";
            if (subscript.length() > 0 && allnums.indexOf(subscript.charAt(0)) < 0) {
                pairs.set("separator", subscript.substring(0, 1));
                subscript = subscript.substring(1);
            }
            pairs.set("subscript", subscript);
        }
}

/**
 * Reads the name up to the first ':', then checks for a subscript, then an operation, then the
 * iteration suffix of the name.
 */
public static void parseString(Parser parser, String spec, NestedPairs pairs,
                  MacroTable macroTable) {
    Tokenizer tokenizer = new Tokenizer(new StringReader(spec), macroTable);
    // The raw name is stored first. parseStringForSubscript replaces it only when the spec ends in
    // a bracketed subscript.
    String name = tokenizer.advanceToEndOfVariable(":");
    String operation = "";
    pairs.set("name", name);
    parseStringForSubscript(parser, name, pairs);
    switch (tokenizer.peekChar()) {
        case ':':
            // An operation is ':' plus the next character, plus one more if that is one of * / -
            // +. Example: ":=+5" gives ":=+" with operand "5", while ":-x" gives ":-" with operand
            // "x".
            operation += (char) tokenizer.nextChar();
            operation += (char) tokenizer.nextChar();
            if ("*/-+".indexOf(tokenizer.peekChar()) >= 0) {
                operation += (char) tokenizer.nextChar();
            }
            pairs.set("operation", operation);
            if (operation.equals(":?")) {
                // The spec "name:?yes:no" stores each branch. Without a second ':', no-operand
                // stays unset and later defaults to "".
                String yesOperand = tokenizer.advanceToEndOfVariable(":");
                pairs.set("yes-operand", yesOperand);
                String noOperand;
                if (tokenizer.peekChar() == ':') {
                    tokenizer.nextChar();
                    noOperand = tokenizer.advanceToEndOfVariable();

                    pairs.set("no-operand", noOperand);
                }
            } else if (operation.equals(":=")) {
                String pattern;
                String operand;
                // The spec ":=p1?o1:p2?o2" stores patternN and operandN pairs, numbering them from
                // 1 in the order they appear.
                for (int j = 1; (tokenizer.peekChar() != -1);  j++) {
                    pattern = tokenizer.advanceToEndOfVariable("?");
                    if (tokenizer.peekChar() == '?') {
                        pairs.set("pattern" + Integer.toString(j), pattern);
                        tokenizer.nextChar();
                        operand = tokenizer.advanceToEndOfVariable(":");
                        pairs.set("operand" + Integer.toString(j), operand);
                    }
                    if (tokenizer.peekChar() == ':') {
                        tokenizer.nextChar();
                    }
                }
            } else if (operation.equals(":~")) {
                // Everything after ":~" is the format used by the formatting helpers.
                String format = tokenizer.advanceTo("");
                pairs.set("format", format);
                break;
            } else {
                String operand = tokenizer.advanceTo("");
                pairs.set("operand", operand);
            }
            break;
        default:
            break;
    }

    // The name is read back because subscript parsing may have shortened it. Longer suffixes are
    // tested first, since "+*=*" also ends in "*=*", "=*" and "*". Example: "user.+=*" becomes
    // name "user." with iterop "valuesRecurse".
    name = pairs.get("name");
    if (name.endsWith("+*=*")) {
        name = name.substring(0, name.length() - 4);
        pairs.set("iterop", "keyvaluesRecurse");
    } else if (name.endsWith("*=*")) {
        name = name.substring(0, name.length() - 3);
        pairs.set("iterop", "keyvalues");
    } else if (name.endsWith("+=*")) {
        name = name.substring(0, name.length() - 3);
        pairs.set("iterop", "valuesRecurse");
    } else if (name.endsWith("=*")) {
        name = name.substring(0, name.length() - 2);
        pairs.set("iterop", "values");
    } else if (name.endsWith("+*")) {
        name = name.substring(0, name.length() - 2);
        pairs.set("iterop", "keysRecurse");
    } else if (name.endsWith("*")) {
        name = name.substring(0, name.length() - 1);
        pairs.set("iterop", "keys");
    } else if (name.endsWith("+#")) {
        name = name.substring(0, name.length() - 2);
        pairs.set("iterop", "countRecurse");
    } else if (name.endsWith("#")) {
        name = name.substring(0, name.length() - 1);
        pairs.set("iterop", "count");
    }
    pairs.set("name", name);
}

    public void parse(Parser parser, String spec, NestedPairs pairs) {
        // Parsing uses the parser's own macro table, so the tokenizer handles macros inside the
        // spec the way the surrounding parser does.
        parseString(parser, spec, pairs, parser.m_table);
    }
}
