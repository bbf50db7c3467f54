/*
 * Expands MML text: a Tokenizer splits input into text, variable, begin-tag and end-tag tokens.
 * Text, end tags and tags without a macro are copied out unchanged, and each variable goes through
 * a VariableMacro. Each known tag has its attributes parsed into a new NestedPairs and is passed
 * to its macro from the shared MacroTable. Macros needing a terminator get the raw text up to
 * their matching end tag as a "contents" attribute. Debug output to stderr is gated by a
 * "debugLevel" value in the parser's own pairs, not the pairs passed to expand.
 */
package netapp.mml;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import netapp.mml.macro.VariableMacro;
import netapp.util.NestedPairs;
import netapp.util.Pairs;

public class Parser {

  public Parser() {
    this(null);
  }

  public Parser(Pairs pairs) {
    m_pairs = new NestedPairs(pairs, null);
  }

  public String expandToString(String str, Pairs pairs) {
    try {
      StringWriter out = new StringWriter();
      expand(new StringReader(str), pairs, out);
      return(out.toString());
    }
    catch(IOException ioe) {
      // On an IOException, such as an unterminated macro, any partial output is dropped and an
      // empty string is returned.
      return("");
    }
  }

  public String expandToString(String str) {
    return(expandToString(str, m_pairs));
  }

  public void expand(String str, Writer out) throws IOException {
    expand(str, m_pairs, out);
  }

  public void expand(String str, Pairs pairs, Writer out) throws IOException {
    if (str == null) {
      return;
    }
    expand(new StringReader(str), pairs, out);
  }

  public void expand(Reader in, Writer out) throws IOException {
    expand(in, m_pairs, out);
  }

  public void expand(Reader in, Pairs pairs, Writer out) throws IOException {
    MacroTable macros = m_table;
    // The tokenizer and the lookups below consult the same table, so a name the tokenizer treats
    // as a tag is one this loop can find.
    Tokenizer tokenizer = new Tokenizer(in, m_table);
    NestedPairs attr;
    int tok;

    while ((tok = tokenizer.nextToken()) != Tokenizer.EOF) {
     	if (tok == Tokenizer.VARIABLE) {
	        debugPrintln(50, "Variable: " + tokenizer.strippedValue);
          // A new NestedPairs is built for each variable or macro, so attribute values are set on
          // it rather than on pairs itself.
          attr = new NestedPairs(pairs);
          VariableMacro vm = new VariableMacro();
          vm.parse(this, tokenizer.strippedValue, attr);
          vm.expand(this, attr, out);
        }
	      else if (tok == Tokenizer.TEXT) {
          debugPrintln(50, "Text: " + tokenizer.rawValue);
          out.write(tokenizer.rawValue);
        }
	      else if (tok == Tokenizer.BEGTAG) {
          debugPrintln(50, "BegTag: " + tokenizer.strippedValue);
          // A null tagName means the tokenizer turned the "<" into text; in either case the source
          // text is copied out verbatim.
          if ((tokenizer.tagName == null) ||
             (!macros.containsKey(tokenizer.tagName))) {
            out.write(tokenizer.rawValue);
          }
          else {
            boolean leaf=false;

            attr = new NestedPairs(pairs);

	    // A trailing "/" marks a self-closing tag: it is cut off before attribute parsing and leaf
	    // skips the contents scan, e.g. "inc f=a/" becomes "inc f=a".
	    if (tokenizer.strippedValue.endsWith("/")) {
              leaf = true;
              StringBuffer s = new StringBuffer(tokenizer.strippedValue);
	      s.setLength(s.length() - 1);
	      tokenizer.strippedValue = s.toString();
            }

            parseNameValuePairs(attr, tokenizer.strippedValue);
            debugPrintln(10,  "Macro [" +
            	          tokenizer.tagName +
                        "(" + attr.toString() + ")" + "]");
            Macro macro = (Macro)macros.get(tokenizer.tagName);
            // The body is read from the same tokenizer without being expanded; the macro gets it
            // as raw text and the main loop resumes after the end tag.
            if (macro.needsTerminator() && (!leaf)) {
              attr.set("contents",
                parseToUnnestedTerminator(tokenizer, macro.name()));
            }

            macro.expand(this, attr, out);
          }
        }
	      else if (tok == Tokenizer.ENDTAG) {
	        debugPrintln(50, "EndTag: " + tokenizer.rawValue);
          out.write(tokenizer.rawValue);
        }
    }
    out.flush();
  }

