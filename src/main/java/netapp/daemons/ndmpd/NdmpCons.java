/*
 * Collects the NDMP protocol constants used by the daemon: message kinds, error codes with a
 * parallel table of their names, message numbers grouped by interface, enum values and bit flags
 * for protocol fields, and server defaults such as port, address types and versions. Several v2
 * and v3 names share one value, so which meaning applies depends on the protocol version in use.
 * Three static helpers split a long into two 32-bit ints and join them back.
 */
package netapp.daemons.ndmpd;

/**
 * Every member is static and has no access modifier, so only classes in this package can reach
 * them.
 */
public class NdmpCons 
{

  //---------------------------
  // ndmp_message constants
  //---------------------------
  static final int NDMP_MESSAGE_REQUEST = 0;
  /**
   * Message type values: a request is 0 and its reply is 1.
   */
  static final int NDMP_MESSAGE_REPLY = 1;

  //---------------------------
  // ndmp_error constants
  //---------------------------
  static final int NDMP_NO_ERR = 0;
  /**
   * Error codes run from 0 to 23 with no gaps, and each value is also the index of its name in
   * ErrStrings.
   */
  static final int NDMP_NOT_SUPPORTED_ERR = 1;
  static final int NDMP_DEVICE_BUSY_ERR = 2;
  static final int NDMP_DEVICE_OPENED_ERR = 3;
  static final int NDMP_NOT_AUTHORIZED_ERR = 4;
  static final int NDMP_PERMISSION_ERR = 5;
  static final int NDMP_DEV_NOT_OPEN_ERR = 6;
  static final int NDMP_IO_ERR = 7;
  static final int NDMP_TIMEOUT_ERR = 8;
  static final int NDMP_ILLEGAL_ARGS_ERR = 9;
  static final int NDMP_NO_TAPE_LOADED_ERR = 10;
  static final int NDMP_WRITE_PROTECT_ERR = 11;
  static final int NDMP_EOF_ERR = 12;
  static final int NDMP_EOM_ERR = 13;
  static final int NDMP_FILE_NOT_FOUND_ERR = 14;
  static final int NDMP_BAD_FILE_ERR = 15;
  static final int NDMP_NO_DEVICE_ERR = 16;
  static final int NDMP_NO_BUS_ERR = 17;
  static final int NDMP_XDR_DECODE_ERR = 18;
  static final int NDMP_ILLEGAL_STATE_ERR = 19;
  static final int NDMP_UNDEFINED_ERR = 20;
  static final int NDMP_XDR_ENCODE_ERR = 21;
  static final int NDMP_NO_MEM_ERR = 22;
  static final int NDMP_CONNECT_ERR = 23;

  /**
   * ErrStrings[code] gives the name of an error code. For example, ErrStrings[NDMP_IO_ERR] is
   * index 7, "NDMP_IO_ERR". The order must match the codes above. A negative code, or one above
   * 23, throws ArrayIndexOutOfBoundsException. A new code needs its string at the same position.
   */
  static final String ErrStrings[] = {
    "NDMP_NO_ERR",
    "NDMP_NOT_SUPPORTED_ERR",
    "NDMP_DEVICE_BUSY_ERR",
    "NDMP_DEVICE_OPENED_ERR",
    "NDMP_NOT_AUTHORIZED_ERR",
    "NDMP_PERMISSION_ERR",
    "NDMP_DEV_NOT_OPEN_ERR",
    "NDMP_IO_ERR",
    "NDMP_TIMEOUT_ERR",
    "NDMP_ILLEGAL_ARGS_ERR",
    "NDMP_NO_TAPE_LOADED_ERR",
    "NDMP_WRITE_PROTECT_ERR",
    "NDMP_EOF_ERR",
    "NDMP_EOM_ERR",
    "NDMP_FILE_NOT_FOUND_ERR",
    "NDMP_BAD_FILE_ERR",
    "NDMP_NO_DEVICE_ERR",
    "NDMP_NO_BUS_ERR",
    "NDMP_XDR_DECODE_ERR",
    "NDMP_ILLEGAL_STATE_ERR",
    "NDMP_UNDEFINED_ERR",
    "NDMP_XDR_ENCODE_ERR",
    "NDMP_NO_MEM_ERR",
    "NDMP_CONNECT_ERR"
  };
  //---------------------------
  // ndmp_version: v1
  //---------------------------
  // no definitions
  // ---------------------------
  // ndmp_version: v2, v3
  // ---------------------------
  static final int NDMP_CONNECT_OPEN = 0x900;
  /**
   * The high byte of a message number groups the interface: 0x9xx is connect, 0x1xx config, 0x2xx
   * SCSI, 0x3xx tape, 0x4xx data, and so on. The v2 and v3 names here both equal 0x901, so a
   * switch over message numbers can use only one of them as a case label.
   */
  static final int NDMP_CONNECT_CLIENT_AUTH = 0x901; //v2
  static final int NDMP_CONNECT_AUTH = 0x901; // v3
  static final int NDMP_CONNECT_CLOSE = 0x902;
  static final int NDMP_CONNECT_SERVER_AUTH = 0x903; //v3

