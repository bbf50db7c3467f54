/*
 * Runs a TCP daemon that answers statistics queries from stored and live SNMP data. main parses
 * the options, checks the data directory and hands each accepted socket to an
 * AppStatServerConnection. Commands go through doCommand or doOneCommand: "hosts" lists the data
 * directory, and "get" resolves optional MIB aliases and performs a live SNMP GET into an output
 * Pairs. doHistory parses a time range and walks one GMT day directory per step under
 * datadir/host, streaming matching sample lines and ending with an ack or nak line. All
 * configuration (data directory, debug flag, alias file and its cached parse) lives in static
 * fields shared by every connection.
 */
package netapp.daemons.appstats;

import Snmp.SnmpAPI;
import Snmp.SnmpException;
import Snmp.SnmpOID;
import Snmp.SnmpPDU;
import Snmp.SnmpSession;
import Snmp.SnmpVar;
import Snmp.SnmpVarBind;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import netapp.servlets.admin.Api;
import netapp.util.Pairs;

public class AppStatServer {
    /**
     * Main method for the AppStat server.
     * <p> 
     * Takes some options: <ul>
     *  <li> -debug turns on miscellaneous debugging messages
     *  <li> -p port [port is number]
     *  <li> -d datadir (data dir name)
     *  <li> -a aliasesfile (mib aliases file name)
     * </ul>
     */
    public static void main(String[] args) {
        // Forces the JVM default zone to GMT so that any date handling not given an explicit zone
        // agrees with the GMT day directories built by dataDirName.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        int port = -1;
        _datadir = null;
        for (int i=0; i<args.length; i++) {
            if (args[i].equals("-debug")) {
                _debug = true;
            } else {
                // An option that is missing its value is ignored rather than reported. A port that
                // fails to parse leaves port at -1, so the default port is used.
                if (args[i].equals("-p") && (i+1 < args.length)) {
                    i++;
                    String portstr = args[i];
                    try {
                        port = Integer.parseInt(portstr);
                    } catch (Exception e) {
                        System.err.println("Bad port: "+portstr);
                    }
                }
                if (args[i].equals("-d") && (i+1 < args.length)) {
                    i++;
                    _datadir = args[i];
                }
                // -a is the only place _useAliases becomes true, so the built-in alias path in
                // _aliasesFname is never consulted unless this option is given.
                if (args[i].equals("-a") && (i+1 < args.length)) {
                    i++;
                    _aliasesFname = args[i];
                    _useAliases = true;
                }
            }
        }

        if (port < 0) port = _defaultPort;

        // The data directory is required because both the hosts listing and the history lookups
        // resolve every path under it.
        if (_datadir == null) {
            System.err.println("-d option must be used to specify data directory");
            return;
        }
        File f = new File(_datadir);
        if (!f.exists() || !f.isDirectory()) {
            System.err.println("Data directory "+_datadir+" doesn't exist (or isn't a directory)!");
            return;
        }
        System.err.println("Listening on port: "+port);
        try {
            @SuppressWarnings("resource")
            ServerSocket s = new ServerSocket(port);
            // Accepts connections until accept or a connection start throws. The catch below then
            // ends main, which stops accepting new clients.
            while (true) {
                Socket sock = s.accept();
                (new AppStatServerConnection(sock)).start();
            }
        } catch (Exception e) {
            System.err.println("Exception e="+e.getMessage());
            if (Api.debug) e.printStackTrace();
        }
    }


    /**
     * Returns a mib alias, based on nm (a mib name)
     */
    public static String mibAlias(String nm) {
        // Returns null when the alias file does not exist or cannot be read. The "get" command
        // then falls back to the name as given.
        if (_debug)  System.err.println("mibAlias, nm="+nm);
        File aliasesFile = new File(_aliasesFname);
        if (!aliasesFile.exists()) {
            return null;
        }

        // Re-parses the alias file on first use and whenever its modification time is newer than
        // the one recorded. The new table replaces the cached one only after a successful read, so
        // a failed reload returns null for this lookup and keeps the old table.
        if ((_aliases == null) || (aliasesFile.lastModified() > _aliasesModified)) {
            try {
                MibAliases newAliases = new MibAliases(_aliasesFname);
                if (_debug)  System.err.println("MibAliases read!");
                _aliases = newAliases;
                _aliasesModified = aliasesFile.lastModified();
            } catch (IOException e) {
                System.err.println("IOException reading MibAliases: "+e.getMessage());
                return null;
            }
        }
        return (_aliases.get(nm));
    }


