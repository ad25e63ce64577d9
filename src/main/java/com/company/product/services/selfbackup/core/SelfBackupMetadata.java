/*
 * Describes a self backup through Lombok-generated chained accessors: a format version starting at
 * 1, whether it is encrypted, salt and IV strings, and its encryption info.
 */
package com.company.product.services.selfbackup.core;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
public class SelfBackupMetadata {
    private int version = 1;
    private boolean encrypted;
    private String salt;
    private String iv;
    private BackupEncryptionInfo backupEncryptionInfo;

    @Override
    public String toString() {
        // Prints each field on its own line, except backupEncryptionInfo, which is left out.
        return "SelfBackupMetadata{" +
                "\nversion=" + version +
                ",\n encrypted='" + encrypted + "'" +
                ",\n salt='" + salt + "'" +
                ",\n iv='" + iv + "'}";
    }
}
