/*
 * Runs Registry.main and compares all of its printed output, with everything after "cookie="
 * blanked so that only the key's presence is checked.
 */
package netapp.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import netapp.Filer;

public class RegistryTest
{
	/** Registry's self-test, on a registry with another key that starts with "x". */
	@Test
	public void selfTest() throws Exception
	{
		// Clearing the x tree leaves xray as the only extra key, which must survive main's
		// deletion of the xyzzy children.
		Registry.deleteTree("x");
		Registry.set("xray", "1");

		assertEquals("Registry.main, Tuesday\n"
			     + "Registry before get=null\n"
			     + "Registry after get=that\n"
			     + "Registry before deleting\n"
			     + "cookie=\n"
			     + "xray=1\n"
			     + "xyzzy=that\n"
			     + "xyzzy.that=two\n"
			     + "xyzzy.them=two\n"
			     + "xyzzy.this=one\n"
			     + "Registry after deleting\n"
			     + "cookie=\n"
			     + "xray=1\n"
			     + "xyzzy=that\n",
			     Filer.printed(() -> Registry.main(new String[0])).replaceAll("cookie=.*", "cookie="));
	}
}
