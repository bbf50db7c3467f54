/*
 * Implements an interactive command shell on a Java VM. Given arguments, main loads the named
 * class through a SimpleLoader on the shell's application class path and invokes its static main
 * with the remaining arguments. With no arguments it reads lines from standard input and
 * dispatches on the first token. Built-in words handle file operations against a shell-held
 * current directory, thread listing and signalling, and heap and class-path reports. Any other
 * word goes to builtin, which tries ONTAP.system first and otherwise runs a Java class in a new
 * thread group.
 */
package netapp.cmds;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

import netapp.io.waflFile;
import netapp.security.FilerSecurity;
import netapp.util.ONTAP;
import netapp.util.SimpleLoader;
import netapp.util.VirtualMachine;

public class jsh
{
	/**
	 * Canonical path of the shell's current directory; starts at "/", changes only through cd, and
	 * is what file() resolves relative names against.
	 */
	private String			cwd;
	private String			prompt;
	/**
	 * Version text printed by the version command, ahead of java.version.
	 */
	private static final String	vers = "1.1e ";
	/**
	 * Handed to the SimpleLoader built in main; the Debug command sets it true for "on" and false
	 * for any other word.
	 */
	static boolean			Debug;
	
	/**
	**		Internal application source classpath
	*/
	private String			AppPath;

	
	/**
	 * Installs FilerSecurity as the security manager; if installing it throws, the exception is
	 * swallowed and the shell still starts.
	 */
	public jsh()
	{
		cwd = "/";
		
		Thread.currentThread().setName("jsh");
		
		prompt = new String("jsh> ");
		
		AppPath = classPath();
		
		try  {
			System.setSecurityManager(new FilerSecurity());
		} catch (Exception e)  {
		}
	}
	
