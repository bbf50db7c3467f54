/*
 * Walks every inode of a volume's inode file on its own thread and sums file counts and kilobytes
 * into size buckets, age buckets and per-owner, per-group and per-tree tables. configure must run
 * first: it builds the bucket limits, parses the optional select filter and fixes the static "now"
 * that ages are measured from. run then reads inodes one by one and hands each used one to
 * processOneInode, which updates all tables. After run ends it turns the bucket sums into running
 * totals, and one of the three print methods writes the result as colon-separated lines, padded
 * text columns or HTML tables.
 */
package netapp.cmds;

import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import netapp.util.InodeFile;
import netapp.util.Pairs;

class Scanner extends Thread {

    public static final int BYTES_PER_KB			= 1024;
    /**
     * Block counts are turned into kilobytes by multiplying by this, so an inode with 3 blocks
     * counts as 12 KB.
     */
    public static final int KB_PER_WAFL_BLOCK		= 4;
    public static final int ONE_HOUR			= 60 * 60;
    public static final int ONE_DAY			= 60 * 60 * 24;
    /**
     * Column width used by pad in the readable output.
     */
    static final int WID = 20;
    /**
     * Seconds since the epoch, set by configure and shared by every Scanner instance; it stays -1
     * if configure was never called, which would make every age negative.
     */
    static long now = -1;
    PrintWriter _out;

    Hashtable uids;
    Hashtable gids;
    Hashtable trees;

    /**
     * Parallel arrays: sizes_limit holds byte upper bounds with a final Long.MAX_VALUE catch-all,
     * and sizes_totals[i] sums the inodes that fell into bound i. Both are null when no size table
     * is wanted or the list failed to parse.
     */
    long[]		sizes_limit;
    Totals[]	sizes_totals;
    /**
     * Same layout as the size arrays, but the bounds are ages in seconds.
     */
    long[]		ages_limit;
    Totals[]	ages_totals;

    long		totalCount;
    long		totalSize;
    double		totalDoubleSize;
    long		totalWaflBlocks;

    ParseNode	_select;

    /**
     * Counts every inode read, including unused ones and ones the select filter rejects;
     * processOneInode prints inodesRead-1 as the current inode's index.
     */
    int 		inodesRead;

    InodeFile	_inodes;
    boolean 	_warned = false;
    /**
     * When set, size bins are split on the fly so that each distinct file size gets its own bound.
     */
    boolean 	_dynosize = false;
    boolean 	_qtreetable = false;
    String		_vol;
    String		_snapshot;

    public Scanner (
				    InodeFile	inodes,
				    PrintWriter	out,
				    String		vol,
				    String		snapshot
    ) {
		_out		= out;
		_vol		= vol;
		_snapshot	= snapshot;
		_inodes		= inodes;

		this.uids = new Hashtable();
		this.gids = new Hashtable();
		this.trees = new Hashtable();
		this.sizes_limit = null;
		this.sizes_totals = null;
		this.ages_limit = null;
		this.ages_totals = null;
    }

