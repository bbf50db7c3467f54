package netapp.io;

import java.io.IOException;

/**
 * 
 * Represents a given volume on an NetApp filer.  Volumes are
 * the physical media on which an NetApp filer stores its file systems.
 * Volumes have a configuration and status.
 **/
public class Volume {

  String vol_name;

  /**
   * Passed to the native create calls in place of a RAID size by the overloads that take none.
   */
  private static final int RAID_SIZE_DEFAULT = -1;

  /**
   * Construct a new Volume object with the specified name.
   * @param vol_name The name of the new volume object.
   **/
  public Volume(String vol_name) {
    this.vol_name = vol_name;
  }

  /**
   * Construct a new Volume object with the name "//vol0"
   */
  public Volume() {
    // Name used when none is given.
    this("//vol0");
  }

  /**
   * Create the specified volume with an automatically assigned RAID size
   * and the specified drives.
   * @param drives an array of strings of the drives to do the volume config off of.
   */

  public void create(String[] drives) throws IOException {
    // The native calls report success as 0. Any other status becomes an IOException that does not
    // carry the status value.
    if (create0(RAID_SIZE_DEFAULT, drives) != 0)
      throw new IOException("Can't create volume");
  }

  /**
   * Create the specified volume with the specified RAID size
   * and the specified drives.
   * @param drives an array of strings of the drives to do the volume config off of.
   * @param raid_size The size of the RAID to be created on the filer.
   */
  public void create(int raid_size, String[] drives) throws IOException {
    if (create0(raid_size, drives) != 0)
      throw new IOException("Can't create volume");
  }

  /**
   * Create the volume with an automatically assigned RAID size and the
   * specified number of disks and spares.
   * @param disks The number of disks to go on the backend.
   * @param spares The number of spares to make on the disk.
   */
  public void create(int disks,int spares) throws IOException {
    if (create1(RAID_SIZE_DEFAULT,disks,spares) != 0)
      throw new IOException("Can't create volume");
  }

  /**
   * Same as create(int,int) but with an explicit RAID size. Disks and spares here are counts, not
   * drive names.
   */
  public void create(int raid_size,int disks,int spares) throws IOException {
    if (create1(raid_size,disks,spares) != 0)
      throw new IOException("Can't create volume");
  }

  /**
   * Grow the current volume to include the specified drives.
   * @param drives an array of strings of the drives to do the volume config off of.
   */
  public void add(String[] drives) throws IOException {
    if (add0(drives) != 0)
      throw new IOException("Can't add to volume");
    }

  /** Grow the current volume to include the specified
   *  number of disks and spares.
   *  @param disks The number of disks to add to the volume.
   *  @param spares The number of spares to add to the volume, on top of disks.
   */
  public void add(int disks,int spares) throws IOException {
    // Counts, unlike add(String[]), which takes drive names.
    if (add1(disks,spares) != 0)
      throw new IOException("Can't add to volume");
  }

  /** Destroys the volume referenced by this object.
   */
  public void destroy() throws IOException {
    if (destroy0() != 0) {
      throw new IOException("Can't destroy volume");
    }
  }

  /** Gets the status summary details of the volume 
   *  Currently not implemented.
   */
  public void status() throws IOException {
  }

  /** Brings the volume online.  Currently not implemented. */
  public void online() throws IOException {
  }

  /** Takes the volume offline.  Currently not implemented.
   */
  public void offline() throws IOException {
  }

  /** Currently not implemented; always returns 0.
   */
  public int raidSize(int size) throws IOException {
    return 0;
  }

  /** Enables, disables, or queries the state of the min 
   *  read ahead option on this volume.  Currently invalid.
   */
  public boolean minReadAhead(boolean on) {
    return false;
  }

  /** Enables, disables, or queries the state of the snapshot option 
   *  on this volume.  Returns the state of the snapshot option.
   *  Currently invalid.
   */
  public boolean snapEnable(boolean on) {
    return false;
  }

  /** Enables, disables, or queries the state of the snapshot directory
   *   on this volume.  Returns the state of the snapshot directory.
   *   Currently invalid.
   */
  public boolean snapDirVisible(boolean on) {
    return false;
  }

  /**  Enables, disables, or queries the state of the volume as the root
   *   volume.  Returns the state of the root volume.
   *   Currently invalid.
   */
  public boolean root(boolean on) throws IOException {
    return false;
  }

  /** Returns an array of SnapShot objects representing snapshots 
   *  that this volume currently has.
   */
  public SnapShot[] getSnapShots() {
    // A null from the native side is returned as null, not as an empty array, so callers must
    // check for both.
    String[] snaps = getsnaps0();
    if (snaps == null)
      return null;

    int n = snaps.length;
    SnapShot[] ret = new SnapShot[n];
    // Each SnapShot is built from this volume and one name from the native list, in native order.
    for (int i = 0; i < n; i++) 
      ret[i] = new SnapShot(this,snaps[i]);
    return ret;
  }

  /* Privates */

  /* Methods returning native status */
  
  private native int create0(int num, String[] arr);
  /**
   * create0 takes drive names and create1 takes disk and spare counts. All of these return 0 on
   * success.
   */
  private native int create1(int num, int num1, int num2);
  private native int add0(String[] arr);
  private native int add1(int num, int num1);
  private native int destroy0();

  private native String[] getsnaps0();

  /** Returns the name of the volume.
   */
  public String name() {
    return vol_name;
  }
  /** Returns an array of Strings listing the volumes on this 
   *  Filer.
   */
  private static native String[] list0();
  /**
   * Static: the listing comes from native code and does not depend on any Volume instance.
   */
  public static String[] list() {
    return list0();
  }

  /**
   * Returns the raid size of the volume.  Currently not implemented.
   */
  public int getRaidSize() {
    return 0;
  }

  /**
   * Sets the raid size of the volume.  Currently not implemented.
   */
  public void setRaidSize(int size) throws IOException {
  }



    /**
     * Returns the read a head state of the volume.
     * Currently not implemented.
     */
    public boolean getReadAheadState() {
      return false;
    }

    /**
     * Sets the read a head state of the volume.  Currently not implemented.
     */
    public void setReadAhead(boolean state) throws IOException {
    }

}
