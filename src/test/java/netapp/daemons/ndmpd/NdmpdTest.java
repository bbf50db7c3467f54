package netapp.daemons.ndmpd;

import static netapp.daemons.ndmpd.NdmpCons.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

import netapp.Filer;
import netapp.daemons.ndmpd.NdmpClient.Message;
import netapp.onc.rpc.XDRRMInputStream;
import netapp.onc.rpc.XDRRMOutputStream;
import netapp.onc.xdr.XDRInputStream;
import netapp.util.Registry;

/** The NDMP server, started as the console does, and driven by an NDMP client on 127.0.0.1:10000. */
public class NdmpdTest
{
	/**
	 * Tape and media changer devices are plain files in this folder, so tests can build or read
	 * tape contents directly.
	 */
	static final Path DEV = Paths.get(System.getenv("FILER_NS"), "dev");

	@BeforeClass
	public static void on() throws Exception
	{
		Registry.set("options.password.root", "secret");
		Files.write(DEV.resolve("mc0"), new byte[0]);
		Files.write(DEV.resolve("rst0a"), new byte[0]);
		NdmpClassLoader.main(new String[] { "on" });
	}

	static String admin(String... args) throws Exception
	{
		return Filer.printed(() -> NdmpClassLoader.main(args));
	}

	/** The session number that probe shows for a client. */
	static String session(NdmpClient c) throws Exception
	{
		// probe prints a block per session; [^S]* keeps the match inside one block, and the
		// client's local port picks out this connection's block.
		Matcher m = Pattern.compile("(?s).*Session: (\\d+)\n[^S]*client addr: +127.0.0.1:" + c.socket.getLocalPort() + "\n.*")
			.matcher(admin("probe"));
		assertTrue(m.matches());
		return m.group(1);
	}

	@Test
	public void admin() throws Exception
	{
		assertTrue(admin("status").contains("ndmpd ON.\n"));
		// Setting version 3 makes new connections announce 3, which the bare connection below
		// checks.
		assertTrue(admin("version", "3").contains("ndmpd version set to: 3\n"));
		assertTrue(admin("version", "9").contains("ndmpd invalid version number: 9\n"));
		try (NdmpClient c = NdmpClient.open(3); NdmpClient d = NdmpClient.open(2); NdmpClient e = NdmpClient.open(2))
		{
			String id = session(c);
			String probe = admin("probe", id);
			assertTrue(probe, probe.contains("Session: " + id + "\n  isActive:               TRUE\n  protocol version:       3\n"));
			assertTrue(probe, probe.contains("  authorized:             TRUE\n"));
			assertTrue(admin("status").contains("Session: " + id + "\n  Active\n  version:                3\n"));
			// kill makes the server send NOTIFY_CONNECTED with reason 1 and a text; the short
			// between them, the version, is skipped.
			admin("kill", id);
			Message m = c.request(NDMP_NOTIFY_CONNECTED);
			assertEquals(1, m.body.getLong());
			m.body.getShort();
			assertEquals("Connection shutdown", m.body.getString());
			assertTrue(admin("probe", id).contains("Ndmpd session " + id + " not active.\n"));
			String hard = session(d);
			// After hardkill the session is gone, so a later kill reports it not active.
			admin("hardkill", hard);
			assertTrue(admin("kill", hard).contains("Ndmpd session " + hard + " not active.\n"));
			admin("killall");
			assertEquals(1, e.request(NDMP_NOTIFY_CONNECTED).body.getLong());
		}
		try (NdmpClient c = new NdmpClient())
		{
			XDRRMInputStream b = c.request(NDMP_NOTIFY_CONNECTED).body;
			assertEquals(0, b.getLong());
			assertEquals(3, b.getShort());
		}
		// Version goes back to 2 because the session test expects new connections to announce 2.
		admin("version", "2");
		assertTrue(admin("debug", "5").contains("ndmpd debug verbose: 5\n"));
		// The stack option flips each time it is given: on here, still on with bare debug, and off
		// again below, before verbosity returns to 0.
		assertTrue(admin("debug", "stack").contains("stack trace: true\n"));
		assertTrue(admin("debug").contains("stack trace: true\n"));
		admin("debug", "stack");
		admin("debug", "0");
		admin("off");
		assertTrue(admin("status").contains("ndmpd OFF.\n"));
		// After off, a connection may still be accepted and answered with reason 2, or fail
		// outright.
		try (NdmpClient c = new NdmpClient())
		{
			XDRRMInputStream b = c.request(NDMP_NOTIFY_CONNECTED).body;
			assertEquals(2, b.getLong());
		}
		catch (SocketException e)
		{
			// the server had left accept and closed its listening socket
		}
		admin("on");
		assertTrue(admin("status").contains("ndmpd ON.\n"));
		// on works again after off, and open succeeds with version 2.
		NdmpClient.open(2).close();
		assertTrue(admin("nonsense").contains("usage: ndmpd"));
	}

