/*
 * Starts the statistics server in a filer console process, then talks to it over TCP with a line
 * protocol whose replies end with ack or nak. Data files and an aliases file are written to
 * temporary paths before the server starts, and an in-process SNMP agent answers the get commands
 * the server forwards over UDP. Startup order matters: the failing starts run before the
 * background one, and the tests wait until the port accepts connections.
 */
package netapp.daemons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.Snmp;
import org.snmp4j.agent.CommandProcessor;
import org.snmp4j.agent.DefaultMOServer;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.agent.mo.MOScalar;
import org.snmp4j.agent.mo.snmp.CoexistenceInfo;
import org.snmp4j.agent.mo.snmp.CoexistenceInfoProvider;
import org.snmp4j.agent.security.VACM;
import org.snmp4j.mp.MPv3;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import netapp.util.Pairs;

/**
 * The SNMP statistics server, started at the filer's console
 * (AppStatServer -d DIR &), with a client on 127.0.0.1: hosts and history
 * over data files the test writes, get against an SNMP agent on this
 * machine's loopback, whose port the filer has from the Snmp stand-in's
 * setting.
 */
public class AppStatServerTest
{
	static final String SERVER = "netapp.daemons.appstats.AppStatServer";
	/**
	 * OIDs of sysName, sysUpTime and sysServices in the system group, each a scalar instance
	 * ending in .0.
	 */
	static final String NAME = ".1.3.6.1.2.1.1.5.0", UPTIME = ".1.3.6.1.2.1.1.3.0", SERVICES = ".1.3.6.1.2.1.1.7.0";

	/** An SNMPv1 agent on 127.0.0.1 that answers for the system group's name, uptime and services. */
	static class Agent implements AutoCloseable, VACM, CoexistenceInfoProvider
	{
		/**
		 * The engine id from MPv3 gives the processor a context engine id to hand out in
		 * getCoexistenceInfo.
		 */
		final CommandProcessor processor = new CommandProcessor(new OctetString(MPv3.createLocalEngineID()));
		/**
		 * Port 0 lets the system choose a free UDP port, read later from getListenAddress for the
		 * filer's Snmp.port setting.
		 */
		final DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
		final Snmp snmp = new Snmp(transport);

		Agent() throws Exception
		{
			DefaultMOServer server = new DefaultMOServer();
			Variable[] values = { new OctetString("testfiler"), new TimeTicks(12345), new Integer32(72) };
			String[] oids = { NAME, UPTIME, SERVICES };
			// Registers one read-only scalar per OID, pairing oids[i] with values[i].
			for (int i = 0; i < oids.length; i++)
				server.register(new MOScalar<Variable>(new OID(oids[i]), MOAccessImpl.ACCESS_READ_ONLY, values[i]), null);
			processor.addMOServer(server);
			// The agent itself serves as access control and community mapping, and it allows every
			// request.
			processor.setVacm(this);
			processor.setCoexistenceProvider(this);
			snmp.addCommandResponder(processor);
			snmp.listen();
		}

		public int isAccessAllowed(OctetString context, OctetString securityName, int model, int level, int type, OID oid)
		{
			return VACM_OK;
		}

		public int isAccessAllowed(OctetString view, OID oid)
		{
			return VACM_OK;
		}

		public OctetString getViewName(OctetString context, OctetString securityName, int model, int level, int type)
		{
			return new OctetString("all");
		}

		public CoexistenceInfo[] getCoexistenceInfo(OctetString community)
		{
			// Maps any community to the processor's context engine and the default context, so the
			// server's community needs no setup.
			return new CoexistenceInfo[] { new CoexistenceInfo(community, processor.getContextEngineID(), new OctetString()) };
		}

		public OctetString getCommunity(OctetString securityName, OctetString engine, OctetString context)
		{
			return securityName;
		}

		public boolean passesFilter(Address address, CoexistenceInfo info)
		{
			return true;
		}

		public void close() throws Exception
		{
			snmp.close();
		}
	}

	/**
	 * Shared by all tests: set once in on and torn down in off.
	 */
	static Path data, aliases;
	static Agent agent;
	static TimeTest.Console filer;
	static int port;
	static String started;

