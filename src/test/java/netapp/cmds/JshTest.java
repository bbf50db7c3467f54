/*
 * Feeds the jsh console scripted input through Filer.run and checks its printed output for file,
 * class-loading, job and diagnostic commands. The nested Sleeper and Boom classes are loaded as
 * commands from the test classes directory once classpath adds it; Sleeper runs in the background
 * until kill interrupts it.
 */
package netapp.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Test;

import netapp.Filer;

public class JshTest
{
	/** A Java command that runs until it is interrupted. */
	public static class Sleeper
	{
		public static void main(String[] args) throws Exception
		{
			try
			{
				Thread.sleep(60000);
			}
			catch (InterruptedException e)
			{
				// This line is how the test sees that kill interrupted the thread.
				System.out.println("Sleeper interrupted");
			}
		}
	}

	/** A Java command that ends in an Error. */
	public static class Boom
	{
		public static void main(String[] args)
		{
			throw new Error("boom");
		}
	}

	@Test
	public void prompt() throws Exception
	{
		Path dir = Files.createTempDirectory("jsh");
		Files.write(dir.resolve("a.txt"), "hello\n".getBytes());
		// rw-r----- is what ls -l must show below.
		Files.setPosixFilePermissions(dir.resolve("a.txt"), PosixFilePermissions.fromString("rw-r-----"));
		String classes = new File("target/test-classes").getAbsolutePath();

		String out = Filer.run("version\n"
				       + "cd " + dir + "\n"
				       + "pwd\n"
				       + "ls -l\n"
				       + "cat a.txt\n"
				       + "cp a.txt b.txt\n"
				       + "mv b.txt c.txt\n"
				       + "ls\n"
				       + "rm c.txt\n"
				       + "rm c.txt\n"
				       + "cd nowhere\n"
				       + "cat\n"
				       + "uptime\n"
				       + "options dns.enable on\n"
				       + "options dns.enable\n"
				       + "netapp.util.Gid\n"
				       + "foo\n"
				       + "classpath " + classes + "\n"
				       + "Debug on\n"
				       + "JshTest$Boom\n"
				       + "Debug off\n"
				       + "netapp.cmds.JshTest$Sleeper &\n"
				       + "ps\n"
				       + "kill -1 netapp.cmds.JshTest$Sleeper\n"
				       + "gc\n"
				       + "syspath\n"
				       + "syspath " + new File("target/lib/servlet-api-2.2.jar").getAbsolutePath() + "\n"
				       + "threads\n"
				       + "monitors\n"
				       + "heap\n"
				       + "help\n"
				       + "exit\n"
				       + "version\n");

		// The second version follows exit, so the banner must appear exactly once; split with -1
		// keeps trailing pieces, so the count is the number of matches.
		assertEquals(1, out.split("Java Shell 1.1e " + System.getProperty("java.version"), -1).length - 1);
		assertTrue(out, out.contains("jsh> " + dir.toRealPath() + "\n"));
		// Size 6 is the length of hello with its newline.
		assertTrue(out, out.contains("-rw-r-----\t1\t0\t6\t"));
		assertTrue(out, out.contains("\ta.txt\n"));
		assertTrue(out, out.contains("hello\n"));
		assertTrue(out, out.contains("c.txt\n"));
		// The first rm deletes c.txt, so the second must fail.
		assertTrue(out, out.contains("Can't remove " + dir.resolve("c.txt")));
		assertFalse(Files.exists(dir.resolve("b.txt")));
		assertTrue(out, out.contains("nowhere : No such directory"));
		assertTrue(out, out.contains("Arg expected"));
		assertTrue(out, out.matches("(?s).* up \\d+ days, \\d+:\\d\\d\n.*"));
		assertTrue(out, out.contains("dns.enable on\n"));
		assertTrue(out, out.contains("gid=0 name=root\ngid=1 name=daemon\ngid=2 name=null\n"));
		// An unknown name is tried as a class in the netapp.cmds package.
		assertTrue(out, out.contains("No such class: netapp.cmds.foo"));
		assertTrue(out, out.contains("netapp.cmds.JshTest$Boom Exception: java.lang.Error: boom: boom"));
		// The short name JshTest$Boom resolves in netapp.cmds and is loaded from the classpath
		// directory.
		assertTrue(out, out.contains("SimpleLoader: " + classes + " [netapp.cmds.JshTest$Boom] Local Copy"));
		assertTrue(out, out.contains("5\tjsh\tnetapp.cmds.JshTest$Sleeper\t \n"));
		assertTrue(out, out.contains("Sleeper interrupted"));
		// kill must find the background Sleeper by its class name.
		assertFalse(out, out.contains("Thread not found"));
		assertTrue(out, out.matches("(?s).*Java Heap \\d+ Used \\d+ \\(\\d+%\\).*"));
		assertTrue(out, out.contains(":" + new File("target/lib/servlet-api-2.2.jar").getAbsolutePath() + "\n"));
		assertTrue(out, out.contains("Full thread dump"));
		assertTrue(out, out.contains("\"Finalizer\" waits for java.lang.ref.ReferenceQueue$Lock"));
		assertTrue(out, out.contains("java.lang.String (java.base"));
		assertTrue(out, out.contains("Java Shell commands:"));
	}

	/** cp leaves no file open behind it. */
	@Test
	public void cpCloses() throws Exception
	{
		Path dir = Files.createTempDirectory("jsh");
		Files.write(dir.resolve("a.txt"), "hello\n".getBytes());
		// Splitting on the prompt puts the first ls output at index 2 and the second at index 4,
		// with the cd and cp outputs at 1 and 3.
		String[] out = Filer.run("cd /proc/self/fd\nls\ncp " + dir + "/a.txt " + dir + "/b.txt\nls\nexit\n").split("jsh> ");

		// The same descriptors listed before and after cp mean cp closed both of its files.
		assertEquals(out[2], out[4]);
		assertEquals("hello\n", new String(Files.readAllBytes(dir.resolve("b.txt"))));
	}

	@Test
	public void endOfInputIsExit() throws Exception
	{
		// No exit is typed: the console must end at end of input, leaving the prompt it printed
		// last.
		String out = Filer.run("version\n");

		assertTrue(out, out.endsWith("jsh> "));
		assertFalse(out, out.contains("Exception"));
	}

	@Test
	public void oneShot() throws Exception
	{
		// Extra arguments run one command and end without a prompt, so the output ends with that
		// command's last line.
		String out = Filer.run("", "netapp.cmds.jsh", "netapp.util.Uid");

		assertTrue(out, out.contains("uid=0 name=root\nuid=1 name=null\n"));
		assertTrue(out, out.endsWith("uid=23 name=null\n"));
	}
}