    /**
     * Returns false only when a select expression is given and cannot be parsed; a bad size or age
     * list just disables that table and still returns true.
     */
    public boolean configure (Pairs pairs) {

		String val;

		if ( (val = pairs.get("quotlike")) != null && val.equals("on")) {
		    _dynosize = true;
		}
	
		// The tree table is always accumulated; this flag only decides whether it is printed.
		if ((val = pairs.get("qtree")) != null && val.equals("on")) {
		    _qtreetable = true;
		}
	
		if ( (val = pairs.get("sizes")) == null) {
		    val = DiskUsage.defaultSizes;
		}
		// If no sizes option was given and the default is also null, no size table is built at
		// all.
		if (val != null) {

		    // "*" starts from an empty list, so the only bound is the catch-all and every size
		    // seen later is inserted as a new bound.
		    if (val.equals("*")) {
				_dynosize = true;
				setsizes("");
		    } else {
				setsizes(val);
		    }
		}

		// Any value, even "off", turns inode printing on, and because the flag is static on
		// DiskUsage it affects every scanner.
		if ((val = pairs.get("printinodes")) != null) {
		    DiskUsage.printinodes = true;
		}

		if ( (val = pairs.get("ages")) == null) {
		    val = DiskUsage.defaultAges;
		}
		if (val != null) {
		    setages(val);
		}

		if ((val = pairs.get("select")) != null && !val.equals("")) {

			if (DiskUsage.debug) {
			    DiskUsage.debugout.println("select expression is: " + val);
			}

	
		    Tokenizer t = new Tokenizer(val);
		    Parser p = new Parser(t);
		    _select = p.parse();

		    if (_select == null) {
				_out.println("Unable to parse select expression! (" + val + ")");
				return false;
		    }

		    if (DiskUsage.debug) {
				DiskUsage.debugout.println("Here's the parsed tree:\n");
				_select.print(DiskUsage.debugout);
				DiskUsage.debugout.println("");
		    }
		}

		// Taken after parsing, so every age in this scan is measured from this one moment.
		now = new Date().getTime() / 1000;
	
		return true;
    }

	/**
	 * Parses a comma-separated byte list with optional k, m or g suffixes (powers of 1024), e.g.
	 * "4k,1m" gives limits [4096, 1048576, MAX_VALUE]. The list is not sorted, and the fixed-bin
	 * search takes the first limit not below the size, so limits should be given ascending.
	 */
	private void setsizes (String sizestr) {

		int i, j;
	    StringTokenizer st;
		String t;
		long num;
	
		// One slot more than the token count, for the catch-all bound.
		this.sizes_limit = new long[countem(sizestr)+1];
		this.sizes_totals = new Totals[this.sizes_limit.length];

		st = new StringTokenizer(sizestr, ",");
		for (
				i = 0;
				st.hasMoreTokens();
				i++ )
	    {
			t = st.nextToken().toLowerCase();
			j = 1;
			if (t.endsWith("k")) {
			    t = t.substring(0,t.length() - 1);
			    j = 1024;
			}
			if (t.endsWith("m")) {
			    t = t.substring(0, t.length() - 1);
			    j = 1024 * 1024;
			}
			if (t.endsWith("g")) {
			    t = t.substring(0, t.length() - 1);
			    // 1024^3 still fits in an int, and num is a long, so num * j is computed in long
			    // arithmetic.
			    j = 1024 * 1024 * 1024;
			}
			try {
			    num = Long.parseLong(t);
			} catch (NumberFormatException e) {
			    System.err.println("Unable to parse size (" + t + ")");
			    this.sizes_limit = null;
			    this.sizes_totals = null;
			    return;
			}
			this.sizes_limit[i] = num * j;
			this.sizes_totals[i] = new Totals();
    	}
		// After the loop i equals the token count, which is the final slot.
		this.sizes_limit[i] = Long.MAX_VALUE;
		this.sizes_totals[i] = new Totals();
    }

    /**
     * StringTokenizer skips empty tokens, so "1k,,2k" counts 2, matching what the parse loops see;
     * an empty string gives 0.
     */
    private int countem(String s) {
		StringTokenizer st = new StringTokenizer(s, ",");
		int i;

		for (i = 0; st.hasMoreTokens(); i++ ) {
			st.nextToken();
	    }
		return i;
    }

