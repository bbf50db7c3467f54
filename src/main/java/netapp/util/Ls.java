/*
 * Writes ls -l style lines to a PrintWriter, either for a whole directory through dir or for one
 * entry through file. dir sorts the names and reads each entry without following links. A first
 * pass finds the widest link count, size, owner and group, so the second pass can pad each column
 * to line up. Both callers refresh the shared static passwd and group tables through load_pwgr
 * before mapping ids to names, and each line ends in a carriage return ahead of println's own
 * separator.
 */
package netapp.util;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import netapp.io.waflFile;

public
class Ls
{
    private Ls()
    {
    }

    /**
     * Indexed by one three-bit permission value, 0 through 7.
     */
    private static final String[] permbits = {"---", "--x", "-w-", "-wx",
                        "r--", "r-x", "rw-", "rwx"};

    /**
     * Octal masks for the set-user-id, set-group-id and sticky bits tested in rwx.
     */
    private static final int ISUID = 04000;
    private static final int ISGID = 02000;
    private static final int ISTXT = 0001000;

    private static final String[] months =
                        { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul",
                          "Aug", "Sep", "Oct", "Nov", "Dec" };


// pw and gr are reloaded whenever their files have been modified
// since they were last read.
    private static Pw pw;
    private static Pw gr;
    private static long pw_lastModified = -1L;
    private static long gr_lastModified = -1L;

    private static void load_pwgr() {

// skip reloading if the files haven't been modified.
        File pwF = new File(Pathnames.PASSWD);
        // The first call always loads both tables, since lastModified never returns less than zero
        // and the stamps start at -1; later calls reread a file only when its time has advanced.
        if (pwF.lastModified() > pw_lastModified) {
            pw = new Pw(Pathnames.PASSWD);
            pw_lastModified = pwF.lastModified();
        }

        File grF = new File(Pathnames.GROUP);
        if (grF.lastModified() > gr_lastModified) {
            gr = new Pw(Pathnames.GROUP);
            gr_lastModified = grF.lastModified();
        }
    }



    // simple bubble sort
    private static String[ ] sort(String L[ ])
    {
        int     i, j;
        String  o;

        // Sorts in place by String.compareTo and returns the same array; each outer pass moves
        // L[i] right into the sorted tail. For {b,c,a}, i=1 swaps c and a, then i=0 swaps b and a,
        // giving {a,b,c}.
        for (i = L.length-1; i >= 0; --i)
            for (j = i; j < L.length-1; ++j)
                if (L[j].compareTo(L[j+1]) > 0)
                {
                    o = L[j];
                    L[j] = L[j+1];
                    L[j+1] = o;
                }

        return L;
    }

    public static void dir(PrintWriter out, waflFile d)
    {
        String[] list;
        waflFile[] fl;
        waflFile f;
        int i;
        int max_links;
        String max_owner;
        String max_group;
        int len_links, len_owner, len_group, len_size;
        long max_size;

        list = sort(d.list());
        fl = new waflFile[list.length];

        load_pwgr();

        max_links = 0;
        max_owner = "";
        max_group = "";
        max_size = 0;

        len_links = 0;
        len_owner = 0;
        len_group = 0;
        len_size = 0;

        // An exception on one entry skips its remaining checks, so the widths come only from what
        // was read before the failure.
        for (i = 0; i < list.length; ++i)
        {
// get the file information and remember it
            fl[i] = new waflFile(d, list[i]);

            fl[i].followLink = false;

            try
            {
// remember the largest number of links
                if (fl[i].links() > max_links)
                    max_links = fl[i].links();

// remember the largest file size (but not symlinks)
                if (!fl[i].isSymlink() && fl[i].length() > max_size)
                    max_size = fl[i].length();

// remember the longest owner name
                if (pw.byid(fl[i].owner()).length() > max_owner.length())
                    max_owner = pw.byid(fl[i].owner());

// remember the longest group name
                if (gr.byid(fl[i].group()).length() > max_group.length())
                    max_group = gr.byid(fl[i].group());
            }
            catch (Exception e)
            { }
        }

        // Widths are character counts: a largest size of 40960 gives a width of 5.
        len_links = String.valueOf(max_links).length();
        len_owner = max_owner.length();
        len_group = max_group.length();
        len_size = String.valueOf(max_size).length();

        for (i = 0; i < list.length; ++i)
        {
            f = fl[i];
            try
            {
// get the symlink target
                String t = fl[i].readlink();


                // Links and owner and group columns get their width plus two. A symlink shows its
                // target's length, which len_size does not count, so a wider value is printed
                // unpadded. A failure drops that entry's whole line.
                out.println(type(f)
                        + rwx(f.perm())
                        + n(f.links(), len_links+2)
                        + " "
                        + pn(pw.byid(f.owner()), len_owner+2)
                        + pn(gr.byid(f.group()), len_group+2)
                        + n((t != null ? t.length() : f.length()), len_size)
                        + " "
                        + date(f.lastModified())
                        + " "
                        + list[i]
                        + (t != null ? " -> " + t + "\r" : "\r")
                );
            }
            catch (Exception e)
            { }
        }
    }

