/*
 * Tagged holder for either a long or a string. type says which field counts, and the other stays 0
 * or null.
 */
package netapp.cmds;

class Value {
    static int NUMBER = 1;
    static int STRING = 2;
    int type;
    String s;
    long l;
    public Value (String s) {
        this.type = STRING;
        this.s = s;
        l = 0;
    }
    public Value (long l) {
        this.type = NUMBER;
        this.l = l;
        s = null;
    }
    public String toString () {
        if( type == NUMBER )
            return "Value(NUMBER="+this.l+")";
        else
            return "Value(STRING="+this.s+")";
    }
}
