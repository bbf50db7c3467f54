/*
 * Copies registry keys from one prefix to another with RegCopy, then checks the copied values, the
 * registry file and the error for overlapping prefixes.
 */
package netapp.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import netapp.Filer;
import netapp.util.Registry;

public class RegCopyTest
{
	@Test
	public void copy() throws Exception
	{
		// Clears keys left by earlier runs.
		Registry.deleteTree("regcopy.");
		Registry.set("regcopy.from.a", "1");
		Registry.set("regcopy.from.b.c", "two words");
		Registry.set("regcopy.fromx", "no");

		assertEquals("", Filer.printed(() -> RegCopy.main(new String[] { "regcopy.from.", "regcopy.to." })));
		assertEquals("1", Registry.get("regcopy.to.a"));
		assertEquals("two words", Registry.get("regcopy.to.b.c"));
		// regcopy.fromx does not start with regcopy.from., so it is not copied.
		assertNull(Registry.get("regcopy.tox"));
		assertTrue(Files.readAllLines(Paths.get("/etc/registry")).contains("regcopy.to.b.c=two words"));
		assertEquals("Registry error: localCopy: cannot copy from/to the same prefix\n",
			     Filer.printed(() -> RegCopy.main(new String[] { "regcopy.", "regcopy.to." })));
	}
}
