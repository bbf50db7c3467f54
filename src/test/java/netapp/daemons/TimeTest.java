/*
 * Runs the time commands in a filer console process and checks their printed output against UDP
 * time servers on loopback ports 37 and 123. Peer answers with a clock shifted by a settable
 * offset. Console types lines into the process and waits for regular expressions in what it
 * prints. ClientOnly is loaded into the console so the daemon leaves those ports to the peers. Two
 * tests call the daemons in this JVM: the simulator check and the cluster schedule in nextTimeout.
 */
package netapp.daemons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import netapp.Filer;
import netapp.daemons.cftimed.CfTimeDaemon;
import netapp.daemons.sntp.SntpClient;
import netapp.daemons.timed.TimeDaemon;

/**
 * The time jobs, typed at the filer's console, against time servers on
 * this machine's loopback: SntpClient, TimeDaemon as server and as
 * client, and CfTimeDaemon.
 */
public class TimeTest
{
	static final String SNTP = "netapp.daemons.sntp.SntpClient";
	static final String TIMED = "netapp.daemons.timed.TimeDaemon";
	static final String CFTIMED = "netapp.daemons.cftimed.CfTimeDaemon";
	/**
	 * Seconds from 1900, the NTP epoch, to 1970, the Unix epoch.
	 */
	static final long NTP_1970 = 2208988800L;

	static long ntp(long ms)
	{
		// Converts Unix milliseconds to a 64-bit NTP timestamp, with seconds since 1900 in the
		// high 32 bits and the fraction of a second in the low 32. For 1500 ms the seconds part is
		// 2208988801 and the fraction (500 << 32) / 1000 is 2^31, one half.
		return (ms / 1000 + NTP_1970) << 32 | (ms % 1000 << 32) / 1000;
	}

	/** A time server whose clock is off by offset ms: RFC 868 on port 37, else SNTP with replies flagged leap. */
	static class Peer extends Thread implements AutoCloseable
	{
		final DatagramSocket socket;
		final int leap;
		/**
		 * Volatile because the test changes it while run is serving.
		 */
		volatile long offset;

		Peer(String address, int port, long offset, int leap) throws IOException
		{
			socket = new DatagramSocket(new InetSocketAddress(address, port));
			this.offset = offset;
			this.leap = leap;
			start();
		}

		public void run()
		{
			try
			{
				while (true)
				{
					// 48 bytes holds a full SNTP request; an RFC 868 request may be empty.
					DatagramPacket p = new DatagramPacket(new byte[48], 48);
					socket.receive(p);
					// The reply time includes the offset, so a client sees this peer's clock as
					// off by that amount.
					long now = System.currentTimeMillis() + offset;
					ByteBuffer b = ByteBuffer.allocate(socket.getLocalPort() == 37 ? 4 : 48);
					// On port 37 the reply is just the 32-bit seconds since 1900. Otherwise the
					// first byte packs leap into the top two bits with version 3 and mode 4
					// (server), the stratum is 2, the client's transmit timestamp at 40 is echoed
					// as originate at 24, and receive and transmit at 32 and 40 are now.
					if (b.capacity() == 4)
						b.putInt((int) (now / 1000 + NTP_1970));
					else
						b.put((byte) (leap << 6 | 3 << 3 | 4)).put((byte) 2).putLong(24, ByteBuffer.wrap(p.getData()).getLong(40))
						 .putLong(32, ntp(now)).putLong(40, ntp(now));
					socket.send(new DatagramPacket(b.array(), b.capacity(), p.getSocketAddress()));
				}
			}
			catch (IOException e)
			{
				// closed
			}
		}

		public void close()
		{
			socket.close();
		}
	}

	/** The filer's console, jsh, typed at line by line while its daemons run. */
	static class Console implements AutoCloseable
	{
		final Process filer;
		/**
		 * StringBuffer because the reader thread appends while the test thread searches it.
		 */
		final StringBuffer printed = new StringBuffer();
		/**
		 * Index in printed up to which await has already returned output.
		 */
		int seen;

