package ontap;

import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import javax.management.ObjectName;

/**
 * Stand-in for the filer JVM's own services, the natives of
 * netapp.util.VirtualMachine that ontap.c does not do itself: the
 * thread, monitor and heap dumps, and the class path string.
 */
public class Jvm {

    public static void dumpThreads() {
        System.out.println(diagnostic("threadPrint", "-l"));
    }

    public static void dumpMonitors() {
        for (ThreadInfo t : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
            for (MonitorInfo m : t.getLockedMonitors())
                System.out.println("\"" + t.getThreadName() + "\" holds " + m + " at " + m.getLockedStackFrame());
            if (t.getLockName() != null)
                System.out.println("\"" + t.getThreadName() + "\" waits for " + t.getLockName()
                    + (t.getLockOwnerName() != null ? " held by \"" + t.getLockOwnerName() + "\"" : ""));
        }
    }

    /** The objects still on the heap, counted by class. */
    public static void dumpHeap() {
        System.out.println(diagnostic("gcClassHistogram"));
    }

    public static String classpath(String path) {
        return System.getProperty("java.class.path") + ":" + path;
    }

    static String diagnostic(String command, String... args) {
        try {
            return (String) ManagementFactory.getPlatformMBeanServer().invoke(
                new ObjectName("com.sun.management:type=DiagnosticCommand"), command,
                new Object[] { args }, new String[] { String[].class.getName() });
        } catch (Exception e) {
            return command + ": " + e;
        }
    }
}
