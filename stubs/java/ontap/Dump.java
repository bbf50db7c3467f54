/*
 * Serves dump and restore sessions in this process over the loopback socket, reading and writing
 * this host's own files rather than a filer's volumes.
 */
package ontap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.utils.FixedLengthBlockOutputStream;

import netapp.device.EOMException;

/**
 * Stand-in for ONTAP's dump engine: the loopback service that
 * netapp.daemons.ndmpd.DumpThread dials (127.0.0.1:32243), started when
 * DumpThread is loaded, and DumpThread's natives.  A backup writes the
 * folder that the environment's FILESYSTEM names to the data stream as a
 * tar image in records of the record size, each file with its mode and
 * owner, and sends file history for each folder and file; at the end of
 * media it asks for a tape change.  A recover extracts the image under
 * each name's destination.  DumpThread's abort flag stops either.  The
 * tar work is commons-compress's.  Each message to DumpThread is VERIFY,
 * the body's length, the type and the body.
 */
public class Dump implements Runnable {

    static final int PORT = 32243, VERIFY = 0xDEADBEEF;
    static final int SESSION = 0, FH_DIR = 1, FH_NODE = 2, LOG = 4, SEEK = 5, TAPE_CHANGE = 6, FINISHED = 7;

    static ServerSocket server;
    static final Map<Integer, Dump> sessions = new HashMap<>();
    static int count;

    Socket socket;
    Object thread;
    DataOutputStream messages;
    InputStream in;
    OutputStream out;
    boolean backup, remote, restarted;
    volatile boolean aborted;
    volatile long bytes;
    int record;
    Properties env = new Properties();
    String[] names = {}, destinations = {};

    public static synchronized void listen() {
        if (server != null)
            return;
        try {
            server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            Host.log("dump engine: " + e.getMessage());
            return;
        }
        Thread t = new Thread(Dump::serve, "dump engine");
        t.setDaemon(true);
        t.start();
    }

    static void serve() {
        while (true) {
            try {
                Dump d = new Dump();
                d.socket = server.accept();
                d.messages = new DataOutputStream(d.socket.getOutputStream());
                int number;
                synchronized (Dump.class) {
                    number = ++count;
                    sessions.put(number, d);
                }
                d.send(SESSION, body().writeInt(number));
            } catch (IOException e) {
                Host.log("dump engine: " + e.getMessage());
            }
        }
    }

    static synchronized Dump session(Object thread) throws IOException {
        return sessions.get((Integer) Tape.get(thread, "session_num"));
    }

    public static int ndmpStartSession(Object thread, InputStream in, OutputStream out) throws IOException {
        Dump d = session(thread);
        if (d == null)
            return 0;
        d.thread = thread;
        d.in = in;
        d.out = out;
        d.backup = (Integer) Tape.get(thread, "operation") == 1;
        d.record = (Integer) Tape.get(thread, "recordSize");
        d.remote = (Integer) Tape.get(thread, "local") == 0;
        String[] keys = (String[]) Tape.get(thread, "environkey"), values = (String[]) Tape.get(thread, "environval");
        for (int i = 0; i < keys.length; i++)
            d.env.setProperty(keys[i], values[i]);
        if (!d.backup) {
            d.names = (String[]) Tape.get(thread, "fileinfo_opath");
            d.destinations = (String[]) Tape.get(thread, "fileinfo_ddir");
        }
        new Thread(d, "dump session").start();
        return 1;
    }

    public static void ndmpRestartSession(Object thread, InputStream in, OutputStream out) throws IOException {
        Dump d = session(thread);
        if (d != null) {
            synchronized (d) {
                d.in = in;
                d.out = out;
                d.restarted = true;
                d.notifyAll();
            }
        }
    }

    public static void ndmpAbortSession(Object thread, int status) throws IOException {
        Dump d = session(thread);
        if (d == null)
            return;
        synchronized (Dump.class) {
            sessions.values().remove(d);
        }
        synchronized (d) {
            d.aborted = true;
            d.notifyAll();
        }
        d.socket.close();
    }

