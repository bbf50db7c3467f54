package netapp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The tests run on the filer (stubs/filer mvn ...), so that /etc and /vol
 * are the filer's.  This runs a command on it as stubs/filer does, or
 * catches what code run in the test's own JVM prints.
 */
public class Filer
{
	/**
	 * Any test that touches Filer fails at class load when it is not run under stubs/filer.
	 */
	static
	{
		if (System.getenv("FILER_NS") == null)
			throw new IllegalStateException("The tests run on the filer: stubs/filer mvn verify");
	}

	public interface Action
	{
		void run() throws Exception;
	}

	/** Runs stubs/filer with args and input; returns what it printed. */
	public static String run(String input, String... args) throws Exception
	{
		List<String> cmd = new ArrayList<String>(Arrays.asList(args));
		cmd.add(0, "stubs/filer");
		File out = File.createTempFile("filer", ".out");
		// Output goes to a file, with stderr merged into it, so a full pipe cannot stall the
		// child.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
		// Closing the child's stdin after the input lets it see end of input.
		try (OutputStream in = p.getOutputStream())
		{
			in.write(input.getBytes());
		}
		// The child gets 60 seconds; after that it is killed and the test fails.
		if (!p.waitFor(60, TimeUnit.SECONDS))
		{
			p.destroyForcibly();
			throw new AssertionError("stubs/filer " + args[0] + " did not end");
		}
		String printed = new String(Files.readAllBytes(out.toPath()));
		out.delete();
		return printed;
	}

	/** What the action printed on standard output and standard error. */
	public static synchronized String printed(Action action) throws Exception
	{
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		PrintStream to = new PrintStream(b, true);
		System.setOut(to);
		System.setErr(to);
		try
		{
			action.run();
		}
		finally
		{
			System.setOut(out);
			System.setErr(err);
		}
		return b.toString();
	}
}
