/*
 * Holds the fields of one SNTP packet as public, directly mutable fields, with constants and name
 * tables for the leap indicator, version and mode codes. One constructor fills client-request
 * defaults (alarm leap indicator, version 3, client mode, stratum 15, zero times, no digest), and
 * the other copies every field as given. print writes a three-line debug dump to a PrintStream
 * through the printEnum, printByte, printInt and printTime helpers, which map codes to names and
 * split 64-bit timestamps.
 */
package netapp.daemons.sntp;

import java.io.PrintStream;

/** This class embodies the SNTP protocol packet information (contents of
 * the data portion of a UDP datagram between two SNTP-speaking computers).
 */

public class SntpMessage {
    //
    // Minimum number of bytes in an SNTP message
    // - without message digest and key identifier
    public final static int MIN_LENGTH = 48;

    //
    // Leap Indicator:
    public final static byte LI_NO_WARNING = 0;
    public final static byte LI_LAST_MIN_HAS_61 = 1;
    public final static byte LI_LAST_MIN_HAS_59 = 2;
    public final static byte LI_ALARM = 3;

    /**
     * Indexed directly by the leap indicator value, so the order must match LI_NO_WARNING through
     * LI_ALARM (0 to 3).
     */
    public final static String[] LI_STRING = {
	"NO_WARNING",
	"LAST_MIN_HAS_61",
	"LAST_MIN_HAS_59",
	"ALARM"
    };

    //
    // NTP versions
    public final static byte NTP_V1 = 1;
    public final static byte NTP_V2 = 2;
    public final static byte NTP_V3 = 3;
    public final static byte NTP_V4 = 4;

    /**
     * Starts with an NTP_V0 entry so a version value is its own index; for example NTP_V3 (3) maps
     * to "NTP_V3".
     */
    public final static String[] VERSION_STRING = {
	"NTP_V0",
	"NTP_V1",
	"NTP_V2",
	"NTP_V3",
	"NTP_V4"
    };

    //
    // Mode
    public final static byte MODE_RESERVED          = 0;
    public final static byte MODE_SYMMETRIC_ACTIVE  = 1;
    public final static byte MODE_SYMMETRIC_PASSIVE = 2;
    public final static byte MODE_CLIENT            = 3;
    public final static byte MODE_SERVER            = 4;
    public final static byte MODE_BROADCAST         = 5;
    public final static byte MODE_RESERVED_NTP      = 6;
    public final static byte MODE_RESERVED_PRIVATE  = 7;

    /**
     * Entry order matches the mode values 0 to 7, so the mode byte indexes the table directly.
     */
    public final static String[] MODE_STRING = {
	"RESERVED",
	"SYMMETRIC_ACTIVE",
	"SYMMETRIC_PASSIVE",
	"CLIENT",
	"SERVER",
	"BROADCAST",
	"RESERVED_NTP",
	"RESERVED_PRIVATE"
    };

    //
    // Default stratum value
    public final static byte STRATUM_DEFAULT = 15;


    /** Default (empty) message */
    public SntpMessage() {
	// The leap indicator starts as alarm, which in SNTP marks the clock as not synchronized.
	leapIndicator       = SntpMessage.LI_ALARM;
	version             = SntpMessage.NTP_V3;
	mode                = SntpMessage.MODE_CLIENT;
	stratum             = SntpMessage.STRATUM_DEFAULT;
	poll                = (byte)0;
	precision           = (byte)0;
	rootDelay           = 0;
	rootDispersion      = 0;
	referenceId         = 0;
	referenceTimestamp  = (long)0;
	originateTimestamp  = (long)0;
	receiveTimestamp    = (long)0;
	transmitTimestamp   = (long)0;
	keyIdentifier       = 0;
	messageDigest       = null;
    }