	/**
	 * Keeps every colon-separated element of java.class.path that does not contain "classes.zip",
	 * each followed by a colon; e.g. "/a:/lib/classes.zip:/b" gives "/a:/b:". On an exception it
	 * returns the current AppPath field.
	 */
	private String classPath()
	{
	     try
	       {
		 String path = System.getProperty("java.class.path");
		 StringBuffer cp = new StringBuffer(path.length());
		 StringTokenizer pathTokens = new StringTokenizer(path,":");
		 
		 while (pathTokens.hasMoreTokens())
		   {
		     String pathElement = pathTokens.nextToken();
		     if( pathElement.indexOf("classes.zip") == -1)
		       {
		         cp.append(pathElement);
		         cp.append(':');
		       }
		   }
		 
		 return cp.toString();
		 
	       }
	     catch (Exception e)
	       {
		 return AppPath;
	       }
	}

	
	public static void main(String[] arg)
	{
		String		cmdName;
		String[]	cmdArgs;
		int		cmdTokens;
		
		jsh shell = new jsh();
			
		if (arg.length > 0)
		{
			// With "-classpath P C args...", P replaces the class path and C is the command class;
			// otherwise the first argument names the class. Either way the rest go to cmdArgs,
			// e.g. "-classpath /x Foo a b" gives {"a","b"}.
			if (arg[0].equals("-classpath"))
			{
				shell.AppPath = arg[1];
				cmdName = arg[2];
				
				cmdTokens = (arg.length - 3);
				
				cmdArgs	= new String[cmdTokens];
				
				for (int i = 0; i < cmdTokens; i++)
				{
					cmdArgs[i] = arg[i+3];
				}
			}
			else
			{
				cmdName = arg[0];
				
				cmdTokens = (arg.length - 1);
				
				cmdArgs	= new String[cmdTokens];
				
				for (int i = 0; i < cmdTokens; i++)
				{
					cmdArgs[i] = arg[i+1];
				}
			}
			
			try
			{
				Class[]			cparams = new Class[1];
				Object[]		oparams = new Object[1];
				
				oparams[0] = cmdArgs;
				
				// A fresh loader per run, so the command class is resolved from AppPath rather
				// than from the shell's own loader.
				ClassLoader l = new SimpleLoader(shell.AppPath, Debug);
				
				Class	c  = l.loadClass(cmdName);				
				// String[] is looked up by its binary name so that getMethod finds main(String[]).
				cparams[0] = l.loadClass("[Ljava.lang.String;");
								
				Method m = c.getMethod("main",cparams);

				// main is static, so the receiver is null; the one-element oparams passes cmdArgs
				// as a single argument rather than spreading its elements. Any failure, including
				// one thrown by the command itself, is reported by message only.
				m.invoke(null, oparams);
				
				return;
			}
			catch (Exception e)
			{
				System.err.println("jsh Exception: " + e.getMessage());
				return;
			}	
		}
		
		BufferedReader	userin;
		
		try
		{
			userin = new BufferedReader(new InputStreamReader
							  (new FileInputStream(FileDescriptor.in))
						   );
		}
		catch (Exception e)
		{
			System.out.println("jsh: Can't read input");
			return;
		}
		
		// Each pass prints the prompt, reads a line and dispatches on its first
		// whitespace-separated token; end of input or "exit" leaves the loop, and blank lines just
		// reprompt.
		while (true)
		{
			try
			{
				System.out.print(shell.prompt);
				
				String input = userin.readLine();
				
				if (input == null)
				{
					break;
				}
				
				StringTokenizer line = new StringTokenizer(input);
				
				if (line.hasMoreTokens())
				{
					String command = line.nextToken();
					
					if (command.equals("exit"))
					{
						break;
					}
					else if (command.equals("cd"))
					{
						try
						{
							// With no argument, nextToken throws NoSuchElementException, which the
							// inner catch turns into a cd to the root.
							shell.cd(line.nextToken());
						}
						catch (NoSuchElementException e)
						{
							shell.cd("/");
						}
					}
					else if (command.equals("pwd"))
					{
						shell.pwd();
					}
					else if (command.equals("ls"))
					{
						// Any second token turns on the long format, so "ls x" behaves like "ls
						// -l"; ps works the same way.
						shell.ls(line.hasMoreTokens());
					}
					else if (command.equals("rm"))
					{
						shell.rm(line);
					}
					else if (command.equals("mv"))
					{
						// Arguments are evaluated left to right, so the first token is src; a
						// missing operand throws NoSuchElementException, which is reported below
						// as "Arg expected".
						shell.mv(line.nextToken(), line.nextToken());
					}
					else if (command.equals("cp"))
					{
						shell.cp(line.nextToken(), line.nextToken());
					}
					else if (command.equals("cat"))
					{
						shell.cat(line.nextToken());
					}
					else if (command.equals("ps"))
					{
						shell.ps(line.hasMoreTokens());
					}
					else if (command.equals("gc"))
					{
						shell.gc();
					}
					else if (command.equals("syspath"))
					{
						shell.syspath(line);
					}
					else if (command.equals("kill"))
					{
						shell.kill(line.nextToken(), line.nextToken());
					}
					else if (command.equals("classpath"))
					{
						// Replaces AppPath for later Java class runs; with no argument it prints
						// "Arg expected".
						shell.AppPath = line.nextToken();
					}
					else if (command.equals("version"))
					{
						System.out.println("Java Shell " +
								   vers +
								   System.getProperty("java.version")
								  );
					}
					else if (command.equals("Debug"))
					{
						if (line.nextToken().equals("on"))
						{
							Debug = true;
						}
						else
						{
							Debug = false;
						}
					}
					else if (command.equals("threads"))
					{
						VirtualMachine.dumpThreads();
					}
					else if (command.equals("monitors"))
					{
						VirtualMachine.dumpMonitors();
					}
					else if (command.equals("heap"))
					{
						VirtualMachine.dumpHeap();
					}
					else if (command.equals("help") || command.equals("?"))
					{
						shell.help();
					}
					else
					{
						try
						{
							// Any exception from builtin, including one raised by the command
							// class, is reported as "No such cmd".
							shell.builtin(command, line);
						}
						catch (Exception e)
						{
							System.out.println("No such cmd: " + command);
						}
					}
				}
			}
			catch (IOException e)
			{
				System.out.println("IOException");
			}
			catch (NoSuchElementException e)
			{
				System.out.println("Arg expected");
				continue;
			}
		}
	}
	
	
	// Runs the command as an ONTAP command; if ONTAP rejects it,
	// runs it as a Java class in its own thread group.
	
