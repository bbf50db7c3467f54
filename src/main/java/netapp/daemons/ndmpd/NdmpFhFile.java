/*
 * Gathers file-history data for one file: a list of names and a list of stat records, plus a node
 * number and an fh_info value. Both lists are built by prepending, so the latest addition comes
 * first and each count grows by one per call. The node and fh_info setters overwrite, so the last
 * call wins. The fields have no access modifier, so other classes in the package can read them
 * directly.
 */
package netapp.daemons.ndmpd;

public class NdmpFhFile {
        int name_cnt = 0;                  /* # of names/paths */
        /**
         * Head of the name list, newest first. It stays null until addName is first called.
         */
        ndmp_file_name nfnptr = null;                 
        int stat_cnt = 0;                  /* # of stat info */
        ndmp_file_stat nfsptr = null;                 
        long node;                        /* ptr to NDMP4_FS_POSIX */
        long fh_info;                     /* ptr to NDMAP4_FS_EXTRA */       
        
        public void addName(int fs_type,                /* fs_type */
			String ndmp_path1,          /* ndmp_path1 */
			String ndmp_path2){        /* ndmp_path2 */

        	ndmp_file_name ndmp_file_name1 = new ndmp_file_name();
        	name_cnt++;  
        	// The new node is linked in front of the old head before the head moves, so earlier
        	// names stay reachable through next.
        	ndmp_file_name1.next = nfnptr;
        	nfnptr= ndmp_file_name1;
		nfnptr.fs_type = fs_type;              /* fs_type */
		nfnptr.ndmp_path1 = ndmp_path1;        /* ndmp_path1 */
		nfnptr.ndmp_path2 = ndmp_path2;        /* ndmp_path2 */
		}

        /**
         * Arguments are stored exactly as passed, with no range or null checks. Which fields are
         * meaningful may be signalled by the invalid value.
         */
        public void addStat (int invalid, 
        		     int fs_type,
        		     int ftype,
        		     int mtime,
        		     int atime,
        		     int ctime,
        		     int owner,
        		     int group,
        		     int fattr,
        		     long size,
        		     int links
        		    ) {
        	ndmp_file_stat ndmp_file_stat1 = new ndmp_file_stat();
        	stat_cnt++;
        	// Prepends like addName, so nfsptr always points to the record from the latest call.
        	ndmp_file_stat1.next = nfsptr;
        	nfsptr= ndmp_file_stat1;

        	nfsptr.invalid = invalid;
        	nfsptr.fs_type = fs_type;
        	nfsptr.ftype = ftype;
        	nfsptr.mtime = mtime;
        	nfsptr.atime = atime;
        	nfsptr.ctime = ctime;
        	nfsptr.owner = owner;
        	nfsptr.group = group;
        	nfsptr.fattr = fattr;
        	nfsptr.size = size;
        	nfsptr.links = links;
        }
 
 
       public void addNode(long node) {               /* ptr to NDMP4_FS_POSIX */
        	this.node = node;
        }  
 
        public void addFhInfo(long fh_info) {                /* ptr to NDMAP4_FS_EXTRA */
        	this.fh_info = fh_info;
        }
    
}
