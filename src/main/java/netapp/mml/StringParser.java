/*
 * Reads characters with one of lookahead: nextChar shifts the previous, current and next
 * characters, and peekChar shows the next without consuming it. A read error ends input as -1.
 */
package netapp.mml;

import java.io.Reader;
import java.io.StringReader;

public class StringParser {

  public StringParser(String in) {
    this(new StringReader(in));
  }

  public StringParser(Reader in) {
    m_src = in;
    m_thisch = m_prevch = m_nextch = -1;
    // This call only primes the lookahead; the current character stays -1 until the caller's first
    // nextChar.
    nextChar();
  }

  public int prevChar() {
    return m_prevch;
  }

  public int nextChar() {
    m_prevch = m_thisch;
    m_thisch = m_nextch;
    try {
      m_nextch = m_src.read();
    }
    catch (Exception e) {
      m_nextch = -1;
    }
    return m_thisch;
  }

  public int peekChar() {
    return m_nextch;
  }

  // Advance to any character in 'stopchars'.

  public String advanceTo(String stopchars) {
    StringBuffer sb = new StringBuffer(32);

    // Stops before the stop character, leaving it for peekChar; at end of input indexOf(-1) is -1,
    // so the loop reads -1 and breaks.
    while (stopchars.indexOf(peekChar(), 0) < 0) {
      int ch = nextChar();
      if (ch == -1) {
        break;
        }
      sb.append((char) ch);
      }
    return(sb.toString());
  }

  Reader m_src;
  private int m_thisch;
  private int m_nextch;
  private int m_prevch;
}
