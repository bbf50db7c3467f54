package netapp.cmds;

import netapp.util.InodeFile;

/**
 * This class is a leaf node in the tree that supports simple words
 * such as "sincemonth=March" in postfix.  The word is the string
 * given when constructing the ParseNodeWord.  The evaluate function
 * simply returns the token string as its value.
 */
class ParseNodeWord extends ParseNode {

    /**
     * Raw text of the WORD token; evaluate hands it back as a STRING Value and never as a number.
     */
    String _v;

    /**
     * Construct the node using the Token specified.  The node copies
     * its text portion out from the token.
     */
    public ParseNodeWord (Token t) {
	_v = t.value;
    }

    /**
     * Evaluate simply returns a Value object containing the text
     * specified at construction time.
     */
    public Value evaluate (InodeFile inof) {
	if( DiskUsage.debug )
	    DiskUsage.debugout.println("Word, evaluate, v=" + _v);
	return new Value(_v);
    }

    public String token () {
	return(_v);
    }
}
