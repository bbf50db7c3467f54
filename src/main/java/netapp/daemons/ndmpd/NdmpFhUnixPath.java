/*
 * Record pairing a path name with the same stat attributes as NdmpFhUnixNode; its fields are
 * package-private and have no getters, so only code in this package can read them.
 */
package netapp.daemons.ndmpd;

public class NdmpFhUnixPath 
{
	String name;
	int ftype;
	int mtime;
	int atime;
	int ctime;
	int uid;
	int gid;
	int mode;
	long size;
	long fh_info;
	
	public NdmpFhUnixPath()
	{
		
	}
	
	public void addName(String name)
	{
		this.name = name;
	}
	
	public void addStat(int ftype, int mtime, int atime, int ctime, int uid, int gid, int mode, long size, long fh_info)
	{
		this.ftype = ftype;
		this.mtime = mtime;
		this.atime = atime;
		this.ctime = ctime;
		this.uid = uid;
		this.gid = gid;
		this.mode = mode;
		this.size = size;
		this.fh_info = fh_info;
	}
}
