/*
 * Loads classes only from jar files named in a colon-separated path, after checking each jar
 * against a fixed DSA public key. loadClass tries already-loaded classes first, then system
 * classes, then LoadLocal. LoadLocal walks the path and calls verify on each jar. It returns class
 * bytes only when their SHA digest matches the one recorded during verification. verify reads
 * NETAPP.SF and NETAPP.DSA and fills sfEntries through parseSF. checkMF then checks every manifest
 * entry and its SF section digest, and the DSA signature over the SF is checked last.
 */
package netapp.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import sun.net.www.MessageHeader;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.SignerInfo;

public class SignedLoader extends ClassLoader {

	/**
	 * Jar paths that passed verify; only presence matters, so a verified jar skips every later
	 * check.
	 */
	private Hashtable verified=new Hashtable();
	/**
	 * Name to base64 SHA-Digest from the last parsed SF; parseSF rewrites it and checkMF reads it,
	 * so they must run in that order for each jar.
	 */
	private Hashtable sfEntries=new Hashtable();;
	// Per jar: entry name -> SHA digest listed in its verified manifest
	private Hashtable mfDigests=new Hashtable();
	private String app_path;
	/**
	 * One-element signer array attached to every class defined here; its slot is never filled in
	 * this class.
	 */
	Object[] NetappSigners=new Object[1];
	// DER-encoded DSA public key expected on the signing certificate (placeholder)
	private static byte[] PK=new byte[241];
		

			  
	/**
	 * Tokens of path not ending in .jar are ignored, and a null path makes every local load fail.
	 */
	public SignedLoader(String path) {
		app_path=path;
	}

	
	// This bit gets called by the default loadClass 
	
	protected Class loadClass(String name, boolean resolve)
	throws ClassNotFoundException {
		// First check if it's already been loaded
		Class result=findLoadedClass(name);
		if (result!=null) {
			return result;
		}
		// Next, check if it is a system-class
		try {
			// findSystemClass throws instead of returning null, so the swallowed exception leaves
			// result null and control falls through to the jars.
			result = findSystemClass(name);
		}
		catch (ClassNotFoundException e){}
		if (result != null) {
			return result;
		}
		try {
			byte[] data = LoadLocal(name);
			result=defineClass(data,0,data.length);
			if (resolve) resolveClass(result);
			setSigners(result,NetappSigners);
			return result;
		}
		catch (ClassNotFoundException e){}
		// Reached when no verified jar holds a copy whose digest matches the manifest.
		throw new ClassNotFoundException(name);
	}



	/**
	 * Parse in SF file, and store list of expected Digests
	 */

	private void parseSF(byte[] data) {
		// Cleared so a previous jar's entries cannot satisfy this jar; a parse error keeps the
		// sections read before it.
		sfEntries.clear();
		try {
			Enumeration e=sections(data);
			while (e.hasMoreElements()) {
				MessageHeader entry=(MessageHeader)e.nextElement();
				String name=entry.findValue("Name");
				if (name!=null) {
					String sha=entry.findValue("SHA-Digest");
					if (sha!=null) sfEntries.put(name,sha);
				}
			}
		}
		catch (Exception e) {}
	}

	/**
	 * Split a manifest or SF file into its sections, one MessageHeader each
	 */

	private Enumeration sections(byte[] data) throws java.io.IOException {
		Vector v=new Vector();
		ByteArrayInputStream in=new ByteArrayInputStream(data);
		while (in.available()>0) {
			MessageHeader entry=new MessageHeader(in);
			// Blocks with no first key, such as trailing blank lines, are dropped.
			if (entry.getKey(0)!=null) v.addElement(entry);
		}
		return v.elements();
	}

	/**
	 * Verify MANIFEST.MF
	 */

	private boolean checkMF(ZipFile zf) {
		try {
			byte[] data;
			DataInputStream dis;
			// Verify all files in MANIFEST.MF against their digests
			ZipEntry ze=zf.getEntry("META-INF/MANIFEST.MF");
			if (ze==null) return false;
			// getSize can be -1 when unknown; the resulting exception is caught below and the jar
			// is rejected.
			data=new byte[(int) ze.getSize()];
			dis=new DataInputStream(zf.getInputStream(ze));
			dis.readFully(data);
			dis.close();
			Enumeration e=sections(data);
			java.util.Base64.Decoder b64=java.util.Base64.getMimeDecoder();
			MessageDigest sha=MessageDigest.getInstance("SHA");
			Hashtable digests=new Hashtable();
			while (e.hasMoreElements()) {
				MessageHeader entry=(MessageHeader)e.nextElement();
				String name=entry.findValue("Name");
				// Sections without a Name, such as the main section, are not checked.
				if (name!=null) {
					String shaval=entry.findValue("SHA-Digest");
					ze=zf.getEntry(name);
					if (ze==null) return false;
					data=new byte[(int) ze.getSize()];
					dis=new DataInputStream(zf.getInputStream(ze));
					dis.readFully(data);
					dis.close();
					// check sha checksum of entry
					byte[] dbuf=sha.digest(data);
					// A missing SHA-Digest makes decode throw, which the catch turns into
					// rejection.
					if (!MessageDigest.isEqual(dbuf,b64.decode(shaval))) return false;
					// Kept so LoadLocal can recheck class bytes without rereading the manifest.
					digests.put(name,dbuf);
					// make sure checksum in SF matches actual value
					shaval=(String)sfEntries.get(name);
					// Every named manifest entry must also be listed in the SF.
					if (shaval==null) return false;
					// Digest the manifest section as printed
					ByteArrayOutputStream bo=new ByteArrayOutputStream();
					PrintStream ps=new PrintStream(bo);
					entry.print(ps);
					// The section is hashed as re-printed by MessageHeader, not as its raw bytes
					// in the jar.
					dbuf=sha.digest(bo.toByteArray());
					if (!MessageDigest.isEqual(b64.decode(shaval),dbuf)) return false;
				}
			}
			// Stored only after every section has passed.
			mfDigests.put(zf.getName(),digests);
		}
		catch (Exception e) {
			return false;
		}
		return true;
	}



