/*
 * Base node of an expression tree that is evaluated against each inode. print writes the tree
 * infix and puts parentheses around any node that has a child, so a + node over 1 and 2 prints
 * (1+2).
 */
package netapp.cmds;

import java.io.PrintWriter;

import netapp.util.InodeFile;

abstract class ParseNode {

  public abstract Value evaluate(InodeFile i);
  public abstract String token();

  public void print(PrintWriter out) {
    if (left != null || right != null)
      out.print("(");
    if (left != null)
      left.print(out);
    out.print(token());
    if (right != null)
      right.print(out);
    if (left != null || right != null)
      out.print(")");
  }

  ParseNode left;
  ParseNode right;
}
