/*
 * Keeps the filer's clock as an offset that setCurrentTimeMillis0 and adjustTimeMillis0 change and
 * that syslog_ adds to this machine's time to stamp each line, which it appends to /etc/messages
 * and also prints to standard error. The root password, hostname and SNMP contact and location
 * come from Registry; the other answers come from JVM system properties, the local host name or
 * the JVM's uptime.
 */
package ontap;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;

import netapp.util.ONTAP;

/**
 * Stand-in for ONTAP's host services, the natives of netapp.util.ONTAP
 * other than the console: syslog to the filer's /etc/messages, the
 * filer's clock (kept as an offset: this machine's clock is never
 * touched), the filer's identity and cluster settings, the root
 * password and the SNMP system group.
 */
public class Host {

    static final String MESSAGES = "/etc/messages";
    static final String[] LEVELS = { "emerg", "alert", "crit", "err", "warning", "notice", "info", "debug" };

    /** The filer's clock less this machine's, in milliseconds. */
    static long clockOffset;

    public static synchronized void syslog_(String thread, int level, String msg) {
        String line = new Date(System.currentTimeMillis() + clockOffset) + " [" + thread + ":"
            + (level >= 0 && level < LEVELS.length ? LEVELS[level] : String.valueOf(level)) + "]: " + msg;
        try (PrintWriter out = new PrintWriter(new FileWriter(MESSAGES, true))) {
            out.println(line);
        } catch (IOException e) {
            System.err.println("syslog: " + e.getMessage());
        }
        System.err.println(line);
    }

    static void log(String msg) {
        syslog_(Thread.currentThread().getName(), ONTAP.LOG_INFO, msg);
    }

    public static void setCurrentTimeMillis0(long ms) {
        clockOffset = ms - System.currentTimeMillis();
        log("Clock set to " + new Date(ms) + " (offset " + clockOffset + " ms)");
    }

    public static void adjustTimeMillis0(long ms) {
        clockOffset += ms;
        log("Clock adjusted by " + ms + " ms (offset " + clockOffset + " ms)");
    }

    public static String getLocalHostName() throws IOException {
        return InetAddress.getLocalHost().getHostName();
    }

    public static String getHostid() throws IOException {
        return String.format("%08x", getLocalHostName().hashCode());
    }

    public static boolean isSimulator() {
        return Boolean.getBoolean("ontap.simulator");
    }

    public static boolean isCf() {
        return Boolean.getBoolean("ontap.cf");
    }

    public static boolean isCfMaster() {
        return !"false".equals(System.getProperty("ontap.cf.master"));
    }

    public static boolean isCfLocalHost() {
        return !"false".equals(System.getProperty("ontap.cf.localhost"));
    }

    static String rootPassword() throws IOException {
        String pw = Registry.get("options.password.root");
        return pw == null ? "" : pw;
    }

    public static boolean cmpRootPw(String pw) throws IOException {
        return rootPassword().equals(pw);
    }

    /**
     * The NDMP MD5 rule: the digest of 128 bytes holding the password,
     * the 64-byte challenge ending at 128 less the password's length, and
     * the password again at the end.
     */
    public static boolean cmpMd5Digest(byte[] challenge, byte[] digest) throws Exception {
        byte[] pw = rootPassword().getBytes("ISO-8859-1");
        byte[] message = new byte[128];
        if (pw.length > 64)
            return false;
        System.arraycopy(pw, 0, message, 0, pw.length);
        System.arraycopy(challenge, 0, message, 64 - pw.length, 64);
        System.arraycopy(pw, 0, message, 128 - pw.length, pw.length);
        return Arrays.equals(MessageDigest.getInstance("MD5").digest(message), digest);
    }

    /** The filer's only user is root. */
    public static int naaAuthAppUser(String user, String app, int perm) {
        return "root".equals(user) ? ONTAP.NAA_SUCCESS : ONTAP.NAA_USER_DOES_NOT_EXIST;
    }

    static String hostname() throws IOException {
        String name = Registry.get("options.system.hostname");
        return name == null ? getLocalHostName() : name;
    }

    public static String getSnmpValue(String oid) throws IOException {
        switch (oid) {
        case "sysName.0":
            return hostname();
        case "sysUpTime.0":
            return String.valueOf(ManagementFactory.getRuntimeMXBean().getUptime() / 10);
        case "sysDescr.0":
            return "ONTAP stand-in on " + System.getProperty("os.name") + " "
                + System.getProperty("os.version") + " " + System.getProperty("os.arch");
        case "sysContact.0":
        case "sysLocation.0":
            String value = Registry.get("options.snmp." + oid.substring(3, oid.length() - 2).toLowerCase());
            return value == null ? "" : value;
        default:
            throw new IllegalArgumentException("No such SNMP variable: " + oid);
        }
    }

    public static void killConsoleSetup() {
        log("Console setup ended");
    }

    public static void sendConsoleString(String s) {
        System.out.print(s);
        System.out.flush();
    }
}