    /**
     * Like setsizes, but the suffix is h, d or w and no suffix means seconds, e.g. "1d,2w" gives
     * [86400, 1209600, MAX_VALUE]. The else-if chain strips at most one suffix.
     */
    private void setages (String agestr) {

	    int i, j;
	    StringTokenizer st;
		String t;
		long num;
	
		this.ages_limit = new long[countem(agestr)+1];
		this.ages_totals = new Totals[this.ages_limit.length];

		st = new StringTokenizer(agestr, ",");
		for (i = 0; st.hasMoreTokens(); i++ ) {

			t = st.nextToken().toLowerCase();
			j = 1;
			if (t.endsWith("h")) {
			    t = t.substring(0,t.length() - 1);
			    j = ONE_HOUR;
			} else if (t.endsWith("d")) {
			    t = t.substring(0, t.length() - 1);
			    j = ONE_DAY;
			} else if (t.endsWith("w")) {
			    t = t.substring(0, t.length() - 1);
			    j = 7 * ONE_DAY;
			}
			try {
			    num = Long.parseLong(t);
			} catch (NumberFormatException e) {
			    System.err.println("Unable to parse age (" + t + ")");
			    this.ages_limit = null;
			    this.ages_totals = null;
			    return;
			}
			this.ages_limit[i] = num * j;
			this.ages_totals[i] = new Totals();
	    }
		this.ages_limit[i] = Long.MAX_VALUE;
		this.ages_totals[i] = new Totals();
    }

    public void run() {

		if (DiskUsage.debug) {
		    DiskUsage.debugout.println("Scanner.run start\n");
		}
	
		int i;
	
		
		inodesRead = 0;
		// i counts only the inodes passed to processOneInode, including ones the select filter
		// drops, so a non-negative debugcnt caps how many used inodes are examined; a negative
		// debugcnt means no cap.
		for (i=0;;) {
			if (DiskUsage.debugcnt >= 0 && i >= DiskUsage.debugcnt) {
			    break;
			}
			try {
				_inodes.readNext();
			} catch (EOFException e) {
			    // End of file is the normal way the scan finishes; other read errors are reported
			    // and also end it.
			    break;
			} catch (IOException e) {
			    _out.println("Exception reading inode file, msg=" + e.getMessage());
			    break;
			}

		    inodesRead++;

		    // Unused inodes count toward inodesRead but add nothing to any table.
		    if (!_inodes.currentIsUsed()) {
				continue;
		    }

		    try {
			processOneInode(_inodes);
				i++;
			} catch (ScannerException e) {
			    _out.println("ScannerException: " + e.getMessage());
				// A ScannerException (a select expression of the wrong type) stops the whole scan,
				// not just this inode.
				break;
		    }
		}
	
		// Turns per-bin sums into running sums so each row means "size at most this limit", e.g.
		// per-bin counts [3, 5, 2] become [3, 8, 10]. Each print method labels these columns as
		// cumulative, so it must be called only after run has finished.
		if (sizes_limit != null) {
			long l = sizes_totals[0].total_kb;
			long r = sizes_totals[0].count;
		    for (int j=1; j < sizes_limit.length; j++) {
				sizes_totals[j].total_kb += l;
				l = sizes_totals[j].total_kb;
				sizes_totals[j].count += r;
				r = sizes_totals[j].count;
		    }
		}
	
		if (ages_limit != null) {

			long l = ages_totals[0].total_kb;
			long r = ages_totals[0].count;

		    for (int j=1; j < ages_limit.length; j++) {
				ages_totals[j].total_kb += l;
				l = ages_totals[j].total_kb;
				ages_totals[j].count += r;
				r = ages_totals[j].count;
		    }
		}
	
    }