		Console(String settings) throws IOException
		{
			ProcessBuilder b = new ProcessBuilder("stubs/filer").redirectErrorStream(true);
			b.environment().put("FILER_OPTS", settings);
			filer = b.start();
			// Drains the process output one character at a time until it ends, so the process does
			// not block on a full pipe and printed stays current.
			new Thread(() -> {
				try (InputStream in = filer.getInputStream())
				{
					for (int c; (c = in.read()) != -1; )
						printed.append((char) c);
				}
				catch (IOException e)
				{
				}
			}).start();
		}

		Console type(String line) throws IOException
		{
			OutputStream in = filer.getOutputStream();
			in.write((line + "\n").getBytes());
			// Flushes so the console sees the line now.
			in.flush();
			return this;
		}

		/** What the console printed since the last wait, up to the end of the first match of regex (within 20 s). */
		String await(String regex) throws Exception
		{
			Matcher m = Pattern.compile(regex).matcher(printed);
			// Polls every 50 ms, up to 400 times (about 20 s), searching only from seen onward;
			// reset rereads the buffer as it grows.
			for (int i = 0; !m.find(seen); i++)
			{
				if (i == 400)
					throw new AssertionError("No " + regex + " in: " + printed.substring(seen));
				Thread.sleep(50);
				m.reset(printed);
			}
			// Moving seen past the match stops the next await from matching the same text again.
			String s = printed.substring(seen, m.end());
			seen = m.end();
			return s;
		}

		public void close() throws Exception
		{
			// Types exit, then also closes the input, then allows ten seconds before the process
			// is killed and the test fails with all the output.
			type("exit");
			filer.getOutputStream().close();
			if (!filer.waitFor(10, TimeUnit.SECONDS))
			{
				filer.destroyForcibly();
				throw new AssertionError("The filer did not end: " + printed);
			}
		}
	}

	/** Moves the time daemon's own servers off UDP 37 and 123, so that the peers on this machine can have them. */
	public static class ClientOnly extends TimeDaemon
	{
		public static void main(String[] args)
		{
			// Runs in the console's JVM and only edits the static port table, which later
			// TimeDaemon starts read.
			portAddresses_[RFC868_SERVER_XPORT] = portAddresses_[SNTP_SERVER_XPORT] = -1;
		}
	}

	static Console clientOnly(String settings) throws Exception
	{
		// classpath must come first so the console can load the nested class.
		return new Console(settings).type("classpath " + new File("target/test-classes").getAbsolutePath())
			.type("netapp.daemons.TimeTest$ClientOnly");
	}

	/** The milliseconds by which the filer's clock was adjusted. */
	static long adjusted(String printed)
	{
		Matcher m = Pattern.compile("Clock adjusted by (-?\\d+) ms").matcher(printed);
		assertTrue(printed, m.find());
		return Long.parseLong(m.group(1));
	}

