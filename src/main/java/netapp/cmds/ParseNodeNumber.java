/*
 * Leaf holding a literal parsed once at construction. Text that is not a long is reported and
 * becomes 0, and token prints the parsed value, so 007 prints as 7.
 */
package netapp.cmds;

import netapp.util.InodeFile;

class ParseNodeNumber extends ParseNode {

  public ParseNodeNumber(Token tkn) {
    try {
      _v = Long.parseLong(tkn.value);
    } catch (Exception e) {
      System.err.println("Unable to parse number ("+tkn.value+"), 0 assumed");
      _v = 0;
    }
  }

  public Value evaluate(InodeFile i) {
    if (DiskUsage.debug)
      DiskUsage.debugout.println("Word, evaluate, v="+_v);
    return new Value(_v);
  }

  public String token() {
    return Long.toString(_v);
  }

  long _v;
}
