/*
 * Receives one uploaded file through UploadUtil and builds a status report in nested pairs. Status
 * "0" means success, "2" a missing file parameter, and "4" a failed upload or a bad archive. With
 * meta=true the archive is tested and then its manifest is merged into the report. The result goes
 * to the onsuccess or onerror page if one was given, and otherwise to plain API output.
 */
package netapp.servlets.admin;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import netapp.util.NestedPairs;
import netapp.util.Pairs;
import netapp.util.RegistryPairs;
import netapp.util.UnZipIt;

public class Upload extends NetAppServlet {
    
  public String getServletInfo() {
      return "Upload Servlet";
  }
    
    /**
     * Stores the uploaded file, optionally checks it and extracts its
     *  manifest, then reports the status as API output or HTML
     **/        
    public void service(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException
    {
        Pairs top = new RegistryPairs();
        Pairs nest = new NestedPairs(top);
        String status =null;
        String errmsg = null;
        String filename = null;
        // Starts empty so the parameter lookups below still work when the upload throws.
        Pairs uploadParams = new Pairs();
      
        try {
        	UploadUtil upload = new UploadUtil();
        	filename = upload.uploadIncoming(req);
        	uploadParams = upload.uploadParameters();
        } catch (Exception ex) {
        	ex.printStackTrace();
            errmsg = ex.getMessage();
        }

        if(errmsg == null) {
        	status = "0";
        } else {
        	nest.set("message" , errmsg);
        	status = "4";
        }

        nest.set("status" , status);
		/* file= is passed ?  */
		String upfile = uploadParams.get("file");
		if(upfile != null) {
			nest.set("file", upfile);
		}
		/* extracting manifest from uploaded archieve */
		String metaParam = uploadParams.get("meta");
		if(metaParam != null && metaParam.equals("true")) {
			// Status "2" is set only if the upload itself succeeded, so an upload error stays as
			// "4".
			if (status.equals("0") && upfile==null) {
                status = "2";
                nest.set("status", status);
                nest.set("message", "Missing required parameter: file");
            }
			if (status.equals("0")) {
				try {
					UnZipIt.testZip(UploadUtil.incomingPathOf(upfile));
				} catch (IOException ex) {
					status = "4";
					nest.set("status", status);
					nest.set("message", "The uploaded software appears to be corrupted.  Reason: "+ex.getMessage());	
				}
			}	
			// Runs only once the zip test has passed.
			if (status.equals("0")) {
				try {
					Pairs manifest = UnZipIt.extractManifest(UploadUtil.incomingPathOf(upfile));
					nest.addCGIEncodedValues(manifest.toEncodedString());
					Vector names = manifest.getNamesVector();
					int i = 0;
					String ns = "";
					// For manifest names "a" and "b" this builds "a|b|", and the result stored is
					// "a|b|manifestnames".
					while(i<names.size()) {
						ns += (String)names.elementAt(i++) + "|";
					}
					nest.set("manifestnames", ns+"manifestnames");
				} catch (IOException ex) {
					status = "4";
					nest.set("status", status);
					nest.set("message", "The uploaded file is in a wrong format. Reason: "+ex.getMessage());	
				}
			}
		}

		// The success or error page is chosen after all checks, so a later archive failure
		// switches to onerror.
		String html = 
		(status.equals("0")) 
		? uploadParams.get("onsuccess") 
		: uploadParams.get("onerror");
		/* We delete uploaded file in case of errors */
		if(!status.equals("0") && filename != null) {
			(new File(filename)).delete();
		}

		// The onsuccess and onerror values come from the upload parameters, and HTML is printed
		// only when one of them is present.
		if (html == null) {
			print_api_output(res, nest);
		} else {
			try {
				print_api_html(req, res, nest, html);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
    }
}