  static final int NDMP_CONFIG_GET_HOST_INFO = 0x100;
  static final int NDMP_CONFIG_GET_BUTYPE_ATTR = 0x101;
  static final int NDMP_CONFIG_GET_CONNECTION_TYPE = 0x102;
  /**
   * Shares 0x102 with the v2 connection-type name above, so the version decides which request a
   * 0x102 message is.
   */
  static final int NDMP_CONFIG_GET_MOVER_TYPE = 0x102; //v3
  static final int NDMP_CONFIG_GET_AUTH_TYPE_ATTR = 0x103;
  static final int NDMP_CONFIG_GET_BUTYPE_INFO = 0x104;
  static final int NDMP_CONFIG_GET_FS_INFO = 0x105;
  static final int NDMP_CONFIG_GET_TAPE_INFO = 0x106;
  static final int NDMP_CONFIG_GET_SCSI_INFO = 0x107;
  static final int NDMP_CONFIG_GET_SERVER_INFO = 0x108;

  static final int NDMP_SCSI_OPEN = 0x200;
  static final int NDMP_SCSI_CLOSE = 0x201;
  static final int NDMP_SCSI_GET_STATE = 0x202;
  static final int NDMP_SCSI_SET_TARGET = 0x203;
  static final int NDMP_SCSI_RESET_DEVICE = 0x204;
  static final int NDMP_SCSI_RESET_BUS = 0x205;
  static final int NDMP_SCSI_EXECUTE_CDB = 0x206;

  static final int NDMP_TAPE_OPEN = 0x300;
  static final int NDMP_TAPE_CLOSE = 0x301;
  static final int NDMP_TAPE_GET_STATE = 0x302;
  static final int NDMP_TAPE_MTIO = 0x303;
  static final int NDMP_TAPE_WRITE = 0x304;
  static final int NDMP_TAPE_READ = 0x305;
  static final int NDMP_TAPE_RESVD1 = 0x306;
  /**
   * Equal to NDMP_TAPE_RESVD1 (0x306): the slot reserved in v2 carries the record-size request in
   * v3.
   */
  static final int NDMP_TAPE_SET_RECORD_SIZE = 0x306; //v3
  static final int NDMP_TAPE_EXECUTE_CDB = 0x307;

  static final int NDMP_DATA_GET_STATE = 0x400;
  static final int NDMP_DATA_START_BACKUP = 0x401;
  static final int NDMP_DATA_START_RECOVER = 0x402;
  static final int NDMP_DATA_ABORT = 0x403;
  static final int NDMP_DATA_GET_ENV = 0x404;
  /**
   * The two reserved numbers hold 0x405 and 0x406, so STOP starts at 0x407.
   */
  static final int NDMP_DATA_RESVD1 = 0x405;
  static final int NDMP_DATA_RESVD2 = 0x406;
  static final int NDMP_DATA_STOP = 0x407;
  static final int NDMP_DATA_CONTINUE = 0x408;
  static final int NDMP_DATA_LISTEN = 0x409;
  static final int NDMP_DATA_CONNECT = 0x40a;

  static final int NDMP_NOTIFY_PAUSED = 0x500;
  static final int NDMP_NOTIFY_DATA_HALTED = 0x501;
  static final int NDMP_NOTIFY_CONNECTED = 0x502;
  static final int NDMP_NOTIFY_MOVER_HALTED = 0x503; //v3
  static final int NDMP_NOTIFY_MOVER_PAUSED = 0x504; //v3
  static final int NDMP_NOTIFY_DATA_READ = 0x505; //v3

