/*
 * Defines a macro under any given name whose expansion writes nothing to the writer and reads none
 * of its attributes.
 */
package netapp.mml.macro;

import java.io.Writer;

import netapp.mml.Macro;
import netapp.mml.Parser;
import netapp.util.NestedPairs;

/** Undetermined macro; expands to nothing.
*/
public class ForeignMacro extends Macro {
    private String m_value;

    public ForeignMacro(String name) {
        super(name);
    }

    @Override
    public void expand(Parser parser, NestedPairs tagPairs, Writer writer) {
    }
}
