/*
 * Base type for named MML macros: a subclass writes its expansion given the parser and attribute
 * scope, and the terminator flag tells the parser whether to collect contents up to a closing tag.
 */
package netapp.mml;

import java.io.IOException;
import java.io.Writer;

import netapp.util.NestedPairs;

public abstract class Macro {
  public Macro(String name, boolean needsTerminator) {
    m_name = name;
    m_needsTerminator = needsTerminator;
  }

  public Macro(String name) {
    this(name, true);
  }

  public abstract void expand(Parser parser, NestedPairs scope, Writer out)
         throws IOException;

  /**
   * Hashing the lower-cased name matches the case-insensitive keys used by the macro table.
   */
  public int hashCode() {
    return m_name.toLowerCase().hashCode();
  }

  public String name() {
    return m_name;
  }

  public boolean needsTerminator() {
    return m_needsTerminator;
  }
  private String m_name;
  protected boolean m_needsTerminator;
}
