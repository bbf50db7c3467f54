/*
 * Runs a console line inside this JVM: parse splits it, a switch picks the command, and settings
 * go to the registry, so no command reaches a filer.
 */
package ontap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import netapp.util.ONTAP;

/**
 * Stand-in for the ONTAP console: the natives cmd_exec and cmd_exec_priv
 * of netapp.util.ONTAP.  It knows the console commands the filer's Java
 * code sends.  Those that set state set it in the registry and commit it;
 * the others are logged.  It holds no licences.  An unknown command
 * throws IllegalArgumentException.
 */
public class Console {

    public static void cmd_exec(String[] cmd, InputStream in, OutputStream out, OutputStream err)
        throws IOException {
        cmd_exec_priv(cmd, in, out, err, ONTAP.SH_PRIV_ROOT);
    }

    public static void cmd_exec_priv(String[] cmd, InputStream in, OutputStream out, OutputStream err, int privs)
        throws IOException {
        List<String> argv = parse(cmd);
        if (argv.isEmpty())
            throw new IllegalArgumentException("No command");
        PrintStream o = out == null ? System.out : new PrintStream(out, true);
        String name = argv.get(0);
        List<String> args = argv.subList(1, argv.size());
        switch (name) {
        case "registry":
            if (args.size() < 3 || !args.get(0).equals("set"))
                o.println("usage: registry set <key> <value>");
            else
                set(args.get(1), String.join(" ", args.subList(2, args.size())));
            break;
        case "options":
        case "snmp":
            if (args.isEmpty())
                o.println("usage: " + name + " <name> [<value>]");
            else
                setting(o, (name.equals("snmp") ? "options.snmp." : "options.") + args.get(0), args);
            break;
        case "vol":
            if (args.size() < 2 || !args.get(0).equals("lang"))
                o.println("usage: vol lang <volume> [<language>]");
            else
                setting(o, "options.vols." + args.get(1) + ".lang", args.subList(1, args.size()));
            break;
        case "hostname":
            if (args.isEmpty())
                o.println(Host.hostname());
            else
                set("options.system.hostname", args.get(0));
            break;
        case "timezone":
            if (args.isEmpty())
                o.println("Current time zone is " + Registry.get("options.timezone"));
            else
                set("options.timezone", args.get(0));
            break;
        case "ping":
            o.println(args.isEmpty() ? "usage: ping <host> [<count>]" : ping(args.get(0)));
            break;
        case "uptime":
            // Counts from the start of this JVM, not from the filer's boot as ONTAP's uptime does.
            long up = ManagementFactory.getRuntimeMXBean().getUptime() / 60000;
            o.println(new SimpleDateFormat(" h:mma").format(new Date()).toLowerCase()
                + " up " + up / 1440 + " days, " + (up / 60) % 24 + ":" + String.format("%02d", up % 60));
            break;
        case "cifs":
            o.println("cifs: CIFS is not licensed.");
            break;
        case "ifconfig":
        case "routed":
        case "nfs":
        case "exportfs":
        case "savecore":
        case "stty":
        case "download":
        case "reboot":
            // These commands only leave a log line here, whereas on ONTAP they act: reboot
            // restarts the filer and ifconfig changes interfaces, for instance.
            Host.log("console: " + String.join(" ", argv));
            break;
        default:
            throw new IllegalArgumentException(name + " not found.  Type '?' for a list of commands");
        }
        o.flush();
    }

    /** Shows a setting's value, or sets it from the words after its name. */
    static void setting(PrintStream o, String key, List<String> args) throws IOException {
        if (args.size() == 1) {
            String value = Registry.get(key);
            o.println(args.get(0) + " " + (value == null ? "" : value));
        } else {
            set(key, String.join(" ", args.subList(1, args.size())));
        }
    }

    static void set(String key, String value) throws IOException {
        Registry.set(key, value);
        Registry.commit(null);
    }

    /** Only this machine's own addresses answer. */
    static String ping(String host) {
        try {
            InetAddress a = InetAddress.getByName(host);
            if (a.isLoopbackAddress() || NetworkInterface.getByInetAddress(a) != null)
                return host + " is alive";
            return "no answer from " + host;
        } catch (UnknownHostException e) {
            return "ping: unknown host " + host;
        } catch (IOException e) {
            return "no answer from " + host;
        }
    }

    /**
     * Splits the console line as ONTAP's shell does: words, "quoted words"
     * ("" is an empty word), and `hostname` replaced by the filer's name.
     */
    static List<String> parse(String[] cmd) throws IOException {
        StringBuilder line = new StringBuilder();
        for (String s : cmd)
            if (s != null)
                line.append(s).append(' ');
        String s = line.toString();
        if (s.contains("`hostname`"))
            s = s.replace("`hostname`", Host.hostname());
        List<String> argv = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        for (char c : s.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                if (word == null)
                    word = new StringBuilder();
            } else if (Character.isWhitespace(c) && !quoted) {
                if (word != null)
                    argv.add(word.toString());
                word = null;
            } else {
                if (word == null)
                    word = new StringBuilder();
                word.append(c);
            }
        }
        return argv;
    }
}
