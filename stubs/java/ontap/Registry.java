package ontap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import netapp.util.RegistryException;

/**
 * Stand-in for ONTAP's registry, the natives of netapp.util.Registry.
 * The registry is "key=value" lines in the filer's /etc/registry; set
 * and delete act in memory and commit writes the file.  A walk is a
 * snapshot of the sorted keys with a prefix, freed when it ends or at
 * walkend.
 */
public class Registry {

    static final String FILE = "/etc/registry";

    private static TreeMap<String, String> keys;
    private static final Map<String, Iterator<String>> walks = new HashMap<>();
    private static int walkCount;

    private static TreeMap<String, String> keys() throws RegistryException {
        if (keys == null)
            load(null);
        return keys;
    }

    public static synchronized void load(String path) throws RegistryException {
        TreeMap<String, String> m = new TreeMap<>();
        try (BufferedReader in = Files.newBufferedReader(Paths.get(path == null ? FILE : path))) {
            String line;
            while ((line = in.readLine()) != null) {
                int eq = line.indexOf('=');
                if (eq > 0)
                    m.put(line.substring(0, eq), line.substring(eq + 1));
            }
        } catch (NoSuchFileException e) {
            if (path != null)
                throw new RegistryException("No such registry file: " + path);
        } catch (IOException e) {
            throw new RegistryException("Can't load the registry: " + e.getMessage());
        }
        keys = m;
    }

    public static synchronized void commit(String path) throws RegistryException {
        Path file = Paths.get(path == null ? FILE : path);
        Path tmp = Paths.get(file + ".tmp");
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(tmp))) {
            for (Map.Entry<String, String> e : keys().entrySet())
                out.println(e.getKey() + "=" + e.getValue());
        } catch (IOException e) {
            throw new RegistryException("Can't write the registry: " + e.getMessage());
        }
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new RegistryException("Can't write the registry: " + e.getMessage());
        }
    }

    public static synchronized String get(String key) throws RegistryException {
        return keys().get(key);
    }

    public static synchronized void set(String key, String value) throws RegistryException {
        if (key.isEmpty() || key.indexOf('=') >= 0 || key.indexOf('\n') >= 0 || value == null || value.indexOf('\n') >= 0)
            throw new RegistryException("Bad registry entry: " + key);
        keys().put(key, value);
    }

    public static synchronized void delete(String key) throws RegistryException {
        keys().remove(key);
    }

    public static synchronized String walkinit(String prefix) throws RegistryException {
        ArrayList<String> found = new ArrayList<>();
        for (String key : keys().tailMap(prefix).keySet()) {
            if (!key.startsWith(prefix))
                break;
            found.add(key);
        }
        String cookie = "walk" + ++walkCount;
        walks.put(cookie, found.iterator());
        return cookie;
    }

    public static synchronized String walknext(String cookie) throws RegistryException {
        Iterator<String> walk = walks.get(cookie);
        if (walk == null)
            throw new RegistryException("No such registry walk: " + cookie);
        if (walk.hasNext())
            return walk.next();
        walks.remove(cookie);
        return null;
    }

    public static synchronized void walkend(String cookie) {
        walks.remove(cookie);
    }
}
