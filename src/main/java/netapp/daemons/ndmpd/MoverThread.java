package netapp.daemons.ndmpd;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies input to output in record-sized chunks on its own thread until end of input or any
 * exception, then closes both streams, ignoring close failures.
 */
class MoverThread extends Thread {
    private InputStream input;
    private OutputStream output;

    protected MoverThread() {
        super("MoverThread");
    }

    /**
     * The buffer is made from this value when run starts, so setRecordSize only has effect before
     * the thread is started.
     */
    private int recordSize = 65536;

    protected void setRecordSize(int recordSize) {
        this.recordSize = recordSize;
    }

    protected void setInputStream(InputStream is) {
        input = is;
    }

    protected void setOutputStream(OutputStream os) {
        output = os;
    }

    public void run() {
        int count = 0;
        byte[] b = new byte[recordSize];

        while (true) {
            try {
                count = input.read(b);
                if (count == -1) {
                    // End of input flushes before the loop ends; an exception ends it without a
                    // flush.
                    output.flush();
                    break;
                }
                output.write(b, 0, count);
            }
            catch (Exception iox) {
                break;
            }
        }

        try {
            input.close();
        }
        catch (Exception ignored) {
        }
        try {
            output.close();
        }
        catch (Exception ignored) {
        }
        return;
    }
}