    /* **************************** API ************************** */

    /**
     * Executes an AppStat command, and places the results in a Pairs object.
     * Note that by convention, an error condition will be indicated
     * by setting "error" in the output Pairs.
     */
    static boolean doOneCommand(SnmpAPI api, String cmds, Pairs inpairs, Pairs outpairs)
        throws IOException {
        // The "debug" input pair overrides the static _debug flag only for the duration of this
        // command, and the previous value is restored afterwards. Because the flag is static, the
        // override is visible to any other thread during that time.
        boolean oldDebug = _debug;
        String dbg = inpairs.get("debug");
        if (dbg != null)  _debug = dbg.equals("true");

        if (Api.debug)   System.err.println("AppStatServer, cmd="+cmds+" inpairs="+inpairs.toEncodedString());
        boolean r = doCommandPrivate(api, cmds, inpairs, outpairs);
        _debug = oldDebug;
        if (Api.debug)   System.err.println("AppStatServer, after cmd="+cmds+" r="+r+" thread="+Thread.currentThread().toString());
        return r;
    }

    /**
     * Executes an AppStat command, and places the results in a Pairs object.
     * Note that by convention, an error condition will be indicated
     * by setting "error" in the output Pairs.
     */
    private static boolean doCommandPrivate(SnmpAPI api, String cmds, Pairs inpairs, Pairs outpairs)
        throws IOException {
        // Each entry of the data directory is reported as host0, host1, ... in the order File.list
        // returns them.
        if (cmds.equals("hosts")) {
            File f = new File(_datadir);
            String[] list = f.list();
            for (int i=0; i<list.length; i++) {
                outpairs.set("host" + i, list[i]);
            }
            return true;
        }

        if (cmds.equals("get")) {
            String host = inpairs.get("host");
            String valsstr = inpairs.get("vals");
            if ((host == null) || (valsstr == null)) {
                outpairs.set("error", "Missing host/vals argument");
                return false;
            }
            // valslist holds the alias when one exists, otherwise the original name. getsnmp later
            // uses these same strings as the output keys, so an aliased request is answered under
            // the alias, not under the name the client sent.
            Vector valslist = new Vector();
            StringTokenizer st = new StringTokenizer(valsstr, ",");
            while (st.hasMoreTokens()) {
                String val = st.nextToken();
                if (_useAliases) {
                    String alias = mibAlias(val);
                    valslist.addElement(alias != null ? alias : val);
                } else {
                    valslist.addElement(val);
                }
            }
            // When no SnmpAPI is supplied, a temporary one is started here and stopped after the
            // request, whether getsnmp succeeded or threw.
            SnmpAPI mysnmpAPI = api;
            if (api == null) {
                if (Api.debug)   System.err.println("AppStatServer.doCommandPrivate is going to start snmpAPI");
                mysnmpAPI = getSnmpAPI();
            }
            String err = null;
            try {
                err = getsnmp(mysnmpAPI, outpairs, host, valslist);
            } catch (Exception e) {
                err = "Exception in getsnmp, msg="+e.getMessage();
            }
            if (api == null) {
                if (Api.debug)   System.err.println("AppStatServer.doCommandPrivate should be stopping snmpAPI, thread="+mysnmpAPI.toString());
                mysnmpAPI.stop();
            }
            if (err != null) {
                outpairs.set("error", err);
                return false;
            } else {
                return true;
            }
        }

        // Any command other than "hosts" or "get" is answered with an error entry and false.
        outpairs.set("error", "Unrecognized command: "+cmds);
        return false;
    }

