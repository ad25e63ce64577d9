/*
 * Maps a job type and source vid to the ordered list of logical steps for an Office 365 job run.
 * Only backup jobs get a list. The source object is read inside a gr.readAndReturn closure: group
 * mailboxes are classed as OFFICE365_GROUP, and every other object takes its type from its vid. A
 * per-type switch then builds the step sequence.
 */
package com.company.product.hypervisors.office365.job.executionStep.integration;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.company.product.services.job.executionStep.model.LogicalStep.STEP.*;
import static com.company.product.utils.CollectionUtils.arl;

@Service
public class Office365JobExecutionStepIntegration implements JobExecutionStepIntegration
{
    @Autowired
    private GenericResolver gr;

    @Override
    public List<LogicalStep.STEP> getLogicalSteps(Job.TYPE jobType, final String sourceVid)
    {
        // Only BACKUP yields steps; every other job type falls through to default and gets null.
        switch (jobType)
        {
        case BACKUP:
            try
            {
                // The object lookup and type decision run inside the closure passed to
                // gr.readAndReturn, which hands back the HasTypeId that the closure returns.
                final HasTypeId type = gr.readAndReturn(new ExecuteAndReturnClosure()
                {
                    @Override
                    public HasTypeId execute()
                    {
                        Object object = InventoryUtils.getExisting(gr, sourceVid);
                        Integer backupObjectType = Office365Utils.getBackupObjectType(object);

                        // A group mailbox is detected by its backup object type rather than its
                        // vid, so it is routed to the group step list ahead of the type read from
                        // the vid.
                        if (Objects.equals(JavaProtocolExtender.EntryType.GROUP_MAILBOX.getId(),
                            backupObjectType))
                        {
                            return Office365Constants.TYPE.OFFICE365_GROUP;
                        }

                        // Any other object keeps the type encoded in its vid.
                        return InventoryTypeService.getTypeInfoFromVid(sourceVid).getType();
                    }
                });

                // The cast expects an Office365Constants.TYPE; any other HasTypeId throws
                // ClassCastException, which the catch below wraps like any other failure.
                return getBackupLogicalSteps((Office365Constants.TYPE) type);
            }
            catch (Exception tex)
            {
                // Checked failures from the closure are rethrown unchecked, so callers get a
                // RuntimeException whose cause is the original error.
                throw new RuntimeException(tex);
            }

        default:
            return null;

        }
    }

    /**
     * Each list starts with INIT, WAIT_FOR_TRANSPORTER and CALCULATING_OBJECT_SIZE and ends with
     * APPLY_RETENTION_POLICY and COMPLETE; only the middle steps depend on the object kind.
     */
    private List<LogicalStep.STEP> getBackupLogicalSteps(Office365Constants.TYPE objectType)
    {
        switch (objectType)
        {
        case OFFICE365_EXCHANGE_MAILBOX:
            return arl(INIT, WAIT_FOR_TRANSPORTER, CALCULATING_OBJECT_SIZE, MAILBOX_BACKUP_USER_DATA,
                MAILBOX_BACKUP_FOLDER_STRUCTURE, MAILBOX_BACKUP_PROCESS_CONTENT,
                MAILBOX_BACKUP_ATTACHMENT, APPLY_RETENTION_POLICY, COMPLETE);

        // A group combines the mailbox folder, content and attachment steps with the OneDrive item
        // step, all after GROUP_BACKUP_DATA.
        case OFFICE365_GROUP:
            return arl(INIT, WAIT_FOR_TRANSPORTER, CALCULATING_OBJECT_SIZE, GROUP_BACKUP_DATA,
                MAILBOX_BACKUP_FOLDER_STRUCTURE, MAILBOX_BACKUP_PROCESS_CONTENT,
                MAILBOX_BACKUP_ATTACHMENT, ONEDRIVE_BACKUP_ITEM_METADATA_AND_CONTENT,
                APPLY_RETENTION_POLICY, COMPLETE);

        case OFFICE365_ONE_DRIVE:
            return arl(INIT, WAIT_FOR_TRANSPORTER, CALCULATING_OBJECT_SIZE,
                ONEDRIVE_BACKUP_DRIVE_METADATA, ONEDRIVE_BACKUP_ITEM_METADATA_AND_CONTENT,
                APPLY_RETENTION_POLICY, COMPLETE);

        case OFFICE365_TEAM:
            return arl(INIT, WAIT_FOR_TRANSPORTER, CALCULATING_OBJECT_SIZE, TEAM_BACKUP_METADATA,
                TEAM_BACKUP_ITEM_METADATA_AND_CONTENT, APPLY_RETENTION_POLICY, COMPLETE);

        case OFFICE365_SHARE_POINT:
            return arl(INIT, WAIT_FOR_TRANSPORTER, CALCULATING_OBJECT_SIZE,
                SHAREPOINT_BACKUP_SITE_METADATA, SHAREPOINT_BACKUP_LISTS_CONTENT,
                SHAREPOINT_BACKUP_DOCUMENT_LIBRARIES_CONTENT, APPLY_RETENTION_POLICY, COMPLETE);

        // Any object type not listed has no step sequence and yields null.
        default:
            return null;
        }
    }
}