	void builtin (String what, StringTokenizer args)
		      throws Exception
	{
		// a holds the command word plus every remaining token, so "foo x &" gives {"foo","x","&"}
		// and max 3.
		int		max = args.countTokens() + 1;
		int		i = 1;
		String[]	a = new String[max];
		
		a[0] = what;
		
		while (true)
			{
				if (i >= max)
					break;
				
				try {
					a[i] = args.nextToken();
					
					i++;
				}
				catch (NoSuchElementException ignore)
				{
					break;
				}
			}
		
		try
		{
			// The full array is offered to ONTAP.system first; only if that throws does the line
			// run as a Java class.
			ONTAP.system(a);
			
			return;
		}
		catch (Exception e)
		{
		}
		
		// A trailing "&" marks a background run; decrementing max keeps it out of the arguments,
		// e.g. max 3 becomes 2 so JThread sees only "foo x".
		boolean bg = a[max-1].equals("&");
		
		if (bg)
		{
			max--;
		}
		
		execute(a, max, bg);
	}

                                                                                
	private void execute(String args[], int the_len, boolean bg)
			     throws Exception
	{
		// Each run gets its own thread group so the foreground wait below can find any threads the
		// command started.
		ThreadGroup tg = new ThreadGroup("jsh");
		JThread jt = new JThread(tg, args, the_len, AppPath);
		
		jt.setName(args[0]);
		jt.start();
	
		if (! bg)
		{
			// A background run returns right after start and leaves the thread running while the
			// shell reprompts.
			jt.join();
			
			// Joining the application thread doesn't mean that
			// all threads in the applications thread group will
			// also be finished, so for foreground processes, we
			// wait for all non-daemon threads in the process thread
			// group to die.
                                                                                
			int n = tg.activeCount();
			// activeCount is an estimate, so slots may stay null, and threads started after
			// enumerate are not waited for.
			Thread[] list = new Thread[n];
			tg.enumerate(list);
                                                                                
			for (int i = 0; i < n; i++)
			{
				if (list[i] == null) continue;
				
				if (list[i].isDaemon()) continue;
				
				list[i].join();
			}
		}
	}
	
	private void pwd()
	{
		System.out.println(cwd);
	}
	
	// Relative names are relative to the shell's own directory
	
	private File file(String name)
	{
		File f = new File(name);
		
		// Absolute names are used as given; with cwd "/vol", the name "a/b" becomes /vol/a/b.
		return f.isAbsolute() ? f : new File(cwd, name);
	}
	
	private void cd(String dir)
	{
		File f = file(dir);
		
		if (! f.isDirectory())
		{
			System.out.println(dir + " : No such directory");
		}
		else
		{
			try
			{
				// The canonical form removes "." and ".." segments, so pwd and later relative
				// lookups see a plain path.
				cwd = f.getCanonicalPath();
				
				// The new directory is pushed to VirtualMachine and to user.dir so that code
				// outside the shell sees the same current directory.
				VirtualMachine.setCwd(cwd);
				
				Properties p = System.getProperties();
				
				p.put("user.dir",cwd);
				
				System.setProperties(p);
			}
			catch (IOException e)
			{
				System.out.println("Bad path: " + dir);
				
				e.printStackTrace();
			}
		}
	}

	private void ls(boolean opt_l)
	{
		// list() returns null when cwd cannot be listed as a directory.
		String[] dir = new File(cwd).list();
	
		if (dir == null)
		{
			System.out.println("Can't determine cwd: " + cwd);
			return;
		}
		
		// One default-pattern formatter is reused for every entry's modification time.
		DateFormat df = new SimpleDateFormat();
	
		for (int i = 0; i < dir.length; i++)
		{
			if (opt_l)
			{
				// waflFile supplies the link count, owner and permission bits; an entry whose
				// details throw is silently left out of the long listing.
				waflFile f = new waflFile(cwd, dir[i]);
				
				String lmtime = df.format(new Date(f.lastModified()));
				
				try
				{
					System.out.println
							(
								unix_perm(f) +
								"\t" +
								f.links() +
								"\t" +
								f.owner() +
								"\t" +
								f.length() +
								"\t" +
								lmtime +
								"\t" +
								dir[i]
							);
				}
				catch (Exception noPerm) {}
			}
			else
			{			
				System.out.println(dir[i]);
			}
		}
	}
	