	private boolean verify(String jarfile) {
		if (verified.get(jarfile)!=null) {
			return true;
		}
		ZipFile zf=null;
		try {
			boolean ret;
			zf=new ZipFile(jarfile);
			ZipEntry ze=zf.getEntry("META-INF/NETAPP.SF");
			ZipEntry dsa=zf.getEntry("META-INF/NETAPP.DSA");
			if (ze==null || dsa==null) return false;
			zf.getInputStream(dsa);
			DataInputStream dis=new DataInputStream(zf.getInputStream(dsa));
			byte[] data = new byte[(int)dsa.getSize()];
			dis.readFully(data);
			dis.close();
			dis=new DataInputStream(zf.getInputStream(ze));
			byte[] sf = new byte[(int)ze.getSize()];
			dis.readFully(sf);
			dis.close();
			// Must precede checkMF, which reads sfEntries.
			parseSF(sf);
			if (!checkMF(zf)) return false;
			PKCS7 pk7 = new PKCS7(data);
			X509Certificate[] certs = pk7.getCertificates();
			SignerInfo[] si=pk7.getSignerInfos();
			// Exactly one certificate and one signer are accepted.
			if (certs.length!=1 || si.length!=1) return false;
			String DSA="SHA1withDSA";
			// Make sure they're using expected digest algorithm
			if (!DSA.equals(certs[0].getSigAlgName())) return false;
			// Make sure Public key matches ours
			if (!PKvalid(certs[0].getPublicKey().getEncoded())) return false;
			Signature sig=Signature.getInstance(DSA);
			sig.initVerify(certs[0].getPublicKey());
			// The signature covers the raw SF bytes, which in turn vouch for the manifest
			// sections.
			sig.update(sf);
			ret=sig.verify(si[0].getEncryptedDigest());
			// Only successes are cached; a failing jar is rechecked on every lookup.
			if (ret) verified.put(jarfile,jarfile);
			return ret;
		}
		catch (Exception e) {
			return false;
		}
		finally { 
			if (zf!=null) {
				try {
					zf.close();
				}
				catch (Exception e) {}
			}
		}
	}




	private byte[] LoadLocal(String classname)
	throws ClassNotFoundException {
		if (app_path==null) throw new ClassNotFoundException();
		String name=classname.replace('.','/');
		StringTokenizer st=new StringTokenizer(app_path,":");
		while (st.hasMoreTokens()) {
			String path=st.nextToken();
			if (!path.endsWith(".jar")) continue;
			// A successful verify also leaves this jar's manifest digests in mfDigests.
			if (!verify(path)) continue;
			ZipFile zf=null;
			try {
				zf=new ZipFile(path);
				ZipEntry ze=zf.getEntry(name+".class");
				// continue inside try still runs finally, so the zip is closed.
				if (ze==null) continue;
				InputStream is=zf.getInputStream(ze);
				byte[] data = new byte[(int) ze.getSize()];
				new DataInputStream(is).readFully(data);
				// Only hand out classes whose bytes match the signed manifest
				Hashtable digests=(Hashtable)mfDigests.get(path);
				byte[] expected=(digests==null) ? null : (byte[])digests.get(name+".class");
				// A class absent from the manifest is refused even in a signed jar.
				if (expected==null) continue;
				if (!MessageDigest.isEqual(expected,MessageDigest.getInstance("SHA").digest(data))) continue;
				return data;
			} 
			catch (Exception e) {} 
			finally { 
				if (zf!=null) {
					try {
						zf.close();
					}
					catch (Exception e) {}
				}
			}
		}
		throw new ClassNotFoundException();
	}



	/**
	 * Test method for loading local class into memory
	 */


	public static void main(String argv[]) {
		// argv[0] is the search path; LoadLocal is called directly, bypassing loadClass.
		SignedLoader cl=new SignedLoader(argv[0]);
		try {
			cl.LoadLocal("Testme");
		}
		catch (Exception e) {
			System.err.println("Hello? "+e);
			e.printStackTrace();
		}
		System.err.println("Cool");
	}




	/**
	 * True only when input has PK's length and every byte matches.
	 */
	private boolean PKvalid(byte[] input) {
		if (input.length!=PK.length) {
			return false;
		}
		for (int i=0;i<input.length;i++) {
			if (input[i]!=PK[i]) return false;
		}
		return true;
	}





}
