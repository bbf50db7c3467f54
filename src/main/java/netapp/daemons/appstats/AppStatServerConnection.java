package netapp.daemons.appstats;

import Snmp.SnmpAPI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

import netapp.util.Pairs;

/**
 * One AppStat client.  It sends one command a line: the command, a space
 * and its CGI encoded arguments, e.g.
 * "get host=filer1&vals=.1.3.6.1.2.1.1.3.0".  history answers with its
 * datapoints, a line each, then ack or nak; any other command answers
 * with one line of CGI encoded results (an error in "error"), then ack
 * or nak.  The connection's gets share one SNMP API.
 */
class AppStatServerConnection extends Thread {
    private Socket _sock;

    AppStatServerConnection(Socket sock) {
        super("AppStatServerConnection");
        _sock = sock;
    }

    public void run() {
        SnmpAPI api = AppStatServer.getSnmpAPI();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(_sock.getInputStream()));
            AppStatServerOutput os = new AppStatServerOutput(_sock.getOutputStream());
            String line;
            while ((line = in.readLine()) != null) {
                int i = line.indexOf(' ');
                String cmd = (i < 0) ? line : line.substring(0, i);
                Pairs inpairs = new Pairs((i < 0) ? null : line.substring(i+1));
                if (cmd.equals("history")) {
                    AppStatServer.doHistory(inpairs, os);
                } else {
                    Pairs outpairs = new Pairs();
                    boolean ok = AppStatServer.doOneCommand(api, cmd, inpairs, outpairs);
                    AppStatServer.writeLine(os, outpairs.toEncodedString());
                    AppStatServer.ack(os, ok);
                }
            }
        } catch (IOException e) {
            if (AppStatServer._debug)  System.err.println("AppStatServerConnection: "+e.getMessage());
        } finally {
            api.stop();
            try {
                _sock.close();
            } catch (IOException e) {
            }
        }
    }
}