	/**
	 * Renders a type character and nine rwx flags from the low nine bits of perm(), owner first;
	 * e.g. a directory with 0x1ED (octal 755) gives "drwxr-xr-x".
	 */
	private String unix_perm(waflFile f)
			throws Exception
	{	
		StringBuffer B = new StringBuffer();
		
		if (f.isDirectory())
		{
			B.append('d');
		}
		else
		{
			B.append('-');
		}
		
		
		int the_perm = f.perm();
		
		// 0x0100, 0x0080 and 0x0040 are the owner read, write and execute bits.
		if ((the_perm & 0x0100) != 0)
		{
			B.append('r');
		}
		else
		{
			B.append('-');
		}
		
		if ((the_perm & 0x0080) != 0)
		{
			B.append('w');
		}
		else
		{
			B.append('-');
		}
		
		if ((the_perm & 0x0040) != 0)
		{
			B.append('x');
		}
		else
		{
			B.append('-');
		}
		
		
		// 0x0020, 0x0010 and 0x0008 are the group bits.
		if ((the_perm & 0x0020) != 0)
		{
			B.append('r');
		}
		else
		{
			B.append('-');
		}
		
		if ((the_perm & 0x0010) != 0)
		{
			B.append('w');
		}
		else
		{
			B.append('-');
		}
		
		if ((the_perm & 0x0008) != 0)
		{
			B.append('x');
		}
		else
		{
			B.append('-');
		}
		
		
		// 0x0004, 0x0002 and 0x0001 are the bits for everyone else.
		if ((the_perm & 0x0004) != 0)
		{
			B.append('r');
		}
		else
		{
			B.append('-');
		}
		
		if ((the_perm & 0x0002) != 0)
		{
			B.append('w');
		}
		else
		{
			B.append('-');
		}
		
		if ((the_perm & 0x0001) != 0)
		{
			B.append('x');
		}
		else
		{
			B.append('-');
		}
		
		return (B.toString());
	}
	
	private void cat(String file)
	{
		// try-with-resources closes the reader whether the loop ends normally or by exception.
		try (BufferedReader br = new BufferedReader(new FileReader(file(file))))
		{
			while (true)
			{
				String line = br.readLine();
				
				if (line == null)
				{
					break;
				}
				
				System.out.println(line);
			}
		}
		catch (FileNotFoundException e)
		{
			System.out.println(file + " : Not found");
		}
		catch (IOException e)
		{
			System.out.println(file + " : IO Exception");
		}
	}
	
	/**
	 * Deletes each remaining token in turn; a failed delete prints a message and moves on to the
	 * next name.
	 */
	private void rm(StringTokenizer file)
	{
		File f = null;
		
		try
		{
			String name;
			
			while (file.hasMoreTokens())
			{
				name = file.nextToken();
				
				f = file(name);
				
				boolean deleted = f.delete();
				
				if (! deleted)
				{
					System.out.println("Can't remove " + f.getPath());
				}
			}
		}
		catch (Exception e)
		{
			System.out.println("Can't delete " + f.getPath());
		}
	}
	
	private void cp(String src, String dst)
	{
		// Copies in 4096-byte chunks, writing only the a bytes each read returned; both streams
		// close when the block ends, and an existing dst is truncated first.
		try (InputStream In = new FileInputStream(file(src)); OutputStream Out = new FileOutputStream(file(dst)))
		{
			int 	a;
			byte[]	b = new byte[4096];
			for (;;)
			{
				if ((a = In.read(b)) == -1 )
				{
					break; // EOF
				}
				Out.write(b,0,a);
			}
		}
		catch (Exception e)
		{
			System.out.println("Can't cp ");
		}
	}
	
	private void mv(String src, String dst)
	{
		try
		{
			File s = file(src);
			File t = file(dst);
			// renameTo reports failure by returning false rather than by throwing.
			if (s.renameTo(t) == false)
			{
				System.out.println("mv failed");
			}
		}
		catch (Exception e)
		{
			System.out.println("Can't rename file: " + src);
		}
	}
	
	private void ps(boolean opt_l)
	{
		// Climbs from the current group to the root so that listGroup, whose enumerate recurses
		// into subgroups, covers every thread in the VM.
		ThreadGroup main = Thread.currentThread().getThreadGroup();
		
		while (true)
		{
			ThreadGroup parent = main.getParent();
			
			if (parent == null)
			{
				break;
			}
			
			main = parent;
		}
		
		System.out.println("Pri\tGroup" + "\t" + "Name");
		
		listGroup(main, opt_l);
	}
	
	private void gc()
	{
		Runtime r = Runtime.getRuntime();
		
		r.gc();
		
		long total = r.totalMemory();
		long used = total - r.freeMemory();
		// Integer division truncates the percentage, e.g. 30 used of 120 gives 25.
		long pcnt = (used * 100) / total;
		
		System.out.println("Java Heap " +
				   total +
				   " Used " +
				   used +
				   " (" +
				   pcnt +
				   "%)");
	}
	
