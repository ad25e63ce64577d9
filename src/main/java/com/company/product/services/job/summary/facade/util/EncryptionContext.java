package com.company.product.services.job.summary.facade.util;

import com.company.product.services.job.management.core.model.JobOptions;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Encryption settings of a job before and after an edit: the encryption mode and the id of the
 * password in use.
 */
@Getter
@ToString
@AllArgsConstructor
public class EncryptionContext {

    private final JobOptions.BACKUP_ENCRYPTION encryptionModeBefore;

    private final JobOptions.BACKUP_ENCRYPTION encryptionModeCurrent;

    private final Long passwordIdBefore;

    private final Long passwordIdCurrent;

    public boolean isSameEncryptionModeBeforeAndCurrent() {
        return Objects.equals(encryptionModeBefore, encryptionModeCurrent);
    }

    public boolean isSamePasswordBeforeAndCurrent() {
        return Objects.equals(passwordIdBefore, passwordIdCurrent);
    }
}
