/*
 * Mutable record of one node's stat attributes plus its node number. addStat fills every attribute
 * in one call and addNode sets the number separately, so a record is complete only after both
 * calls.
 */
package netapp.daemons.ndmpd;

public class NdmpFhUnixNode 
{
	public int ftype;
	public int mtime;
	public int atime;
	public int ctime;
	public int uid;
	public int gid;
	public int mode;
	public long size;
	public long fh_info;
	public int node;
	
	public NdmpFhUnixNode()
	{
		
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
	
	public void addNode(int node)
	{
		this.node = node;
	}
}
