/*
 * Default key formatting: a key of 42 becomes "#42".
 */
package netapp.cmds;

class KeyConverter {

  public String convert(long key) {
    return "#" + Long.toString(key);
  }
}
