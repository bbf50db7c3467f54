/*
 * IOException subtype for reporting a busy device, carrying only a message.
 */
package netapp.device;

import java.io.IOException;

public class DeviceBusyException extends IOException {
    public DeviceBusyException(String s) {
	super(s);
    }
}
