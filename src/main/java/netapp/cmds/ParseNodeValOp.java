/*
 * Arithmetic node that applies +, -, * or / to the long values of its two children; an unknown
 * operator is reported and treated as +.
 */
package netapp.cmds;

import netapp.util.InodeFile;

class ParseNodeValOp extends ParseNode {

  public ParseNodeValOp(ParseNode left, Token tkn, ParseNode right) {
    this.left = left;
    this.right = right;
    _op = tkn.value;
    if (_op.equals("+"))
      _type = PLUS;
    else if (_op.equals("-"))
      _type = MINUS;
    else if (_op.equals("*"))
      _type = STAR;
    else if (_op.equals("/"))
      _type = SLASH;
    else {
      System.err.println("Unknown arithmetic operator ("+_op+")");
      _type = PLUS;
    }
  }

  public Value evaluate(InodeFile i) {
    long l = left.evaluate(i).l;
    long r = right.evaluate(i).l;
    if (DiskUsage.debug)
      DiskUsage.debugout.println("ValOp evaluate, left="+l+" op="+_op+" right="+r);
    long v = 0;
    switch (_type) {
    case PLUS:
      v = l + r;
      break;
    case MINUS:
      v = l - r;
      break;
    case STAR:
      // Long arithmetic wraps on overflow without raising an error.
      v = l * r;
      break;
    case SLASH:
      // Division truncates toward zero, so 7/2 gives 3 and -7/2 gives -3; a right side of 0 throws
      // ArithmeticException.
      v = l / r;
      break;
    }
    if (DiskUsage.debug)
      DiskUsage.debugout.println("  result="+v);
    return new Value(v);
  }

  public String token() {
    return _op;
  }

  String _op;
  int    _type;
  final static int PLUS  = 1;
  final static int MINUS = 2;
  final static int STAR  = 3;
  final static int SLASH = 4;
}
