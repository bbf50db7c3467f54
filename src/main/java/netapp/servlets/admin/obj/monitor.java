/*
 * Reports this JVM's heap figures, and looks up SNMP values for the comma-separated names in the
 * "vals" parameter, returning each value under its own name.
 */
package netapp.servlets.admin.obj;

import java.util.StringTokenizer;

import netapp.servlets.admin.ApiObject;
import netapp.util.ONTAP;
import netapp.util.Pairs;

public class monitor extends ApiObject {

    public void memorystatsAction() {
        Runtime rt = Runtime.getRuntime();
        set("total", Long.toString(rt.totalMemory()));
        set("free", Long.toString(rt.freeMemory()));
        success();
    }

    public void getvarAction() {
        String errmsg = null;
        Pairs p = parameterPairs();
    try {
        String varstr = p.get("vals");
        // If "vals" is absent and p.get yields null, StringTokenizer throws NullPointerException,
        // and the outer handler turns that into error code 4.
        StringTokenizer tok = new StringTokenizer(varstr, ",");
        while (tok.hasMoreTokens()) {
            String name = tok.nextToken();
            try {
            	String result;
            	result = ONTAP.getSnmpValue(name);
            	set(name, result);
            } catch (Exception e) { errmsg=e.getMessage(); break; }
        }
    } catch (Exception e) { 
        errmsg = "Exception in cmd_getvar msg="+e.getMessage();
    }
    if (errmsg==null) {
        success();
    } else {
        error("4", errmsg);
    }
    }
}