	static void write(String name, String text) throws Exception
	{
		Path p = data.resolve(name);
		Files.createDirectories(p.getParent());
		Files.write(p, text.getBytes());
	}

	@BeforeClass
	public static void on() throws Exception
	{
		data = Files.createTempDirectory("appstats");
		// The third line has no date and must be skipped; the 10:30 lines carry both cpu and ops.
		write("filer1/2024.01.15/snmp", "2024.01.15.10.30.00 cpu = 12\n2024.01.15.10.30.00 ops = 500\n"
			+ "no date here\n2024.01.15.23.59.00 cpu = 40\n");
		// A second date format, with a space and colons, in the next day's file.
		write("filer1/2024.01.16/snmp", "2024.01.16 00:00:30 cpu = 7\n");
		// filer2 is a host with no data: hosts lists it, but it gives no history.
		Files.createDirectories(data.resolve("filer2"));
		aliases = Files.createTempFile("aliases", "");
		// Maps the alias sysName to its OID, for the get test.
		Files.write(aliases, ("sysName " + NAME + "\n").getBytes());
		agent = new Agent();
		// Takes a free TCP port and releases it so the server can bind it.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		// The filer reaches the agent through the port given in Snmp.port, and the one-second
		// Snmp.timeout keeps the timeout test short.
		filer = new TimeTest.Console("-DSnmp.port=" + agent.transport.getListenAddress().getPort() + " -DSnmp.timeout=1000");
		// each start sets the server's statics anew, so the ones that fail come first
		filer.type(SERVER + " -p " + port).type(SERVER + " -d " + aliases);
		// The first start lacks -d and the second gives a file for -d; both fail, and their output
		// goes into started up to the listening line.
		started = filer.type(SERVER + " -d " + data + " -p " + port + " -a " + aliases + " -debug &").await("Listening on port: \\d+");
		// the server says so before it binds the port
		for (int i = 0;; i++)
		{
			try (Socket s = new Socket("127.0.0.1", port))
			{
				break;
			}
			catch (ConnectException e)
			{
				// Gives up after about ten seconds: 100 tries, 100 ms apart.
				if (i == 100)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void off() throws Exception
	{
		// Kills the console process, and with it the server.
		filer.filer.destroy();
		filer.filer.waitFor(10, TimeUnit.SECONDS);
		agent.close();
		try (Stream<Path> files = Files.walk(data))
		{
			// Reverse order visits files before their directories, so each directory is empty when
			// it is deleted.
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		Files.delete(aliases);
	}

	/** The server's replies to the commands, each up to its ack or nak line. */
	static String ask(String... commands) throws Exception
	{
		try (Socket s = new Socket("127.0.0.1", port))
		{
			// Gives the server time to answer before readLine fails.
			s.setSoTimeout(20000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			StringBuilder replies = new StringBuilder();
			for (String command : commands)
			{
				out.write((command + "\n").getBytes());
				String line;
				do
				{
					// Reading stops at ack or nak, or at end of stream, where null is appended as
					// the text null.
					line = in.readLine();
					replies.append(line).append('\n');
				}
				while (line != null && !line.startsWith("ack") && !line.startsWith("nak"));
			}
			return replies.toString();
		}
	}

	/** The results of a command that is not history, checking its ack or nak. */
	static Pairs results(String command, boolean ack) throws Exception
	{
		String[] lines = ask(command).split("\n");
		// A command other than history must reply with one line of results and one ack or nak
		// line.
		assertEquals(Arrays.toString(lines), 2, lines.length);
		assertEquals(ack ? "ack" : "nak", lines[1]);
		// The results line is parsed as Pairs, so callers look up keys such as error or host0.
		return new Pairs(lines[0]);
	}

	@Test
	public void start() throws Exception
	{
		assertTrue(started, started.contains("-d option must be used to specify data directory"));
		assertTrue(started, started.contains("Data directory " + aliases + " doesn't exist (or isn't a directory)!"));
		assertTrue(started, started.endsWith("Listening on port: " + port));
	}

	@Test
	public void hosts() throws Exception
	{
		Pairs hosts = results("hosts", true);
		// Host order is not fixed, so the two names are compared as sets.
		assertEquals(new HashSet<>(Arrays.asList("filer1", "filer2")), new HashSet<>(Arrays.asList(hosts.get("host0"), hosts.get("host1"))));
		assertEquals("Unrecognized command: bogus", results("bogus", false).get("error"));
	}

	@Test
	public void get() throws Exception
	{
		Pairs got = results("get host=127.0.0.1&vals=" + NAME + "," + UPTIME + "," + SERVICES, true);
		assertEquals("testfiler", got.get(NAME));
		assertEquals("12345", got.get(UPTIME));
		assertEquals("72", got.get(SERVICES));
		// sysName is resolved through the aliases file to the sysName OID.
		assertEquals("testfiler", results("get host=127.0.0.1&vals=sysName", true).get(NAME));
		// The debug log must show the alias lookup.
		filer.await("mibAlias, nm=sysName");
	}

	@Test
	public void getErrors() throws Exception
	{
		assertEquals("Missing host/vals argument", results("get host=127.0.0.1", false).get("error"));
		assertEquals("Invalid OID argument: nosuch", results("get host=127.0.0.1&vals=" + NAME + ",nosuch", false).get("error"));
		// The agent has no object at .99.0, the second OID, so the error index is 2.
		assertEquals("Error Indication in response: No such name\nErrindex: 2",
			results("get host=127.0.0.1&vals=" + NAME + ",.1.3.6.1.2.1.1.99.0", false).get("error"));
		// Without the responder the agent stays silent, and the server's request times out.
		agent.snmp.removeCommandResponder(agent.processor);
		try
		{
			assertEquals("Request timed out to: 127.0.0.1", results("get host=127.0.0.1&vals=" + NAME, false).get("error"));
		}
		finally
		{
			// Restored so the other tests still get answers.
			agent.snmp.addCommandResponder(agent.processor);
		}
	}

	@Test
	public void history() throws Exception
	{
		// Times are GMT milliseconds: 2024-01-15 00:00 is 1705276800 s, so 10:30:00 adds 37800 s
		// for 1705314600000 and 23:59:00 adds 86340 s for 1705363140000. Only cpu is asked for, so
		// the ops line is left out.
		assertEquals("1705314600000 cpu 12\n1705363140000 cpu 40\n1705363230000 cpu 7\nack\n",
			ask("history host=filer1&vals=cpu&from=2024.01.15.00.00.00&to=2024.01.16.12.00.00"));
		assertEquals("nak No data found for that host and/or dates\n",
			ask("history host=filer2&vals=cpu&from=2024.01.15.00.00.00&to=2024.01.16.12.00.00"));
		// from comes after to.
		assertEquals("nak No data found for that host and/or dates\n",
			ask("history host=filer1&vals=cpu&from=2024.01.17.00.00.00&to=2024.01.15.00.00.00"));
	}

	/** The range leaves out its ends, in the zone given or GMT; a point is written for each of the vals it holds. */
	@Test
	public void historyRange() throws Exception
	{
		// Both ends are excluded, so the points at 10:30:00 and 00:00:30 drop out, leaving 23:59.
		assertEquals("1705363140000 cpu 40\nack\n",
			ask("history host=filer1&vals=cpu&from=2024.01.15.10.30.00&to=2024.01.16.00.00.30"));
		// 11:29 to 11:31 CET is 10:29 to 10:31 GMT in January; points come in file order, cpu
		// before ops, not in the order of vals.
		assertEquals("1705314600000 cpu 12\n1705314600000 ops 500\nack\n",
			ask("history host=filer1&vals=ops,cpu&from=2024.01.15.11.29.00+CET&to=2024.01.15.11.31.00+CET"));
		assertEquals("nak Missing host/vals/from/to argument\n", ask("history host=filer1&vals=cpu&from=2024.01.15.00.00.00"));
		// A from date with no time part can't be parsed.
		assertEquals("nak Unable to parse from/to date strings\n",
			ask("history host=filer1&vals=cpu&from=2024.01.15&to=2024.01.16.12.00.00"));
	}
}
