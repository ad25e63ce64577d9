package com.company.product.hypervisors.oraclerman.rman.dto;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseSavepoint;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * One backup (backup set, or control file backup) as RMAN's LIST BACKUP reports it: its tag
 * (the name), key and piece, kind, level, size, status, and the highest SCN it covers with the
 * time of that SCN.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class OracleRmanBackupInfo {

    /** The backup tag. */
    private String name;
    /** Backup set key, or backup piece key once the piece line is read. */
    private String key;
    private String backupPiece;
    private OracleRmanDatabaseSavepoint.BACKUP_TYPE backupType;
    private OracleRmanDatabaseSavepoint.DEVICE_TYPE deviceType;
    /** Incremental level; null for a full backup. */
    private Integer level;
    /** Size in bytes. */
    private Long size;
    private OracleRmanDatabaseSavepoint.STATUS status;
    private boolean compressed;
    private Long scn;
    private DateTime scnTime;

    public boolean isAvailable() {
        return status == OracleRmanDatabaseSavepoint.STATUS.AVAILABLE;
    }
}
