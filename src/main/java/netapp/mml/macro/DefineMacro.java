package netapp.mml.macro;

import java.io.Writer;

import netapp.mml.Macro;
import netapp.mml.Parser;
import netapp.util.NestedPairs;

/** Macro definition macro.
* Defines a macro programmatically.
* Attributes:
* <ul>
* <li> name: name of macro being defined</li>
* <li> contents: replacement MML text to use</li>
* </ul>
* <P>
* An existing macro with the same name is replaced.
*/
public class DefineMacro extends Macro {
    /**
     * The boolean passed to Macro is true here and false for format, include and set.
     */
    public DefineMacro() {
        super("define", true);
    }

    /** Run the define macro. */
    @Override
    public void expand(Parser parser, NestedPairs tagPairs, Writer writer) {
        String name = tagPairs.getNoRecursion("name");
        String contents = tagPairs.getNoRecursion("contents");

        // A tag without "name" defines nothing. The name is lowercased before both remove and put,
        // and null contents give a macro that writes nothing.
        if (name != null) {
            name = name.toLowerCase();
            parser.m_table.remove(name);
            parser.m_table.put(name, new DefinedMacro(name, contents));
        }
    }
}
