/*
 * Plain holder of per-file restore details that is passed through to a dumplet's recover call.
 */
package netapp.daemons.ndmpd;

public class NdmpdFileInfo {
    public String originalFilename;
    public String destinationPath;
    public String newFilename;
    public String otherFilename;
    public long node;
    public long fhInfo;
}
