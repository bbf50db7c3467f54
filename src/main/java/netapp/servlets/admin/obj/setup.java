/*
 * Runs the steps of a setup wizard. readOptions builds a list of option objects, each tied to a
 * registry key and, in most cases, a validator. The actions then store those options into the
 * current transaction, write a default rc file if none exists, apply the options and commit the
 * registry, run CIFS setup, and stop console setup. The order matters most in commitAction: store,
 * write rc, apply, CIFS, kill console setup, run rc, and finally remove the "setup" transactions.
 * Most steps do nothing when there is no transaction.
 */
package netapp.servlets.admin.obj;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import netapp.servlets.admin.ApiObject;
import netapp.servlets.admin.ApiOption;
import netapp.servlets.admin.Transaction;
import netapp.servlets.admin.Validator;
import netapp.servlets.admin.option.AdminHostOption;
import netapp.servlets.admin.option.CifsOption;
import netapp.servlets.admin.option.DnsOption;
import netapp.servlets.admin.option.EmailAddressOption;
import netapp.servlets.admin.option.GatewayOption;
import netapp.servlets.admin.option.HTTPLicenseOption;
import netapp.servlets.admin.option.IfOption;
import netapp.servlets.admin.option.LanguageOption;
import netapp.servlets.admin.option.LicenseOption;
import netapp.servlets.admin.option.NisOption;
import netapp.servlets.admin.option.PasswordOption;
import netapp.servlets.admin.option.RegListOption;
import netapp.servlets.admin.option.RegOption;
import netapp.servlets.admin.validate.DomainValidator;
import netapp.servlets.admin.validate.EmailValidator;
import netapp.servlets.admin.validate.HostnameValidator;
import netapp.servlets.admin.validate.IfValidator;
import netapp.servlets.admin.validate.IpAddrListValidator;
import netapp.servlets.admin.validate.IpAddrValidator;
import netapp.servlets.admin.validate.LanguageValidator;
import netapp.servlets.admin.validate.LicenseValidator;
import netapp.servlets.admin.validate.NISDomainValidator;
import netapp.servlets.admin.validate.NTDomainValidator;
import netapp.util.EtcRc;
import netapp.util.ONTAP;
import netapp.util.Registry;
import netapp.util.RegistryException;

// Setup object -----------------------------------------------------------

public class setup extends ApiObject {
    
    /**
     * Filled by readOptions, which every action that touches it calls first; store and apply walk
     * it in the order the options were added.
     */
    private Vector m_options;

    private void storeOptions() {
        Enumeration e = m_options.elements();
        // options are only stored when there is a transaction
        if (transaction != null) {
            while (e.hasMoreElements()) {
                ApiOption opt = (ApiOption)e.nextElement();
                opt.store();
            }
            transaction.store();
        }
    }
    
    private void applyOptions() {
        Enumeration e = m_options.elements();
        while (e.hasMoreElements()) {
            ApiOption opt = (ApiOption)e.nextElement();
            opt.apply();
        }
        // finally, do the commit
        try {
            // A failed commit is only written to syslog, so commitAction still goes on and reports
            // success.
            Registry.commit();
        }
        catch (RegistryException ex) {
            ONTAP.syslog(ONTAP.LOG_ERR,"Unable to commit registry changes: "+ex.getMessage());
        }
    }
    
    private void readOptions() {
        // The list is rebuilt on every call; the order of the addElement calls sets the order in
        // which options are stored and applied.
        m_options = new Vector();
        // System options
        m_options.addElement( new PasswordOption(
            this, "options.password.root", "administrative password") );
        m_options.addElement( new RegOption(
            this, "options.system.hostname", "system hostname", new HostnameValidator()) );
        m_options.addElement( new RegOption(
            this, "options.timezone", "timezone", (Validator)null) );
    	m_options.addElement( new LanguageOption(
			this, "options.lang", "language", new LanguageValidator()) );
        m_options.addElement( new LicenseOption(
            this, "options.license.cifs", new LicenseValidator("CIFS")) );
        m_options.addElement( new LicenseOption(
            this, "options.license.nfs", new LicenseValidator("NFS")) );
		m_options.addElement( new HTTPLicenseOption(
			this, "options.license.http", new LicenseValidator("HTTP")) );
		m_options.addElement( new EmailAddressOption(
            this, "options.snmp.contact", "administrative email address",
            new EmailValidator()) );
        m_options.addElement( new RegOption(
            this, "options.snmp.location", "location", (Validator)null ) );
        m_options.addElement(new AdminHostOption(
            this, "options.admin.hosts", "administrative host", 
            new IpAddrListValidator("Administrative host")));
            
        // Network options
        m_options.addElement( new DnsOption(
            this, "options.dns.domainname", "DNS domain",
            new DomainValidator()) );
        m_options.addElement( new RegListOption(
            this, "dns.server", "options.resolvconf.nameservers",
            "DNS servers", new IpAddrValidator("DNS server") ) );
        m_options.addElement( new NisOption(
            this, "options.nis.domainname", "NIS domain", new NISDomainValidator()) );
        m_options.addElement( new GatewayOption(
            this, "options.gateways.1", "routing gateway", new IpAddrValidator("Routing gateway") ) );
        m_options.addElement( new RegOption(
            this, "options.autosupport.mailhost", "email gateway",
            new IpAddrValidator("Email gateway")) );
        
        // Ifconfig options
        int i=1;
        // Interfaces are found by probing if1.addr, if2.addr, and so on in the transaction until
        // one is missing. With if1 and if2 present and if3 absent, two IfOptions are added. If if2
        // is missing, if3 is never reached even if it is present.
        while (true) {
            String key = "if" + Integer.toString(i)+".addr";
            if (getTransactionParameter(key) == null) {
                break;
            } else {
                IfOption ifopt = new IfOption(
                    this, "if"+Integer.toString(i), new IfValidator());
                m_options.addElement(ifopt);
            }
            i++;
        }
        
        // CIFS "Options"
        m_options.addElement( new CifsOption(
            this, "options.cifs.wins_servers", new IpAddrListValidator("WINS Server")) );
        m_options.addElement( new CifsOption(
            this, "options.cifs.domain","options.snmp.1.3.6.1.4.1.789.1.7.1.6.0",
            new NTDomainValidator()));

        // NFS Options
        m_options.addElement(new RegOption(this, "nfs.utf8", (String)null, (Validator)null));

    	// HTTPD Options
		m_options.addElement( new RegOption(
			this, "options.httpd.rootdir", "HTTP root directory", (Validator)null ) );
    }    
    
