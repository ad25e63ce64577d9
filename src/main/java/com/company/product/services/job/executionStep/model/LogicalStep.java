package com.company.product.services.job.executionStep.model;

/**
 * A logical step of processing one job object (e.g. waiting for a transporter, data transfer,
 * applying retention). The steps a hypervisor shows for a job type come from its
 * JobExecutionStepIntegration; the actions of the run report which step an object is in.
 */
public class LogicalStep {

    public enum STEP {
        INIT,
        WAIT_FOR_TRANSPORTER,
        BANDWIDTH_ALLOCATION,
        REMOVING_OLD_SNAPSHOTS,
        DATA_TRANSFER,
        EXCHANGE_LOGS_TRUNCATION,
        SQL_SERVER_LOGS_TRUNCATION,
        APPLY_RETENTION_POLICY,
        VM_VERIFICATION,
        CALCULATING_OBJECT_SIZE,
        MAILBOX_BACKUP_USER_DATA,
        MAILBOX_BACKUP_FOLDER_STRUCTURE,
        MAILBOX_BACKUP_PROCESS_CONTENT,
        MAILBOX_BACKUP_ATTACHMENT,
        GROUP_BACKUP_DATA,
        ONEDRIVE_BACKUP_DRIVE_METADATA,
        ONEDRIVE_BACKUP_ITEM_METADATA_AND_CONTENT,
        TEAM_BACKUP_METADATA,
        TEAM_BACKUP_ITEM_METADATA_AND_CONTENT,
        SHAREPOINT_BACKUP_SITE_METADATA,
        SHAREPOINT_BACKUP_LISTS_CONTENT,
        SHAREPOINT_BACKUP_DOCUMENT_LIBRARIES_CONTENT,
        COMPLETE
    }

    private LogicalStep() {
    }
}
