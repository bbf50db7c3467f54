package netapp.servlets.admin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;

import netapp.util.Pathnames;

/**
 * Backups of the filer's configuration: zips of its configuration files
 * under their full names, which config.restore unzips into "/".
 */
public class BackupConfig
{
	/** The configuration files, those that exist are backed up. */
	static final String[] files = { "/etc/registry", "/etc/rc", "/etc/hosts", Pathnames.PASSWD,
		Pathnames.GROUP, Pathnames.FTPUSERS, Pathnames.FTPACCESS };

	/** The last part of a client's file name, so that it never names a file outside its folder. */
	public static String spoofCheck(String name)
	{
		name = name.substring(name.lastIndexOf('/') + 1);
		return name.matches("\\.*") ? "_" : name;
	}

	public static String backupFilepath(String name)
	{
		return Parameters.backupDir + File.separator + spoofCheck(name);
	}

	public static String newBackupName()
	{
		return "config" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".zip";
	}

	/** Zips the configuration files into zipPath, and lists them to out if there is one. */
	public static void doBackup(String zipPath, ServletOutputStream out) throws IOException
	{
		byte[] buf = new byte[4096];
		int n;

		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath)))
		{
			for (int i = 0; i < files.length; i++)
			{
				if (!new File(files[i]).isFile())
					continue;
				zip.putNextEntry(new ZipEntry(files[i]));
				try (FileInputStream in = new FileInputStream(files[i]))
				{
					while ((n = in.read(buf)) > 0)
						zip.write(buf, 0, n);
				}
				zip.closeEntry();
				if (out != null)
					out.println("<br>" + files[i]);
			}
		}
	}
}