    private void generateRc()
        throws IOException {
        if (transaction == null) {
            return;
        }
        File etcrc = new File(EtcRc.filename);       
        // An existing rc file is never overwritten; the defaults below are written only when the
        // file is absent.
        if (!etcrc.exists()) {
            PrintWriter rc = new PrintWriter(
                new BufferedOutputStream(new FileOutputStream(etcrc) ) );
            rc.println("#Auto-generated by Setup Wizard "+(new Date()).toString());
            rc.println("");
            rc.println("savecore");
            rc.println("exportfs -a");
            rc.println("nfs on");
            rc.println("options autosupport.enable off");
            rc.close();
        }
    }
    
    public void generateRcAction() {
        readOptions();
        // Options are stored before the rc file is written, so a failed write still leaves the
        // transaction saved.
        storeOptions();
        try {
            generateRc();
        }
        catch (IOException ex) {
            error( ex.getMessage() );
            return;
        }
        success();
    }

    public void defaultAction() {
        readOptions();
        // Builds the options without storing anything, and sets "onsuccess" to setupPage1.
        outpairs.set("onsuccess", "setupPage1");
        success();
    }
    
    private void setUpCIFS()
    {
        // first check if the license is installed
        String licenseval = getTransactionParameter( "options.license.cifs" );
        // CIFS setup runs only when the license parameter is present, not empty, and not "off".
        if (licenseval == null || licenseval.length()==0) {
            return;
        }
        if ( "off".equals(licenseval) ) {
            return;
        }
        // Now check if we are in SGML mode
        String cmd = "stty encoding sgml";
        String stdout = ONTAP.systemGrab(cmd,ONTAP.SH_PRIV_SECRET);
        // stty produces no output if everything is OK
        if (stdout!=null && stdout.length()>0) {
            message("<B>Warning:</B>  Unable to use SGML encoding.");
        }

        StringBuffer cifscmd = new StringBuffer("cifs setup");
        String name = getTransactionParameter("options.system.hostname");
        // If the transaction has no hostname, the registry value is used instead. If that lookup
        // throws, name stays null and the -name flag is left out.
        if (name == null) {
            try {
                name = Registry.get("options.system.hostname");
            } catch (Exception e) {
                name = null;
            }
        }
        if (name != null) {
            cifscmd.append(" -name "+name);
        }
               
        String domain = getTransactionParameter("options.cifs.domain");
        if (domain != null && domain.length()!=0) {
            cifscmd.append(" -domain "+domain);
        }
        String winslist = getTransactionParameter("options.cifs.wins_servers");
        if (winslist != null && winslist.length()!=0) {
            StringTokenizer tok = new StringTokenizer(winslist, ",");
            while (tok.hasMoreTokens()) {
                String wins = tok.nextToken();
                cifscmd.append(" -w "+wins);
            }
        }
        // command as logged, without the root password
        String logcmd = cifscmd.toString();
        String rootpw = getTransactionParameter("options.password.root");
        // Empty passwords and values that begin with "*" are not passed to cifs setup.
        if (rootpw != null && rootpw.length()!=0 && !rootpw.startsWith("*")) {
            cifscmd.append(" -root "+rootpw);
        }
        System.err.println("Setting up CIFS: "+logcmd);
        String output = ONTAP.systemGrab(cifscmd.toString(),ONTAP.SH_PRIV_SECRET);
        if (output != null) {
            message("<pre>"+output+"</pre>");
        }
    }

    /*
     * We are ready to commit the transaction, including the /etc/rc file
     * This is the last step in the wizard, so once we have committed the
     * options and written the rc file, we should remove the "setup"
     * transactions
     */
    public void commitAction() {
        // pull in the required data
        readOptions();
        storeOptions();
        try {
            // If writing the rc file fails, the action stops before any option is applied or the
            // registry is committed.
            generateRc();
        } catch (IOException ex) {
            error(ex.getMessage());
            return;
        }
        applyOptions();
        setUpCIFS();
        // killSetupAction also calls success() at this point, before the rc file is run.
        killSetupAction();
        try {
            EtcRc.run();
        } catch (IOException ex) {
            error("Error running the /etc/rc file: "+ex.getMessage());
            return;
        }
        // all done, so remove this transaction
        if (transaction != null)
            Transaction.removeAll("setup");
        success();
    }
    
    public void killSetupAction() {
        ONTAP.killConsoleSetup();
        success();
    }
    
    public void getpageAction() {
        readOptions();
        storeOptions();
        if (transaction != null) {
            try {
                // Any exception from this store is reported as an error instead of being passed
                // on.
                transaction.store();
            }
            catch (Exception ex) {
                error("Setup was unable to save the transaction.");
            }
        }
        // Success is set only when no status has been set yet, so an error from the store above is
        // not overwritten.
        if (outpairs.get("status") == null) {
            success();
        }
    }

}
