/*
 * Boolean && or || node that treats any nonzero child value as true and returns 1 or 0.
 */
package netapp.cmds;

import netapp.util.InodeFile;

class ParseNodeAndOrOp extends ParseNode {

  /**
   * An unrecognized operator is reported and then treated as &&.
   */
  public ParseNodeAndOrOp(ParseNode left, Token tkn, ParseNode right) {
    this.left = left;
    this.right = right;
    _op = tkn.value;
    if (_op.equals("&&"))
      _type = AND;
    else if (_op.equals("||"))
      _type = OR;
    else {
      System.err.println("Unknown boolean operator ("+tkn+")");
      _type = AND;
    }
  }

  public Value evaluate(InodeFile i) {
    // Both children are always evaluated before the operator is applied, so neither side is
    // skipped the way Java's && and || would skip it.
    long l = left.evaluate(i).l;
    long r = right.evaluate(i).l;
    if (DiskUsage.debug)
      DiskUsage.debugout.println("CompareOp evaluate, left="+l+" op="+_op+" right="+r);
    boolean v = true;
    switch (_type) {
    case AND:
      v = l != 0 && r != 0;
      break;
    case OR:
      v = !(l == 0 && r == 0);
      break;
    }
    long vv = (v) ? 1 : 0;
    if (DiskUsage.debug)
      DiskUsage.debugout.println("  result="+vv);
    return new Value(vv);
  }

  public String token() {
    return _op;
  }

  String _op;
  int    _type;
  final static int AND = 1;
  final static int OR  = 2;
}
