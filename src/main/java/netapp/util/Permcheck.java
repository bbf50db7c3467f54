package netapp.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Vector;

import netapp.io.waflFile;

/**
 * The file operations of a user's session, checked as the filer's file
 * system checks them.  Paths name files inside the user's root directory
 * (a guest's home, or "/"), relative to the current directory: "..",
 * and the symbolic links, stay inside the root.  Each operation needs
 * the Unix permissions that its system call needs, for the Login's uid,
 * gid and groups (uid 0 passes every check).  Errors read like the Unix
 * ones: "No such file or directory", "Permission denied", ...
 */
public
class Permcheck
{
    private static final int R = 4;
    private static final int W = 2;
    private static final int X = 1;
    private static final int MAXSYMLINKS = 32;

    private Login pw;
    private String root;
    private String cwd = "/";

    public
    Permcheck(Login pw, String rootDir)
        throws IOException
    {
        this.pw = pw;
        this.root = new File(rootDir).getCanonicalPath();
        dir("/", X);
    }

    public
    void
    chdir(String path)
        throws IOException
    {
        String v = resolve(path, true);
        dir(v, X);
        cwd = v;
    }

    /** The current directory, as a path from the root. */
    public
    String
    cwd()
    {
        return cwd;
    }

    /** The file to open; flags 0 reads it, 2 reads and writes it. */
    public
    waflFile
    open(String path, int flags)
        throws IOException
    {
        String v = resolve(path, true);
        if (check(v, 0).isDirectory()) {
            if (flags != 0)
                throw new IOException("Is a directory");
            return check(v, R | X);
        }
        return check(v, flags == 0 ? R : R | W);
    }

    public
    waflFile
    stat(String path)
        throws IOException
    {
        return check(resolve(path, true), 0);
    }

    /** Makes a file with the mode, owned by the user, or opens one that is there. */
    public
    waflFile
    creat(String path, int mode)
        throws IOException
    {
        String v = resolve(path, true);
        waflFile f = new waflFile(real(v));
        if (f.exists()) {
            if (f.isDirectory())
                throw new IOException("Is a directory");
            return check(v, W);
        }
        dir(parent(v), W | X);
        try {
            Files.createFile(f.toPath());
        }
        catch (IOException e) {
            throw error(e);
        }
        f.chmod(mode);
        f.chown(pw.uid, pw.gid);
        return f;
    }

    public
    void
    rename(String from, String to)
        throws IOException
    {
        String f = resolve(from, false);
        String t = resolve(to, false);
        check(f, 0);
        dir(parent(f), W | X);
        dir(parent(t), W | X);
        try {
            Files.move(Paths.get(real(f)), Paths.get(real(t)), StandardCopyOption.ATOMIC_MOVE);
        }
        catch (IOException e) {
            throw error(e);
        }
    }

    public
    void
    unlink(String path)
        throws IOException
    {
        String v = resolve(path, false);
        if (Files.isDirectory(check(v, 0).toPath(), LinkOption.NOFOLLOW_LINKS))
            throw new IOException("Is a directory");
        remove(v);
    }

    public
    void
    mkdir(String path)
        throws IOException
    {
        String v = resolve(path, false);
        waflFile f = new waflFile(real(v));
        if (Files.exists(f.toPath(), LinkOption.NOFOLLOW_LINKS))
            throw new IOException("File exists");
        dir(parent(v), W | X);
        try {
            Files.createDirectory(f.toPath());
        }
        catch (IOException e) {
            throw error(e);
        }
        f.chmod(0755);
        f.chown(pw.uid, pw.gid);
    }

    public
    void
    rmdir(String path)
        throws IOException
    {
        String v = resolve(path, false);
        if (!Files.isDirectory(check(v, 0).toPath(), LinkOption.NOFOLLOW_LINKS))
            throw new IOException("Not a directory");
        remove(v);
    }

