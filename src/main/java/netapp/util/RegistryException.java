/*
 * Checked IOException subtype carrying only a message, thrown by registry operations.
 */
package netapp.util;

import java.io.IOException;

public 
class RegistryException extends IOException {
    public RegistryException(String msg) {
        super(msg);
    }
}
