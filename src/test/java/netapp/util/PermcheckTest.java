/*
 * Builds throwaway folder trees and checks that Permcheck, acting for one Login, keeps every path
 * it resolves inside its root and applies owner and group bits. refused is the shared check: stat
 * must throw an IOException whose message is exactly the given text. insideTheRoot covers links
 * that climb out, point at host folders, loop or pass through a file; groups edits /etc/group only
 * for the Login constructor's read, then restores it.
 */
package netapp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import org.junit.Test;

import netapp.io.waflFile;

/** A user's file operations, checked against the filer's passwd and group. */
public class PermcheckTest
{
	/**
	 * The message match is exact, so any change to the wording of Permcheck's errors breaks these
	 * checks; a stat that succeeds fails the test with the path as its message.
	 */
	static void refused(String message, Permcheck p, String path)
	{
		try
		{
			p.stat(path);
			fail(path);
		}
		catch (IOException e)
		{
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void insideTheRoot() throws Exception
	{
		Path root = Files.createTempDirectory("root");
		new waflFile(root.toString()).chmod(0755);
		Files.createDirectories(root.resolve("pub"));
		Files.write(root.resolve("pub/a.txt"), "a".getBytes());
		Files.write(root.resolve("pub/.hidden.txt"), "h".getBytes());
		Files.createSymbolicLink(root.resolve("host"), Paths.get("/etc"));
		Files.createSymbolicLink(root.resolve("up"), Paths.get("../../.."));
		Files.createSymbolicLink(root.resolve("loop"), Paths.get("loop"));
		// The ftp login with a null password makes root this user's "/", so link targets are
		// resolved against it rather than against the host.
		Permcheck p = new Permcheck(new Login("ftp", null), root.toString());

		// up points three levels above the root, yet cwd stays "/" and up/pub/a.txt reaches
		// root/pub/a.txt: climbing stops at the root. toRealPath is used because stat returns the
		// real host path.
		p.chdir("up");
		assertEquals("/", p.cwd());
		assertEquals(root.toRealPath().resolve("pub/a.txt").toString(), p.stat("up/pub/a.txt").getPath());
		// The absolute target /etc is taken inside the root, where there is no passwd.
		refused("No such file or directory", p, "host/passwd");
		refused("Not a directory", p, "pub/a.txt/x");
		refused("Too many levels of symbolic links", p, "loop");
		// A "*" pattern skips dot files; only a pattern that itself starts with a dot matches
		// them.
		assertArrayEquals(new String[] { "pub/a.txt" }, p.glob("pub/*.txt"));
		assertArrayEquals(new String[] { "pub/.hidden.txt" }, p.glob("pub/.*"));
	}

	@Test
	public void groups() throws Exception
	{
		Path group = Paths.get("/etc/group");
		byte[] was = Files.readAllBytes(group);
		// The finally restores the old bytes as soon as the Login is built, so joe's group 20
		// exists only while the constructor reads the file, and the file is restored even if login
		// throws.
		Files.write(group, "wheel::20:root,joe\n".getBytes(), StandardOpenOption.APPEND);
		Login joe;
		try
		{
			joe = new Login("joe", "secret");
		}
		finally
		{
			Files.write(group, was);
		}
		// Sorted so that the check doesn't depend on the order of the groups; 20 comes from the
		// appended wheel line.
		Arrays.sort(joe.extra_groups);
		assertEquals("[10, 20]", Arrays.toString(joe.extra_groups));

		Path root = Files.createTempDirectory("root");
		new waflFile(root.toString()).chmod(0755);
		waflFile wheel = new waflFile(root.resolve("wheel").toString());
		wheel.mkdir();
		wheel.chown(0, 20);
		wheel.chmod(0770);
		waflFile other = new waflFile(root.resolve("other").toString());
		other.mkdir();
		other.chmod(0770);
		Permcheck p = new Permcheck(joe, root.toString());

		// creat gets through wheel (group 20, mode 0770) only by joe's membership, yet the new
		// file gets group 10 rather than the folder's 20.
		waflFile f = p.creat("wheel/f", 0640);
		assertEquals(10, f.group());
		// other keeps the test process's owner and group at mode 0770, so joe can't even stat
		// beneath it.
		refused("Permission denied", p, "other/x");
	}
}
