/*
 * Pairs a variable name with its numeric code for table lookup.
 */
package netapp.cmds;

class VarType {
    String name;
    int val;
    public VarType (String name, int val) {
        this.name = name;
        this.val = val;
    }
}