    /**
     * Prints one colon-separated record per line, such as "SIZE:4096:12:80". TOTAL_KB comes from
     * allocated blocks, not from TOTAL_BYTES.
     */
    void printResultsTable () {

		int i;


		_out.println("VOL:"+_vol+":"+_snapshot);
		_out.println("INODES:"+inodesRead);
		_out.println("COUNTED_INODES:"+totalCount);
		_out.println("TOTAL_BYTES:"+totalSize);
		_out.println("TOTAL_KB:"+(totalWaflBlocks * netapp.cmds.Scanner.KB_PER_WAFL_BLOCK));
	
		if (sizes_limit != null) {
		    // The loop stops before the last slot, leaving i on the catch-all bin, which is
		    // labelled MAX rather than printed as Long.MAX_VALUE.
		    for (i = 0; i < sizes_limit.length - 1; i++) {
				Totals t = sizes_totals[i];
				_out.println("SIZE" + ":" + sizes_limit[i] +
					    ":" + t.count +
					    ":" + t.total_kb);
		    }
		    Totals t = sizes_totals[i];
		    _out.println("SIZE" + ":MAX" + ":" + t.count + ":" + t.total_kb);
		}
	
		if (ages_limit != null) {
			String s;
		
			// The heading names the timestamp used for ages; the default case falls back to mtime,
			// as processOneInode does.
			switch (DiskUsage.agetype) {
			case DiskUsage.AGE_ATIME: s = "AGE(ATIME)"; break;
			case DiskUsage.AGE_MTIME: s = "AGE(MTIME)"; break;
			case DiskUsage.AGE_CTIME: s = "AGE(CTIME)"; break;
			case DiskUsage.AGE_CRTIME: s = "AGE(CRTIME)"; break;
			default:
			    System.err.println("Unexpected value for agetype!? (" +
					       DiskUsage.agetype + "), assuming mtime");
			    s = "AGE(MTIME)";
			    break;
			}

		    for (i=0; i < ages_limit.length - 1; i++) {
				Totals t = ages_totals[i];
				_out.println(s + ":" + ages_limit[i] +
					      ":" + t.count +
					      ":" + t.total_kb);
		    }
		    Totals t = ages_totals[i];
		    _out.println(s + ":MAX" + ":" + t.count + ":" + t.total_kb);
		}

		// Each table is printed largest total KB first.
		printTotalsTable ("UID", sortTotals(uids), new UidConverter());
		printTotalsTable ("GID", sortTotals(gids), new GidConverter());
		if (_qtreetable)
	    {
		    printTotalsTable ("TID", sortTotals(trees), new KeyConverter());
		}
    }

    /**
     * Same figures as printResultsTable, laid out as space-padded columns of width WID, with
     * limits shown through readableSize and readableAge.
     */
    void printResultsReadable () {

		int i;


		_out.println("VOL=" + _vol + " SNAPSHOT=" + _snapshot);
		_out.println("INODES=" + inodesRead + " COUNTED_INODES=" + totalCount +
				" TOTAL_BYTES=" + totalSize + " TOTAL_KB=" + 
				(totalWaflBlocks * netapp.cmds.Scanner.KB_PER_WAFL_BLOCK));

		if (sizes_limit != null) {
		    _out.println("");
		    _out.println(pad("FILE SIZE",WID) + pad("CUMULATIVE COUNT",WID) + pad("CUMULATIVE TOTAL KB",WID));
		    for (i = 0; i < sizes_limit.length - 1; i++) {
				Totals t = sizes_totals[i];
				_out.println(pad(readableSize(sizes_limit[i]),WID) +
						pad(t.count,WID) + pad(t.total_kb,WID));
		    }
		    Totals t = sizes_totals[i];
		    _out.println(pad("MAX",WID) + pad(t.count,WID) + pad(t.total_kb,WID));
		}

		if (ages_limit != null) {

			String s;
		
			_out.println("");
			switch (DiskUsage.agetype) {
			case DiskUsage.AGE_ATIME: s = "AGE(ATIME)"; break;
			case DiskUsage.AGE_MTIME: s = "AGE(MTIME)"; break;
			case DiskUsage.AGE_CTIME: s = "AGE(CTIME)"; break;
			case DiskUsage.AGE_CRTIME: s = "AGE(CRTIME)"; break;
			default:
			    System.err.println("Unexpected value for agetype!? (" +
					       DiskUsage.agetype + "), assuming mtime");
			    s = "AGE(MTIME)";
			    break;
			}

			_out.println(pad(s,WID) + pad("CUMULATIVE COUNT",WID) + pad("CUMULATIVE TOTAL KB",WID));
				for (i=0; i < ages_limit.length - 1; i++) {
		    Totals t = ages_totals[i];
		    _out.println(pad(readableAge(ages_limit[i]),WID) +
		    		pad(t.count,WID) + pad(t.total_kb,WID));
		    }
			Totals t = ages_totals[i];
		    _out.println(pad("MAX",WID) + pad(t.count,WID) + pad(t.total_kb,WID));
		}

		_out.println("");
		_out.println(pad("UID",WID) + pad("COUNT",WID) + pad("TOTAL KB",WID));
		printTotalsReadable(sortTotals(uids), new UidConverter());
		_out.println("");
		_out.println(pad("GID",WID) + pad("COUNT",WID) + pad("TOTAL KB",WID));
		printTotalsReadable(sortTotals(gids), new GidConverter());
		if (_qtreetable)
	    {
			_out.println("");
			_out.println(pad("TID",WID) + pad("COUNT",WID) + pad("TOTAL KB",WID));
		    printTotalsReadable(sortTotals(trees), new KeyConverter());
		}
    }
    

