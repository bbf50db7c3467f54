package ontap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.IdentityHashMap;
import java.util.Map;

import netapp.device.DeviceNotFoundException;

/**
 * Stand-in for ONTAP's SCSI devices: the natives of netapp.device.Scsi.
 * A device is a file under the filer root's dev/, and each one named mcN
 * is a media changer at target N.  It answers INQUIRY, TEST UNIT READY
 * and REQUEST SENSE, and any other command with CHECK CONDITION and
 * ILLEGAL REQUEST sense.
 */
public class Scsi {

    static final String VENDOR = "STANDIN", PRODUCT = "MEDIA CHANGER";

    /** The sense of each open device's last command. */
    static final Map<Object, byte[]> senses = new IdentityHashMap<>();
    static int handles;

    public static synchronized int scsiOpen0(Object scsi) throws IOException {
        String name = (String) Tape.get(scsi, "device_name");
        Path file = Tape.dev(name);
        if (!Files.isRegularFile(file) || !file.getFileName().toString().matches("mc\\d+"))
            throw new DeviceNotFoundException("No such SCSI device: " + name);
        Tape.set(scsi, "handle", ++handles);
        senses.put(scsi, sense(0, 0));
        return 0;
    }

    public static synchronized void scsiGetPhysInfo0(Object scsi) throws IOException {
        Tape.set(scsi, "ha", 0);
        Tape.set(scsi, "id", Integer.parseInt(Tape.dev((String) Tape.get(scsi, "device_name")).getFileName().toString().substring(2)));
        Tape.set(scsi, "lun", 0);
        Tape.set(scsi, "vendor_name", VENDOR);
        Tape.set(scsi, "product_name", PRODUCT);
    }

    public static synchronized int scsiClose0(Object scsi) {
        senses.remove(scsi);
        return 0;
    }

    public static synchronized int scsiExecute0(Object scsi, Object ccb) throws IOException {
        byte[] cdb = (byte[]) Tape.get(ccb, "cdb");
        byte[] data = (byte[]) Tape.get(ccb, "data");
        byte[] reply;
        if (!senses.containsKey(scsi))
            throw new IOException("SCSI device not open");
        switch (cdb.length == 0 ? -1 : cdb[0] & 0xff) {
        case 0x00:      // TEST UNIT READY
            reply = new byte[0];
            break;
        case 0x03:      // REQUEST SENSE
            reply = senses.put(scsi, sense(0, 0));
            break;
        case 0x12:      // INQUIRY: a medium changer
            reply = String.format("....    %-8s%-16s1.0 ", VENDOR, PRODUCT).getBytes("US-ASCII");
            reply[0] = 8;
            reply[1] = 0;
            reply[2] = 5;
            reply[3] = 2;
            reply[4] = (byte) (reply.length - 5);
            break;
        default:        // ILLEGAL REQUEST, invalid command operation code
            byte[] sense = sense(5, 0x20);
            senses.put(scsi, sense);
            System.arraycopy(sense, 0, (byte[]) Tape.get(ccb, "sense"), 0, sense.length);
            Tape.set(ccb, "sense_len", sense.length);
            Tape.set(ccb, "status", (byte) 2);
            Tape.set(ccb, "data_len", 0);
            return 0;
        }
        int n = Math.min(reply.length, data == null ? 0 : data.length);
        if (cdb[0] == 0x03 || cdb[0] == 0x12)
            n = Math.min(n, cdb.length > 4 ? cdb[4] & 0xff : 0);
        System.arraycopy(reply, 0, data == null ? new byte[0] : data, 0, n);
        if (cdb[0] != 0x03)
            senses.put(scsi, sense(0, 0));
        Tape.set(ccb, "data_len", n);
        Tape.set(ccb, "status", (byte) 0);
        Tape.set(ccb, "sense_len", 0);
        return 0;
    }

    /** Fixed format sense data with a sense key and an additional sense code. */
    static byte[] sense(int key, int asc) {
        byte[] s = new byte[18];
        s[0] = 0x70;
        s[2] = (byte) key;
        s[7] = 10;
        s[12] = (byte) asc;
        return s;
    }
}
