package netapp.io;

/**
 * Represents a snapshot of a volume on a NetApp filer: a read-only
 * image of the volume's file system, known by its name.
 **/
public class SnapShot {

  Volume vol;
  String snap_name;

  /**
   * Construct a SnapShot object for the snapshot of a volume.
   * @param vol The volume the snapshot belongs to.
   * @param snap_name The name of the snapshot.
   **/
  public SnapShot(Volume vol, String snap_name) {
    this.vol = vol;
    this.snap_name = snap_name;
  }

  /** Returns the name of the snapshot.
   */
  public String name() {
    return snap_name;
  }
}
