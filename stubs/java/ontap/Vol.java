package ontap;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Stand-in for ONTAP's volumes, the natives of netapp.io.Volume.  A
 * volume is the folder /vol/<name> of the filer (a leading "//", as in
 * the "//vol0" that Volume() names, is dropped), and its snapshots are
 * the folders in /vol/<name>/.snapshot.  There are no disks: creating a
 * volume makes its folder, adding disks to it finds the folder, and
 * destroying it removes the folder with all it holds.  Each answers 0
 * when it is done and -1 when it is not.
 */
public class Vol {

    static final File VOL = new File("/vol");

    static File folder(Object volume) throws ReflectiveOperationException {
        Field name = volume.getClass().getDeclaredField("vol_name");
        name.setAccessible(true);
        return new File(VOL, ((String) name.get(volume)).replaceFirst("^/+", ""));
    }

    public static int create0(Object volume, int raidSize, String[] drives) throws ReflectiveOperationException {
        return folder(volume).mkdir() ? 0 : -1;
    }

    public static int create1(Object volume, int raidSize, int disks, int spares) throws ReflectiveOperationException {
        return folder(volume).mkdir() ? 0 : -1;
    }

    public static int add0(Object volume, String[] drives) throws ReflectiveOperationException {
        return folder(volume).isDirectory() ? 0 : -1;
    }

    public static int add1(Object volume, int disks, int spares) throws ReflectiveOperationException {
        return folder(volume).isDirectory() ? 0 : -1;
    }

    public static int destroy0(Object volume) throws ReflectiveOperationException {
        File dir = folder(volume);
        if (!dir.isDirectory())
            return -1;
        try (Stream<Path> all = Files.walk(dir.toPath())) {
            for (Path p : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator)
                Files.delete(p);
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }

    public static String[] getsnaps0(Object volume) throws ReflectiveOperationException {
        File dir = folder(volume);
        if (!dir.isDirectory())
            return null;
        return names(new File(dir, ".snapshot"));
    }

    public static String[] list0() {
        return names(VOL);
    }

    /** The sorted names of the folders in dir. */
    static String[] names(File dir) {
        File[] dirs = dir.listFiles(File::isDirectory);
        String[] names = new String[dirs == null ? 0 : dirs.length];
        for (int i = 0; i < names.length; i++)
            names[i] = dirs[i].getName();
        Arrays.sort(names);
        return names;
    }
}