    /**
     * Writes history datapoints for a list of variables
     * from a host, between a range of times.
     * <p>
     * Each datapoint is written as one line: the sample time in milliseconds,
     * the variable name and its value, separated by single spaces.
     * A final line holds "ack", or "nak" followed by an error message.
     *
     * <p> The arguments over which to filter the output are:
     * <ul>
     * <li> <b>host:</b> which host
     * <li> <b>vals:</b> comma separated list of variable names
     * <li> <b>from:</b> starting date/time (year.month.day.hours.minutes.seconds [timezone])
     * <li> <b>to:</b> ending date/time
     * </ul>
     */
    public static void doHistory(Pairs pairs, AppStatServerOutput os)
        throws IOException {
        String host = pairs.get("host");
        String valsstr = pairs.get("vals");
        String from = pairs.get("from");
        String to = pairs.get("to");
        if ((host == null) || (valsstr == null) || (from == null) || (to == null)) {
            ack(os, false, "Missing host/vals/from/to argument");
            return;
        }
        // Variable names are split on commas only, so surrounding spaces become part of the name
        // and then have to match exactly inside the data lines.
        Vector vals = new Vector();
        StringTokenizer st = new StringTokenizer(valsstr, ",");
        while (st.hasMoreTokens()) vals.addElement(st.nextToken());

        Date fromd = toDate(from);
        Date tod = toDate(to);
        if ((fromd == null) || (tod == null)) {
            ack(os, false, "Unable to parse from/to date strings");
            return;
        }

        // A zero count is reported as a nak even when the files exist, because "no lines matched"
        // is indistinguishable from "no data".
        int ngot = getHistory(os, host, vals, fromd, tod);
        if (ngot > 0) {
            ack(os, true);
        } else {
            ack(os, false, "No data found for that host and/or dates");
        }
    }

    static void ack(AppStatServerOutput os, boolean ok)
        throws IOException {
        ack(os, ok, null);
    }

    static void ack(AppStatServerOutput os, boolean ok, String error)
        throws IOException {
        // Produces "ack" or "nak", with the message appended after one space, e.g. ack(os, false,
        // "x") writes "nak x".
        String ack = ok ? "ack" : "nak";
        if (error != null)   ack += " "+error;
        writeLine(os, ack);
    }

    static void writeLine(AppStatServerOutput os, String string)
        throws IOException {
        os.writeLine(string);
    }

    /**
     * Scans one day directory per iteration, starting at from's GMT day and stepping by exactly
     * 86,400,000 ms. It stops after scanning the directory whose name equals to's, or once the
     * step date is past to. Example: from at 22:00 on day D and to at 03:00 on day D+1: the first
     * pass scans D, the next date is 22:00 on D+1, whose directory equals enddir, so it is scanned
     * and the loop ends.
     */
    static int getHistory(AppStatServerOutput os, String host, Vector vals, Date from, Date to) {
        // A separate Date is used so that advancing the step does not change from, which
        // scanHistory still needs as the lower bound.
        Date spanningDate = new Date(from.getTime()); // copy from date
        String enddir = dataDirName(host, to);
        if (_debug)  System.err.println("getHistory, enddir = "+enddir);
        long nmsPerDay = 24*60*60*1000;
        int nvals = 0;
        while (true) {
            Date nextDate = new Date(spanningDate.getTime() + nmsPerDay);
            String dir = dataDirName(host, spanningDate);
            if (_debug) {
                System.err.println("spanningDate = "+spanningDate+" next="+nextDate);
                System.err.println("  dir = "+dir);
            }
            nvals += scanHistory(os, dir, vals, from, to);
            if (dir.equals(enddir) || spanningDate.after(to)) break;
            spanningDate = nextDate;
        }
        return nvals;
    }

