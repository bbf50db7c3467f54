package netapp.io;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * A file on a WAFL volume, with its Unix metadata: mode, links,
 * owner and group.  When followLink is false the metadata is that of
 * a symbolic link itself (lstat), not of the file it points to.
 **/
public class waflFile extends File {

  /** Whether metadata calls follow a symbolic link. */
  public boolean followLink = true;

  private static final int S_IFMT   = 0170000;
  private static final int S_IFIFO  = 0010000;
  private static final int S_IFCHR  = 0020000;
  private static final int S_IFBLK  = 0060000;
  private static final int S_IFREG  = 0100000;
  private static final int S_IFDIR  = 0040000;
  private static final int S_IFLNK  = 0120000;
  private static final int S_IFSOCK = 0140000;

  public waflFile(String path) {
    super(path);
  }

  public waflFile(String dir, String name) {
    super(dir, name);
  }

  public waflFile(File dir, String name) {
    super(dir, name);
  }

  private Object attr(String name) throws waflException {
    try {
      return Files.getAttribute(toPath(), "unix:" + name, options());
    } catch (Exception e) {
      throw new waflException(getPath() + ": " + e.getMessage());
    }
  }

  private LinkOption[] options() {
    return followLink ? new LinkOption[0] : new LinkOption[] { LinkOption.NOFOLLOW_LINKS };
  }

  private int type() throws waflException {
    return ((Integer) attr("mode")).intValue() & S_IFMT;
  }

  /** The permission bits, set-id and sticky bits included. */
  public int perm() throws waflException {
    return ((Integer) attr("mode")).intValue() & 07777;
  }

  public int links() throws waflException {
    return ((Integer) attr("nlink")).intValue();
  }

  public int owner() throws waflException {
    return ((Integer) attr("uid")).intValue();
  }

  public int group() throws waflException {
    return ((Integer) attr("gid")).intValue();
  }

  public long length() {
    try {
      return ((Long) attr("size")).longValue();
    } catch (waflException e) {
      return 0L;
    }
  }

  public long lastModified() {
    try {
      return Files.getLastModifiedTime(toPath(), options()).toMillis();
    } catch (IOException e) {
      return 0L;
    }
  }

  /** A path that is not there is no link (UnZipIt asks before it makes a folder). */
  public boolean isSymlink() throws waflException {
    return Files.exists(toPath(), options()) && type() == S_IFLNK;
  }

  public boolean isFifo() throws waflException {
    return type() == S_IFIFO;
  }

  public boolean isCharDev() throws waflException {
    return type() == S_IFCHR;
  }

  public boolean isBlockDev() throws waflException {
    return type() == S_IFBLK;
  }

  public boolean isSocket() throws waflException {
    return type() == S_IFSOCK;
  }

  /** A device, fifo or socket: neither a plain file, a directory nor a link. */
  public boolean isSpecial() throws waflException {
    int t = type();
    return t != S_IFREG && t != S_IFDIR && t != S_IFLNK;
  }

  /** The target of a symbolic link, or null if this is not one. */
  public String readlink() throws waflException {
    Path p = toPath();
    if (!Files.isSymbolicLink(p))
      return null;
    try {
      return Files.readSymbolicLink(p).toString();
    } catch (IOException e) {
      throw new waflException(getPath() + ": " + e.getMessage());
    }
  }

  /** Makes this path a symbolic link to target, replacing a link already there. */
  public void symlink(String target) throws waflException {
    try {
      Path p = toPath();
      if (Files.isSymbolicLink(p))
        Files.delete(p);
      Files.createSymbolicLink(p, Paths.get(target));
    } catch (IOException e) {
      throw new waflException(getPath() + ": " + e.getMessage());
    }
  }

  public void chown(int uid, int gid) throws waflException {
    try {
      Files.setAttribute(toPath(), "unix:uid", Integer.valueOf(uid), options());
      Files.setAttribute(toPath(), "unix:gid", Integer.valueOf(gid), options());
    } catch (Exception e) {
      throw new waflException(getPath() + ": " + e.getMessage());
    }
  }

  public void chmod(int mode) throws waflException {
    try {
      Files.setAttribute(toPath(), "unix:mode", Integer.valueOf(mode & 07777));
    } catch (Exception e) {
      throw new waflException(getPath() + ": " + e.getMessage());
    }
  }

  /** Sends the contents of the file to the socket. */
  public void writeSocket(Socket s) throws IOException {
    Files.copy(toPath(), s.getOutputStream());
    s.getOutputStream().flush();
  }
}
