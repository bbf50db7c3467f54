/*
 * Checks a user name and password against /etc/passwd, using the native crypt to compare the plain
 * password with the stored encrypted field. On a match it fills name, uid, gid, home and the extra
 * groups from native get_groups. The constructor either returns with these fields set or throws
 * IOException "Login incorrect". Both native methods come from the "login" library, which is
 * loaded when the class initializes.
 */
package netapp.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.NoSuchElementException;

public class Login {

    public String name;
    public int uid;
    public int gid;
    public int[] extra_groups;
    public String home;

    static {
        System.loadLibrary("login");
    }

    private native boolean crypt (String pwd, String encrpwd);

    private native int[] get_groups (String nm, int mygrp);

    public Login (String nm, String pwd) 
        throws IOException 
    {
        boolean found = false;
        FileInputStream fs;
        try {
            fs = new FileInputStream("/etc/passwd");
        }
        catch (FileNotFoundException e) {
            throw new IOException("/etc/passwd: No such file or directory");
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(fs));
        String line;
        while ((line = in.readLine()) != null) {
            try {
                PwParse user = new PwParse(line);
                if (!nm.equals(user.nextToken())) // name
                    continue;
                String encr_pwd = user.nextToken(); // password
                // A null password skips the check. A wrong password falls through to the break
                // with found still false.
                if ((pwd == null) || (crypt(pwd, encr_pwd))) {
                    uid = Integer.parseInt(user.nextToken(), 10); // uid
                    gid = Integer.parseInt(user.nextToken(), 10); // gid
                    // found is set before the comment and home fields are read. If either field is
                    // missing, the catch below clears it again.
                    found = true;
                    user.nextToken(); // ignore comment
                    home = user.nextToken(); // home
                    this.name = nm;
                    extra_groups = get_groups(nm, gid);
                }
            }
            catch (NoSuchElementException e) {
                found = false;
                continue;
            }
            break;  // only the first complete entry for this name is checked
        }
        fs.close();
        if (!found) {
            throw new IOException("Login incorrect");
        }
    }
}
