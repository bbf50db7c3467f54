package netapp.daemons.ftpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;
import java.util.stream.Stream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import netapp.Filer;
import netapp.io.BufferedInputStream;

/**
 * The FTP server, started as jsh starts it (Main on), with an FTP client
 * on 127.0.0.1:21: the filer's ftp home is /vol/vol0/home/ftp, and joe's
 * password is "secret" (stubs/filer seeds them).
 */
public class FtpdTest
{
	/**
	 * Anonymous sessions start at the ftp home, so the client reaches this folder as "pub"; joe's
	 * sessions start in his home, which logins asserts.
	 */
	static final Path PUB = Paths.get("/vol/vol0/home/ftp/pub");
	static final Path JOE = Paths.get("/vol/vol0/home/joe");

	@BeforeClass
	public static void on() throws Exception
	{
		// Removes what earlier runs left in joe's home; the reverse order visits children before
		// their folder, so each folder is already empty when it is deleted, and the filter keeps
		// the home itself.
		try (Stream<Path> left = Files.walk(JOE))
		{
			left.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(JOE)).forEach(p -> p.toFile().delete());
		}
		// hello.txt is 9 bytes in two lines, which listings relies on: SIZE gives 9 in binary and
		// 11 in ASCII, where each of the 2 LFs is sent as CRLF.
		Files.createDirectories(PUB.resolve("sub"));
		Files.write(PUB.resolve("hello.txt"), "hi\nthere\n".getBytes());
		Main.main(new String[] { "on" });
	}

	@AfterClass
	public static void off() throws Exception
	{
		// After off, one more bare connection is made before the join, as onAndOff also does; the
		// join is bounded at 10 s.
		Main.main(new String[] { "off" });
		new Socket("127.0.0.1", 21).close();
		server().join(10000);
	}

	/**
	 * Finds the server's thread by its name; when none runs, an unstarted thread is returned, and
	 * joining a thread that is not alive returns at once, so callers need no null check.
	 */
	static Thread server()
	{
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("FTP Server"))
				return t;
		return new Thread();
	}

	/** A client connected to the server, which may still be starting. */
	static FTPClient connect() throws Exception
	{
		FTPClient c = new FTPClient();
		c.setDefaultTimeout(10000);
		c.setConnectTimeout(10000);
		// Only a refused connection is retried, up to 101 attempts 100 ms apart (about 10 s),
		// since the server may not be listening yet; any other IOException is thrown at once.
		for (int i = 0;; i++)
		{
			try
			{
				c.connect("127.0.0.1", 21);
				return c;
			}
			catch (ConnectException e)
			{
				if (i == 100)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	static FTPClient login(String user, String password) throws Exception
	{
		FTPClient c = connect();
		assertTrue(c.getReplyString(), c.login(user, password));
		// Passive mode makes the client open each data connection to the server; transfers
		// switches to active mode and back to test both paths.
		c.enterLocalPassiveMode();
		return c;
	}

	static String retrieve(FTPClient c, String name) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		assertTrue(c.getReplyString(), c.retrieveFile(name, b));
		return b.toString();
	}

	static ByteArrayInputStream bytes(String s)
	{
		return new ByteArrayInputStream(s.getBytes());
	}

	@Test
	public void onAndOff() throws Exception
	{
		// Filer.printed captures what the call prints, so the usage line for an unknown word or
		// for two words can be compared whole.
		assertEquals("usage: ftpd.Main [on|off]\n", Filer.printed(() -> Main.main(new String[] { "up" })));
		assertEquals("usage: ftpd.Main [on|off]\n", Filer.printed(() -> Main.main(new String[] { "on", "off" })));
		assertEquals(220, connect().getReplyCode());

		// After off, connect must fail; catching IOException accepts both a refused connection and
		// one closed before the greeting.
		Main.main(new String[] { "off" });
		try
		{
			connect();
			fail("the server greets after off");
		}
		catch (IOException e)
		{
		}
		// The port is probed only after the server thread has ended, so a port still held during
		// shutdown cannot make the probe succeed.
		server().join(10000);
		try
		{
			new Socket("127.0.0.1", 21).close();
			fail("port 21 listens after off");
		}
		catch (ConnectException e)
		{
		}
		// No arguments prints nothing that is asserted; the server is switched on again so the
		// tests after this one find it running.
		Main.main(new String[0]);
		Main.main(new String[] { "on" });
		FTPClient c = connect();
		assertEquals("220 netapp ftp server", c.getReplyString());
	}

	@Test
	public void logins() throws Exception
	{
		FTPClient c = connect();
		// Before login every command but USER and PASS is refused with 530.
		assertEquals(530, c.pwd());
		assertEquals("530 Please login with USER and PASS.", c.getReplyString());
		// PASS with no USER before it is out of sequence, so 503 rather than 530.
		assertEquals(503, c.pass("secret"));
		// A wrong password and an unknown user get the same reply text.
		assertFalse(c.login("joe", "wrong"));
		assertEquals("530 Login incorrect.", c.getReplyString());
		assertFalse(c.login("nobody", "secret"));
		assertEquals("530 Login incorrect.", c.getReplyString());
		assertTrue(c.login("joe", "secret"));
		assertEquals("230 User joe logged in.", c.getReplyString());
		assertEquals(JOE.toString(), c.printWorkingDirectory());

		c = connect();
		// Any password is taken as the guest's ident; the guest then sees the ftp home as "/".
		assertEquals(331, c.user("anonymous"));
		assertEquals("331 Guest login ok, send ident as password.", c.getReplyString());
		assertEquals(230, c.pass("me@here"));
		assertEquals("230 Guest login ok, access restrictions apply.", c.getReplyString());
		assertEquals("/", c.printWorkingDirectory());
		// Once logged in, another USER is refused.
		assertEquals(530, c.user("joe"));

		Path ftpusers = Paths.get("/etc/ftpusers");
		// The file lists ftp and joe but not anonymous, yet anonymous is refused as well, and both
		// are refused at USER, before any password.
		Files.write(ftpusers, "root\nftp\njoe\n".getBytes());
		try
		{
			c = connect();
			assertEquals(530, c.user("anonymous"));
			assertEquals("530 User anonymous access denied.", c.getReplyString());
			assertEquals(530, c.user("joe"));
			assertEquals("530 User joe access denied.", c.getReplyString());
		}
		finally
		{
			Files.delete(ftpusers);
		}
	}

	@Test
	public void transfers() throws Exception
	{
		Path ftpaccess = Paths.get("/etc/ftpaccess");
		Path xferlog = Paths.get("/etc/ftp.xferlog");
		Path cmdlog = Paths.get("/etc/ftp.cmdlog");
		// The first line is a comment; the others log transfers of real (not guest) users in both
		// directions, and every command.
		Files.write(ftpaccess, "# who\nlog transfers real inbound,outbound\nlog commands\n".getBytes());
		try
		{
			FTPClient c = login("joe", "secret");
			c.setFileType(FTP.BINARY_FILE_TYPE);
			// Binary mode stores the bytes as sent, CRLF included: 9 bytes, to which APPE adds 5
			// for 14.
			assertTrue(c.storeFile("b.bin", bytes("one\r\ntwo\n")));
			assertTrue(c.getReplyString(), c.appendFile("b.bin", bytes("three")));
			assertEquals("one\r\ntwo\nthree", retrieve(c, "b.bin"));
			// REST 5 skips "one\r\n", the first 5 bytes.
			c.setRestartOffset(5);
			assertEquals("two\nthree", retrieve(c, "b.bin"));
			// STOR after REST 3 overwrites from offset 3 and keeps the rest: the CR at offset 3
			// becomes '!', and the file keeps its length.
			c.setRestartOffset(3);
			assertTrue(c.getReplyString(), c.storeFile("b.bin", bytes("!")));
			assertEquals("one!\ntwo\nthree", new String(Files.readAllBytes(JOE.resolve("b.bin"))));
			assertEquals("one!\ntwo\nthree", retrieve(c, "b.bin"));
			// STOU with a name already taken stores under the name plus ".1", created rw-r--r--
			// and owned by uid 1001.
			assertTrue(c.storeUniqueFile("b.bin", bytes("u")));
			assertEquals("226 Transfer complete (unique file name:b.bin.1).", c.getReplyString());
			assertEquals("rw-r--r--", java.nio.file.attribute.PosixFilePermissions.toString(Files.getPosixFilePermissions(JOE.resolve("b.bin.1"))));
			assertEquals(1001, Files.getAttribute(JOE.resolve("b.bin.1"), "unix:uid"));

			assertEquals(200, c.sendCommand("TYPE", "A"));
			c.enterLocalActiveMode();
			// In ASCII mode CRLF becomes LF on disk and LF goes back out as CRLF.
			assertTrue(c.storeFile("a.txt", bytes("l1\r\nl2\r\n")));
			assertEquals("l1\nl2\n", new String(Files.readAllBytes(JOE.resolve("a.txt"))));
			assertEquals("l1\r\nl2\r\n", retrieve(c, "a.txt"));
			// REST in ASCII counts bytes as sent: 4 skips "l1\r\n", which is only 3 bytes ("l1\n")
			// on disk.
			c.setRestartOffset(4);
			assertEquals("l2\r\n", retrieve(c, "a.txt"));
			c.setRestartOffset(4);
			assertTrue(c.storeFile("a.txt", bytes("L2\r\n")));
			assertEquals("l1\nL2\n", new String(Files.readAllBytes(JOE.resolve("a.txt"))));
			// Offset 40 lies past the 8 bytes the file sends, so STOR fails with 550.
			c.setRestartOffset(40);
			assertFalse(c.storeFile("a.txt", bytes("x")));
			assertEquals("550 a.txt: read end of file.", c.getReplyString());

			c.enterLocalPassiveMode();
			assertTrue(c.storeFile("lf.txt", bytes("l1\nl2\r\n")));
			assertEquals("226-WARNING! 1 bare linefeeds received in ASCII mode\r\n"
				     + "   File may not have transferred correctly.\r\n226 Transfer complete.",
				     c.getReplyString());
			c.logout();

			c = login("anonymous", "x");
			assertEquals("hi\nthere\n", retrieve(c, "pub/hello.txt"));
			c.logout();
			// Each xferlog line carries size, path, type (b or a), direction (i or o), r for a
			// real user, and the user; the a.txt line's 6 matches its LF-only bytes on disk rather
			// than the 8 sent.
			String log = new String(Files.readAllBytes(xferlog));
			assertTrue(log, log.matches("(?s).* \\S+ 9 " + JOE + "/b.bin b i r joe\n.*"));
			assertTrue(log, log.matches("(?s).* \\S+ 14 " + JOE + "/b.bin b o r joe\n.*"));
			assertTrue(log, log.matches("(?s).* \\S+ 6 " + JOE + "/a.txt a o r joe\n.*"));
			// The guest's retrieve is absent because only real users' transfers are logged.
			assertFalse(log, log.contains("hello.txt"));
			log = new String(Files.readAllBytes(cmdlog));
			// The command log masks PASS's argument as ***, so the password never reaches the
			// file.
			assertTrue(log, log.matches("(?s).*\\] USER joe\n.*\\] PASS \\*\\*\\*\n.*\\] APPE b.bin\n.*"));
			assertFalse(log, log.contains("secret"));
		}
		finally
		{
			Files.delete(ftpaccess);
			Files.deleteIfExists(xferlog);
			Files.deleteIfExists(cmdlog);
		}
	}

	@Test
	public void listings() throws Exception
	{
		// Midnight-safe time on 1 January of the current year, so the listing shows hour and
		// minute rather than a year.
		long t = LocalDate.now().withDayOfYear(1).atTime(18, 3).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		Files.setLastModifiedTime(PUB.resolve("hello.txt"), FileTime.fromMillis(t));
		Files.write(PUB.resolve("notes.txt"), "n\n".getBytes());
		FTPClient c = login("ftp", "x");

		assertEquals("-rw-r--r--  1 root  root     9 Jan 01 18:03 hello.txt",
			     c.listFiles("pub")[0].getRawListing());
		// NLST expands the glob and prefixes each match with the path as given.
		assertEquals("[pub/hello.txt, pub/notes.txt]", Arrays.toString(c.listNames("pub/*.txt")));
		String[] names = c.listNames("pub");
		// The listing's order is not asserted, so the names are sorted first.
		Arrays.sort(names);
		assertEquals("[pub/hello.txt, pub/notes.txt, pub/sub]", Arrays.toString(names));
		assertEquals("[/pub/hello.txt]", Arrays.toString(c.listNames("/pub/h*")));
		// A glob with no match gives no names and a 550 reply.
		assertNull(c.listNames("pub/*.bin"));
		assertEquals("550 pub/*.bin: No such file or directory.", c.getReplyString());

		assertEquals(211, c.stat());
		assertEquals("211-FTP server status: NetApp 1.0\r\n     Logged in anonymously\r\n"
			     + "     TYPE: Ascii, FORM: Nonprint; STRUcture: File; transfer MODE: Stream\r\n"
			     + "     No data connection\r\n211 End of status", c.getReplyString());
		// STAT of a file answers with a single-spaced ls line on the control connection.
		assertEquals(211, c.stat("pub/hello.txt"));
		assertEquals("211-status of pub/hello.txt\r\n-rw-r--r-- 1 root root 9 Jan 01 18:03 pub/hello.txt\r\n"
			     + "211 End of Status", c.getReplyString());
		c.stat("nothing");
		assertTrue(c.getReplyString(), c.getReplyString().contains("\r\nnothing: No such file or directory.\r\n"));

		assertEquals("11", c.getSize("pub/hello.txt"));
		c.setFileType(FTP.BINARY_FILE_TYPE);
		assertEquals("9", c.getSize("pub/hello.txt"));
		assertEquals(550, c.sendCommand("SIZE", "pub/sub"));
		// MDTM is compared with the time formatted in UTC; the JVM's default zone is moved
		// meanwhile, so a reply that used it would differ, and the finally restores it for the
		// rest of the JVM.
		SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try
		{
			assertEquals(utc.format(new Date(t)), c.getModificationTime("pub/hello.txt"));
		}
		finally
		{
			TimeZone.setDefault(zone);
		}
	}

	/** LIST pads a long group name's column for a one-character name too. */
	@Test
	public void longNames() throws Exception
	{
		Path group = Paths.get("/etc/group");
		// The group file is read first so the finally can restore it byte for byte.
		byte[] groups = Files.readAllBytes(group);
		Path dir = Files.createDirectories(JOE.resolve("names"));
		// a's gid 20 gets the long name appended below, b's gid 5 is looked up on its own; the
		// second entry's group must still parse as "5".
		Files.setAttribute(Files.write(dir.resolve("a"), "a\n".getBytes()), "unix:gid", 20);
		Files.setAttribute(Files.write(dir.resolve("b"), "b\n".getBytes()), "unix:gid", 5);
		Files.write(group, "filer-admins::20:\n".getBytes(), StandardOpenOption.APPEND);
		try
		{
			FTPFile[] files = login("joe", "secret").listFiles("names");
			assertEquals(2, files.length);
			assertEquals("5", files[1].getGroup());
		}
		finally
		{
			Files.write(group, groups);
		}
	}

	/** The server's input buffer hands its bytes out in order to single reads, bulk reads and skips alike. */
	@Test
	public void buffered() throws Exception
	{
		// Trace over "abcdef": read gives 'a', the bulk read "bc", skip 1 drops 'd', leaving 2
		// available ("ef"), and the next read gives 'e'.
		BufferedInputStream in = new BufferedInputStream(bytes("abcdef"));
		assertEquals('a', in.read());
		byte[] b = new byte[2];
		assertEquals(2, in.read(b));
		assertEquals("bc", new String(b));
		assertEquals(1, in.skip(1));
		assertEquals(2, in.available());
		assertEquals('e', in.read());
	}

	@Test
	public void directories() throws Exception
	{
		FTPClient c = login("joe", "secret");
		assertTrue(c.makeDirectory("d"));
		assertTrue(c.changeWorkingDirectory("d"));
		assertEquals(JOE + "/d", c.printWorkingDirectory());
		assertTrue(c.storeFile("f", bytes("x")));
		assertTrue(c.changeToParentDirectory());
		assertEquals(JOE.toString(), c.printWorkingDirectory());
		// RMD fails while d holds f; after f is moved out as g in joe's home, RMD succeeds.
		assertFalse(c.removeDirectory("d"));
		assertEquals("550 d: Directory not empty.", c.getReplyString());
		assertTrue(c.rename("d/f", "g"));
		assertTrue(c.removeDirectory("d"));
		assertFalse(c.deleteFile("d"));
		assertEquals("550 d: No such file or directory.", c.getReplyString());
		assertTrue(c.deleteFile("g"));
		assertFalse(Files.exists(JOE.resolve("g")));
		assertFalse(c.rename("g", "h"));
		// A real user cannot delete outside what his permissions allow; the reply is 550
		// Permission denied.
		assertFalse(c.deleteFile("/etc/passwd"));
		assertEquals("550 /etc/passwd: Permission denied.", c.getReplyString());

		c = login("anonymous", "x");
		assertTrue(c.changeWorkingDirectory("pub/sub"));
		// Going up past the guest's root stops at "/".
		assertTrue(c.changeWorkingDirectory("../../.."));
		assertEquals("/", c.printWorkingDirectory());
		// The guest may not create anything at the root: MKD answers 550 but STOR 553.
		assertFalse(c.makeDirectory("up"));
		assertEquals("550 up: Permission denied.", c.getReplyString());
		assertFalse(c.storeFile("up", bytes("x")));
		assertEquals("553 up: Permission denied.", c.getReplyString());

		// SITE IDLE sets this session's idle limit; 7201 is above the maximum of 7200 and is
		// refused with 501.
		assertEquals(200, c.sendCommand("SITE", "IDLE 1"));
		assertEquals("200 Maximum IDLE time set to 1 seconds", c.getReplyString());
		assertEquals(501, c.sendCommand("SITE", "IDLE 7201"));
		// Waiting 1.5 s outlasts the 1 s limit, so the server has closed the control connection
		// with 421 and the next command finds it closed.
		Thread.sleep(1500);
		try
		{
			c.noop();
			fail("no timeout");
		}
		catch (FTPConnectionClosedException e)
		{
			assertEquals("421 Timeout (1 seconds): closing control connection.", c.getReplyString());
		}
	}

	/** A PASV data connection comes from the client's host, and in the IDLE time. */
	@Test
	public void passive() throws Exception
	{
		FTPClient c = login("ftp", "x");
		assertEquals(227, c.pasv());
		// The PASV reply's parentheses hold h1,h2,h3,h4,p1,p2; the data port is p1*256+p2.
		String[] p = c.getReplyString().replaceAll(".*\\((.*)\\).*", "$1").split(",");
		try (Socket other = new Socket("127.0.0.1", Integer.parseInt(p[4]) * 256 + Integer.parseInt(p[5]), InetAddress.getByName("127.0.0.2"), 0))
		{
			assertEquals(425, c.sendCommand("RETR", "pub/hello.txt"));
			assertEquals(-1, other.getInputStream().read());
		}
		// With a 1 s idle limit and no data connection made, RETR gives up with 425 instead of
		// waiting.
		assertEquals(200, c.sendCommand("SITE", "IDLE 1"));
		assertEquals(227, c.pasv());
		assertEquals(425, c.sendCommand("RETR", "pub/hello.txt"));
	}

	/** Port 21 taken: on says so; on again once it is free serves. */
	@Test
	public void portTaken() throws Exception
	{
		// Stops the server so that port 21 can be held by this test.
		off();
		try (ServerSocket taken = new ServerSocket(21))
		{
			String printed = Filer.printed(() -> {
				Main.main(new String[] { "on" });
				// Joins the Server threads so that their error is printed before Filer.printed
				// returns.
				for (Thread t : Thread.getAllStackTraces().keySet())
					if (t instanceof Server)
						t.join(10000);
			});
			assertTrue(printed, printed.startsWith("ftpd: Address already in use"));
		}
		// Once the port is free, on serves again, which also leaves the server running for other
		// tests.
		Main.main(new String[] { "on" });
		assertEquals(220, connect().getReplyCode());
	}

	/** Commands that the parser answers itself, and the ones it refuses. */
	@Test
	public void commands() throws Exception
	{
		FTPClient c = login("joe", "secret");
		assertEquals(500, c.sendCommand("FROB"));
		assertEquals("500 'FROB': Command not understood.", c.getReplyString());
		// RETR with no argument is a syntax error, 500.
		assertEquals(500, c.sendCommand("RETR"));
		assertEquals(502, c.sendCommand("EPSV"));
		assertEquals("502 EPSV command not implemented.", c.getReplyString());
		assertEquals(504, c.sendCommand("TYPE", "E"));
		assertEquals(200, c.sendCommand("TYPE", "L 8"));
		assertEquals(200, c.sendCommand("STRU", "F"));
		assertEquals(504, c.sendCommand("STRU", "R"));
		assertEquals(200, c.sendCommand("MODE", "S"));
		assertEquals(502, c.sendCommand("MODE", "B"));
		// REST takes no negative offset.
		assertEquals(500, c.sendCommand("REST", "-1"));
		assertEquals(503, c.sendCommand("RNTO", "h"));
		assertEquals(500, c.sendCommand("PORT", "127,0,0,1,300,1"));
		assertEquals(200, c.sendCommand("PORT", "127,0,0,2,4,1"));
		assertEquals(425, c.sendCommand("LIST"));
		assertEquals(215, c.sendCommand("SYST"));
		assertEquals("215 UNIX Type: L8", c.getReplyString());
		assertEquals(214, c.sendCommand("HELP", "stou"));
		assertEquals("214 Syntax: STOU <sp> file-name", c.getReplyString());
		assertEquals(214, c.sendCommand("HELP"));
		assertTrue(c.getReplyString(), c.getReplyString().contains("   ABOR*   DELE "));
		// With no argument SITE IDLE reports the current limit and the maximum.
		assertEquals(200, c.sendCommand("SITE", "IDLE"));
		assertEquals("200 Current IDLE time limit is 900 seconds; max 7200", c.getReplyString());
		assertEquals(500, c.sendCommand("SITE", "EXEC ls"));
		assertEquals(221, c.sendCommand("QUIT"));
	}
}