	@Test
	public void sntpClient() throws Exception
	{
		// The peer runs 5000 ms ahead.
		try (Peer peer = new Peer("127.0.0.1", 123, 5000, 0); Console filer = new Console(""))
		{
			String date = filer.type(SNTP + " -target 127.0.0.1").await("Date: .*");
			long then = new SimpleDateFormat("'Date: 'EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(date.substring(date.indexOf("Date: "))).getTime();
			// The reported date, parsed with its zone, must be within 2 s of this clock plus 5000
			// ms.
			assertEquals(System.currentTimeMillis() + 5000, then, 2000.0);

			String set = filer.type(SNTP + " -target 127.0.0.1 -set -verbose -debug").await("Time reported by time server 127.0.0.1 .*");
			assertTrue(set, set.contains("Skew according to reply is -"));
			// With -set the clock moves by the peer's 5000 ms offset, within 50 ms.
			assertEquals(5000, adjusted(set), 50);
			assertTrue(filer.type(SNTP + " -set").await("Usage is .*").endsWith("-target not specified"));
		}
		// Runs in this JVM so the property applies; -set is refused on a simulator.
		System.setProperty("ontap.simulator", "true");
		try
		{
			String out = Filer.printed(() -> SntpClient.main(new String[] { "-target", "127.0.0.1", "-set" }));
			assertTrue(out, out.contains("-set specified on simulator"));
		}
		finally
		{
			// Cleared so later tests are not affected.
			System.clearProperty("ontap.simulator");
		}
	}

	/** The reply of the time server on 127.0.0.1 at port to the request. */
	static ByteBuffer ask(int port, byte[] request) throws IOException
	{
		try (DatagramSocket s = new DatagramSocket())
		{
			// Waits five seconds before receive throws, which fails the test if no server answers.
			s.setSoTimeout(5000);
			s.send(new DatagramPacket(request, request.length, InetAddress.getByName("127.0.0.1"), port));
			DatagramPacket reply = new DatagramPacket(new byte[48], 48);
			s.receive(reply);
			return ByteBuffer.wrap(reply.getData(), 0, reply.getLength());
		}
	}

	@Test
	public void timeDaemonServer() throws Exception
	{
		try (Console filer = new Console(""))
		{
			// Serving its own time to itself, the daemon finds no offset and leaves the clock
			// alone.
			filer.type(TIMED + " -verbose -target 127.0.0.1,rfc868 &").await("Time offset within tolerance .*not changing time.");
			byte[] request = new byte[48];
			request[0] = 0x23; // version 4, client
			ByteBuffer.wrap(request).putLong(40, 0x0123456789abcdefL);
			ByteBuffer sntp = ask(123, request);
			// The low three bits of the first byte are the mode, and 4 means server.
			assertEquals(4, sntp.get(0) & 7);
			// The request's transmit timestamp comes back as originate.
			assertEquals(0x0123456789abcdefL, sntp.getLong(24));
			// Compares whole NTP seconds, within 2.
			assertEquals(ntp(System.currentTimeMillis()) >>> 32, sntp.getLong(40) >>> 32, 2.0);
			// An empty datagram still gets a 4-byte RFC 868 reply of seconds since 1900, read
			// unsigned.
			ByteBuffer rfc868 = ask(37, new byte[0]);
			assertEquals(4, rfc868.remaining());
			assertEquals(System.currentTimeMillis() / 1000 + NTP_1970, rfc868.getInt(0) & 0xffffffffL, 2.0);

			filer.type(TIMED + " -shutdown").type(TIMED + " settings").await("A time daemon is not active");
			// Binding 123 again throws if the daemon has not released the port after shutdown.
			new DatagramSocket(123).close();
		}
	}

	@Test
	public void timeDaemonClient() throws Exception
	{
		// The SNTP peer is 3 s ahead and the RFC 868 peer is 5 s behind.
		try (Peer sntp = new Peer("127.0.0.1", 123, 3000, 0); Peer rfc868 = new Peer("127.0.0.1", 37, -5000, 0);
		     Console filer = clientOnly(""))
		{
			String refused = filer.type(TIMED + " -verbose -sched 1440 -target nosuch.invalid -target 127.0.0.1,max_skew=2 &")
				.await("max allowable skew: 2.000 secs");
			assertTrue(refused, refused.contains("Unknown host: nosuch.invalid"));
			assertTrue(refused, refused.contains("This time offset is too large"));
			assertFalse(refused, refused.contains("Clock adjusted"));
			// A second daemon is refused while one is running.
			filer.type(TIMED + " -target 127.0.0.1").await("ERROR: A time daemon is already active");
			// -sched 1440 gives one run a day, at hour 0, minute 0.
			filer.type(TIMED + " settings").await("127.0.0.1\tmax skew: 2s \tport: sntp\nHour: 0 \nMinute: 0 \n");
			filer.type(TIMED + " -shutdown");

			// -sched debug polls often, and this time the 3000 ms offset is applied.
			assertEquals(3000, adjusted(filer.type(TIMED + " -verbose -debug_alot -sched debug -target 127.0.0.1 &").await("Time reported .*")), 50);
			// The wait until the next poll, after the slop, must be positive.
			filer.await("msec to go \\(after slop\\) [1-9]");
			filer.type(TIMED + " settings").await("Hour: \\* \nMinute: 0 2 4 .* 58 \n");
			filer.type(TIMED + " -shutdown");

			long rfc = adjusted(filer.type(TIMED + " -verbose -sched multihourly -target 127.0.0.1,rfc868 &").await("Time reported .*"));
			// RFC 868 carries whole seconds, so the measured -5000 ms may be off by up to a
			// second; 1500 allows for that.
			assertEquals(-5000, rfc, 1500);
			// multihourly runs every six hours.
			filer.type(TIMED + " settings").await("Hour: 0 6 12 18 \nMinute: 0 \n");
			filer.type(TIMED + " -shutdown");

			// Now the RFC 868 peer agrees with this clock.
			rfc868.offset = 0;
			String within = filer.type(TIMED + " -verbose -sched 90 -target 127.0.0.1,rfc868 &").await("tolerance 1.500 secs, not changing time.");
			assertFalse(within, within.contains("Clock adjusted"));
			// -sched 90 shows as every even hour at minute 0.
			filer.type(TIMED + " settings").await("Hour: 0 2 4 6 8 10 12 14 16 18 20 22 \nMinute: 0 \n");
			filer.type(TIMED + " -shutdown");
			filer.type(TIMED + " -sched 60 -verbose -target 127.0.0.1,rfc868 &").await("not changing time.");
			// -sched 60 gives every hour.
			filer.type(TIMED + " settings").await("Hour: \\* \nMinute: 0 \n");
			filer.type(TIMED + " -shutdown").type(TIMED + " settings").await("A time daemon is not active");
		}
	}

	@Test
	public void cfTimeDaemon() throws Exception
	{
		// The partner is 4 s ahead and flags leap 3; ontap.cf.partner points the cluster target at
		// it.
		try (Peer partner = new Peer("127.0.0.1", 123, 4000, 3); Console filer = clientOnly("-Dontap.cf.partner=127.0.0.1"))
		{
			// The target cluster resolves to the partner address.
			assertEquals(4000, adjusted(filer.type(CFTIMED + " -verbose -target cluster &")
				.await("Time reported by time server cluster .*")), 50);
			filer.type(CFTIMED + " -shutdown").type(CFTIMED + " settings").await("A time daemon is not active");
		}
	}

	/** A cluster node whose schedule slop is drawn from draw. */
	static class Node extends CfTimeDaemon
	{
		Node(long draw)
		{
			// A fixed nextLong makes every slop the schedule draws equal to draw.
			random_ = new Random()
			{
				public long nextLong()
				{
					return draw;
				}
			};
		}

		long next()
		{
			return getNextTimeout();
		}
	}

	/** The next poll is never in the past, and a node that is not the cluster master polls a slop after the master. */
	@Test
	public void nextTimeout() throws Exception
	{
		String zone = TimeZone.getDefault().getID();
		// Five minutes before the hour: the hourly slop is up to ten minutes either way
		int minute = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.MINUTE);
		// Shifts the zone so local time is minute 55: GMT minute 20 gives GMT+00:35, and minute 0
		// gives 115 % 60, which is 55.
		System.setProperty("user.timezone", String.format("GMT+00:%02d", (115 - minute) % 60));
		try
		{
			// A slop of almost minus ten minutes would put the master's poll before now, yet next
			// must still be positive.
			long master = new Node(-599998).next();
			assertTrue(String.valueOf(master), master > 0);
			System.setProperty("ontap.cf.master", "false");
			// A non-master polls about 600000 ms (ten minutes) after the master, within a minute.
			assertEquals(600000, new Node(-599998).next() - master, 60000);
		}
		finally
		{
			// Restores the zone and the master flag for later tests.
			System.setProperty("user.timezone", zone);
			System.clearProperty("ontap.cf.master");
		}
	}
}
