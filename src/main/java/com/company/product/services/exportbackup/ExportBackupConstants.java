package com.company.product.services.exportbackup;

/**
 * Constants of backup exports: what is exported, the disk format written and where it goes.
 */
public final class ExportBackupConstants {

    /**
     * Whole backups (disk images of a savepoint) or files chosen from a savepoint.
     */
    public enum EXPORT_TYPE {
        BACKUP_EXPORT, FILE_EXPORT
    }

    /**
     * Disk image format of an exported backup.
     */
    public enum FORMAT {
        VMDK, VHD, VHDX, QCOW2, RAW
    }

    /**
     * Target of an export: a folder on the transporter itself, a CIFS (Windows) share or an NFS share.
     */
    public enum LOCATION {
        LOCAL, CIFS, NFS
    }

    private ExportBackupConstants() {
    }
}
