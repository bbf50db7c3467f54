/*
 * Turns a numeric group id into its group name through Gid, and falls back to KeyConverter's
 * #number form when the lookup throws or returns null.
 */
package netapp.cmds;

import java.io.IOException;

import netapp.util.Gid;

class GidConverter extends KeyConverter {

  public GidConverter() {
  }

  Gid m_gid = new Gid();

  public String convert(long key) {
    String r;
    try {
      r = m_gid.toGroupname((int)key);
    } catch (IOException e) {
      r = null;
    }
    if (r == null)
      r = super.convert(key);
    return r;
  }
}
