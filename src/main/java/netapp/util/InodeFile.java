package netapp.util;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
A wrapper class to access the fields in the inode file.

Use of this class: Create the object specifying a volume name and a
snapshot name. To read the file, call readNext to position at the next
record, then look at the fields of the current record.
*/

public class InodeFile {
    
    /**
     * Compared with the type byte at _off_type; 0 marks a free slot.
     */
    public static final int WAFL_TYPE_UNUSED      = 0;
    public static final int WAFL_TYPE_REGULAR     = 1;
    public static final int WAFL_TYPE_DIRECTORY   = 2;
    public static final int WAFL_TYPE_BLOCK_DEV   = 3;
    public static final int WAFL_TYPE_CHAR_DEV    = 4;
    public static final int WAFL_TYPE_SYMLINK     = 5;
    public static final int WAFL_TYPE_SOCKET      = 6;
    public static final int WAFL_TYPE_FIFO        = 7;
    public static final int WAFL_TYPE_ZOMBIE      = 8;
    public static final int WAFL_TYPE_TRANSIENT   = 9;
    public static final int WAFL_TYPE_EXT         = 10;
    public static final int WAFL_TYPE_EXT_SHARED  = 11;

                                // Fileids 0..95 are internal ONTAP metafiles
    public static final int FIRST_NONMETA_FILEID = 96; 
    
    /**
     * Read when a file is opened, so changes affect only files opened later; 80*1024 bytes hold
     * 640 records.
     */
    static public int BUFSIZE = 80*1024;       // The default buffer size. 
                                // Each read is 128 bytes

    // -------------------------------------------------------------------------
    // Class-wide constants etc 
    // -------------------------------------------------------------------------

    // Absolute offset from beginning of each inode

    static final int _struct_size       = 128;      // Size of one inode record

    /**
     * All offsets are relative to the start of a 128-byte record in _buff and must stay below
     * _struct_size.
     */
    static final int _off_tid              =   0;

    static final int _off_type             =   1;      
    static final int _off_perm             =   2;      // permission. 
    static final int _off_flags            =   4;      
    static final int _off_nlink            =   6;
    static final int _off_uid              =   8;      // user id
    static final int _off_gid              =  12;      // group id
    
    static final int _off_size             =  16;      
    static final int _off_spare_size       =  20;      // Other half of the 64-bit size
    static final int _off_blk_cnt          =  24;
    static final int _off_generation       =  28;
    /**
     * Each time takes 8 bytes: seconds in the first word, a sub-second count in the next.
     */
    static final int _off_atime            =  32;      // access time 
    static final int _off_mtime            =  40;      // modified time 
    static final int _off_ctime            =  48;      // change time
    static final int _off_crtime           =  56;
    static final int _off_xinode           =  60;
    static final int _off_rdev             =  64;
    static final int _off_vol_blockno      =  64;

    static final int _off_data              =  64;      // Where the file data starts
    
    InputStream _fin;
    byte _buff[];               // Holds the current record; each read goes back to the same place
    BufferedInputStream _bin;             // Buffers the record reads
    boolean _bigendian;         // Whether the records are stored highest byte first
      
    public InodeFile(String volume, String snapshot) 
        throws FileNotFoundException
    {
        // For volume "vol0" and snapshot "hourly.0" this opens
        // /vol/vol0/.snapshot/hourly.0/inofile, with byte order from ONTAP.isNativeBigEndian().
        this("/vol/" + volume + "/.snapshot/" + snapshot + "/inofile", ONTAP.isNativeBigEndian());
    }
    
    public InodeFile(String fullFileName, boolean bigEndian) 
        throws FileNotFoundException
    {
        _fin = new FileInputStream(fullFileName);
        _buff = new byte[_struct_size];
        // Closing _bin also closes _fin.
        _bin = new BufferedInputStream(_fin,BUFSIZE);
        _bigendian = bigEndian;
    }
    
    //  ---------------------------------------------------------------------------
    //  Stuff to loop on the records. 
    //  ---------------------------------------------------------------------------
    
