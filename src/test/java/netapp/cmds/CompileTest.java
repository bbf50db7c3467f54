/*
 * Runs the Compile command through Filer.printed and checks its exact output for a class name it
 * cannot compile and for no arguments, which prints usage.
 */
package netapp.cmds;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import netapp.Filer;

public class CompileTest
{
	@Test
	public void compile() throws Exception
	{
		assertEquals("Compiling netapp.cmds.Token\nCould not compile netapp.cmds.Token\n",
			     Filer.printed(() -> Compile.main(new String[] { "netapp.cmds.Token" })));
		assertEquals("usage: Compile <-on | -off | class-name | zip>\n",
			     Filer.printed(() -> Compile.main(new String[0])));
	}
}
