/*
 * Turns a variable name into a numeric code once, when the node is built, and then reads the
 * matching field of the InodeFile's current entry each time evaluate is called. The constructor
 * does a linear lookup in the vars table and uses size for any unknown name. evaluate switches on
 * the stored code, wraps the number it reads in a Value and, when debugging, logs it. The age
 * variables are computed against Scanner.now.
 */
package netapp.cmds;

import netapp.util.InodeFile;

/**
 * This class is a leaf node in the tree that supports variables in
 * postfix.  The variable is the name given when constructing the
 * ParseNodeVariable.  The evaluate function then will reach back into
 * the current InodeFile object to determine the value of the given
 * variable token.
 */
class ParseNodeVariable extends ParseNode {
    String _v;
    /**
     * Holds one of the constants below, chosen by the constructor; evaluate switches on it.
     */
    int _var;

    static final int TID = 0;
    static final int TYPE = 1;
    static final int PERM = 2;
    static final int FLAGS = 3;
    static final int NLINK = 4;
    static final int UID = 5;
    static final int GID = 6;
    static final int SIZE = 7;
    static final int BLK_CNT = 8;
    static final int GEN = 9;
    static final int ATIME = 10;
    static final int MTIME = 11;
    static final int CTIME = 12;
    static final int CRTIME = 13;
    static final int XINODE = 14;
    static final int ATIMEAGE = 15;
    static final int MTIMEAGE = 16;
    static final int CTIMEAGE = 17;
    static final int CRTIMEAGE = 18;

    /**
     * Names are given without braces, since Parser strips them before building this node. Lookup
     * compares with equals, so it is case-sensitive and the first exact match wins.
     */
    VarType[] vars = {
	new VarType("tid",        TID),
	new VarType("type",       TYPE),
	new VarType("perm",       PERM),
	new VarType("flags",      FLAGS),
	new VarType("nlink",      NLINK),
	new VarType("uid",        UID),
	new VarType("gid",        GID),
	new VarType("size",       SIZE),
	new VarType("blkcnt",     BLK_CNT),
	new VarType("gen",        GEN),
	new VarType("atime",      ATIME),
	new VarType("mtime",      MTIME),
	new VarType("ctime",      CTIME),
	new VarType("crtime",     CRTIME),
	new VarType("xinode",     XINODE),
	new VarType("atimeage",   ATIMEAGE),
	new VarType("mtimeage",   MTIMEAGE),
	new VarType("ctimeage",   CTIMEAGE),
	new VarType("crtimeage",  CRTIMEAGE)
    };

    public ParseNodeVariable(String v) {
	_v = v;

	int i;
	for(i=0;  i < vars.length; i++) {
	    if( _v.equals(vars[i].name ) ) {
		_var = vars[i].val;
		break;
	    }
	}

	// The index reaches vars.length only if the loop never hit break, meaning no name matched. For
	// example, "Size" does not equal "size", so it falls back to SIZE with a warning.
	if( i >= vars.length ) {
	    System.err.println("Unknown variable {" + v +
			       "}, assuming {size}");
	    _var = SIZE;
	}
    }

    public Value evaluate (InodeFile inof) {
	String out=null;
	// Because l starts at 0, the default case yields a Value of 0.
	long l=0;
	switch(_var) {
	case SIZE:
	    l = inof.currentSize();
	    break;
	case TID:
	    l = inof.currentTid();
	    break;
	case TYPE:
	    l = inof.currentType();
	    break;
	case PERM:
	    l = inof.currentPerm();
	    break;
	case FLAGS:
	    l = inof.currentFlags();
	    break;
	case NLINK:
	    l = inof.currentNlink();
	    break;
	case UID:
	    l = inof.currentUid();
	    break;
	case GID:
	    l = inof.currentGid();
	    break;
	case BLK_CNT:
	    l = inof.currentBlkcnt();
	    break;
	case GEN:
	    l = inof.currentGen();
	    break;
	case ATIME:
	    l = inof.currentAtime_seconds();
	    break;
	case MTIME:
	    l = inof.currentMtime_seconds();
	    break;
	case CTIME:
	    l = inof.currentCtime_seconds();
	    break;
	case CRTIME:
	    l = inof.currentCrtime_seconds();
	    break;
	case XINODE:
	    l = inof.currentXinode();
	    break;
	case ATIMEAGE:
	    // The age is the difference between Scanner.now and the stored timestamp. For example, a
	    // now of 1000 and an atime of 400 give 600. A timestamp later than now gives a negative
	    // age.
	    l = Scanner.now - inof.currentAtime_seconds();
	    break;
	case MTIMEAGE:
	    l = Scanner.now - inof.currentMtime_seconds();
	    break;
	case CTIMEAGE:
	    l = Scanner.now - inof.currentCtime_seconds();
	    break;
	case CRTIMEAGE:
	    l = Scanner.now - inof.currentCrtime_seconds();
	    break;
	default:
	    System.err.println("ParseNodeVariable got an unknown " +
			       "variable type? (" + _var + ")");
	    break;
	}

	Value v;
	// No case assigns out, so every result built here is a NUMBER Value.
	if( out == null )
	    v = new Value(l);
	else
	    v = new Value(out);
	if( DiskUsage.debug )
	    DiskUsage.debugout.println("     val of _var=" + _var + " returning v=" + v);
	return v;
    }

    /**
     * Returns the name exactly as given to the constructor, without braces.
     */
    public String token () {
	return(_v);
    }
}
