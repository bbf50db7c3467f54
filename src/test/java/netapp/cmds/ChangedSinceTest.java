/*
 * Runs ChangedSince.main inside the test JVM on a snapshot prepared by Inodes.write and checks the
 * exact lines it prints for each option, for the -o output file, and for bad arguments.
 */
package netapp.cmds;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.Test;

import netapp.Filer;

public class ChangedSinceTest
{
	static String changed(String... args) throws Exception
	{
		// Filer.printed captures standard output and error together, so error messages are
		// compared like results.
		return Filer.printed(() -> ChangedSince.main(args));
	}

	@Test
	public void changed() throws Exception
	{
		Inodes.write("hourly.1");
		Path dir = Files.createTempDirectory("changed");
		Path ref = Files.write(dir.resolve("ref"), new byte[0]);
		// 2500000 ms is 2500 s; with -m this file gives the same line as -c 2500.
		Files.setLastModifiedTime(ref, FileTime.fromMillis(2500000));

		assertEquals("97\n98\n", changed("1500", "vol0", "hourly.1"));
		assertEquals("98\n", changed("-c", "2500", "vol0", "hourly.1"));
		assertEquals("96\n97\n", changed("-cr", "900", "vol0", "hourly.1"));
		assertEquals("96\n", changed("-a", String.valueOf(Inodes.NOW - 50 * Inodes.DAY), "vol0", "hourly.1"));
		assertEquals("98\n", changed("-m", ref.toString(), "vol0", "hourly.1"));
		// With -o the lines go to the file, leaving nothing printed.
		assertEquals("", changed("-o", dir + "/out", "0", "vol0", "hourly.1"));
		assertEquals("96\n97\n98\n", new String(Files.readAllBytes(dir.resolve("out"))));
		assertEquals("Bad time value: x\n", changed("x", "vol0", "hourly.1"));
		assertEquals("File does not exist: /nonexistent\n", changed("/nonexistent", "vol0", "hourly.1"));
		assertEquals("Can't open InodeFile for volume=vol0 snapshot=nosuch, msg=/vol/vol0/.snapshot/nosuch/inofile"
			     + " (No such file or directory)\n", changed("0", "vol0", "nosuch"));
		assertEquals("Usage: ChangedSince [-a] [-c] [-cr] [-m] [-o outputfile] {time|file} {volume} {snapshot}\n",
			     changed("0", "vol0"));
	}
}
