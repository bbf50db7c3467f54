/*
 * An OutputStream whose single-byte write and flush do nothing, so bytes written through them are
 * discarded.
 */
package netapp.daemons.ndmpd;

import java.io.OutputStream;

class NdmpdNullOutputStream extends OutputStream {

    public void write(byte b[], byte t[], int i) {
    }

    public void write(int i) {
    }

    public void flush() {
    }
}
