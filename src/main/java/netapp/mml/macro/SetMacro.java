package netapp.mml.macro;

import java.io.Writer;
import java.util.Enumeration;

import netapp.mml.Macro;
import netapp.mml.Parser;
import netapp.util.NestedPairs;

/** Store macro values.
* Each tag attribute value is expanded and stored as a variable of the
* same name in the enclosing pairs.
*/
public class SetMacro extends Macro {
    public SetMacro() {
        super("set", false);
    }

    /**
    * Run the set macro.
    */
    @Override
    public void expand(Parser parser, NestedPairs tagPairs, Writer writer) {
        // Every attribute of the tag becomes a variable in the parent pairs, so the values outlive
        // this tag.
        Enumeration e = tagPairs.getNamesNoRecursion();

        while (e.hasMoreElements()) {
            String name = (String)e.nextElement();

            String value = tagPairs.get(name);
            VariableMacro.setVariable(tagPairs.parent(), name, value);
        }
    }
}