    /**
     * Same figures again, written as HTML tables.
     */
    void printResultsHTML () {

		int i;
		_out.println("<H1>Disk usage summary</H1>");

		_out.println("<br>VOLUME=" + _vol);
		_out.println("<br>SNAPSHOT=" + _snapshot);
		_out.println("<br>INODES=" + inodesRead);
		_out.println("<br>COUNTED_INODES=" + totalCount);
		_out.println("<br>TOTAL_BYTES=" + totalSize);
		_out.println("<br>TOTAL_KB=" + (totalWaflBlocks * netapp.cmds.Scanner.KB_PER_WAFL_BLOCK));

		if (sizes_limit != null) {
		    _out.println("<p><table>");
		    _out.println("<tr><td>FILE SIZE</td><td>CUMULATIVE COUNT</td><td>CUMULATIVE TOTAL KB</td></tr>");
		    for (i = 0; i < sizes_limit.length - 1; i++) {
				Totals t = sizes_totals[i];
				_out.println("<tr><td>" + readableSize(sizes_limit[i]) + "</td>" +
						  "<td>" + t.count + "</td>" +
						  "<td>" + t.total_kb + "</td>" +
						  "</tr>");
		    }
			Totals t = sizes_totals[i];
		    _out.println("<tr><td>MAX</td><td>" + t.count + "</td>" +
				   "<td>" + t.total_kb + "</td>" +
				   "</tr>");
		    _out.println("</table>");
		}

		if (ages_limit != null) {
			String s;

		    _out.println("<p>");

		    switch (DiskUsage.agetype) {
			case DiskUsage.AGE_ATIME: s = "AGE(ATIME)"; break;
			case DiskUsage.AGE_MTIME: s = "AGE(MTIME)"; break;
			case DiskUsage.AGE_CTIME: s = "AGE(CTIME)"; break;
			case DiskUsage.AGE_CRTIME:	s = "AGE(CRTIME)"; break;
			default:
				System.err.println("Unexpected value for agetype!? (" +
						   DiskUsage.agetype + "), assuming mtime");
				s = "AGE(MTIME)";
			    break;
		    }

		    _out.println("<p><table>");
		    _out.println("<tr><td>" + s + "</td><td>CUMULATIVE COUNT</td><td>CUMULATIVE TOTAL KB</td></tr>");
		    for (i=0; i < ages_limit.length - 1; i++) {
				Totals t = ages_totals[i];
				_out.println("<tr><td>" + readableAge(ages_limit[i]) + "</td>" +
					      "<td>" + t.count + "</td>" +
					      "<td>" + t.total_kb + "</td>" +
				      "</tr>");

		    }
			Totals t = ages_totals[i];
		    _out.println("<tr><td>MAX" + "</td><td>" + t.count + "</td>" +
				   "<td>" + t.total_kb + "</td>" +
				   "</tr>");
		    _out.println("</table>");
		}
		_out.println("<p>");
			 
				 printTotalsHTML("UID", "COUNT", "TOTAL KB",
					      sortTotals(uids),
						  new UidConverter());
				 _out.println("<p>");
		 printTotalsHTML("GID", "COUNT", "TOTAL KB",
					      sortTotals(gids),
						  new GidConverter());
		if (_qtreetable) {
		    _out.println("<p>");
		    printTotalsHTML("TID", "COUNT", "TOTAL KB",
						sortTotals(trees),
						new KeyConverter());
		}
    }


