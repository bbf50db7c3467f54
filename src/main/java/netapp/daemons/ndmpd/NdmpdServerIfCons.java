/*
 * Numeric codes for log message types, debug levels, file system types, file types and
 * invalid-stat flags.
 */
package netapp.daemons.ndmpd;

public class NdmpdServerIfCons 
{
    /**
     * Log message types run from 0 to 3.
     */
    static final int			NDMP_LOG_NORMAL = 0;
    static final int			NDMP_LOG_DEBUG = 1;
    static final int			NDMP_LOG_ERROR = 2;
    static final int			NDMP_LOG_WARNING = 3;

    /**
     * Debug levels run from 0 to 8 in three groups of three (user, diagnostic and program), each
     * going from info to summary to detail.
     */
    static final int			NDMP_DBG_USER_INFO = 0;
    static final int			NDMP_DBG_USER_SUMMARY = 1;
    static final int			NDMP_DBG_USER_DETAIL = 2;
    static final int			NDMP_DBG_DIAG_INFO = 3;
    static final int			NDMP_DBG_DIAG_SUMMARY = 4;
    static final int			NDMP_DBG_DIAG_DETAIL = 5;
    static final int			NDMP_DBG_PROG_INFO = 6;
    static final int			NDMP_DBG_PROG_SUMMARY = 7;
    static final int			NDMP_DBG_PROG_DETAIL = 8;

    static final int			NDMP_FS_UNIX = 0;
    static final int			NDMP_FS_NT = 1;
    static final int			NDMP_FS_OTHER = 2;

    /**
     * File type codes run from 0 to 8.
     */
    static final int			NDMP_FILE_DIR = 0;
    static final int			NDMP_FILE_FIFO = 1;
    static final int			NDMP_FILE_CSPEC = 2;
    static final int			NDMP_FILE_BSPEC = 3;
    static final int			NDMP_FILE_REG = 4;
    static final int			NDMP_FILE_SLINK = 5;
    static final int			NDMP_FILE_SOCK = 6;
    static final int			NDMP_FILE_REGISTRY = 7;
    static final int			NDMP_FILE_OTHER = 8;

    /**
     * The invalid-stat values are distinct bits and can be ORed together; for example, atime and
     * group both invalid gives 1 | 4 = 5.
     */
    static final int			NDMP_FILE_STAT_ATIME_INVALID = 1;
    static final int			NDMP_FILE_STAT_CTIME_INVALID = 2;
    static final int			NDMP_FILE_STAT_GROUP_INVALID = 4;

}
