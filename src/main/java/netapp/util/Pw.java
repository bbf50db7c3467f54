package netapp.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The names of the ids in a password or group file, such as
 * /etc/passwd or /etc/group: name:password:id:...  The first
 * line with an id gives its name.
 */
public
class Pw
{
    private Hashtable names = new Hashtable();

    public
    Pw(String path)
    {
        try {
            BufferedReader in = new BufferedReader(new FileReader(path));
            String line;

            while ((line = in.readLine()) != null) {
                PwParse p = new PwParse(line);
                if (p.countTokens() < 3)
                    continue;
                String name = p.nextToken();
                p.nextToken();
                String id = p.nextToken();
                if (!names.containsKey(id))
                    names.put(id, name);
            }
            in.close();
        }
        catch (IOException e) {
            // a missing file names no id
        }
    }

    /**
     * The name of an id, or the id itself when no line names it.
     */
    public
    String
    byid(int id)
    {
        String name = (String) names.get(String.valueOf(id));
        return name != null ? name : String.valueOf(id);
    }
}