    /**
     * Uses the largest unit the amount reaches and appends any leftover bytes after a '+', e.g.
     * 1536 gives "1K+512", 1048576 gives "1M" and 500 gives "500".
     */
    private String readableSize (long amount) {

		long            g = 1024 * 1024 * 1024;
		long            m = 1024 * 1024;
		long            k = 1024;
		long            r = 0;
		String          s = null;

				if (amount >= g) {
			r = amount % g;
			amount /= g;
			s = Long.toString(amount) + "G";
		    } else if (amount >= m) {
			r = amount % m;
			amount /= m;
			s = Long.toString(amount) + "M";
		    } else if (amount >= k) {
			r = amount % k;
			amount /= k;
			s = Long.toString(amount) + "K";
		    } else {
			s = Long.toString(amount);
		    }
		if (r != 0) {
		    s += "+" + Long.toString(r);
		}
		return s;
    }

    /**
     * Same scheme using days and hours, with the leftover in seconds, e.g. 90000 gives "1D+3600"
     * and 5400 gives "1H+1800".
     */
    private String readableAge (long amount) {

		long            d_day = ONE_DAY;
		long            d_hour = ONE_HOUR;
		long            r = 0;
		String          s = null;
		if (amount >= d_day) {
		    r = amount % d_day;
		    amount /= d_day;
		    s = Long.toString(amount) + "D";
		} else if (amount >= d_hour) {
		    r = amount % d_hour;
		    amount /= d_hour;
		    s = Long.toString(amount) + "H";
		} else {
		    s = Long.toString(amount);
		}
		if (r != 0)
		    s += "+" + Long.toString(r);
		return s;
    }

    /**
     * Insertion sort into a Vector, ordered by total_kb from largest to smallest; an entry equal
     * to existing ones goes after them, but the Hashtable's enumeration order decides which of the
     * tied entries is seen first. Keys must be Long, which processOneInode ensures for all three
     * tables.
     */
    private Vector sortTotals (Hashtable h) {

		Vector		vec;
		Enumeration	enum1;

		vec = new Vector();
		for (enum1 = h.keys(); enum1.hasMoreElements();)
	    {
			Long L = (Long)enum1.nextElement();
			Totals t = (Totals)h.get (L);
			// The Vector holds only the Totals, so the key is copied into it for the print methods
			// to convert.
			t.key = L.longValue();		// Save the key because can't get it from elsewbere
			Enumeration venum;
			int i = 0;
			boolean added = false;
			for (venum = vec.elements(); venum.hasMoreElements();)
		    {

				Totals t2 = (Totals)venum.nextElement();
				if (t.total_kb > t2.total_kb) {
				    vec.insertElementAt (t, i);
				    added = true;
				    break;
				}
				i++;
		    }
			if (!added) {
			    vec.addElement (t);
			}
		}
	
		return vec;
    }

    /**
     * conv turns each stored numeric key into the text shown in the first column.
     */
    private void printTotalsReadable (Vector v, KeyConverter conv) {

		Enumeration e;

		for (e = v.elements(); e.hasMoreElements();) {
		    Totals t = (Totals)e.nextElement();
		    _out.println(pad(conv.convert(t.key),WID) + pad(t.count,WID) + pad(t.total_kb,WID));
		}
    }


    private void printTotalsTable (String prefix, Vector v, KeyConverter conv) {

		Enumeration e;

		for (e = v.elements(); e.hasMoreElements();) {
		    Totals t = (Totals)e.nextElement();
		    _out.println(prefix + ":" + conv.convert(t.key) +
					      ":" + t.count +
					      ":" + t.total_kb);
		}
    }

