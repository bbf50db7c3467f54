/*
 * Splits MML text into tokens, one per nextToken call, setting rawValue to the source text,
 * strippedValue to it without delimiters, and tagName for tags. "${...}" gives VARIABLE; "<name"
 * gives BEGTAG or ENDTAG only when the macro table resolves the name, otherwise "<name" comes back
 * as TEXT. Other runs up to the next "$" or "<" are TEXT, and a backslash before a stop character
 * makes it literal.
 */
package netapp.mml;

import java.io.Reader;

public class Tokenizer {
  // Token types
  public static final int EOF      = -10;
  public static final int TEXT     = -12;
  public static final int BEGTAG   = -13;
  public static final int ENDTAG   = -14;
  public static final int VARIABLE = -15;

  public String rawValue;
  public String strippedValue;
  public String tagName;

  public Tokenizer(Reader in, MacroTable m)
         throws IllegalArgumentException {
    m_src = new StringParser(in);
    m_macros = m;
  }

  public int nextChar() {
    return m_src.nextChar();
  }

  public int peekChar() {
    return m_src.peekChar();
  }

  /**
   * A trailing backslash means the following stop character is taken literally, without the
   * backslash, and scanning goes on: with stops "$<", input "a\$b$" returns "a$b".
   */
  public String advanceTo(String stopList) {
    String s = m_src.advanceTo(stopList);

    // Handle escapes
    if ((s != null) && (s.endsWith("\\")) && (peekChar() != -1)) {
      s = new StringBuffer(s.substring(0, s.length()-1))
         .append((char)m_src.nextChar())
         .append(advanceTo(stopList)).toString();
    }
    return(s);
  }

  /**
   * Nested braces and brackets are kept, and an unmatched "}" or "]" is left unread for the
   * caller. For "${a{b}c}" this returns "a{b}c"; stop characters from the caller end the variable
   * only outside nesting.
   */
  public String advanceToEndOfVariable(String stopList) {
    StringBuffer sb = new StringBuffer();
    int braceDepth = 0;
    int bracketDepth = 0;
    stopList = new StringBuffer(String.valueOf(stopList))
               .append("{}[]")
               .toString();

    while (true) {
      sb.append(advanceTo(stopList));
      switch (peekChar()) {
        case -1:
          return(sb.toString());
        case '{':
          ++braceDepth;
          sb.append((char)nextChar());
          break;
        case '}':
          if (braceDepth > 0) {
            --braceDepth;
            sb.append((char)nextChar());
          }
          else {
            return(sb.toString());
          }
          break;
        case '[':
          ++bracketDepth;
          sb.append((char)nextChar());
          break;
        case ']':
          if (bracketDepth > 0) {
            --bracketDepth;
            sb.append((char)nextChar());
          }
          else {
            return(sb.toString());
          }
          break;
        default:
          if ((braceDepth > 0) || (bracketDepth > 0)) {
            sb.append((char)nextChar());
          }
          else {
            return(sb.toString());
          }
      }
    }
  }

  public String advanceToEndOfVariable() {
    return advanceToEndOfVariable("");
  }

  /**
   * A double quote toggles quoted mode, so ">" inside quotes does not end the tag: for "
   * a=\"1>2\">" it returns " a=\"1>2\"".
   */
  public String advanceToEndOfMacro(String stopList) {
    StringBuffer sb = new StringBuffer();
    int nestLevel = 0;

    stopList = new StringBuffer(String.valueOf(stopList))
               .append("\"")
               .toString();

    while (true) {
      sb.append(advanceTo(stopList));
      switch (peekChar()) {
        case -1:
          return(sb.toString());
        case '"':
          if (nestLevel > 0) {
            nestLevel = 0;
          }
          else {
            ++nestLevel;
          }
          sb.append((char)nextChar());
          break;
        default:
          if (nestLevel > 0) {
            sb.append((char)nextChar());
          }
        else {
          return(sb.toString());
        }
      }
    }
  }

  public int nextToken() {
    rawValue = null;
    int ch = nextChar();
 
    switch (ch) {
      case -1:
        return(EOF);
      // "\$" and "\<" become "$" and "<", any other pair such as "\x" stays as is, and a final
      // lone backslash stays "\".
      case '\\':  // An escaped '$' or '<' is taken literally
        int nch = nextChar();
  	    if ((nch == '$') || (nch == '<')) {
          strippedValue = String.valueOf((char) nch);
        }
        else {
          strippedValue = new StringBuffer("\\")
  	               .append(nch == -1 ? "" : String.valueOf((char) nch)).toString();
        }
        rawValue = strippedValue;
	      return(TEXT);
      case '$':  // Potentially a variable to be expanded
	      if (peekChar() != '{') {
          rawValue = new StringBuffer("$")
  	              .append(advanceTo("$<")).toString();
	        return(TEXT);
        }
        else {
          nextChar(); // Advance past opening brace
          strippedValue = advanceToEndOfVariable();
	        rawValue = new StringBuffer("$")
                     .append("{")
		                 .append(strippedValue)
		                 .append("}").toString();
	        // Skips the closing brace; if input ended first, this just returns -1.
	        nextChar(); // Advance past closing brace
	        return(VARIABLE);
        }
      case '<':
	      // Only "<" is returned for "<!"; the "!" starts the next text token, so comments and
	      // declarations pass through as text.
	      if (peekChar() == '!') {
          rawValue = "<";
          strippedValue = rawValue;
          return(TEXT);
        }
        else {
          // End-tag names stop only at whitespace or ">" so the leading "/" is kept; begin-tag
          // names also stop at "/" for self-closing tags.
          if (peekChar() == '/') {
            tagName = advanceTo(" \t\n>");
          }
	        else {
	          tagName = advanceTo(" \t\n/>");
          }
	   
          // Names the table does not resolve yield just "<name" as text; the rest of that tag
          // follows as later text tokens.
          if (((tagName.startsWith("/") ?
              (!m_macros.containsKey(tagName.substring(1))) :
              (!m_macros.containsKey(tagName)))) ) {
            // Treat it as plain text.
            rawValue = new StringBuffer("<")
              .append(tagName).toString();
            strippedValue = rawValue;
            tagName = null;
            return(TEXT);
          }

          strippedValue = new StringBuffer(tagName)
            .append(advanceToEndOfMacro(">")).toString();
          rawValue = new StringBuffer("<")
            .append(strippedValue)
            .append(">").toString();
          // Consumes the ">" left unread by advanceToEndOfMacro.
          nextChar();  // Advance past terminator

	        // For an end tag, return just the tag name
          if ((strippedValue != null) && (strippedValue.startsWith("/"))) {
            // For an end tag, tagName is everything after the "/", including any text before ">".
            tagName = strippedValue.substring(1);
            return(ENDTAG);
          }
	        else {
            return(BEGTAG);
          }
        }
      default:
        rawValue = new StringBuffer(String.valueOf((char)ch))
         .append(advanceTo("$<")).toString();
        strippedValue = rawValue;
        if (rawValue == null) {
          return(EOF);
        }
        return(TEXT);
    }
  }

  private StringParser m_src;
  private MacroTable m_macros;
}