	/**
	 * Searches every thread under the root group. "-9" stops a match and any other signal
	 * interrupts it. A match in the "system" group is refused and ends the search.
	 */
	private void kill(String signal, String threadName)
	{
		ThreadGroup main = Thread.currentThread().getThreadGroup();
		
		while (true)
		{
			ThreadGroup parent = main.getParent();
			
			if (parent == null)
			{
				break;
			}
		
			main = parent;
		}
		
		int n = main.activeCount();
		Thread[] group = new Thread[n];
		main.enumerate(group);
		
		boolean foundIt = false;
		boolean wildcard = false;
		
		if (threadName.endsWith("*"))
		{
			wildcard = true;
			// "abc*" becomes the prefix "abc" and signals every thread that starts with it; a lone
			// "*" matches every thread. An exact name stops at its first match.
			threadName = threadName.substring(0, (threadName.length() - 1));
		}
		
		
		for (int i = 0; i < n; i++)
		{
			Thread thread = group[i];
			
			if (thread == null) continue;
			
			String name = thread.getName();
			
			if (wildcard)
			{
				if (name.startsWith(threadName))
				{
					ThreadGroup tg = thread.getThreadGroup();
					
					String groupName = tg.getName();
					
					if (groupName.equals("system"))
					{
						System.err.println("Nice try: " + threadName);
						break;
					}
					
					if (signal.equals("-9"))
					{
						thread.stop();
					}
					else
					{
						thread.interrupt();
					}
					
					 foundIt = true;
				}
			}
			else
			{
				if (threadName.equals(name))
				{
					ThreadGroup tg = thread.getThreadGroup();
					
					String groupName = tg.getName();
					
					if (groupName.equals("system"))
					{
						System.err.println("Nice try: " + threadName);
						break;
					}
					
					if (signal.equals("-9"))
					{
						thread.stop();
					}
					else
					{
						thread.interrupt();
					}
					
					 foundIt = true;
					 break;
				}
			}
		}
		
		if (! foundIt)
		{
			System.err.println("Thread not found " + threadName);
		}
	}
	
	/**
	 * With an argument, passes it to VirtualMachine.classpath, prints the result and stores it in
	 * java.class.path; without one, only prints what classpath(null) returns.
	 */
	private void syspath(StringTokenizer cp)
	{
		try
		{
			if (cp.hasMoreTokens())
			{
				String p = cp.nextToken();
				
				String d = VirtualMachine.classpath(p);
				
				System.out.println(d);
				
				Properties Props = System.getProperties();
				
				Props.put("java.class.path",d);
				
				System.setProperties(Props);
			}
			else
			{
				String d = VirtualMachine.classpath(null);
				
				System.out.println(d);
			}
		}
		catch (Exception e)
		{
			System.out.println("Bad CLASSPATH");
		}
	}
	
	/**
	 * Prints the priority, group and name of each thread enumerated under tg; dead threads show
	 * only with the long option, tagged "(zombie)".
	 */
	private void	listGroup(ThreadGroup tg, boolean opt_l)
	{
		int n = tg.activeCount();
		Thread[] list = new Thread[n];
		tg.enumerate(list);
		
		for (int i = 0; i < n; i++)
		{
			if (list[i] == null) continue;
			
			String zombie = " ";
			
			if (! list[i].isAlive())
			{
				if (opt_l == false)
				{
					// user doesn't want to see zombies
					continue;
				}
				
				zombie = "(zombie)";
			}
			
			ThreadGroup threadGroup = list[i].getThreadGroup();
			String groupName;
			
			if (threadGroup != null)
			{
				groupName = threadGroup.getName();
			}
			else
			{
				// This can be null if the thread has died.

				groupName = "???";
			}
			
			System.out.println(list[i].getPriority() +
					   "\t" +
					   groupName +
					   "\t" +
					   list[i].getName() +
					   "\t" +
					   zombie);
		}
	}

	/**
	 * Usage text only; the last two lines stand for running a Java class, optionally in the
	 * background, or any other ONTAP.system command.
	 */
	private void	help()
	{
		System.out.println("Java Shell commands:");
		System.out.println("\tcd [directory]");
		System.out.println("\tpwd");
		System.out.println("\tls [-l]");
		System.out.println("\tcat file");
		System.out.println("\trm file [file2 ...]");
		System.out.println("\tcp src dest");
		System.out.println("\tmv src dest");
		System.out.println("\tps [-l]");
		System.out.println("\tkill <-1|-9> threadName ");
		System.out.println("\tgc");
		System.out.println("\tclasspath [pathname]");
		System.out.println("\tsyspath [pathname]");
		System.out.println("\tDebug on|off");
		System.out.println("\tthreads");
		System.out.println("\tmonitors");
		System.out.println("\theap");
		System.out.println("\tversion");
		System.out.println("\tjava_class [&]");
		System.out.println("\tONTAP_cmd");
	}
}
