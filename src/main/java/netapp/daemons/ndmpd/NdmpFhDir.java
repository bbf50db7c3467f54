package netapp.daemons.ndmpd;

/**
 * File history entry for a directory. Several names can be attached to one node and parent.
 */
public class NdmpFhDir {
        int name_cnt = 0;                  /* # of names/paths */
        ndmp_file_name nfnptr = null;        
        long   node;                  /* ptr to NDMP4_FS_POSIX */
        long   parent;                /* ptr to NDMP4_FS_POSIX */
        
	/**
	 * Prepends, so nfnptr lists names newest first. name_cnt always equals the list length.
	 */
	public void addName(int fs_type,                /* fs_type */
    				String ndmp_path1,          /* ndmp_path1 */
    				String ndmp_path2) {        /* ndmp_path2 */
		ndmp_file_name ndmp_file_name1 = new ndmp_file_name();
		name_cnt++;
		ndmp_file_name1.next = nfnptr;
		nfnptr = ndmp_file_name1;
		nfnptr.fs_type = fs_type;              /* fs_type */
		nfnptr.ndmp_path1 = ndmp_path1;        /* ndmp_path1 */
		nfnptr.ndmp_path2 = ndmp_path2;        /* ndmp_path2 */
    }

	public void addNode(long node) {               /* ptr to NDMP4_FS_POSIX */
		this.node=node;
	}

	public void addParent(long parent) {              /* ptr to NDMP4_FS_POSIX */
    	this.parent = parent;
    }
}
