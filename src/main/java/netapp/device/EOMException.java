/*
 * IOException subtype named for an EOM condition, carrying only a message.
 */
package netapp.device;

import java.io.IOException;

public class EOMException extends IOException {
    public EOMException(String s) {
	super(s);
    }
}