    /**
     * Reads the "snmp" file in one day directory and returns the number of datapoints written. A
     * missing file counts as zero, and a read error is logged and returns the count reached so
     * far.
     */
    static int scanHistory(AppStatServerOutput os, String dir, Vector s, Date from, Date to) {
        String f = dir + File.separator + "snmp";
        if (_debug)  System.err.println("scanHistory, dir="+dir+" from="+from+" to="+to+" looking ing fname="+f);
        File tmp = new File(f);
        if (!tmp.exists()) return 0;
        int nvals = 0;
        // This loop only logs the requested names when debugging; it does not affect the result.
        for (Enumeration e = s.elements(); e.hasMoreElements(); ) {
            String ss = (String) e.nextElement();
            if (_debug)  System.err.println("Looking for s="+ss);
        }

        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
            String ss = null;
            while ((ss = br.readLine()) != null) {
                // Each data line is expected to begin with the same timestamp format toDate
                // accepts. Bounds are exclusive, so a sample exactly at from or to is not
                // returned.
                Date ssdate = toDate(ss);
                // lines without a parseable date are skipped
                if (ssdate != null && ssdate.after(from) && ssdate.before(to)) {
                    for (Enumeration e = s.elements(); e.hasMoreElements(); ) {
                        String sss = (String) e.nextElement();
                        // A name matches only when it appears surrounded by single spaces and not
                        // at the start of the line. The value is everything after the first "= "
                        // on the line, so one line can yield several datapoints carrying the same
                        // value text.
                        int i = ss.indexOf(" "+sss+" ");
                        if (i > 0) {
                            int j = ss.indexOf("= ");
                            if (j > 0) {
                                String valString = ss.substring(j+2);
                                writeLine(os, Long.toString(ssdate.getTime()) + " " + sss + " " + valString);
                                nvals++;
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            System.err.println("Exception reading fname="+f+" msg="+e.getMessage());
            if (Api.debug) e.printStackTrace();
        }
        if (_debug)  System.err.println("nvals in fname="+f+" nvals="+nvals);
        return nvals;
    }

    /**
     * Splits on any of . / , : ; space or tab and reads six integer fields, year month day hours
     * minutes seconds, plus an optional zone token. Fewer than six tokens or a non-numeric field
     * gives null. Extra tokens after the zone, such as the rest of a data line, are ignored.
     */
    static Date toDate(String ss) {
        StringTokenizer st = new StringTokenizer(ss, "./,:;" + " \t");
        String yearString = st.hasMoreTokens() ? st.nextToken() : null;
        String monthString = st.hasMoreTokens() ? st.nextToken() : null;
        String dayString = st.hasMoreTokens() ? st.nextToken() : null;
        String hourString = st.hasMoreTokens() ? st.nextToken() : null;
        String minuteString = st.hasMoreTokens() ? st.nextToken() : null;
        String secondString = st.hasMoreTokens() ? st.nextToken() : null;
        String tzString = st.hasMoreTokens() ? st.nextToken() : null;
        // TimeZone.getTimeZone returns GMT for an unrecognised zone ID, so a misspelt zone is
        // silently treated as GMT.
        TimeZone tz = tzString == null ? _gmt : TimeZone.getTimeZone(tzString);
        if (secondString == null) return null;
        Calendar c = Calendar.getInstance(tz);
        // Clearing removes the current time, including milliseconds, which would otherwise leak
        // into the result.
        c.clear();
        int year, month, day, hour, minute, second;
        try {
            year   = Integer.parseInt(yearString);
            month  = Integer.parseInt(monthString);
            day    = Integer.parseInt(dayString);
            hour   = Integer.parseInt(hourString);
            minute = Integer.parseInt(minuteString);
            second = Integer.parseInt(secondString);
        } catch (NumberFormatException e) {
            System.err.println("NumberFormatException e="+e.getMessage());
            if (Api.debug) e.printStackTrace();
            return null;
        }
        // Calendar months are zero-based, so an input month of 3 is stored as 2. Out-of-range
        // fields are normalised by the lenient default Calendar rather than rejected.
        c.set(year, month-1, day, hour, minute, second);
        // The instant was fixed by the zone above. Copying it into a GMT calendar keeps the same
        // point in time, so the returned Date is identical either way.
        if (tz != _gmt) {
            Calendar gmtCal = Calendar.getInstance(_gmt);
            gmtCal.setTime(c.getTime());
            c = gmtCal;
        }
        return c.getTime();
    }

    /**
     * Starts a new SnmpAPI and polls its client field every 10 ms for at most 499 attempts, about
     * five seconds. It returns the instance even if client is still null, and interrupts during
     * the wait are ignored.
     */
    static SnmpAPI getSnmpAPI() {
        SnmpAPI mysnmpAPI = new SnmpAPI();
        mysnmpAPI.start();
        if (Api.debug)   System.err.println("AppStatServer.getSnmpAPI has started snmpAPI, thread="+mysnmpAPI.toString());
        int nsleeps = 0;
        while ((mysnmpAPI.client == null) && (++nsleeps < 500)) {
            try {
                Thread.sleep(10); // wait for service to start
            } catch (Exception ee) {
            }
        }
        return mysnmpAPI;
    }

    /* **************************** SNMP stuff  ************************** */


    /**
     * Executes an AppStat command using a temporary SNMP API instance.
     */
    public static boolean doCommand(String cmds, Pairs inpairs, Pairs outpairs) throws IOException {
        return doOneCommand(null, cmds, inpairs, outpairs);
    }


    /**
     * Returns null on success or an error message. Every name must convert to an OID before
     * anything is sent, and the first invalid one aborts the whole request. The session is closed
     * on both the success and the exception path.
     */
    static String getsnmp(SnmpAPI api,
                          Pairs outpairs,
                          String peername,
                          Vector valnames) throws IOException {
        SnmpSession session = new SnmpSession(api);
        session.peername = peername;
        // Every request uses the community string "public". The peer is the host name exactly as
        // the client supplied it.
        session.community = "public";
        SnmpPDU pdu = new SnmpPDU(api);
        pdu.command = -96; // GET request
        for (Enumeration e = valnames.elements(); e.hasMoreElements(); ) {
            String vname = (String) e.nextElement();
            SnmpOID oid = new SnmpOID(vname, api);
            if (oid.toValue() == null) {
                return "Invalid OID argument: "+vname;
            }
            pdu.addNull(oid);
        }

        // Send the request...
        SnmpPDU response = null;
        try {
            session.open();
            response = session.syncSend(pdu);
        } catch (SnmpException e) {
            session.close();
            return "Exception sending PDU: "+e.getMessage();
        }
        session.close();

        if (response == null) {
            return "Request timed out to: "+peername;
        } else if (response.errstat != 0) {
            String errstat = SnmpException.exceptionString(
                         (byte) response.errstat);
            return "Error Indication in response: "+errstat+"\nErrindex: "+response.errindex;
        } else {
            // Response bindings are paired with the requested names by position, and pairing stops
            // at the shorter of the two lists. This assumes the agent answers in request order.
            Enumeration vars = response.variables.elements();
            Enumeration argnames = valnames.elements();
            while (vars.hasMoreElements() && argnames.hasMoreElements()) {
                SnmpVarBind v = (SnmpVarBind) vars.nextElement();
                String valname = (String) argnames.nextElement();
                String myval = valueToString(v.variable);
                outpairs.set(valname, myval);
            }
        }
        return null;
    }


    /**
     * Returns "NULL" for a missing binding. For the four numeric types it unboxes toValue(),
     * assuming the wrapper classes noted (Long or Integer); any other type falls back to the
     * variable's own toString.
     */
    private static String valueToString(SnmpVar smpVar) {
        String out;
        if (smpVar == null) {
            out = "NULL";
        } else if (smpVar.Type == 67) { // TimeTicks
            out = Long.toString(((Long)smpVar.toValue()).longValue());
        } else if (smpVar.Type == 65) { // Counter
            out = Long.toString(((Long)smpVar.toValue()).longValue());
        } else if (smpVar.Type == 66) { // Gauge
            out = Long.toString(((Long)smpVar.toValue()).longValue());
        } else if (smpVar.Type == 2) { // INTEGER
            out = Integer.toString(((Integer)smpVar.toValue()).intValue());
        } else {
            out = smpVar.toString();
        }
        return out;
    }


    /**
     * Yields datadir/host/yyyy.MM.dd/cmd; scanHistory builds the same shape with cmd fixed to
     * "snmp".
     */
    static String dataFileName(String host, String cmd, Date date) {
        return dataDirName(host, date) + File.separator + cmd;
    }

    static String dataDirName(String host, Date date) {
        // A new formatter is built per call because SimpleDateFormat is not thread-safe and
        // connections run concurrently. Formatting in GMT keeps directory names independent of the
        // server's zone.
        DateFormat df = new SimpleDateFormat("yyyy.MM.dd");
        df.setTimeZone(_gmt);
        String datedir = df.format(date);
        return _datadir + File.separator + host + File.separator + datedir;
    }



    /* ***************************** Static fields ************************* */

    static MibAliases _aliases = null;
    /**
     * Holds the alias file's last-modified time at its last successful parse; -1 means not yet
     * loaded.
     */
    static long _aliasesModified = -1;
    static String _aliasesFname = "/etc/http/snmp.aliases";  // unix path
    public static boolean _debug = false, _useAliases = false;
    static final int _defaultPort = 1383;
    /**
     * Shared GMT zone used for parsing, formatting and as the identity check in toDate.
     */
    static TimeZone _gmt = TimeZone.getTimeZone("GMT");
    static String _datadir;
}
