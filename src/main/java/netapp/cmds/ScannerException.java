/*
 * Checked exception that carries only a message.
 */
package netapp.cmds;

class ScannerException extends Exception {
    public ScannerException (String s) {
        super(s);
    }
}