  static final int NDMP_LOG_LOG = 0x600;
  static final int NDMP_LOG_DEBUG = 0x601;
  /**
   * Written in decimal: 1538 is 0x602 and 1539 is 0x603, continuing the log group after 0x601.
   */
  static final int NDMP_LOG_FILE     = 1538;
  static final int NDMP_LOG_MESSAGE  = 1539;

  /**
   * File history uses 0x7xx: the Unix-specific messages take 0x700 to 0x702, and the generic v3
   * ones take 0x703 to 0x705.
   */
  static final int NDMP_FH_ADD_UNIX_PATH = 0x700;
  static final int NDMP_FH_ADD_UNIX_DIR = 0x701;
  static final int NDMP_FH_ADD_UNIX_NODE = 0x702;
  static final int NDMP_FH_ADD_FILE = 0x703; //v3
  static final int NDMP_FH_ADD_DIR = 0x704; //v3
  static final int NDMP_FH_ADD_NODE = 0x705; //v3

  /**
   * The mover interface (0xa00 to 0xa09) is defined only for v3.
   */
  static final int NDMP_MOVER_GET_STATE = 0xa00; //v3
  static final int NDMP_MOVER_LISTEN = 0xa01; //v3
  static final int NDMP_MOVER_CONTINUE = 0xa02; //v3
  static final int NDMP_MOVER_ABORT = 0xa03; //v3
  static final int NDMP_MOVER_STOP = 0xa04; //v3
  static final int NDMP_MOVER_SET_WINDOW = 0xa05; //v3
  static final int NDMP_MOVER_READ = 0xa06; //v3
  static final int NDMP_MOVER_CLOSE = 0xa07; //v3
  static final int NDMP_MOVER_SET_RECORD_SIZE = 0xa08; //v3
  static final int NDMP_MOVER_CONNECT = 0xa09; //v3


  static final int NDMP_VENDORS_BASE = 0xf000; // 61440, v2
  static final int NDMP_RESERVED = 0xff00; // 65280, v2


  //---------------------------
  // ndmp_h_connect_reply
  //---------------------------
  static final int NDMP_CONNECTED = 0;
  /**
   * Possible replies to a connection attempt: accepted, server shutting down, or refused.
   */
  static final int NDMP_SHUTDOWN = 1;
  static final int NDMP_REFUSED = 2;

  //---------------------------
  // ndmp_auth_attr
  //---------------------------
  static final int NDMP_AUTH_NONE = 0;
  static final int NDMP_AUTH_TEXT = 1;
  static final int NDMP_AUTH_MD5 = 2;

  /**
   * Length of an MD5 digest (16 bytes), paired with NDMP_AUTH_MD5.
   */
  static final int NDMP_AUTH_DIGEST_LEN = 16;

  //---------------------------
  // ndmp_butype_attrs
  //---------------------------
  // Flags for butype_attr only
  static final int NDMP_NO_BACKUP_FILELIST = 0x1;
  /**
   * Each flag is a single bit, so they combine with OR and are tested with AND. For example, 0x1 |
   * 0x4 = 0x5 marks no file list for either backup or recover.
   */
  static final int NDMP_NO_BACKUP_FHINFO = 0x2;	// File history info
  static final int NDMP_NO_RECOVER_FILELIST = 0x4;
  static final int NDMP_NO_RECOVER_FHINFO = 0x8;	// File history info
  static final int NDMP_NO_RECOVER_RESVD = 0x10;
  static final int NDMP_NO_RECOVER_INC_ONLY = 0x20;

