package ontap;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import netapp.device.DeviceBusyException;
import netapp.device.DeviceNotFoundException;
import netapp.device.EOMException;

/**
 * Stand-in for ONTAP's tape drives: the natives of netapp.device.Tape,
 * TapeInputStream and TapeOutputStream.  A drive is a file under the
 * filer root's dev/ holding the cartridge's records and filemarks, each
 * a 4-byte length and its bytes (a filemark has length 0).  A name with a
 * leading n is the drive's no-rewind name, with a leading u its unload
 * name.  A cartridge whose file is not writable is write protected, and
 * writing past ontap.tape.capacity bytes (default 64 MB) reaches the end
 * of media.  A drive is open in one session at a time.
 */
public class Tape {

    static final long CAPACITY = Long.getLong("ontap.tape.capacity", 64L << 20);

    /** Drives open, by the netapp.device.Tape that opened them. */
    static final Map<Object, Tape> opened = new IdentityHashMap<>();
    /** Where a no-rewind close left each cartridge. */
    static final Map<Path, Integer> parked = new HashMap<>();

    Path file;
    RandomAccessFile media;
    boolean rewind = true, unload, eom, online = true;
    /** The records' offsets and lengths; pos is the next one. */
    List<Long> offsets = new ArrayList<>();
    List<Integer> lengths = new ArrayList<>();
    int pos, resid;

    static Path dev(String name) {
        String root = System.getenv("FILER_NS");
        return Paths.get(root == null ? "filer" : root, "dev", name.startsWith("/dev/") ? name.substring(5) : name);
    }

    public static synchronized void tapeOpen0(Object tape) throws IOException {
        String name = (String) get(tape, "tape_name");
        Tape t = new Tape();
        t.file = dev(name);
        if (!Files.isRegularFile(t.file) && name.matches("(/dev/)?[nu].+")) {
            t.file = dev(name.replaceFirst("[nu]", ""));
            t.rewind = !name.replaceFirst("/dev/", "").startsWith("n");
            t.unload = name.replaceFirst("/dev/", "").startsWith("u");
        }
        if (!Files.isRegularFile(t.file))
            throw new DeviceNotFoundException("No such tape drive: " + name);
        for (Tape o : opened.values())
            if (o.file.equals(t.file))
                throw new DeviceBusyException("Tape drive " + name + " is in use");
        t.media = new RandomAccessFile(t.file.toFile(), "rw");
        for (long at = 0; at < t.media.length(); at += 4 + t.lengths.get(t.lengths.size() - 1)) {
            t.media.seek(at);
            t.offsets.add(at);
            t.lengths.add(t.media.readInt());
        }
        Integer at = parked.remove(t.file);
        t.pos = at == null ? 0 : Math.min(at, t.lengths.size());
        opened.put(tape, t);
    }

    public static synchronized void tapeClose0(Object tape) throws IOException {
        Tape t = opened.remove(tape);
        if (t == null)
            return;
        if (!t.rewind)
            parked.put(t.file, t.pos);
        t.media.close();
    }

    public static synchronized void tapeStat0(Object tape) throws IOException {
        Tape t = drive(tape);
        int fileno = 0, blockno = 0;
        for (int i = 0; i < t.pos; i++) {
            if (t.lengths.get(i) == 0) {
                fileno++;
                blockno = 0;
            } else {
                blockno++;
            }
        }
        set(tape, "fileno", fileno);
        set(tape, "blockno", blockno);
        set(tape, "resid", t.resid);
        set(tape, "online", t.online);
        set(tape, "write_protected", !Files.getPosixFilePermissions(t.file).contains(PosixFilePermission.OWNER_WRITE));
        set(tape, "rewind", t.rewind);
        set(tape, "auto_unload", t.unload);
        set(tape, "media_error", 0);
        set(tape, "eom", t.eom);
        set(tape, "drive_name", t.file.getFileName().toString());
        set(tape, "format", "file");
    }

    /** Operations: 0 filemarks, 1 fsf, 2 bsf, 3 fsr, 4 bsr, 5 rewind, 6 offline, 7 erase, 10 to end of data. */
    public static synchronized void tapeIoctl0(Object tape, int op, int n) throws IOException {
        Tape t = drive(tape);
        int done = 0;
        t.eom = false;
        switch (op) {
        case 0:
            for (; done < n; done++) {
                t.resid = n - done;
                t.append(new byte[0], 0, 0);
            }
            break;
        case 1:
            while (done < n && t.pos < t.lengths.size())
                if (t.lengths.get(t.pos++) == 0)
                    done++;
            break;
        case 2:
            while (done < n && t.pos > 0)
                if (t.lengths.get(--t.pos) == 0)
                    done++;
            break;
        case 3:
            for (; done < n && t.pos < t.lengths.size() && t.lengths.get(t.pos) > 0; done++)
                t.pos++;
            break;
        case 4:
            for (; done < n && t.pos > 0 && t.lengths.get(t.pos - 1) > 0; done++)
                t.pos--;
            break;
        case 6:
            t.online = false;
            // fall through
        case 5:
            t.pos = 0;
            break;
        case 7:
            t.truncate();
            break;
        case 10:
            t.pos = t.lengths.size();
            break;
        default:
            throw new IOException("Unknown tape operation " + op);
        }
        t.resid = Math.max(0, n - done);
    }

    /** One record, cut to len; at a filemark or the end of data, -1. */
    public static synchronized int tapeRead0(Object stream, byte[] b, int off, int len) throws IOException {
        Tape t = drive(get(stream, "dev"));
        if (!t.online)
            throw new IOException("Tape drive offline");
        if (t.pos >= t.lengths.size())
            return -1;
        int n = Math.min(len, t.lengths.get(t.pos));
        if (n > 0) {
            t.media.seek(t.offsets.get(t.pos) + 4);
            t.media.readFully(b, off, n);
        }
        return t.lengths.get(t.pos++) == 0 ? -1 : n;
    }

    public static synchronized void tapeWrite0(Object stream, byte[] b, int off, int len) throws IOException {
        Tape t = drive(get(stream, "dev"));
        if (!t.online)
            throw new IOException("Tape drive offline");
        if (len > 0)
            t.append(b, off, len);
    }

    /** Writes a record (a filemark when len is 0) at the position, which ends the data. */
    void append(byte[] b, int off, int len) throws IOException {
        truncate();
        long at = media.length();
        if (at + 4 + len > CAPACITY) {
            eom = true;
            throw new EOMException("End of media");
        }
        media.seek(at);
        media.writeInt(len);
        media.write(b, off, len);
        offsets.add(at);
        lengths.add(len);
        pos++;
    }

    void truncate() throws IOException {
        media.setLength(pos < offsets.size() ? offsets.get(pos) : media.length());
        offsets.subList(pos, offsets.size()).clear();
        lengths.subList(pos, lengths.size()).clear();
    }

    static Tape drive(Object tape) throws IOException {
        Tape t = opened.get(tape);
        if (t == null)
            throw new IOException("Tape drive not open");
        return t;
    }

    static Object get(Object o, String name) throws IOException {
        try {
            return field(o, name).get(o);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    static void set(Object o, String name, Object value) throws IOException {
        try {
            field(o, name).set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    static Field field(Object o, String name) throws NoSuchFieldException {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null)
                    throw e;
            }
        }
    }
}
