/*
 * Saves, lists, restores and deletes configuration backups. Save and list create the directory
 * named by Parameters.backupDir if it is missing. Delete and restore take the backup name from the
 * "file" parameter and turn it into a path with BackupConfig.backupFilepath. Each action ends with
 * success() or error(), using code 2 for a missing parameter and code 4 for failures.
 */
package netapp.servlets.admin.obj;

import java.io.File;
import java.io.IOException;

import netapp.servlets.admin.Api;
import netapp.servlets.admin.ApiObject;
import netapp.servlets.admin.BackupConfig;
import netapp.servlets.admin.Parameters;
import netapp.servlets.admin.UploadUtil;

public class config extends ApiObject {

    public void deleteAction() {
        String backupname = getParameter("file");
        if (backupname == null) {
            error("2", "No file parameter");
            return;
        }
        String backupfile = BackupConfig.backupFilepath(backupname);
        File f = new File(backupfile);
        // A backup that does not exist gets code 4, which keeps it apart from code 2 for an absent
        // parameter.
        if (!f.exists()) {
            error("4","File does not exist: "+backupname);
            return;
        }
        f.delete();
        success();
    }

    public void restoreAction() {
        String backupname = getParameter("file");
        if (backupname == null) {
            error("2", "No file parameter");
            return;
        }
        String backupfile = BackupConfig.backupFilepath(backupname);
        int files;
        try {
            // Only the number of entries that unzipit returns is kept, so the check below can tell
            // an empty archive from a real restore.
            files = UploadUtil.unzipit(backupfile, null, "/").size();
        } catch (IOException ex) {
            if (Api.debug)
                ex.printStackTrace();
            error("4", "IOException while doing backup, msg="+ex.getMessage());
            return;
        }
        if (files == 0) {
            error("4","No files were found in the backup");
        } else {
            success();
        }
    }


    public void listAction() {
        File f = new File(Parameters.backupDir);
        if (!f.exists()) {
            // File.list returns null for a path that is not a directory, so the directory is
            // created before it is listed.
            f.mkdir();
        }
        String list[] = f.list();
        // Names go out as list0, list1 and so on, in the order File.list gives them, which is not
        // sorted.
        for (int i=0;i<list.length;i++) {
            set("list"+i, list[i]);
        }
        success();
    }
    
    /*
     * Save the config to a file
     */
    public void saveAction() {
        String backupname = getParameter("file");
        // An absent or empty name gets a generated one, and that name is echoed back as
        // "backupname" so the caller can refer to the new backup later.
        if ((backupname == null) || backupname.equals("")) {
            backupname = BackupConfig.newBackupName();
        }
        set("backupname", backupname);
        String backupfile = BackupConfig.backupFilepath(backupname);
        // make sure the backup directory exists
        File f = new File(Parameters.backupDir);
        if (!f.exists()) {
            f.mkdir();
        }        
        try {
            BackupConfig.doBackup(backupfile,null);
        } catch (IOException ex) {
            if (Api.debug)
                ex.printStackTrace();
            error("4", "IOException while backing up config, msg="+ex.getMessage());
            return;
        }
        success();
    }
}
