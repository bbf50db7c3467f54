package netapp.io;

import java.io.IOException;

/**
 * Thrown when a WAFL file operation (metadata, links, ownership,
 * permissions) cannot be done.
 **/
public class waflException extends IOException {

  public waflException(String msg) {
    super(msg);
  }
}
