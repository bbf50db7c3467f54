package netapp.daemons.appstats;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The MIB aliases of an AppStat server (its -a file): a line holds an
 * alias and the OID it stands for, separated by white space.
 */
class MibAliases {
    private Hashtable _aliases = new Hashtable();

    MibAliases(String fname) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(fname));
        try {
            String ss;
            while ((ss = br.readLine()) != null) {
                StringTokenizer st = new StringTokenizer(ss);
                if (st.countTokens() >= 2)  _aliases.put(st.nextToken(), st.nextToken());
            }
        } finally {
            br.close();
        }
    }

    String get(String alias) {
        return (String) _aliases.get(alias);
    }
}