    public static void ndmpGetStatusSession(Object thread) throws IOException {
        Dump d = session(thread);
        if (d != null) {
            Tape.set(thread, "processed_bytes", d.bytes);
            Tape.set(thread, "flushed_bytes", d.bytes);
            Tape.set(thread, "moverPosition", d.bytes);
        }
    }

    public void run() {
        int rc = 1;
        try {
            if (backup)
                backup();
            else
                recover();
        } catch (Exception e) {
            rc = 0;
            log((backup ? "DUMP: " : "RESTORE: ") + e);
        }
        try {
            send(FINISHED, body().writeInt(rc).writeLong(bytes).writeLong(bytes).writeLong(bytes));
        } catch (IOException e) {
            // DumpThread has gone
        }
    }

    void backup() throws IOException {
        Path root = Paths.get(env.getProperty("FILESYSTEM", "/vol/vol0"));
        int size = record > 0 ? record : 1024 * Integer.parseInt(env.getProperty("DATA_BLOCK_SIZE", "63"));
        log("DUMP: Dumping " + root + " in records of " + size + " bytes");
        TarArchiveOutputStream tar = new TarArchiveOutputStream(new FixedLengthBlockOutputStream(new Media(), size), size);
        tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
        tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
        int node = node(root);
        send(FH_DIR, body().writeInt(1).writeInt(1).writeInt(node).writeInt(node).write("."));
        send(FH_NODE, body().writeInt(1).stat(root, 0));
        walk(tar, root, root);
        tar.finish();
        tar.flush();
        log("DUMP: " + bytes + " bytes written");
    }

    /** Puts a folder's files in the image, each folder's with the history of its entries and their nodes. */
    void walk(TarArchiveOutputStream tar, Path root, Path dir) throws IOException {
        List<Path> files;
        try (Stream<Path> list = Files.list(dir)) {
            files = list.sorted().collect(Collectors.toList());
        }
        Body names = body().writeInt(files.size()), nodes = body().writeInt(files.size());
        for (Path f : files)
            names.writeInt(f.getFileName().toString().getBytes().length);
        for (Path f : files)
            names.writeInt(node(f)).writeInt(node(dir));
        for (Path f : files)
            names.write(f.getFileName().toString());
        send(FH_DIR, names);
        for (Path f : files) {
            check();
            nodes.stat(f, tar.getBytesWritten());
            TarArchiveEntry e = tar.createArchiveEntry(f, root.relativize(f).toString());
            e.setMode((Integer) Files.getAttribute(f, "unix:mode"));
            tar.putArchiveEntry(e);
            if (Files.isRegularFile(f))
                Files.copy(f, tar);
            tar.closeArchiveEntry();
        }
        send(FH_NODE, nodes);
        for (Path f : files)
            if (Files.isDirectory(f))
                walk(tar, root, f);
    }

    void recover() throws IOException {
        TarArchiveInputStream tar = new TarArchiveInputStream(new BufferedInputStream(new MediaIn(), Math.max(record, 512)));
        int n = 0;
        Set<Path> dirs = new HashSet<>();
        log("RESTORE: Restoring " + String.join(", ", names));
        if (remote)
            restart(SEEK, body().writeLong(0).writeLong(1L << 40).writeLong(0));
        for (TarArchiveEntry e; (e = tar.getNextEntry()) != null; ) {
            check();
            Path to = destination(e.getName().replaceAll("/$", ""));
            if (to == null)
                continue;
            if (e.isDirectory()) {
                Files.createDirectories(to);
                dirs.add(to);
            } else {
                Files.createDirectories(to.getParent());
                Files.copy(tar, to, StandardCopyOption.REPLACE_EXISTING);
                Files.setLastModifiedTime(to, FileTime.fromMillis(e.getModTime().getTime()));
            }
            Files.setAttribute(to, "unix:uid", (int) e.getLongUserId());
            Files.setAttribute(to, "unix:gid", (int) e.getLongGroupId());
            Files.setAttribute(to, "unix:mode", e.getMode() & 07777);
            n++;
        }
        log("RESTORE: " + n + " files restored");
    }