                                // Read the next inode record
    public void readNext() 
        throws EOFException, IOException
    {
        // Each read overwrites _buff from index 0, so the field getters always see the latest
        // record; read returns -1 at end of stream, which becomes EOFException.
        int nb =  _bin.read(_buff, 0, _struct_size );   
        if (nb <= 0) throw new EOFException();
    }

                                // Close the inode file
    public void close()
        throws IOException
    {
        _bin.close();
    }

    public boolean currentIsUsed() 
    {  
        if (_buff[_off_type] == WAFL_TYPE_UNUSED )
            return false;
        else
            return true;
    }  

    // The Fields.

    public int           currentTid      () { return uchar(_off_tid);        }    
    public int           currentType     () { return uchar(_off_type);       }
    public int           currentPerm     () { return uint2(_off_perm);      }
    public int           currentFlags    () { return uint2(_off_flags);      }
    public int           currentNlink    () { return uint2(_off_nlink);      }
    /**
     * Unsigned 32-bit values come back as long, so 0xFFFFFFFF reads as 4294967295 rather than -1.
     */
    public long          currentUid      () { return uint4(_off_uid);        }
    public long          currentGid      () { return uint4(_off_gid);        }

    public long          currentSize     () { return uint8(_off_size, _off_spare_size);   } 
    public long          currentBlkcnt   () { return uint4(_off_blk_cnt);    }     
    public long          currentGen      () { return uint4(_off_generation); }  
    
    public long          currentAtime_milliseconds   () { return wafltime_milliseconds(_off_atime);   }
    public long          currentMtime_milliseconds   () { return wafltime_milliseconds(_off_mtime);   }
    public long          currentCtime_milliseconds   () { return wafltime_milliseconds(_off_ctime);   }
    public long          currentCrtime_milliseconds  () { return wafltime_milliseconds(_off_crtime);  }

    public long          currentAtime_seconds         () { return wafltime_seconds(_off_atime);   }
    public long          currentMtime_seconds         () { return wafltime_seconds(_off_mtime);   }
    public long          currentCtime_seconds         () { return wafltime_seconds(_off_ctime);   }
    public long          currentCrtime_seconds        () { return wafltime_seconds(_off_crtime);  }
    
    public long          currentXinode   () { return uint4(_off_xinode);     }     

    //  ---------------------------------------------------------------------------
    //  Low level helpers 
    //  ---------------------------------------------------------------------------
    
    private int uchar(int offset) {
        return _buff[offset]&0xFF;
    }

    private long wafltime_seconds(int offset) {
        return uint4(offset);
    }

    private long wafltime_milliseconds(int offset) {
        // The second word is divided by 1000 before it is added, so 2 seconds and 500000 gives
        // 2500 milliseconds.
        return (long)1000*(uint4(offset)) + uint4(offset+4)/1000;
    }

    private long uint8(int offset1, int offset2) {
        long v1 = uint4(offset1);
        long v2 = uint4(offset2);
        long val;
        if (_bigendian) {
            val = (v1<<32)|v2;
        }
        else {
            // Little-endian keeps the low word first, at _off_size; big-endian keeps the high word
            // there.
            val = (v2<<32)|v1;
        }
        return val;
    }

    private long uint4(int offset) {
        long val;
        if (_bigendian) {
            // Bytes 01 02 03 04 give 0x01020304 here and 0x04030201 in the little-endian branch.
            val = ((((long) (_buff[offset++]&0xFF) <<8) + (_buff[offset++]&0xFF) <<8) + (_buff[offset++]&0xFF) <<8) + (_buff[offset++]&0xFF);
        }
        else {
            offset+= 4;
            val = ((((long) (_buff[--offset]&0xFF) <<8) + (_buff[--offset]&0xFF) <<8) + (_buff[--offset]&0xFF) <<8) + (_buff[--offset]&0xFF);
        }
        return val;
    }

    private int uint2(int offset) {
        int val;
        if (_bigendian) {
            val =  ((_buff[offset++]&0xFF) <<8) + (_buff[offset++]&0xFF);
        }
        else {
            offset+= 2;
            // The bytes are read backwards, so bytes 34 12 give 0x1234.
            val =  ((_buff[--offset]&0xFF) <<8) + (_buff[--offset]&0xFF);
        }
        return val;
    }    

}
