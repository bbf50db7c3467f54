package ontap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

import netapp.cmds.jsh;
import netapp.servlet.NetappRunner;

/**
 * Stand-in for ONTAP's httpd, the filer's HTTP server, and for the natives
 * of netapp.servlet.NetappRunner.  It listens on 127.0.0.1 only, on the port
 * of the setting ontap.httpd.port (default 80), with the root /etc/http.
 * It reads each request's line and headers, asks for root's password
 * (Basic authentication) under /servlets, answers 404 for a page that is
 * not there, and hands the rest to NetappRunner.invoke, which runs the
 * servlets and server-side-include pages.  Its main starts it, then runs
 * the Java shell, jsh.
 */
public class Httpd {

    static final String ROOT = "/etc/http";
    static final String LOG = "/etc/log/httpd.log";

    public static void main(String[] args) {
        int port = Integer.getInteger("ontap.httpd.port", 80);
        try {
            ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            Thread t = new Thread(() -> listen(server), "httpd");
            t.setDaemon(true);
            t.start();
        } catch (IOException e) {
            System.err.println("httpd: can't listen on 127.0.0.1:" + port + ": " + e.getMessage());
        }
        jsh.main(args);
    }

    static void listen(ServerSocket server) {
        for (;;) {
            try {
                Socket s = server.accept();
                new Thread(() -> serve(s), "httpd").start();
            } catch (IOException e) {
                Host.log("httpd: " + e.getMessage());
            }
        }
    }

    /** Builds NetappRunner's argv: path (and ?query under /servlets), root, method, URI, protocol, headers. */
    static void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            String[] request = line(in).split(" ");
            int client = ByteBuffer.wrap(s.getInetAddress().getAddress()).getInt();
            if (request.length < 2) {
                reply(s, client, String.join(" ", request), 400, "Bad Request", "");
                return;
            }
            String uri = request[1], query = null, auth = null;
            int q = uri.indexOf('?');
            if (q >= 0) {
                query = uri.substring(q + 1);
                uri = uri.substring(0, q);
            }
            String path = getRealPath0(ROOT, uri);
            ArrayList<String> argv = new ArrayList<>();
            argv.add(path);
            argv.add(ROOT);
            argv.add(request[0]);
            argv.add(uri);
            argv.add(request.length > 2 ? request[2] : "HTTP/1.0");
            for (String h; !(h = line(in)).isEmpty();) {
                int colon = h.indexOf(':');
                if (colon > 0) {
                    argv.add(h.substring(0, colon).trim());
                    argv.add(h.substring(colon + 1).trim());
                    if (h.substring(0, colon).trim().equalsIgnoreCase("Authorization"))
                        auth = h.substring(colon + 1).trim();
                }
            }
            String logged = request[0] + " " + uri + " " + argv.get(4);
            if (path.startsWith(ROOT + "/servlets")) {
                if (!authorized(auth)) {
                    reply(s, client, logged, 401, "Unauthorized", "WWW-Authenticate: Basic realm=\"filer\"\r\n");
                    return;
                }
                if (query != null)
                    argv.set(0, path + "?" + query);
            } else if (!Files.isRegularFile(Paths.get(path))) {
                reply(s, client, logged, 404, "Not Found", "");
                return;
            }
            NetappRunner.invoke(s, client, argv.toArray(new String[0]));
        } catch (IOException e) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** A line of the request's head, read byte by byte so that the body stays in the socket. */
    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0 && c != '\n';)
            if (c != '\r')
                b.write(c);
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    /** User root with the root password (registry options.password.root). */
    static boolean authorized(String auth) throws IOException {
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6))
            return false;
        try {
            byte[] user = Base64.getDecoder().decode(auth.substring(6).trim());
            return new String(user, StandardCharsets.UTF_8).equals("root:" + Host.rootPassword());
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    static void reply(Socket s, int client, String request, int status, String reason, String headers)
        throws IOException {
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.0 " + status + " " + reason + "\r\n" + headers
            + "Content-Type: text/plain\r\n\r\n" + reason + "\n").getBytes(StandardCharsets.ISO_8859_1));
        s.close();
        log(client, request, status);
    }

    /** NetappRunner.getRealPath0: the root plus the path, never above the root. */
    public static String getRealPath0(String root, String path) {
        Path p = Paths.get(root, path).normalize();
        return p.startsWith(root) ? p.toString() : root;
    }

    /** NetappRunner.accessLog: a common log format line for the runner's request. */
    public static void accessLog(Object runner, int status) throws ReflectiveOperationException {
        log((Integer) field(runner, "client"),
            field(runner, "method") + " " + field(runner, "uri") + " " + field(runner, "protocol"), status);
    }

    static Object field(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static synchronized void log(int client, String request, int status) {
        String line = (client >>> 24) + "." + (client >> 16 & 255) + "." + (client >> 8 & 255) + "." + (client & 255)
            + " - - [" + new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss Z", Locale.US)
                .format(new Date(System.currentTimeMillis() + Host.clockOffset))
            + "] \"" + request + "\" " + status + " -";
        new File(LOG).getParentFile().mkdirs();
        try (PrintWriter out = new PrintWriter(new FileWriter(LOG, true))) {
            out.println(line);
        } catch (IOException e) {
            System.err.println("httpd: " + e.getMessage());
        }
    }
}