    /** Where a name in the image goes: under the destination of the first name in the list that holds it. */
    Path destination(String name) {
        if (names.length == 0)
            return Paths.get(env.getProperty("FILESYSTEM", "/vol/vol0"), name);
        for (int i = 0; i < names.length; i++) {
            String o = names[i].replaceAll("^/+|/+$", "");
            if (o.isEmpty() || name.equals(o) || name.startsWith(o + "/"))
                return Paths.get(destinations[i], name.substring(o.length()).replaceAll("^/+", ""));
        }
        return null;
    }

    void check() throws IOException {
        if (aborted || (Boolean) Tape.get(thread, "abortFlag"))
            throw new InterruptedIOException("aborted");
    }

    void log(String s) {
        try {
            send(LOG, body().write(s));
        } catch (IOException e) {
            // DumpThread has gone
        }
    }

    static int node(Path f) throws IOException {
        return ((Long) Files.getAttribute(f, "unix:ino")).intValue();
    }

    /** Asks DumpThread for the image from the start (a remote mover), or for the next tape; waits for the stream. */
    synchronized void restart(int type, Body body) throws IOException {
        restarted = false;
        send(type, body);
        while (!restarted && !aborted) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException("aborted");
            }
        }
        check();
    }

    synchronized OutputStream out() {
        return out;
    }

    synchronized InputStream in() {
        return in;
    }

    void send(int type, Body body) throws IOException {
        synchronized (messages) {
            messages.writeInt(VERIFY);
            messages.writeInt(body.size());
            messages.writeInt(type);
            body.writeTo(messages);
            messages.flush();
        }
    }

    static Body body() {
        return new Body();
    }

    /** A message's body. */
    static class Body extends ByteArrayOutputStream {
        DataOutputStream data = new DataOutputStream(this);

        Body writeInt(int i) throws IOException {
            data.writeInt(i);
            return this;
        }

        Body writeLong(long l) throws IOException {
            data.writeLong(l);
            return this;
        }

        Body write(String s) throws IOException {
            data.write(s.getBytes());
            return this;
        }

        /** A node's type, times, owner, mode, size, place in the image and number. */
        Body stat(Path f, long fhInfo) throws IOException {
            Map<String, Object> a = Files.readAttributes(f, "unix:mode,uid,gid,ino,size,ctime,lastModifiedTime,lastAccessTime");
            writeInt(Files.isDirectory(f) ? 0 : 4);
            for (String t : new String[] { "lastModifiedTime", "lastAccessTime", "ctime" })
                writeInt((int) (((FileTime) a.get(t)).toMillis() / 1000));
            writeInt((Integer) a.get("uid")).writeInt((Integer) a.get("gid")).writeInt((Integer) a.get("mode") & 07777);
            return writeLong((Long) a.get("size")).writeLong(fhInfo).writeInt(((Long) a.get("ino")).intValue());
        }
    }

    /** The data stream, whole records on a tape; at the end of media the tape is changed and the record written again. */
    class Media extends OutputStream {
        public void write(int b) throws IOException {
            write(new byte[] { (byte) b }, 0, 1);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            while (true) {
                check();
                try {
                    out().write(b, off, len);
                    bytes += len;
                    return;
                } catch (EOMException e) {
                    restart(TAPE_CHANGE, body());
                }
            }
        }

        public void flush() throws IOException {
            out().flush();
        }
    }

    class MediaIn extends InputStream {
        public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            check();
            int n = in().read(b, off, len);
            if (n > 0)
                bytes += n;
            return n;
        }
    }
}
