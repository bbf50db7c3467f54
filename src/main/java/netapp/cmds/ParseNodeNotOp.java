/*
 * Logical negation of its single left child: a child value of 0 gives 1, and any nonzero value,
 * such as 5 or -1, gives 0. print shows the node as (x!).
 */
package netapp.cmds;

import netapp.util.InodeFile;

class ParseNodeNotOp extends ParseNode {

  public ParseNodeNotOp(ParseNode left) {
    this.left = left;
  }

  public Value evaluate(InodeFile i) {
    long l = left.evaluate(i).l;
    if (DiskUsage.debug)
      DiskUsage.debugout.println("BoolNotOp evaluate, left="+l);
    long v;
    if (l != 0)
      v = 0;
    else
      v = 1;
    if (DiskUsage.debug)
      DiskUsage.debugout.println("  result="+v);
    return new Value(v);
  }

  public String token() {
    return "!";
  }
}
