/*
 * Checks the DiskUsage report against the inode file that Inodes writes once before all tests, so
 * every expected number follows from its four in-use records. Runs go through the jsh console,
 * through main with captured output, and through scanThis with a Pairs of settings written to a
 * stream. Sizes of 4096, 500, 20000 and 5000000 bytes sum to TOTAL_BYTES 5024596, and their 2, 1,
 * 5 and 1221 blocks at 4 KB each give TOTAL_KB 4916.
 */
package netapp.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import netapp.Filer;
import netapp.util.Pairs;

public class DiskUsageTest
{
	@BeforeClass
	public static void snapshot() throws Exception
	{
		// Every test reads this snapshot, so it must exist before the first scan; a snapshot with
		// no inofile gets the error checked in the nosuch case.
		Inodes.write("hourly.0");
	}

	/** The report as jsh runs it; a timetype and a count hold for their own run only. */
	@Test
	public void jsh() throws Exception
	{
		String out = Filer.run("DiskUsage snapshot hourly.0 style table qtree\n"
				       + "DiskUsage -s hourly.0 -g m -c 2 -t table -z 1M -a 0\n"
				       + "DiskUsage -s hourly.0 -t table -z 1M -a 0\n"
				       + "exit\n");

		// Bins are cumulative: only the 500-byte file falls under 1024 (1 file, 4 KB), and the
		// 4096-byte directory joins it under 10240 (2 files, 4 + 8 = 12 KB).
		assertTrue(out, out.contains("jsh> VOL:vol0:hourly.0\nINODES:100\nCOUNTED_INODES:4\n"
					     + "TOTAL_BYTES:5024596\nTOTAL_KB:4916\n"
					     + "SIZE:1024:1:4\nSIZE:10240:2:12\nSIZE:102400:3:32\nSIZE:1048576:3:32\n"
					     + "SIZE:10485760:4:4916\nSIZE:104857600:4:4916\nSIZE:1073741824:4:4916\nSIZE:MAX:4:4916\n"
					     + "AGE(ATIME):0:0:0\nAGE(ATIME):2592000:1:8\nAGE(ATIME):5184000:2:12\n"
					     + "AGE(ATIME):7776000:2:12\nAGE(ATIME):10368000:3:32\nAGE(ATIME):MAX:4:4916\n"
					     + "UID:#1000:2:4904\nUID:root:2:12\n"
					     + "GID:#1000:2:4904\nGID:root:1:8\nGID:daemon:1:4\n"
					     + "TID:#1:2:4904\nTID:#0:2:12\njsh> "));
		// The second run's -g m and -c 2 change the counts and switch the age column to MTIME, as
		// these two checks show.
		assertTrue(out, out.contains("INODES:97\nCOUNTED_INODES:2\n"));
		assertTrue(out, out.contains("AGE(MTIME):MAX:2:12\n"));
		// The third run repeats the first run's totals and ATIME ages, so the second run's options
		// did not carry over.
		assertTrue(out, out.contains("INODES:100\nCOUNTED_INODES:4\nTOTAL_BYTES:5024596\nTOTAL_KB:4916\n"
					     + "SIZE:1048576:3:32\nSIZE:MAX:4:4916\nAGE(ATIME):0:0:0\nAGE(ATIME):MAX:4:4916\n"));
	}