    /**
     * Left-aligns by padding on the right; longer text is returned uncut.
     */
    private static String pn(String s, int len)
    {
        int nsp;

        nsp = len - s.length();

        if (nsp > 0)
            s += " ".repeat(nsp);

        return s;
    }

    /**
     * Right-aligns: n("42", 5) gives "   42"; longer text is returned uncut.
     */
    private static String n(String s, int len)
    {
        int nsp;

        nsp = len - s.length();
        if (nsp > 0)
            s = " ".repeat(nsp) + s;

        return s;
    }

    private static String n(long s, int len)
    {
        return n(String.valueOf(s), len);
    }

    private static String n(int s, int len)
    {
        return n(String.valueOf(s), len);
    }

    /**
     * Zero-pads to two digits: 7 becomes "07".
     */
    private static String ts(int n)
    {
        String s;
        s = String.valueOf(n);

        if (s.length() == 1)
            s = "0" + s;

        return s;
    }

    private static String date(long op_time)
    {
        Calendar cal;
        Date d;
        int y;

        cal = new GregorianCalendar();

        d = new Date(op_time);
        // The current year is read before setTime puts the file's time into the calendar. The two
        // spaces before yyyy keep the year form as wide as the HH:mm form.
        y = cal.get(Calendar.YEAR);

        cal.setTime(d);

        if (y == cal.get(Calendar.YEAR))
            return new SimpleDateFormat("MMM dd HH:mm").format(d);
        else
            return new SimpleDateFormat("MMM dd  yyyy").format(d);
    }

    private static char type(waflFile f)
    {
        try {
            // The first true check wins, in this order; an exception, or an entry matching none,
            // gives '?'.
            if (f.isFifo())
                return 'p';
            else if (f.isCharDev())
                return 'c';
            else if (f.isBlockDev())
                return 'b';
            else if (f.isSymlink())
                return 'l';
            else if (f.isSocket())
                return 's';
            else if (f.isDirectory())
                return 'd';
            else if (f.isFile())
                return '-';
            else
                return '?';
        }
        catch(Exception e) {
            return '?';
        }
    }

    private static String rwx(int mode)
    {
        String  u, g, w;
        // For mode 04755 the groups are 7, 5 and 5, and the set-user-id bit turns the owner's x
        // into s: rwsr-xr-x. With the execute bit clear, a special bit leaves no mark.
        u = permbits[(mode>>6) & 07];
        g = permbits[(mode>>3) & 07];
        w = permbits[mode & 07];

        if ((mode & ISUID) != 0)
            u = u.replace('x', 's');

        if ((mode & ISGID) != 0)
            g = g.replace('x', 's');

        if ((mode & ISTXT) != 0)
            w = w.replace('x', 't');

        return u + g + w;
    }

    /**
     * Unlike dir, widths are fixed: links padded to two, and owner, group and size unpadded with
     * single spaces between. readlink is called only for a symlink, and any exception drops the
     * line.
     */
    public static void file(PrintWriter out, String name, waflFile f)
    {
        String t;

        load_pwgr();

        try
        {
            f.followLink = false;
            t = f.isSymlink() ? f.readlink() : null;

            out.println(type(f)
                    + rwx(f.perm())
                    + n(f.links(), 2)
                    + " "
                    + pn(pw.byid(f.owner()), 0)
                    + " "
                    + pn(gr.byid(f.group()), 0)
                    + " "
                    + n( (t != null ? t.length() : f.length()), 0) + " "
                    + date(f.lastModified())
                    + " "
                    + name
                    + (t != null ? " -> " + t + "\r" : "\r")
            );
        }
        catch(Exception e) {}
    }
}
