package netapp.servlets.admin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;

import netapp.util.Pairs;
import netapp.util.UnZipIt;

/**
 * Reads a multipart upload with a single file part straight from the request stream into the
 * upload directory.
 */
public class UploadUtil {
    private ServletOutputStream out;
  	private InputStream  in;
  	/**
  	 * sofar counts the body bytes consumed. contleng bounds how many bytes may be read, and is
  	 * later reduced by the trailing boundary.
  	 */
  	private int sofar, contleng;
  	private String fileparams ="";
  	/**
	 * @return a String[] containing names of files in the upload directory
	 **/
	public String[] filesUploaded()
	{
		File d = new File(Parameters.uploadDir);
		// A missing upload directory yields an empty list.
		if (!d.exists()) { return new String[0]; }
		if (!d.isDirectory()) {
            System.err.println("Parameters.uploadDir="+
                    Parameters.uploadDir+" isn't a directory!");
            return new String[0];
        }
		return d.list();
	}
    
    public static String incomingPathOf(String file)
    {
        // The name goes through spoofCheck before it is joined to the upload directory.
        file = BackupConfig.spoofCheck(file);
        return Parameters.uploadDir + File.separator + file;
    }
    
  	/**
  	 * Uploads file into the upload directory
  	 **/
   	public String uploadIncoming(HttpServletRequest req)
   		throws ServletException, IOException
   	{
   		int i, len;
	   	File d = new File(Parameters.uploadDir);
   		if (!d.exists()) { d.mkdir(); }
   		String filename = null;
   	    byte[] buf = new byte[4096];
   		String errmsg = null;
   		OutputStream f = null;
   		// An unknown length (-1) means readOneLine and the copy loop read nothing.
   		contleng = req.getContentLength();
        try {
    	    in = req.getInputStream();
    	    sofar = 0;
    	    // there's an HTTP header to skip past, that looks like this:
    	    // ------WebKitFormBoundarynABEc1kS10iB04qJ<cr><lf>
    	    // Content-Disposition: form-data; name="upfile"; filename="h9busboot.bin"<cr><lf>
    	    // Content-Type: application/octet-stream<cr><lf>
    	    // <cr><lf>
    	    // ....bytes of file contents...
    	    // <cr><lf>
    	    // ------WebKitFormBoundarynABEc1kS10iB04qJ--<cr><lf>
    	    //
    	    // Note there is also no filename given sometimes, if the user didn't 
    	    // "browse" for it
    	    //
    	    String line1  = readOneLine(); int tmp = line1.length();
            // The first line is the boundary. Its length, including CRLF, is kept in tmp to size
            // the closing boundary.
            String line2  = readOneLine();
            filename = "upfile";
            String namekey = "; name=\"";
            // idx>0 means the key must not start the line. Without a quoted name, the file is
            // stored as "upfile".
            int idx = line2.indexOf(namekey);
            if (idx>0) {
                line2 = line2.substring(idx+namekey.length());
                int e = line2.indexOf("\"");
                if (e>0) { filename = line2.substring(0,e);
                }
            }
            // Text after the first separator in the name becomes fileparams. "x.tgz/rest" gives
            // filename "x.tgz" and fileparams "rest".
            if ((idx=filename.indexOf(File.separator))>=0) {
                if (idx<filename.length()-1) {
                    fileparams = filename.substring(idx+1);
                }
                filename = filename.substring(0,idx);
            }
            // on the same top-level line, filename="x.tgz"; should also be crc32="123"
            long expected_crc = -1;
            boolean crc_sent = false;
            String crckey = "; crc32=\"";
           	// line2 was cut after the name key, so crc32 is found only if it follows the name
           	// attribute.
           	idx = line2.indexOf(crckey);
	        if (idx>0) {
	           	line2 = line2.substring(idx+crckey.length());
	            int e = line2.indexOf("\"");
	            if (e>0) { expected_crc = Long.parseLong(line2.substring(0,e));
                    crc_sent = true;
	            }
	        }
            //
            // ignore the rest of these
            //
            do {
                // Skips the part headers up to the blank line. An empty read also ends the loop at
                // end of input.
                line2 = readOneLine();
            } while (line2.length()!=0 && !(line2.equals("\n")) && !(line2.equals("\r\n")));
            // For a 40-character boundary, tmp is 42 and the trailer CRLF + boundary + "--" + CRLF
            // is 46 bytes, i.e. tmp+4.
            contleng -= tmp+2;      // skip the closing boundary line and the <cr><lf> before it
            contleng -= 2;      // also need to skip last 2 chars as well
            //
            // Now write the file out to the file system.  Since this could be 
   			// a long upload, make sure to do it in small chunks
            //
            filename = incomingPathOf(filename);
			// Any earlier file of the same name is removed before writing.
			try { (new File(filename)).delete(); }
   				catch (SecurityException ex) {
    				throw new ServletException("Unable to delete file="+filename+
        						" SecurityException="+ex.getMessage());
			}
            f = new BufferedOutputStream(
                    new FileOutputStream(filename));
            CRC32 targetcrc = new CRC32();
            // Reads in chunks of at most 4096 bytes and never past contleng. End of stream stops
            // the copy early.
            while (((len = contleng - sofar)>0) &&
                    ((i=in.read(buf,0,(len>buf.length) ? buf.length : len))>=0)
                    ) 
            {
				if (crc_sent) { targetcrc.update(buf, 0, i); }
				sofar += i;
				f.write(buf, 0, i);
   			}
            f.flush(); f.close();
   			// The expected CRC is compared only if the client sent one.
   			if (crc_sent && targetcrc.getValue()!=expected_crc) {
                errmsg = "CRC mismatch, sent="+(expected_crc)+
					" computed="+targetcrc.getValue();
   			}
   		} catch (IOException e) {
    	  		errmsg = "Exception = "+e.getMessage();
    	  		if (f != null) { try { f.close(); } catch (IOException ignore) {} }
   		}
   		if (errmsg != null) {
   			// a file received wrong or in part is not kept
   			if (f != null) { (new File(filename)).delete(); }
   			throw new ServletException(errmsg);
   		}
		return filename;
   	}

    public Pairs uploadParameters() {
    	// Empty when the part name had no separator.
    	return new Pairs(fileparams);
    }
  	/**
  	 * utility method for reading one line off of the input
  	 **/
   	private String readOneLine()
   	{
    	int b;
    	StringBuffer sb = new StringBuffer();
    	try {
      		// Stops after a LF, which stays in the result, or at contleng. Each byte becomes one
      		// char, and a read error gives "".
      		while (sofar < contleng && ((b = in.read()) >= 0)) {	
    			sofar++;
	    	  	sb.append((char)b);
      			if (b==10) { break; }
    		}
    	} catch (IOException e) { return ""; }
    	return sb.toString();
   	}	

    /**
	* unzipit extracts all files from fname into a destination directory.
	* It writes the extracted names to the servlet output stream, if one
	* is given
	**/
	public static Vector unzipit(String fname, ServletOutputStream out, String destDir)
		throws IOException
	{
		// Lists each extracted name as an HTML line when out is given.
		Vector v = UnZipIt.unzipit(fname, true, destDir);
		if (out != null) {
			Enumeration names = v.elements();
			while(names.hasMoreElements()) {
 				String nxt = (String)names.nextElement();
          			out.println("<br>"+nxt);
      			}
		}
		return v;
	}

}