  /**
   * Gathers raw token text until an end tag named terminator at nesting depth zero, counting
   * same-named non-self-closing begin tags so inner pairs stay in the result. For terminator x and
   * input "a<x>b</x>c</x>" it returns "a<x>b</x>c"; reaching EOF first throws.
   */
  private String parseToUnnestedTerminator(Tokenizer tokenizer,
                                           String terminator)
                                           throws IOException {
    StringBuffer sb = new StringBuffer(32);
    int nestLevel = 0;
    String tagName = null;

    while (true) {
      int tok = tokenizer.nextToken();
      if (tok == Tokenizer.EOF) {
        throw new IOException("Macro " + terminator + " is not terminated");
      }
      switch (tok) {
        case Tokenizer.TEXT:
        case Tokenizer.VARIABLE:
          sb.append(tokenizer.rawValue);
          break;
        case Tokenizer.BEGTAG:
          if (((tagName = tokenizer.tagName) != null) &&
              (terminator.equalsIgnoreCase(tagName)) &&
              (!tokenizer.strippedValue.endsWith("/"))) {
            ++nestLevel;
          }
          sb.append(tokenizer.rawValue);
          break;
        case Tokenizer.ENDTAG:
          if ((tokenizer.tagName == null) ||
              (!tokenizer.tagName.equalsIgnoreCase(terminator))) {
            sb.append(tokenizer.rawValue);
          }
          else {
            if (nestLevel > 0) {
              --nestLevel;
              sb.append(tokenizer.rawValue);
            }
            else {
              return(sb.toString());
            }
          }
          break;
        }
    }
  }

  /**
   * The first advanceTo skips the tag name at the front of s; each later name runs to "=" and its
   * value is either quoted or runs to whitespace. For "m a=1 b=\"two words\"" this sets a to "1"
   * and b to "two words", each value first expanded against the same pairs.
   */
  private void parseNameValuePairs(Pairs pairs, String s) {
    StringParser parser = new StringParser(new StringReader(s));
    String whitespace = " \t\n";
    parser.advanceTo(whitespace);

    while (true) {
      /*
       * Advance beyond whitespace between name/value pairs
       */
      if (whitespace.indexOf(parser.peekChar()) >= 0) {
        parser.nextChar();
        continue;
      }

      // This test follows the whitespace test because indexOf(-1) is -1, so end of input falls
      // through to here.
      if (parser.peekChar() == -1) {
        break;
      }

      /*
       * Got a name/value pair.
       */
      String name = parser.advanceTo("=");

      // Advance past the "=" sign

      if (parser.peekChar() == '=') {
        parser.nextChar();
      }

      /*
       * Parse the value, which may be quoted.
       */
      String value;

      if (parser.peekChar() == '"') {
        parser.nextChar();
        value = parser.advanceTo("\"");
        // Skips the closing quote; if it is missing, this read just yields -1.
        parser.nextChar();
      }
      else {
        value = parser.advanceTo(whitespace);
      }

      /*
       * Store the value.
       */
      pairs.set(name, expandToString(value, pairs));
    }
  }

  public int debugLevel() {
    if (m_pairs == null) {
      return(0);
    }
    else {
      // A missing or non-numeric value makes parseInt throw, which gives level 0.
      String level = m_pairs.get("debugLevel");
      int ilevel = 0;
      try {
        ilevel = Integer.parseInt(level);
      }
      catch(NumberFormatException nfe) {
        ilevel = 0;
      }
      return ilevel;
    }
  }

  public boolean shouldDebug(int level) {
    // Prints when level is at or below the configured level: with debugLevel 10, the level-10
    // macro lines appear but the level-50 token lines do not.
    if (debugLevel() < level) {
      return(false);
    }
    else {
      return(true);
    }
  }

  public void debugPrint(int level, String msg) {
    if (shouldDebug(level)) {
      System.err.print(msg);
      System.err.flush();
    }
  }

  public void debugPrintln(int level, String msg) {
    if (shouldDebug(level)) {
      System.err.println(msg);
      System.err.flush();
    }
  }

  public MacroTable m_table = new MacroTable();
  public Pairs m_pairs;
}