  //---------------------------
  // ndmp_butype_info
  //---------------------------
  // Backup type capability flags
  static final int NDMP_BUTYPE_BACKUP_FILE_HISTORY = 0x1; // time info saved
  /**
   * Nine single-bit capability flags from 0x1 to 0x100. For example, 0x180 sets both UTF-8 bits.
   */
  static final int NDMP_BUTYPE_BACKUP_FILELIST = 0x2; // can store specified
  static final int NDMP_BUTYPE_RECOVER_FILELIST = 0x4; // files in backup image
  static final int NDMP_BUTYPE_BACKUP_DIRECT = 0x8; // direct access
  static final int NDMP_BUTYPE_RECOVER_DIRECT = 0x10; // recovery
  static final int NDMP_BUTYPE_BACKUP_INCREMENTAL = 0x20; // support
  static final int NDMP_BUTYPE_RECOVER_INCREMENTAL = 0x40; // incremental
  static final int NDMP_BUTYPE_BACKUP_UTF8 = 0x80; // UTF-8 filenames
  static final int NDMP_BUTYPE_RECOVER_UTF8 = 0x100; // UTF-8 filenames

  //---------------------------
  // ndmp_fs_info
  //---------------------------
  static final int NDMP_FS_INFO_TOTAL_SIZE_INVALID = 0x1;
  /**
   * A set bit marks the matching size or inode count as not valid.
   */
  static final int NDMP_FS_INFO_USED_SIZE_INVALID = 0x2;
  static final int NDMP_FS_INFO_AVAIL_SIZE_INVALID = 0x4;
  static final int NDMP_FS_INFO_TOTAL_INODES_INVALID = 0x8;
  static final int NDMP_FS_INFO_USED_INODES_INVALID = 0x10;

  //---------------------------
  // ndmp_tape_info
  //---------------------------
  static final int NDMP_TAPE_ATTR_REWIND = 0x1;
  static final int NDMP_TAPE_ATTR_UNLOAD = 0x2;

  //---------------------------
  // ndmp_data_state_enum
  //---------------------------
  // NDMP v3
  static final int NDMP_DATA_STATE_IDLE = 0;
  /**
   * These are v3 state numbers. The v2 constants below reuse 2 for paused where v3 uses 2 for
   * halted, so a state must be decoded with the version in use.
   */
  static final int NDMP_DATA_STATE_ACTIVE = 1;
  static final int NDMP_DATA_STATE_HALTED = 2;
  static final int NDMP_DATA_STATE_LISTEN = 3;
  static final int NDMP_DATA_STATE_CONNECTED = 4;
  
  // NDMP v2
  static final int NDMP_DATA_STATE_PAUSED_v1 = 2;
  /**
   * 3 means halted in v2 but listen in v3.
   */
  static final int NDMP_DATA_STATE_HALTED_v1 = 3;

  /**
   * Bit flags saying which remaining-work estimate is present: bytes (0x1) or time (0x2).
   */
  static final int NDMP_DATA_STATE_EST_BYTES_REMAIN = 0x1;
  static final int NDMP_DATA_STATE_EST_TIME_REMAIN = 0x2;

  /**
   * Which operation the data side is running: none, backup or restore.
   */
  static final int NDMP_DATA_OP_NOACTION = 0;
  static final int NDMP_DATA_OP_BACKUP = 1;
  static final int NDMP_DATA_OP_RESTORE = 2;

  // NDMP V3
  static final int NDMP_DATA_HALT_NA = 0;
  /**
   * Reasons a v3 data operation halted. The v2 numbering below differs from 3 upward.
   */
  static final int NDMP_DATA_HALT_SUCCESSFUL = 1;
  static final int NDMP_DATA_HALT_ABORTED = 2;
  static final int NDMP_DATA_HALT_INTERNAL_ERROR = 3;
  static final int NDMP_DATA_HALT_CONNECT_ERROR = 4;

  // NDMP v2
  static final int NDMP_DATA_HALT_MEDIA_ERROR_v1 = 3;
  /**
   * In v2, 3 is a media error and 4 an internal error, while in v3 the same numbers mean internal
   * error and connect error.
   */
  static final int NDMP_DATA_HALT_INTERNAL_ERROR_v1 = 4;


  //---------------------------
  // ndmp_mover_state_enum  v3
  //---------------------------
  static final int NDMP_MOVER_STATE_IDLE = 0;
  /**
   * Mover states, numbered 0 to 4 as plain enum values rather than bits.
   */
  static final int NDMP_MOVER_STATE_LISTEN = 1;
  static final int NDMP_MOVER_STATE_ACTIVE = 2;
  static final int NDMP_MOVER_STATE_PAUSED = 3;
  static final int NDMP_MOVER_STATE_HALTED = 4;