    private void printTotalsHTML (String tab,
						  String col1,
						  String col2,
						  Vector v,
						  KeyConverter conv) {

		Enumeration e;

		_out.println("<table>" +
				       "<tr><td>" + tab + "</td>" +
				       "<td>" + col1 + "</td>" +
				       "<td>" + col2 + "</td>" +
				       "</tr>");
		for (e = v.elements(); e.hasMoreElements();) {
		    Totals t = (Totals)e.nextElement();
		    _out.println("<tr><td>" + conv.convert(t.key) + "</td>" +
					      "<td>" + t.count + "</td>" +
					      "<td>" + t.total_kb + "</td>" +
					      "</tr>");
		}
		_out.println("</table>");
    }
    
    private String pad(long i, int w) {
		return pad(Long.toString(i),w);
    }
    
    private String pad(Long i, int w) {
    	return pad(i.toString(),w);
    }
    
    /**
     * Right-pads with spaces to width w, e.g. pad("MAX", 20) is "MAX" followed by 17 spaces; a
     * string already w or longer is returned unchanged, so wide values run into the next column.
     */
    private String pad(String s, int w) {
		StringBuffer pad = new StringBuffer();
		int j = s.length();
		while (j++ < w) {
		    pad.append(' ');
		}
		return s + pad.toString();
    }

