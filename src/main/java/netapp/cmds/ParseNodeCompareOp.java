/*
 * Comparison node that evaluates both children and returns 1 if the relation holds and 0
 * otherwise, so its result can feed the &&, || and ! nodes.
 */
package netapp.cmds;

import netapp.util.InodeFile;

class ParseNodeCompareOp extends ParseNode {

  public ParseNodeCompareOp(ParseNode left, Token tkn, ParseNode right) {
    this.left = left;
    this.right = right;
    _op = tkn.value;
    // An unrecognized operator is reported and then treated as ==, so a token such as => compares
    // for equality.
    if (_op.equals("!="))
      _type = NE;
    else if (_op.equals("=="))
      _type = EQ;
    else if (_op.equals(">"))
      _type = GT;
    else if (_op.equals(">="))
      _type = GE;
    else if (_op.equals("<"))
      _type = LT;
    else if (_op.equals("<="))
      _type = LE;
    else {
      System.err.println("Unknown boolean operator ("+tkn+")");
      _type = EQ;
    }
  }

  public Value evaluate(InodeFile i) {
    long l = left.evaluate(i).l;
    long r = right.evaluate(i).l;
    if (DiskUsage.debug)
      DiskUsage.debugout.println("CompareOp evaluate, left="+l+" op="+_op+" right="+r);
    boolean v = true;
    // Values compare as signed longs, so -1 < 0 holds and yields 1, while 5 <= 4 yields 0.
    switch (_type) {
    case NE:
      v = l != r;
      break;
    case EQ:
      v = l == r;
      break;
    case GT:
      v = l > r;
      break;
    case GE:
      v = l >= r;
      break;
    case LT:
      v = l < r;
      break;
    case LE:
      v = l <= r;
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
  final static int NE = 1;
  final static int EQ = 2;
  final static int GT = 3;
  final static int GE = 4;
  final static int LT = 5;
  final static int LE = 6;
}
