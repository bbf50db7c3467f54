package netapp.cmds;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Writes the inode file of a snapshot of vol0 on the filer: 100 records
 * of 128 bytes in this machine's byte order, of which #2 (a directory),
 * #96, #97 and #98 are in use.
 */
class Inodes
{
	static final long DAY = 86400;
	static final long NOW = System.currentTimeMillis() / 1000;

	static void write(String snapshot) throws Exception
	{
		// 100 records of 128 bytes make 12800 bytes; numbers not written by record stay zero.
		ByteBuffer b = ByteBuffer.allocate(100 * 128).order(ByteOrder.nativeOrder());
		record(b, 2, 0, 2, 0, 0, 4096, 2, NOW - 10 * DAY, NOW - 10 * DAY, NOW - 300 * DAY);
		record(b, 96, 0, 1, 0, 1, 500, 1, NOW - 40 * DAY, 1000, 1000);
		record(b, 97, 1, 1, 1000, 1000, 20000, 5, NOW - 100 * DAY, 2000, 5000);
		record(b, 98, 1, 1, 1000, 1000, 5000000, 1221, NOW - 200 * DAY, 3000, 500);
		Path dir = Paths.get("/vol/vol0/.snapshot", snapshot);
		Files.createDirectories(dir);
		Files.write(dir.resolve("inofile"), b.array());
	}

	/** One inode, whose ctime is its mtime. */
	static void record(ByteBuffer b, int i, int tid, int type, int uid, int gid, long size, int blocks,
			   long atime, long mtime, long crtime)
	{
		// Record i starts at i * 128, so #96 begins at byte 12288 and #99 is the last that fits.
		int at = i * 128;
		// Size and times are cut to 32 bits; 5000000 and seconds since 1970 both fit. The bytes
		// between the fields stay zero.
		b.put(at, (byte) tid).put(at + 1, (byte) type).putInt(at + 8, uid).putInt(at + 12, gid)
			.putInt(at + 16, (int) size).putInt(at + 24, blocks).putInt(at + 32, (int) atime)
			.putInt(at + 40, (int) mtime).putInt(at + 48, (int) mtime).putInt(at + 56, (int) crtime);
	}
}