	/** Sessions that start and end at once share the day's log file without losing its count. */
	@Test
	public void logs() throws Exception
	{
		// Eight threads each create and clean up a debug log 1000 times against the same folder; a
		// Vector gathers failures from all threads, and an empty list means none threw.
		List<Throwable> failed = new Vector<Throwable>();
		List<Thread> threads = new ArrayList<Thread>();
		for (int i = 0; i < 8; i++)
		{
			int id = i;
			threads.add(new Thread(() -> {
				try
				{
					for (int j = 0; j < 1000; j++)
						new NdmpDebug("/etc/", id).cleanup();
				}
				catch (Throwable e)
				{
					failed.add(e);
				}
			}));
		}
		threads.forEach(Thread::start);
		for (Thread t : threads)
			t.join();
		assertEquals("[]", failed.toString());
	}

	/** A hyper goes through the record and XDR streams as its 8 bytes. */
	@Test
	public void hyper() throws Exception
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		XDRRMOutputStream out = new XDRRMOutputStream(b, 8);
		out.putLong(1);
		// The hyper sits between two longs so a wrong width would shift the final long.
		out.putHyper(0x89abcdeff1234567L);
		out.putLong(2);
		out.markEndRec();
		XDRRMInputStream in = new XDRRMInputStream(new ByteArrayInputStream(b.toByteArray()));
		assertEquals(1, in.getLong());
		assertEquals(0x89abcdeff1234567L, in.getHyper());
		assertEquals(2, in.getLong());
		// ByteBuffer writes big-endian, so these 12 bytes are an XDR hyper -2 followed by the long
		// 3 for the plain stream.
		XDRInputStream x = new XDRInputStream(new ByteArrayInputStream(ByteBuffer.allocate(12).putLong(-2).putInt(3).array()));
		assertEquals(-2, x.getHyper());
		assertEquals(3, x.getLong());
	}

	@Test
	public void session() throws Exception
	{
		try (NdmpClient c = new NdmpClient())
		{
			XDRRMInputStream b = c.request(NDMP_NOTIFY_CONNECTED).body;
			assertEquals(0, b.getLong());
			assertEquals(2, b.getShort());
			assertEquals("Connection successful", b.getString());
			// Before authentication a device request is refused in the reply header, not in the
			// body.
			assertEquals(NDMP_NOT_AUTHORIZED_ERR, c.call(NDMP_TAPE_OPEN, "rst0a", 1).error);
			assertEquals(NDMP_ILLEGAL_ARGS_ERR, c.call(NDMP_CONNECT_OPEN, (short) 4).body.getLong());
			// Versions 1 to 3 may each be opened in turn on one connection; 4 is refused with
			// ILLEGAL_ARGS.
			for (int v = 1; v <= 3; v++)
				c.check(c.call(NDMP_CONNECT_OPEN, (short) v));
			assertEquals(NDMP_NOT_AUTHORIZED_ERR, c.call(NDMP_CONNECT_CLIENT_AUTH, 1, "root", "wrong").body.getLong());
			XDRRMInputStream attr = c.check(c.call(NDMP_CONFIG_GET_AUTH_TYPE_ATTR, 2));
			assertEquals(2, attr.getLong());
			// The MD5 answer is built from a 128-byte buffer: password at 0, the 64-byte challenge
			// at 58, password again at 122 (ending at byte 127), zeros elsewhere; 16 zero bytes
			// are refused first.
			byte[] challenge = attr.getBytes(64), message = new byte[128];
			assertEquals(NDMP_NOT_AUTHORIZED_ERR, c.call(NDMP_CONNECT_CLIENT_AUTH, 2, "root", ByteBuffer.wrap(new byte[16])).body.getLong());
			System.arraycopy("secret".getBytes(), 0, message, 0, 6);
			System.arraycopy(challenge, 0, message, 58, 64);
			System.arraycopy("secret".getBytes(), 0, message, 122, 6);
			byte[] digest = MessageDigest.getInstance("MD5").digest(message);
			c.check(c.call(NDMP_CONNECT_CLIENT_AUTH, 2, "root", ByteBuffer.wrap(digest)));
			c.check(c.call(NDMP_CONNECT_CLIENT_AUTH, 1, "root", "secret"));
			// A prefix of the new password, 8 of its 13 characters, must fail, so the whole
			// password is compared; the finally restores the one other tests use.
			Registry.set("options.password.root", "secret-longer");
			try
			{
				assertEquals(NDMP_NOT_AUTHORIZED_ERR, c.call(NDMP_CONNECT_CLIENT_AUTH, 1, "root", "secret-l").body.getLong());
				c.check(c.call(NDMP_CONNECT_CLIENT_AUTH, 1, "root", "secret-longer"));
			}
			finally
			{
				Registry.set("options.password.root", "secret");
			}
			c.check(c.call(NDMP_MOVER_GET_STATE));
			// CONNECT_CLOSE gets no reply, so it is sent without waiting, and reading on must end
			// with EOF.
			c.send(NDMP_CONNECT_CLOSE);
			try
			{
				c.next();
				throw new AssertionError("CONNECT_CLOSE answered");
			}
			catch (EOFException e)
			{
				// the server closed the connection
			}
		}
	}

	@Test
	public void config() throws Exception
	{
		String host = InetAddress.getLocalHost().getHostName();
		try (NdmpClient c = NdmpClient.open(2))
		{
			XDRRMInputStream b = c.check(c.call(NDMP_CONFIG_GET_HOST_INFO));
			assertEquals(host, b.getString());
			assertEquals(System.getProperty("os.name"), b.getString());
			assertEquals(System.getProperty("os.version"), b.getString());
			assertEquals(8, b.getString().length());
			// After the 8-character host id come two words both 1 in version 2.
			assertEquals(1, b.getLong());
			assertEquals(1, b.getLong());
			b = c.check(c.call(NDMP_CONFIG_GET_MOVER_TYPE));
			assertEquals("2 0 1", b.getLong() + " " + b.getLong() + " " + b.getLong());
			assertEquals(63, c.check(c.call(NDMP_CONFIG_GET_BUTYPE_ATTR, "dump")).getLong());
		}
		try (NdmpClient c = NdmpClient.open(3))
		{
			XDRRMInputStream b = c.check(c.call(NDMP_CONFIG_GET_HOST_INFO));
			assertEquals(host + " " + System.getProperty("os.name"), b.getString() + " " + b.getString());
			b = c.check(c.call(NDMP_CONFIG_GET_SERVER_INFO));
			// The server info's last three words read as a count of 2 then the auth types 1 and 2
			// that the session test uses.
			assertEquals("Example Vendor/Example Vendor NDMP server/3.0/2 1 2",
				     b.getString() + "/" + b.getString() + "/" + b.getString() + "/" + b.getLong() + " " + b.getLong() + " " + b.getLong());
			b = c.check(c.call(NDMP_CONFIG_GET_CONNECTION_TYPE));
			assertEquals("3 0 1 3", b.getLong() + " " + b.getLong() + " " + b.getLong() + " " + b.getLong());
			b = c.check(c.call(NDMP_CONFIG_GET_AUTH_TYPE_ATTR, 2));
			assertEquals(2, b.getLong());
			assertEquals(64, b.getBytes(64).length);
			b = c.check(c.call(NDMP_CONFIG_GET_BUTYPE_INFO));
			assertEquals("1 dump 0 " + 0x1111111, b.getLong() + " " + b.getString() + " " + b.getLong() + " " + b.getLong());
			b = c.check(c.call(NDMP_CONFIG_GET_SCSI_INFO));
			assertEquals("1 STANDIN MEDIA CHANGER 1 /dev/mc0", b.getLong() + " " + b.getString() + " " + b.getLong() + " " + b.getString());
			// Requests with no handler in version 3 fail in the reply header.
			assertEquals(NDMP_NOT_SUPPORTED_ERR, c.call(NDMP_CONFIG_GET_FS_INFO).error);
			assertEquals(NDMP_NOT_SUPPORTED_ERR, c.call(NDMP_CONFIG_GET_TAPE_INFO).error);
		}
	}

	/** TAPE_READ's error and data. */
	static String read(NdmpClient c, int count) throws Exception
	{
		XDRRMInputStream b = c.call(NDMP_TAPE_READ, count).body;
		int error = b.getLong();
		return error + " " + new String(b.getBytes());
	}

	/** TAPE_MTIO's error and residual count. */
	static String mtio(NdmpClient c, int op, int count) throws Exception
	{
		XDRRMInputStream b = c.call(NDMP_TAPE_MTIO, op, count).body;
		return b.getLong() + " " + b.getLong();
	}

	@Test
	public void tape() throws Exception
	{
		try (NdmpClient c = NdmpClient.open(3); NdmpClient d = NdmpClient.open(3))
		{
			// A tape with no device file fails with IO_ERR; opening an open tape again in the same
			// session gives DEVICE_OPENED.
			assertEquals(NDMP_IO_ERR, c.call(NDMP_TAPE_OPEN, "rst9a", 1).body.getLong());
			c.check(c.call(NDMP_TAPE_OPEN, "rst0a", 0));
			assertEquals(NDMP_DEVICE_OPENED_ERR, c.call(NDMP_TAPE_OPEN, "rst0a", 0).body.getLong());
			// The n-prefixed name of the tape already open in c is refused to session d.
			assertEquals(NDMP_IO_ERR, d.call(NDMP_TAPE_OPEN, "nrst0a", 0).body.getLong());
			try (RandomAccessFile full = new RandomAccessFile(DEV.resolve("rst1a").toFile(), "rw"))
			{
				// one record that leaves room for one filemark only
				long capacity = Long.getLong("ontap.tape.capacity", 64L << 20);
				// A 4-byte length of capacity-11 plus that many data bytes makes a record of
				// capacity-7 bytes; with 64 MiB that is 67108857 bytes, 7 short of full.
				full.writeInt((int) capacity - 11);
				full.setLength(capacity - 7);
			}
			d.check(d.call(NDMP_TAPE_OPEN, "rst1a", 1));
			// FSR 1 skips the one record with residual 0; EOF 3 writes one filemark before the
			// tape is full, leaving a residual of 2.
			assertEquals("0 0", mtio(d, NDMP_MTIO_FSR, 1));
			assertEquals("0 2", mtio(d, NDMP_MTIO_EOF, 3));
			d.check(d.call(NDMP_TAPE_CLOSE));
			Files.delete(DEV.resolve("rst1a"));
			c.check(c.call(NDMP_TAPE_CLOSE));
			c.check(c.call(NDMP_TAPE_OPEN, "nrst0a", 1));
			// Writes records one, two, a filemark, then three; each TAPE_WRITE reports the bytes
			// written.
			for (String record : new String[] { "one", "two", "", "three" })
			{
				if (record.equals(""))
					assertEquals("0 0", mtio(c, NDMP_MTIO_EOF, 1));
				XDRRMInputStream b = c.check(c.call(NDMP_TAPE_WRITE, record.getBytes()));
				assertEquals(record.length(), b.getLong());
			}
			assertEquals("0 0", mtio(c, NDMP_MTIO_REW, 1));
			assertEquals("0 one", read(c, 1024));
			// Reading 2 bytes of the 3-byte record returns "tw" and the next read meets the
			// filemark, so the rest of a record is dropped.
			assertEquals("0 tw", read(c, 2));
			assertEquals(NDMP_EOF_ERR + " ", read(c, 1024));
			assertEquals("0 three", read(c, 1024));
			// From after three, BSF 1 moves back over three and the filemark, then BSR 1 back over
			// two, so two is read again.
			assertEquals("0 0", mtio(c, NDMP_MTIO_BSF, 1));
			assertEquals("0 0", mtio(c, NDMP_MTIO_BSR, 1));
			assertEquals("0 two", read(c, 1024));
			// BSR 3 from after two crosses two and one, then stops at the start with 1 left; FSR 3
			// crosses one and two, then stops at the filemark with 1 left.
			assertEquals("0 1", mtio(c, NDMP_MTIO_BSR, 3));
			assertEquals("0 1", mtio(c, NDMP_MTIO_FSR, 3));
			assertEquals("0 0", mtio(c, NDMP_MTIO_FSF, 1));
			// The first word is the error; the six after it are compared as they come.
			XDRRMInputStream b = c.call(NDMP_TAPE_GET_STATE).body;
			b.getLong();
			assertEquals("0 8 1 0 0 0", b.getLong() + " " + b.getLong() + " " + b.getLong() + " " + b.getLong() + " " + b.getLong() + " " + b.getLong());
			assertEquals("0 three", read(c, 1024));
			// After OFF a read fails with IO_ERR; after TAPE_CLOSE it fails with DEV_NOT_OPEN.
			assertEquals("0 0", mtio(c, NDMP_MTIO_OFF, 1));
			assertEquals(NDMP_IO_ERR + " ", read(c, 1024));
			c.check(c.call(NDMP_TAPE_CLOSE));
			assertEquals(NDMP_DEV_NOT_OPEN_ERR + " ", read(c, 1024));
			// Reopening the rewinding name reads from the start, and the records written earlier
			// are still in the device file.
			c.check(c.call(NDMP_TAPE_OPEN, "rst0a", 1));
			assertEquals("0 one", read(c, 1024));
			c.check(c.call(NDMP_TAPE_CLOSE));
		}
	}

	@Test
	public void scsi() throws Exception
	{
		try (NdmpClient c = NdmpClient.open(3))
		{
			assertEquals(NDMP_NO_DEVICE_ERR, c.call(NDMP_SCSI_OPEN, "mc7").body.getLong());
			c.check(c.call(NDMP_SCSI_OPEN, "mc0"));
			XDRRMInputStream b = c.check(c.call(NDMP_SCSI_GET_STATE));
			assertEquals("0 0 0", b.getShort() + " " + b.getShort() + " " + b.getShort());
			c.check(c.call(NDMP_SCSI_SET_TARGET, "mc0", (short) 0, (short) 1, (short) 0));
			// Arguments are flags, timeout, data-in length, the CDB (a 6-byte INQUIRY asking 36
			// bytes) and no data out; the reply is status, data-out count, data in, sense.
			b = c.check(c.call(NDMP_SCSI_EXECUTE_CDB, 1, 0, 36, new byte[] { 0x12, 0, 0, 0, 36, 0 }, new byte[0]));
			assertEquals(0, b.getByte());
			assertEquals(0, b.getLong());
			byte[] inquiry = b.getBytes();
			assertEquals(36, inquiry.length);
			// Inquiry byte 0 is the peripheral device type, 8 for a medium changer; bytes 8 to 31
			// hold vendor and product.
			assertEquals(8, inquiry[0]);
			assertEquals("STANDIN MEDIA CHANGER   ", new String(inquiry, 8, 24));
			assertEquals(0, b.getBytes().length);
			// A negative data-in length is refused, while Integer.MAX_VALUE is accepted and still
			// yields only the 36 bytes the CDB asked for.
			assertEquals(NDMP_ILLEGAL_ARGS_ERR, c.call(NDMP_SCSI_EXECUTE_CDB, 1, 0, -1, new byte[] { 0x12, 0, 0, 0, 36, 0 }, new byte[0]).body.getLong());
			b = c.check(c.call(NDMP_SCSI_EXECUTE_CDB, 1, 0, Integer.MAX_VALUE, new byte[] { 0x12, 0, 0, 0, 36, 0 }, new byte[0]));
			b.getByte();
			b.getLong();
			assertEquals(36, b.getBytes().length);
			// Six zero bytes form a TEST UNIT READY, answered with status 0.
			b = c.check(c.call(NDMP_SCSI_EXECUTE_CDB, 0, 0, 0, new byte[6], new byte[0]));
			assertEquals(0, b.getByte());
			// This 12-byte CDB gets status 2, a check condition: 18 bytes of sense with sense key
			// 5 at byte 2 and additional sense code 32 (0x20) at byte 12.
			b = c.check(c.call(NDMP_SCSI_EXECUTE_CDB, 0, 0, 0, new byte[] { (byte) 0xa5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, new byte[0]));
			assertEquals(2, b.getByte());
			b.getLong();
			b.getBytes();
			byte[] sense = b.getBytes();
			assertEquals("18 5 32", sense.length + " " + sense[2] + " " + sense[12]);
			assertEquals(NDMP_NOT_SUPPORTED_ERR, c.call(NDMP_SCSI_RESET_DEVICE).body.getLong());
			c.check(c.call(NDMP_SCSI_CLOSE));
			assertEquals(NDMP_DEV_NOT_OPEN_ERR, c.call(NDMP_SCSI_CLOSE).body.getLong());
		}
	}

	/** MOVER_LISTEN on TCP; returns the port. */
	static int listen(NdmpClient c, int mode) throws Exception
	{
		// Listen mode comes first, then address type 1 (TCP); the reply repeats the type, then an
		// IP that is skipped, then the port, masked because it arrives as a signed short.
		XDRRMInputStream b = c.check(c.call(NDMP_MOVER_LISTEN, mode, 1));
		assertEquals(1, b.getLong());
		b.getLong();
		return b.getShort() & 0xffff;
	}

	/** MOVER_GET_STATE: state, pause and halt reasons, record size and number, data written. */
	static String mover(NdmpClient c) throws Exception
	{
		// The last two words are joined into one 64-bit count of data written.
		XDRRMInputStream b = c.check(c.call(NDMP_MOVER_GET_STATE));
		return b.getLong() + " " + b.getLong() + " " + b.getLong() + " " + b.getLong() + " " + b.getLong() + " "
			+ toLong(b.getLong(), b.getLong());
	}

	/** Waits until the mover is active. */
	static void active(NdmpClient c) throws Exception
	{
		// Polls at most 500 times 10 ms apart, about 5 s, for state 2.
		for (int i = 0; !mover(c).startsWith("2 "); i++)
		{
			assertTrue(i < 500);
			Thread.sleep(10);
		}
	}

	/** Whether the mover has closed its data connection (a reset if it left bytes unread). */
	static boolean closed(Socket s) throws Exception
	{
		s.setSoTimeout(5000);
		try
		{
			// End of stream means an orderly close; a reset, which occurs when bytes were left
			// unread, counts as closed as well.
			return s.getInputStream().read() == -1;
		}
		catch (SocketException e)
		{
			return e.getMessage().contains("reset");
		}
	}

	@Test
	public void mover() throws Exception
	{
		byte[] data = new byte[25000];
		// The fixed seed gives the same 25000 bytes on each run.
		new Random(1).nextBytes(data);
		try (NdmpClient c = NdmpClient.open(3))
		{
			c.check(c.call(NDMP_TAPE_OPEN, "rst0a", 1));
			c.check(c.call(NDMP_MOVER_SET_RECORD_SIZE, 10240));
			// In mode 0 the mover takes bytes from its data connection onto tape; the 10240-byte
			// window makes it pause after one record.
			int port = listen(c, 0);
			c.check(c.call(NDMP_MOVER_SET_WINDOW, 0L, 10240L));
			try (Socket s = new Socket("127.0.0.1", port))
			{
				s.getOutputStream().write(data);
			}
			XDRRMInputStream b = c.request(NDMP_NOTIFY_MOVER_PAUSED).body;
			// Pause reason 3 with the seek position 10240, the window's end.
			assertEquals("3 10240", b.getLong() + " " + toLong(b.getLong(), b.getLong()));
			c.check(c.call(NDMP_MOVER_SET_WINDOW, 10240L, 1L << 40));
			c.check(c.call(NDMP_MOVER_CONTINUE));
			assertEquals(1, c.request(NDMP_NOTIFY_MOVER_HALTED).body.getLong());
			// Halted (4), no pause reason, halt reason 1, records of 10240, record number 3 since
			// 25000 bytes fill 2 records plus 4520 bytes of a third, and 25000 bytes written.
			assertEquals("4 0 1 10240 3 25000", mover(c));
			c.check(c.call(NDMP_MOVER_STOP));
			// A filemark ends the data, then a rewind puts the tape back at its start for reading.
			assertEquals("0 0", mtio(c, NDMP_MTIO_EOF, 1));
			assertEquals("0 0", mtio(c, NDMP_MTIO_REW, 1));

			// Mode 1 moves tape to the connection; the client connects before the mover is active,
			// and MOVER_READ asks for all 25000 bytes from offset 0.
			try (Socket s = new Socket("127.0.0.1", listen(c, 1)))
			{
				active(c);
				c.check(c.call(NDMP_MOVER_READ, 0L, 25000L));
				byte[] back = new byte[25000];
				new DataInputStream(s.getInputStream()).readFully(back);
				assertArrayEquals(data, back);
				c.check(c.call(NDMP_MOVER_ABORT));
				b = c.request(NDMP_NOTIFY_MOVER_HALTED).body;
				assertEquals("2 MoveletInput: mover aborted by client", b.getLong() + " " + b.getString());
				assertTrue(closed(s));
			}
			// Closing and reopening the tape returns it to its start before the second read of
			// only 100 bytes.
			c.check(c.call(NDMP_MOVER_STOP));
			c.check(c.call(NDMP_TAPE_CLOSE));
			c.check(c.call(NDMP_TAPE_OPEN, "rst0a", 1));
			try (Socket s = new Socket("127.0.0.1", listen(c, 1)))
			{
				active(c);
				c.check(c.call(NDMP_MOVER_READ, 0L, 100L));
				byte[] back = new byte[100];
				new DataInputStream(s.getInputStream()).readFully(back);
				assertArrayEquals(Arrays.copyOf(data, 100), back);
				c.check(c.call(NDMP_MOVER_ABORT));
				c.request(NDMP_NOTIFY_MOVER_HALTED);
			}
			c.check(c.call(NDMP_MOVER_STOP));

			port = listen(c, 0);
			c.check(c.call(NDMP_MOVER_SET_WINDOW, 0L, 10240L));
			// Writing while paused at the window's end, MOVER_CLOSE halts with reason 1 and the
			// data connection is closed or reset.
			try (Socket s = new Socket("127.0.0.1", port))
			{
				s.getOutputStream().write(data);
				c.request(NDMP_NOTIFY_MOVER_PAUSED);
				c.check(c.call(NDMP_MOVER_CLOSE));
				b = c.request(NDMP_NOTIFY_MOVER_HALTED).body;
				assertEquals("1 MoveletOutput: mover closed by client", b.getLong() + " " + b.getString());
				assertTrue(closed(s));
			}
			c.check(c.call(NDMP_MOVER_STOP));

			// A local data listen and mover connect make the mover active with nothing moved yet.
			c.check(c.call(NDMP_DATA_LISTEN, 0));
			c.check(c.call(NDMP_MOVER_CONNECT, 0, 0));
			assertEquals("2 0 0 10240 0 0", mover(c));
			c.check(c.call(NDMP_MOVER_ABORT));
			b = c.request(NDMP_NOTIFY_MOVER_HALTED).body;
			assertEquals("2 MoveletOutput: mover aborted by client", b.getLong() + " " + b.getString());
			c.check(c.call(NDMP_MOVER_STOP));
		}
		try (NdmpClient c = NdmpClient.open(3))
		{
			// The "null" tape takes the data; no window is set here, yet the write runs to the
			// same halted state as the first one.
			c.check(c.call(NDMP_TAPE_OPEN, "null", 1));
			c.check(c.call(NDMP_MOVER_SET_RECORD_SIZE, 10240));
			try (Socket s = new Socket("127.0.0.1", listen(c, 0)))
			{
				s.getOutputStream().write(data);
			}
			assertEquals(1, c.request(NDMP_NOTIFY_MOVER_HALTED).body.getLong());
			assertEquals("4 0 1 10240 3 25000", mover(c));
		}
	}

	/** A folder's files, each with a hash of its bytes. */
	static String tree(Path root) throws Exception
	{
		try (Stream<Path> s = Files.walk(root))
		{
			List<String> files = new ArrayList<String>();
			// Sorting makes the list's order stable so two trees compare as strings; each line has
			// the relative path, a hash of the bytes (or "/" for a folder), the octal mode and
			// uid:gid.
			for (Path p : s.sorted().collect(Collectors.toList()))
				files.add(root.relativize(p) + (Files.isDirectory(p) ? "/" : " " + Arrays.hashCode(Files.readAllBytes(p)))
					+ String.format(" %o %s:%s", Files.getAttribute(p, "unix:mode"), Files.getAttribute(p, "unix:uid"), Files.getAttribute(p, "unix:gid")));
			return String.join("\n", files);
		}
	}

	/** DATA_GET_STATE, v3: operation, state, halt reason, bytes processed; the reply ends after the read length. */
	static String data(NdmpClient c) throws Exception
	{
		XDRRMInputStream b = c.call(NDMP_DATA_GET_STATE).body;
		// The first word, the error, is skipped, and the next must be 0.
		b.getLong();
		assertEquals(0, b.getLong());
		String state = b.getLong() + " " + b.getLong() + " " + b.getLong() + " " + toLong(b.getLong(), b.getLong());
		for (int i = 0; i < 3; i++)
			b.getLong();
		// The address type decides how many words follow: 6 for type 1, 4 for others; the reply
		// must end there, so one more read must fail.
		for (int i = b.getLong() == 1 ? 6 : 4; i > 0; i--)
			b.getLong();
		try
		{
			b.getLong();
			throw new AssertionError("DATA_GET_STATE too long");
		}
		catch (IOException e)
		{
			return state;
		}
	}

	/** A backup or recover by a session whose data is connected; returns the halt reason and text. */
	static String run(NdmpClient c, int method, Object... args) throws Exception
	{
		c.check(c.call(method, args));
		XDRRMInputStream b = c.request(NDMP_NOTIFY_DATA_HALTED).body;
		return b.getLong() + " " + b.getString();
	}

	@Test
	public void data() throws Exception
	{
		Path top = Files.createTempDirectory(Paths.get("/vol/vol0"), "ndmp"), src = top.resolve("src");
		Files.createDirectories(src.resolve("sub"));
		Files.write(src.resolve("a.txt"), "alpha".getBytes());
		byte[] b = new byte[100000];
		new Random(2).nextBytes(b);
		Files.write(src.resolve("sub/b.bin"), b);
		Files.write(src.resolve("sub/c.txt"), "gamma".getBytes());
		Files.setAttribute(src.resolve("a.txt"), "unix:mode", 0600);
		Files.setAttribute(src.resolve("a.txt"), "unix:uid", 1001);
		Files.setAttribute(src.resolve("a.txt"), "unix:gid", 10);
		Files.setAttribute(src.resolve("sub/c.txt"), "unix:mode", 0755);
		Files.setAttribute(src.resolve("sub"), "unix:mode", 0700);
		// The 48 MiB file lies outside src and is backed up only at the end, so that backup is
		// still running when it is aborted.
		Files.write(top.resolve("big"), new byte[48 << 20]);
		// Butype dump with one environment variable naming the folder to back up.
		Object[] backup = { "dump", 1, "FILESYSTEM", src.toString() };
		try (NdmpClient c = NdmpClient.open(3); NdmpClient m = NdmpClient.open(3))
		{
			c.check(c.call(NDMP_TAPE_OPEN, "rst0a", 1));
			c.check(c.call(NDMP_MOVER_SET_RECORD_SIZE, 64512));
			// Mover and data both use local (type 0) addresses within the one session.
			c.check(c.call(NDMP_MOVER_LISTEN, 0, 0));
			c.check(c.call(NDMP_DATA_CONNECT, 0));
			c.check(c.call(NDMP_DATA_START_BACKUP, backup));
			XDRRMInputStream env = c.check(c.call(NDMP_DATA_GET_ENV));
			String vars = "";
			for (int i = env.getLong(); i > 0; i--)
				vars += env.getString() + "=" + env.getString() + " ";
			assertTrue(vars, vars.contains("FILESYSTEM=" + src + " ") && vars.contains("NDMP_VERSION=3 ") && vars.contains("HIST=N "));
			assertTrue(data(c).startsWith("1 "));
			XDRRMInputStream h = c.request(NDMP_NOTIFY_DATA_HALTED).body;
			assertEquals("1 Dump successful", h.getLong() + " " + h.getString());
			// Backup operation, halted state 2, halt reason 1, and 129024 bytes, which is 2
			// records of 64512.
			assertEquals("1 2 1 " + 64512 * 2, data(c));
			assertEquals(1, c.request(NDMP_NOTIFY_MOVER_HALTED).body.getLong());
			String names = "";
			// File history may arrive in several ADD_DIR messages; each entry has two words, a
			// name and four more words, and reading stops at c.txt, the last name.
			for (Message fh = c.request(NDMP_FH_ADD_DIR); ; fh = c.request(NDMP_FH_ADD_DIR))
			{
				for (int i = fh.body.getLong(); i > 0; i--)
				{
					fh.body.getLong();
					fh.body.getLong();
					names += fh.body.getString() + " ";
					for (int j = 0; j < 4; j++)
						fh.body.getLong();
				}
				if (names.endsWith("c.txt "))
					break;
			}
			assertEquals(". a.txt sub b.bin c.txt ", names);
			// The five nodes may be split over three ADD_NODE messages, so their counts are
			// summed.
			assertEquals(5, c.request(NDMP_FH_ADD_NODE).body.getLong() + c.request(NDMP_FH_ADD_NODE).body.getLong() + c.request(NDMP_FH_ADD_NODE).body.getLong());
			XDRRMInputStream log = c.request(NDMP_LOG_MESSAGE).body;
			assertEquals("0 0 DUMP: Dumping " + src + " in records of 64512 bytes", log.getLong() + " " + log.getLong() + " " + log.getString());
			c.check(c.call(NDMP_DATA_STOP));
			c.check(c.call(NDMP_MOVER_STOP));
			assertEquals("0 0", mtio(c, NDMP_MTIO_REW, 1));
			// In the device file each record is a 4-byte length then its bytes; the backup filled
			// 2 records of 64512.
			try (DataInputStream tape = new DataInputStream(Files.newInputStream(DEV.resolve("rst0a"))))
			{
				assertEquals(64512, tape.readInt());
				tape.skipBytes(64512);
				assertEquals(64512, tape.readInt());
			}

			c.check(c.call(NDMP_MOVER_LISTEN, 1, 0));
			c.check(c.call(NDMP_DATA_CONNECT, 0));
			// The one name pair restores "/" to a new folder; the trees must match in content,
			// modes and owners.
			assertEquals("1 Dump successful", run(c, NDMP_DATA_START_RECOVER, 0, 1, "/", top + "/local", "", "", 0L, 0L, "dump"));
			assertEquals(tree(src), tree(top.resolve("local")));
			c.check(c.call(NDMP_DATA_STOP));
			c.check(c.call(NDMP_MOVER_ABORT));
			c.check(c.call(NDMP_MOVER_STOP));
			assertEquals("0 0", mtio(c, NDMP_MTIO_REW, 1));

			c.check(c.call(NDMP_MOVER_LISTEN, 0, 0));
			c.check(c.call(NDMP_DATA_CONNECT, 0));
			// The butype here names a class, with no environment variables; backup and recover
			// each end with Success.
			assertEquals("1 Success", run(c, NDMP_DATA_START_BACKUP, "netapp.daemons.ndmpd.Dumplet", 0));
			c.check(c.call(NDMP_DATA_STOP));
			c.check(c.call(NDMP_MOVER_STOP));
			assertEquals("0 0", mtio(c, NDMP_MTIO_REW, 1));
			c.check(c.call(NDMP_MOVER_LISTEN, 1, 0));
			c.check(c.call(NDMP_DATA_CONNECT, 0));
			assertEquals("1 Success", run(c, NDMP_DATA_START_RECOVER, 0, 0, "netapp.daemons.ndmpd.Dumplet"));
			c.check(c.call(NDMP_DATA_STOP));
			c.check(c.call(NDMP_MOVER_ABORT));
			c.check(c.call(NDMP_MOVER_STOP));
			c.check(c.call(NDMP_TAPE_CLOSE));

			m.check(m.call(NDMP_TAPE_OPEN, "rst0a", 1));
			m.check(m.call(NDMP_MOVER_SET_RECORD_SIZE, 64512));
			c.check(c.call(NDMP_DATA_CONNECT, 1, 0x7f000001, (short) listen(m, 0)));
			assertEquals("1 Dump successful", run(c, NDMP_DATA_START_BACKUP, backup));
			assertEquals(1, m.request(NDMP_NOTIFY_MOVER_HALTED).body.getLong());
			m.check(m.call(NDMP_MOVER_STOP));
			assertEquals("0 0", mtio(m, NDMP_MTIO_REW, 1));
			c.check(c.call(NDMP_DATA_STOP));
			int port = listen(m, 1);
			// The window starts at 0 with a length of -1.
			m.check(m.call(NDMP_MOVER_SET_WINDOW, 0L, -1L));
			c.check(c.call(NDMP_DATA_CONNECT, 1, 0x7f000001, (short) port));
			// Only /sub is restored; c's NOTIFY_DATA_READ gives offset and length, and the client
			// relays them to m's mover as a MOVER_READ.
			c.send(NDMP_DATA_START_RECOVER, 0, 1, "/sub", top + "/remote", "", "", 0L, 0L, "dump");
			XDRRMInputStream read = c.request(NDMP_NOTIFY_DATA_READ).body;
			m.check(m.call(NDMP_MOVER_READ, toLong(read.getLong(), read.getLong()), toLong(read.getLong(), read.getLong())));
			h = c.request(NDMP_NOTIFY_DATA_HALTED).body;
			assertEquals("1 Dump successful", h.getLong() + " " + h.getString());
			assertEquals(tree(src.resolve("sub")), tree(top.resolve("remote/sub")));
			c.check(c.call(NDMP_DATA_STOP));

			XDRRMInputStream listen = c.check(c.call(NDMP_DATA_LISTEN, 1));
			listen.getLong();
			listen.getLong();
			// Once a client connects to the data listen, data's state must reach 4 with no
			// operation within about 5 s.
			try (Socket s = new Socket("127.0.0.1", listen.getShort() & 0xffff))
			{
				for (int i = 0; !data(c).startsWith("0 4 "); i++)
				{
					assertTrue(i < 500);
					Thread.sleep(10);
				}
				c.check(c.call(NDMP_DATA_START_BACKUP, "dump", 1, "FILESYSTEM", top.toString()));
				// The backup of top, with its 48 MiB file, is aborted: halt reason 2, and the
				// state shows backup halted by abort.
				assertEquals("2 Aborted by client", run(c, NDMP_DATA_ABORT));
				assertTrue(data(c).startsWith("1 2 2 "));
				c.check(c.call(NDMP_DATA_STOP));
			}
		}
		try (Stream<Path> s = Files.walk(top))
		{
			// Deepest paths first, so each folder is empty when it is deleted.
			s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}
}
