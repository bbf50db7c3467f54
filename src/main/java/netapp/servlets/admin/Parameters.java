package netapp.servlets.admin;

/**
 * The folders of the filer's /etc where the admin servlets keep their
 * files: the uploads (Upload, util) and the configuration backups (config).
 */
public class Parameters
{
	public static String uploadDir = "/etc/upload";
	public static String backupDir = "/etc/backup";
}
