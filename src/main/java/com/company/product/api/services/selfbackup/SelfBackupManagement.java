package com.company.product.api.services.selfbackup;

import com.company.product.services.selfbackup.core.call.ApplySettingsRequest;

/**
 * The console's self-backup settings: target repositories, schedule, retention and encryption.
 */
public interface SelfBackupManagement {

    ApplySettingsRequest getSettings() throws SelfBackupManagementException;

    void applySettings(ApplySettingsRequest request) throws SelfBackupManagementException;
}