    /**
     * Stores each argument unchecked; out-of-range codes are kept and only show up as ??? when
     * printed. The digest array is kept by reference.
     */
    public SntpMessage(byte leapIndicator,
		       byte version,
		       byte mode,
		       byte stratum,
		       byte poll,
		       byte precision,
		       int rootDelay,
		       int rootDispersion,
		       int referenceId,
		       long referenceTimestamp,
		       long originateTimestamp,
		       long receiveTimestamp,
		       long transmitTimestamp,
		       int keyIdentifier,
		       byte[] messageDigest) {
	this.leapIndicator      = leapIndicator;
	this.version            = version;
	this.mode               = mode;
	this.stratum            = stratum;
	this.poll               = poll;
	this.precision          = precision;
	this.rootDelay          = rootDelay;
	this.rootDispersion     = rootDispersion;
	this.referenceId        = referenceId;
	this.referenceTimestamp = referenceTimestamp;
	this.originateTimestamp = originateTimestamp;
	this.receiveTimestamp   = receiveTimestamp;
	this.transmitTimestamp  = transmitTimestamp;
	this.keyIdentifier      = keyIdentifier;
	this.messageDigest      = messageDigest;
    }


    /** public attributes, so no getters/setters */
    public byte leapIndicator;
    public byte version;
    public byte mode;
    public byte stratum;
    public byte poll;
    public byte precision;
    public int rootDelay;
    public int rootDispersion;
    public int referenceId;
    public long referenceTimestamp;
    public long originateTimestamp;
    public long receiveTimestamp;
    public long transmitTimestamp;
    public int keyIdentifier;
    public byte[] messageDigest;

    /** Print out the contents of this object for debugging purposes */
    public void print(PrintStream printstream) {
	// The last argument to printEnum is the code that maps to the table's first entry; all three
	// tables start at code 0.
	printEnum(printstream, "leapIndicator", leapIndicator, LI_STRING,
		  LI_NO_WARNING);
	printstream.print(" ");
	printEnum(printstream, "version", version, VERSION_STRING,
		  0);
	printstream.print(" ");
	printEnum(printstream, "mode", mode, MODE_STRING,
		  MODE_RESERVED);
	printstream.println();
	printByte(printstream, "stratum", stratum);
	printstream.print(" ");
	printByte(printstream, "poll", poll);
	printstream.print(" ");
	printInt(printstream, "precision", precision);
	printstream.print(" ");
	// rootDelay, rootDispersion, keyIdentifier and messageDigest are not part of this dump.
	printInt(printstream, "referenceId", referenceId);
	printstream.println();
	printTime(printstream, "referenceTimestamp", referenceTimestamp);
	printstream.print(" ");
	printTime(printstream, "originateTimestamp", originateTimestamp);
	printstream.print(" ");
	printTime(printstream, "receiveTimestamp", receiveTimestamp);
	printstream.print(" ");
	printTime(printstream, "transmitTimestamp", transmitTimestamp);
	printstream.println();
    }

    /**
     * Prints names[value - z] when value lies in z to z + names.length - 1, else the raw number
     * after ???. With z = 0 and MODE_STRING, mode 4 prints "mode: SERVER" and mode 9 prints "mode:
     * ??? (9)". Byte fields are sign-extended when widened, so a negative byte always takes the
     * ??? branch.
     */
    public void printEnum(PrintStream printstream,
			  String label, int value, String[] names, int z) {
	if (value >= z && value < names.length + z) {
	    printstream.print(label+": "+names[value - z]);
	} else {
	    printstream.print(label+": ??? ("+value+")");
	}
    }
    public void printByte(PrintStream printstream, String label, byte value) {
	printstream.print(label+": "+value);
    }
    public void printInt(PrintStream printstream, String label, int value) {
	printstream.print(label+": "+value);
    }
    /**
     * Prints the value twice: first its upper and lower 32 bits as unsigned integers joined by a
     * dot (in NTP format, seconds and fraction), then all 64 bits as one unsigned number. For
     * 0x0000000100000002 that gives "1.2" and then 4294967298.
     */
    public void printTime(PrintStream printstream, String label, long value) {
	long l;
	long r;
	// Masking after the shift drops the sign bits that the arithmetic shift copies in, so a
	// timestamp with the top bit set still prints a positive upper part.
	l = 0xffffFFFFL & (value >> 32);
	r = 0xffffFFFFL & value;
	printstream.print(label+": "+l+"."+r+" ");
	// Long.toUnsignedString keeps values at or above 2^63 from printing as negative.
	printstream.print(label+": "+Long.toUnsignedString(value));
    }
}
