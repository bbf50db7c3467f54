/*
 * Linked-list node holding a file system type and two path strings.
 */
package netapp.daemons.ndmpd;

class ndmp_file_name
{
  int				fs_type;
  String			ndmp_path1;
  String			ndmp_path2;
  ndmp_file_name		next;
}