  //---------------------------
  // ndmp_mover_pause_enum v3
  //---------------------------
  static final int NDMP_MOVER_PAUSE_NA = 0;
  /**
   * Why a v3 mover paused. 0 means no pause reason applies.
   */
  static final int NDMP_MOVER_PAUSE_EOM = 1;
  static final int NDMP_MOVER_PAUSE_EOF = 2;
  static final int NDMP_MOVER_PAUSE_SEEK = 3;
  static final int NDMP_MOVER_PAUSE_MEDIA_ERROR = 4;
  static final int NDMP_MOVER_PAUSE_EOW = 5;

  //---------------------------
  // ndmp_mover_halt_enum v3
  //---------------------------
  static final int NDMP_MOVER_HALT_NA = 0;
  /**
   * Why a v3 mover halted. 0 means no halt reason applies.
   */
  static final int NDMP_MOVER_HALT_CONNECTION_CLOSED = 1;
  static final int NDMP_MOVER_HALT_ABORTED = 2;
  static final int NDMP_MOVER_HALT_INTERNAL_ERROR = 3;
  static final int NDMP_MOVER_HALT_CONNECT_ERROR = 4;

  //---------------------------
  // ndmq_mover_mode_enum v3
  //---------------------------
  static final int NDMP_MOVER_MODE_READ = 0;
  /**
   * Direction the mover runs in: read, write or data.
   */
  static final int NDMP_MOVER_MODE_WRITE = 1;
  static final int NDMP_MOVER_MODE_DATA = 2;

  //-----------------------------
  // ndmp_addr_type v2, v3
  //-----------------------------
  static final int NDMP_ADDR_LOCAL = 0x0;
  /**
   * Address types are plain numbers, not bits. FC (0x2) is defined below, but NDMP_ADDR_TYPES_V3
   * lists only LOCAL, TCP and IPC.
   */
  static final int NDMP_ADDR_TCP = 0x1;
// Following are only v3
  static final int NDMP_ADDR_FC = 0x2;
  static final int NDMP_ADDR_IPC = 0x3;

  //---------------------------
  // ndmp_scsi_data_dir
  //---------------------------
  static final int NDMP_SCSI_DATA_IN = 1;
  /**
   * SCSI transfer direction: 1 is into the host and 2 is out to the device.
   */
  static final int NDMP_SCSI_DATA_OUT = 2;

  //---------------------------
  // ndmp_tape_mode
  //---------------------------
  static final int NDMP_TAPE_NOREWIND = 0x8; 
  static final int NDMP_TAPE_WR_PROT = 0x10; 
  static final int NDMP_TAPE_ERROR = 0x20; 
  static final int NDMP_TAPE_UNLOAD = 0x40; 
  /**
   * Read-only (0x0) and read-write (0x1) use the lowest bit, and the other mode flags are higher
   * bits. For example, read-write without rewind is 0x1 | 0x8 = 0x9.
   */
  static final int NDMP_TAPE_READ_MODE = 0x0; 
  static final int NDMP_TAPE_RDWR_MODE = 0x1; 

  //---------------------------
  // ndmp_tape_state_flags
  //---------------------------
  static final int NDMP_TAPE_STATE_NUM_INVALID = 0x1;
  /**
   * A set bit marks the matching tape state field as not valid. The bits run from 0x1 to 0x40.
   */
  static final int NDMP_TAPE_STATE_SOFT_ERRORS_INVALID = 0x2;
  static final int NDMP_TAPE_STATE_BLOCK_SIZE_INVALID = 0x4;
  static final int NDMP_TAPE_STATE_BLOCKNO_INVALID = 0x8;
  static final int NDMP_TAPE_STATE_TOTAL_SPACE_INVALID = 0x10;
  static final int NDMP_TAPE_STATE_SPACE_REMAIN_INVALID = 0x20;
  static final int NDMP_TAPE_STATE_PARTITION_INVALID = 0x40;

  /**
   * These repeat the tape mode values 0x8 to 0x40 and overlap the invalid bits (BLOCKNO_INVALID is
   * also 0x8), so they must be kept in a separate int from the invalid flags.
   */
  static final int NDMP_TAPE_STATE_NOREWIND = 0x8; 
  static final int NDMP_TAPE_STATE_WR_PROT = 0x10; 
  static final int NDMP_TAPE_STATE_ERROR = 0x20; 
  static final int NDMP_TAPE_STATE_UNLOAD = 0x40; 

