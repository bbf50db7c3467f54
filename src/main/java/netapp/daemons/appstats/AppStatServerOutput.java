package netapp.daemons.appstats;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The line writer of an AppStat client's replies: each line goes to the
 * client as it is written.
 */
public class AppStatServerOutput {
    private OutputStream _os;

    public AppStatServerOutput(OutputStream os) {
        _os = os;
    }

    public void writeLine(String line) throws IOException {
        _os.write((line + "\n").getBytes());
        _os.flush();
    }
}