    /**
     * Applies the select filter, then adds this inode to the overall totals, the size and age
     * buckets and the uid, gid and tree tables. It reads only the InodeFile's current record, so
     * it must be called after readNext.
     */
    void processOneInode (InodeFile inodes) throws netapp.cmds.ScannerException {

		long kb;

		
		if (_select != null)
	    {
		    Value n = _select.evaluate (inodes);

		    // Decide whether to count this in the scan
		    if (n.type != Value.NUMBER)
			throw new ScannerException ("Select expression is of the wrong type!");

		    // A numeric result of zero drops the inode entirely: it adds to no total and is not
		    // printed.
		    if (n.l == 0) {
				// Don't include in scan! Just return.
				return;
		    }
		}

		long		size = inodes.currentSize();
		// Size is the byte length, while bnum is the allocated block count; every table sums
		// kilobytes from bnum, so sparse files count what they occupy.
		long		bnum = inodes.currentBlkcnt();

		if (DiskUsage.printinodes) {
		    _out.println(
				"i=" + (inodesRead-1) + " " +
				"tid=" + inodes.currentTid() + " " +
				"type=" + inodes.currentType() + " " +
				"perm=" + inodes.currentPerm() + " " +
				"flags=" + inodes.currentFlags() + " " +
				"nlink=" + inodes.currentNlink() + " " +
				"uid=" + inodes.currentUid() + " " +
				"gid=" + inodes.currentGid() + " " +
				"size=" + size + " " +
				"blkcnt=" + bnum + " " +
				"gen=" + inodes.currentGen() + " " +
				"atime=" + inodes.currentAtime_seconds() + " " +
				"mtime=" + inodes.currentMtime_seconds() + " " +
				"ctime=" + inodes.currentCtime_seconds() + " " +
				"crtime=" + inodes.currentCrtime_seconds() + " " +
				"xinode=" + inodes.currentXinode()
		    );
		}

		// This will be the total of cumulative results
	
		totalCount++;
		totalSize += size;
		totalDoubleSize += size;
		totalWaflBlocks += bnum;
		// e.g. 3 blocks give kb = 12.
		kb = bnum * KB_PER_WAFL_BLOCK;

		if (sizes_limit != null) {
		    // Dynamic mode trace: with limits [4096, MAX], a size of 100 is below 4096, so the
		    // arrays grow to [100, 4096, MAX] with a new bin holding this inode; a later size of
		    // 100 matches bin 0 exactly and is added there.
		    if (_dynosize) {
				// We may be splitting ranges as we go.
				// Scan the bins and see what happens.
				for (int i = 0; i < sizes_limit.length; i++) {
				    if (size == sizes_limit[i]) {
						sizes_totals[i].total_kb += kb;
						sizes_totals[i].count += 1;
						break;
				    } else if (size < sizes_limit[i]) {
						// Time to split a range!
						Totals[] tl = new Totals[sizes_totals.length+1];
						// Both arrays are rebuilt one slot larger, so the limits stay ascending
						// and their Totals stay aligned with them.
						long[] sl = new long[sizes_limit.length+1];
						int j = 0;
						for (; j < i; j++) {
						    tl[j] = sizes_totals[j];
						    sl[j] = sizes_limit[j];
						}
						// Add the new range
						sl[j] = size;
						tl[j] = new Totals();
						tl[j].total_kb = kb;
						tl[j].count += 1;
						j++;
						// Pick up the rest
						for (; j < tl.length; j++){
						    // Entries from the split point onward shift up one slot.
						    tl[j] = sizes_totals[j-1];
						    sl[j] = sizes_limit[j-1];
						}
						// Save newly bigger arrays
						sizes_limit = sl;
						sizes_totals = tl;
						// Done with the loop.
						break;
				    }
				}
		    } else {
				// We're not setting size limits dynamically
				for (int i = 0; i < sizes_limit.length; i++)
			    {
				    // Fixed mode: the first limit at least as large as the size wins, and the
				    // MAX_VALUE bin catches everything else.
				    if (size <= sizes_limit[i]) {
						sizes_totals[i].total_kb += kb;
						sizes_totals[i].count += 1;
						break;
				    }
				}
		    }
		}
	
		if (ages_limit != null) {
		    // Copies the static scan time into a local of the same name.
		    long now = Scanner.now;
		    long when;
		    switch (DiskUsage.agetype) {
			case DiskUsage.AGE_ATIME: when = inodes.currentAtime_seconds(); break;
			case DiskUsage.AGE_MTIME: when = inodes.currentMtime_seconds(); break;
			case DiskUsage.AGE_CTIME: when = inodes.currentCtime_seconds(); break;
			case DiskUsage.AGE_CRTIME: when = inodes.currentCrtime_seconds(); break;
			default:
			    // _warned limits the bad-agetype message to one per scanner instead of one per
			    // inode.
			    if (!_warned) {
				System.err.println("Unexpected value for agetype!? (" +
						   DiskUsage.agetype + "), assuming mtime");
				_warned = true;
			    }
			    when = inodes.currentMtime_seconds();
			    break;
		    }

			// Age is in seconds; with now = 1000000 and when = 913600 the age is 86400, which
			// lands in a "1d" bucket because the test is <=. A timestamp later than now gives a
			// negative age, which falls into the first bucket.
			long age = now - when;

		    for (int i = 0; i < ages_limit.length; i++) {
				if (age <= ages_limit[i]) {
				    ages_totals[i].total_kb += kb;
				    ages_totals[i].count += 1;
				    break;
				}
			}
		}


		Long 	L;
		Totals	t;
		Object	O;

		// Each table creates a fresh Totals the first time a key is seen, then adds one to its
		// count and kb to its total.
		if (uids != null) {


		    long uid = inodes.currentUid();
		    L = new Long(uid);
		    O = this.uids.get(L);
		    if (O == null) {
				t = new Totals();
				this.uids.put (L, t);
		    } else {
			t = (Totals)O;
		    }
		    t.count++;
		    t.total_kb += kb;
		}
		if (this.gids != null) {


		    long gid = inodes.currentGid();
		    L = new Long(gid);
		    O = this.gids.get(L);
		    if (O == null) {
				t = new Totals();
				this.gids.put (L, t);
		    } else {
			t = (Totals)O;
		    }
		    t.count++;
		    t.total_kb += kb;
		}
		if (this.trees != null) {

		    int tid = inodes.currentTid();
		    // The int tree id is widened and stored as a Long, so sortTotals can cast every key
		    // the same way.
		    L = new Long(tid);
		    O = this.trees.get(L);
		    if (O == null) {
				t = new Totals();
				this.trees.put (L, t);
		    } else {
			t = (Totals)O;
		    }
		    t.count++;
		    t.total_kb += kb;
		}

    }
}
