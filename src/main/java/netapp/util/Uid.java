package netapp.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

/**
 * This is a helper class for converting Unix UIDs to usernames.
 * It caches the password file to avoid scanning it for each lookup.
 *
 */
public class Uid {

   /**
    * Unix password file.
    */
   static String passwdFile = "/etc/passwd";

   /**
    * Maps the uid as a decimal string to a username. It is filled on the first lookup and never
    * reloaded, so later edits to the password file are not seen by this instance.
    */
   Hashtable m_hash=null;

   // for testing
   public static void main(String args[]) {
      try {
         Uid uid = new Uid();
         for (int i=0; i < 24; i++) {
            System.out.println("uid="+i+" name="+uid.toUsername(i));
         }
      } catch (Exception e) {
         System.err.println("Exception in Uid.main, msg="+e.getMessage());
      }
   }

   /**
    * Converts a given UID number to the corresponding username.
    *
    * @param uid UID.
    *
    * @return Username corresponding to UID where applicable,
    *         or null if not found.
    *
    * @exception IOException if unable to scan password file.
    *
    */
   public String toUsername(int uid) throws IOException {
      if (m_hash == null) {
         m_hash = new Hashtable(); // cache

         // initialize hash
         BufferedReader in = new BufferedReader(new FileReader(passwdFile));
         String line;
         while ((line = in.readLine()) != null) {
            // break line into tokens
            String username=null;
            String token_uid=null;
            // The first field is the username and the third is the uid. The second is skipped.
            PwParse stok = new PwParse(line); // keeps empty fields

            if (stok.hasMoreTokens()) {
               username = stok.nextToken();
            }
            if (stok.hasMoreTokens()) {
               stok.nextToken(); //skip this
            }
            if (stok.hasMoreTokens()) {
               token_uid = stok.nextToken();
            }

            // When a uid occurs more than once, the first line wins and later lines are ignored.
            if (token_uid != null && username != null && m_hash.get(token_uid) == null) {
               // add them to hash
               m_hash.put(token_uid, username);
            }
         }
         in.close();
      }

      // get the user name from the uid hashtable
      Object name = m_hash.get(Integer.toString(uid));
      if (name != null) {
         return (String)name;
      } else {
         return null;
      }
   }

}