  //---------------------------
  // ndmp_tape_mtio_op
  //---------------------------
  static final int NDMP_MTIO_FSF = 0;
  /**
   * Tape motion operations numbered 0 to 6. Each value is one operation, not a combinable flag.
   */
  static final int NDMP_MTIO_BSF = 1;
  static final int NDMP_MTIO_FSR = 2;
  static final int NDMP_MTIO_BSR = 3;
  static final int NDMP_MTIO_REW = 4;
  static final int NDMP_MTIO_EOF = 5;
  static final int NDMP_MTIO_OFF = 6;

  // 
  // NDMPd specific constants 
  //
  static final String NDMP_VENDOR_NAME = "Network Appliance";
  static final String NDMP_PRODUCT_NAME = "Network Appliance NDMP server";
  static final String NDMP_REVISION_NUMBER = "3.0";

  // Property names
  static final String NDMP_VERSION = "NDMP_VERSION";
  /**
   * Authentication types offered: text and MD5 only, without NDMP_AUTH_NONE.
   */
  static final int NDMP_AUTH_TYPES[] = { NDMP_AUTH_TEXT, NDMP_AUTH_MD5 };
  /**
   * A new int[1] holds one element, 0, which is NDMP_ADDR_LOCAL.
   */
  static final int NDMP_ADDR_TYPES_V1[] = new int[1];
  static final int NDMP_ADDR_TYPES_V2[] = { NDMP_ADDR_LOCAL, NDMP_ADDR_TCP };
  static final int NDMP_ADDR_TYPES_V3[] = { NDMP_ADDR_LOCAL, NDMP_ADDR_TCP, NDMP_ADDR_IPC };
  /**
   * TCP port the server listens on by default.
   */
  static final int NDMP_PORT_NUMBER = 10000;

  static final String NDMP_DEBUG_PATH = "/etc/";
  static final String NDMP_DUMPLETS_PATH = "/etc/java/ndmpd/";

  /**
   * Upper limit for a record size, 1024*1024 = 1048576. NDMP_RECORDSIZE_NOT_SET (0) marks that no
   * size has been chosen.
   */
  static final int NDMP_TAPE_RECORD_SIZE_MAX = 1024*1024;
  static final int NDMP_RECORDSIZE_NOT_SET = 0;
  /**
   * Version 2 is used unless another is negotiated. 3 is the highest accepted.
   */
  static final short NDMP_DEFAULT_VERSION = 2;
  static final short NDMP_MAX_VERSION = 3;

  static final short		TP_BSIZE = 1024; // WAFL block size

  //----------------
  // Util methods to split a 64-bit value into
  // its 32-bit halves and to join them again
  // 
  static int getHighByte(long val) {

    // The arithmetic shift brings bits 32 to 63 down, and intValue keeps those 32 bits. The int
    // literal 0xFFFFFFFF is -1, so the AND leaves the value as is. The result is signed:
    // 0x0000000500000007L gives 5, while 0xFFFFFFFF00000000L gives -1.
    Integer retBytes = 
      new Long(val >> 32).intValue() & (0xFFFFFFFF);

    return retBytes.intValue();
  }

  static int getLowByte(long val) {
    // intValue keeps bits 0 to 31 as a signed int. 0x0000000500000007L gives 7, and 0x80000000L
    // gives Integer.MIN_VALUE.
    Integer retBytes = 
      new Long(val).intValue() & (0xFFFFFFFF);

    return retBytes.intValue();
  }

  /**
   * For every long v, toLong(getHighByte(v), getLowByte(v)) returns v.
   */
  static long toLong(int  highByte, int lowByte) {

    // The shift is applied first, then the ANDs, then the OR. Masking lowByte with 0xFFFFFFFFL
    // stops sign extension from filling the high half. For example, toLong(1, -1) gives
    // 0x1FFFFFFFF = 8589934591, but without the mask it would give -1.
    Long ret = (new Integer(highByte)).longValue() << 32 & 0xFFFFFFFFFFFFFFFFL
      | lowByte & 0xFFFFFFFFL;

    return ret.longValue();
  }


} /* NdmpCons */
