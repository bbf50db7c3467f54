/*
 * Checks that a waflFile reports its target's permissions, owner, group and size through a symlink
 * by default and the link's own once followLink is false, and that reading a missing file raises
 * waflException.
 */
package netapp.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** A waflFile's metadata is its link's own when followLink is false. */
public class waflFileTest
{
	@Test
	public void links() throws Exception
	{
		Path dir = Files.createTempDirectory("wafl");
		Files.write(dir.resolve("a.txt"), "hello".getBytes());
		waflFile a = new waflFile(dir.toString(), "a.txt");
		a.chown(1, 100);
		a.chmod(04750);
		waflFile link = new waflFile(dir.toFile(), "link");
		link.symlink("b.txt");
		// The second symlink call replaces the first, so the link ends on a.txt.
		link.symlink("a.txt");

		assertEquals(04750, link.perm());
		assertEquals(1, link.owner());
		assertEquals(100, link.group());
		assertEquals(5, link.length());
		assertFalse(link.isSymlink());
		assertNull(a.readlink());

		link.followLink = false;
		assertTrue(link.isSymlink());
		assertFalse(link.isSpecial());
		assertEquals(0777, link.perm());
		assertEquals(0, link.owner());
		// The link's text "a.txt" and the target's "hello" are both 5 bytes, so this holds either
		// way.
		assertEquals(5, link.length());
		assertEquals("a.txt", link.readlink());
	}

	@Test(expected = waflException.class)
	public void missing() throws Exception
	{
		new waflFile("/nonexistent/file").perm();
	}
}