	/** The other options and styles, and the errors. */
	@Test
	public void options() throws Exception
	{
		String out = Filer.printed(() -> {
			DiskUsage.main(new String[] { "debug", "-s", "hourly.0", "-e", "{uid}==1000", "-c", "1" });
			DiskUsage.main(new String[] { "snap", "hourly.0", "volume", "vol0", "-g", "cr", "-r",
						      "ages", "1h,2w", "sizes", "10K,1m" });
			DiskUsage.main(new String[] { "-s", "hourly.0", "-t", "html", "-i", "-a", "0", "-z", "1g" });
			DiskUsage.main(new String[] { "-s", "hourly.0", "-t", "fancy", "-x", "1" });
			DiskUsage.main(new String[] { "-s" });
			DiskUsage.main(new String[] { "-v", "vol0" });
			DiskUsage.main(new String[] { "-s", "nosuch" });
			DiskUsage.main(new String[] { "-s", "hourly.0", "-e", "{uid}==" });
			DiskUsage.main(new String[] { "-s", "hourly.0", "-e", "{size}*==0" });
			DiskUsage.main(new String[] { "-s", "hourly.0", "-g", "x" });
		});

		assertTrue(out, out.contains("args="));
		assertTrue(out, out.contains("Here's the parsed tree:\n\n(uid==1000)"));
		assertTrue(out, out.contains("INODES=3 COUNTED_INODES=0 TOTAL_BYTES=0 TOTAL_KB=0\n"));
		assertTrue(out, out.contains("VOL=vol0 SNAPSHOT=hourly.0\nINODES=100 COUNTED_INODES=4 TOTAL_BYTES=5024596 TOTAL_KB=4916\n"));
		assertTrue(out, out.contains("\n10K                 2                   12                  \n"
					     + "1M                  3                   32                  \n"
					     + "MAX                 4                   4916                \n"));
		// The 2w age prints as 14D; no file counts because each crtime is either near the epoch or
		// 300 days back.
		assertTrue(out, out.contains("\nAGE(CRTIME)         CUMULATIVE COUNT    CUMULATIVE TOTAL KB \n"
					     + "1H                  0                   0                   \n"
					     + "14D                 0                   0                   \n"));
		// Only #97 and #98 have tid 1: their 5 + 1221 blocks make 4904 KB.
		assertTrue(out, out.contains("\nTID                 COUNT               TOTAL KB            \n"
					     + "#1                  2                   4904                \n"));
		assertTrue(out, out.contains("i=97 tid=1 type=1 perm=0 flags=0 nlink=0 uid=1000 gid=1000 size=20000 blkcnt=5 gen=0 atime="
					     + (Inodes.NOW - 100 * Inodes.DAY) + " mtime=2000 ctime=2000 crtime=5000 xinode=0\n"));
		assertTrue(out, out.contains("<H1>Disk usage summary</H1>\n<br>VOLUME=vol0\n"));
		assertTrue(out, out.contains("<tr><td>1G</td><td>4</td><td>4916</td></tr>\n"));
		assertTrue(out, out.contains("<tr><td>daemon</td><td>1</td><td>4</td></tr>\n"));
		assertTrue(out, out.contains("Unrecognized style (fancy), assuming readable\nUnrecognized option: -x\n\nUsage: filestats"));
		assertTrue(out, out.contains("Missing argument for option: -s\n"));
		assertTrue(out, out.contains("Missing required \"snapshot\" argument.\n"));
		assertTrue(out, out.contains("No such file: /vol/vol0/.snapshot/nosuch/inofile (No such file or directory)\n"));
		assertTrue(out, out.contains("Unable to parse select expression! ({uid}==)\nScannerException: Cannot configure scanner, error in parameters\n"));
		assertTrue(out, out.contains("Unable to parse select expression! ({size}*==0)\nScannerException: Cannot configure scanner, error in parameters\n"));
		// endsWith pins the bad -g message as the last output, from the last call.
		assertTrue(out, out.endsWith("DiskUsage: bad -g type (expects a, m, c, or cr)\n"));
	}

	/** The select language: any number of terms, arithmetic from the left with * and / first, groups, and not. */
	@Test
	public void select() throws Exception
	{
		// Only #98 has uid 1000 and more than 100000 bytes.
		assertEquals(1, counted("{uid}==1000 && {size}>100000"));
		assertEquals(0, counted("{uid}==1000 && {size}>100000 && {gid}==0"));
		// #97 and #98 match by uid, #2 by gid 0 and #96 by size, so all four count.
		assertEquals(4, counted("{uid}==1000 || {gid}==0 || {size}==500"));
		// Left to right, 5000000 - 20000 - 5000 is 4975000; grouping from the right would give
		// 4985000 and match nothing.
		assertEquals(1, counted("{size}-20000-5000==4975000"));
		// * binds first, so 6 + 4 is 10 for every inode; adding first would give 14 and count
		// none.
		assertEquals(4, counted("2*3+4==10"));
		// Only #96 matches: (500 + 500) * 2 is 2000, while without the group 500 + 1000 is 1500.
		assertEquals(1, counted("({size}+500)*2==2000"));
		assertEquals(2, counted("!({uid}==0)"));
	}

	/** How many inodes scanThis counts. */
	static int counted(String select) throws Exception
	{
		Pairs args = new Pairs();
		args.set("snapshot", "hourly.0");
		args.set("style", "table");
		args.set("select", select);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DiskUsage.scanThis(args, out);
		// Pulls the digits after COUNTED_INODES: out of the table report; (?s) lets .* span lines.
		return Integer.parseInt(out.toString().replaceAll("(?s).*COUNTED_INODES:(\\d+).*", "$1"));
	}

	/** Quota-like sizes add a bin at each file's size, in bytes. */
	@Test
	public void quotlike() throws Exception
	{
		Pairs args = new Pairs();
		args.set("snapshot", "hourly.0");
		args.set("vol", "vol0");
		args.set("style", "table");
		args.set("quotlike", "on");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DiskUsage.scanThis(args, out);

		// The four file sizes, 500, 4096, 20000 and 5000000, show up as bins between the standard
		// ones, each with cumulative counts and KB.
		assertTrue(out.toString(), out.toString().contains("SIZE:500:1:4\nSIZE:1024:1:4\nSIZE:4096:2:12\nSIZE:10240:2:12\n"
								  + "SIZE:20000:3:32\nSIZE:102400:3:32\nSIZE:1048576:3:32\n"
								  + "SIZE:5000000:4:4916\nSIZE:10485760:4:4916\n"));
	}
}