    /**
     * The paths that a pattern with *, ? or [...] in its last component
     * matches, sorted; null if it has none, or matches nothing.
     */
    public
    String[]
    glob(String pattern)
        throws IOException
    {
        int i = pattern.lastIndexOf('/');
        String dir = pattern.substring(0, i + 1);
        String name = pattern.substring(i + 1);

        if (name.indexOf('*') < 0 && name.indexOf('?') < 0 && name.indexOf('[') < 0)
            return null;
        String[] names = open(dir.length() > 0 ? dir : ".", 0).list();
        if (names == null)
            return null;
        Arrays.sort(names);

        PathMatcher m = FileSystems.getDefault().getPathMatcher("glob:" + name);
        Vector found = new Vector();
        for (i = 0; i < names.length; ++i) {
            if ((!names[i].startsWith(".") || name.startsWith(".")) && m.matches(Paths.get(names[i])))
                found.addElement(dir + names[i]);
        }
        if (found.isEmpty())
            return null;
        String[] paths = new String[found.size()];
        found.copyInto(paths);
        return paths;
    }

    // The path from the root that path names: ".." and each symbolic
    // link followed on the way (the last one too if follow), checking
    // that every directory passed may be searched.
    private String resolve(String path, boolean follow)
        throws IOException
    {
        LinkedList rest = new LinkedList();
        String done = "/";
        int links = 0;

        split(path.startsWith("/") ? path : cwd + "/" + path, rest);
        while (!rest.isEmpty()) {
            String c = (String) rest.removeFirst();
            if (c.equals("."))
                continue;
            if (c.equals("..")) {
                done = parent(done);
                continue;
            }
            dir(done, X);
            String next = done.equals("/") ? "/" + c : done + "/" + c;
            String t = follow || !rest.isEmpty() ? new waflFile(real(next)).readlink() : null;
            if (t != null) {
                if (++links > MAXSYMLINKS)
                    throw new IOException("Too many levels of symbolic links");
                if (t.startsWith("/"))
                    done = "/";
                split(t, rest);
            }
            else
                done = next;
        }
        return done;
    }

    private static void split(String path, LinkedList rest)
    {
        StringTokenizer st = new StringTokenizer(path, "/");
        for (int i = 0; st.hasMoreTokens(); ++i)
            rest.add(i, st.nextToken());
    }

    private static String parent(String v)
    {
        int i = v.lastIndexOf('/');
        return i <= 0 ? "/" : v.substring(0, i);
    }

    // The path on the filer of a path from the root.
    private String real(String v)
    {
        if (root.equals("/"))
            return v;
        return v.equals("/") ? root : root + v;
    }

    // The file at v, which must be there and allow want to the user.
    private waflFile check(String v, int want)
        throws IOException
    {
        waflFile f = new waflFile(real(v));
        int mode;

        f.followLink = false;
        try {
            mode = f.perm();
        }
        catch (IOException e) {
            throw new IOException("No such file or directory");
        }
        if (pw.uid != 0) {
            int shift = f.owner() == pw.uid ? 6 : ingroup(f.group()) ? 3 : 0;
            if (((mode >> shift) & want) != want)
                throw new IOException("Permission denied");
        }
        return f;
    }

    private waflFile dir(String v, int want)
        throws IOException
    {
        if (!check(v, 0).isDirectory())
            throw new IOException("Not a directory");
        return check(v, want);
    }

    private boolean ingroup(int gid)
    {
        if (gid == pw.gid)
            return true;
        for (int i = 0; pw.extra_groups != null && i < pw.extra_groups.length; ++i) {
            if (pw.extra_groups[i] == gid)
                return true;
        }
        return false;
    }

    private void remove(String v)
        throws IOException
    {
        dir(parent(v), W | X);
        try {
            Files.delete(Paths.get(real(v)));
        }
        catch (IOException e) {
            throw error(e);
        }
    }

    private static IOException error(IOException e)
    {
        if (e instanceof NoSuchFileException)
            return new IOException("No such file or directory");
        if (e instanceof FileAlreadyExistsException)
            return new IOException("File exists");
        if (e instanceof DirectoryNotEmptyException)
            return new IOException("Directory not empty");
        if (e instanceof AccessDeniedException)
            return new IOException("Permission denied");
        if (e instanceof FileSystemException && ((FileSystemException) e).getReason() != null)
            return new IOException(((FileSystemException) e).getReason());
        return e;
    }
}
