/*
 * Decides, per source object, which common checks ICT runs by looking at the object's parent. Site
 * recovery actions and live-source job types check the source item, backup and replication jobs
 * add their own checks, and recovery-style jobs check the source backup object. Each check returns
 * a CheckResult and also writes into the shared response. postprocessCheckResponse merges all the
 * results into that response.
 */
package com.company.product.services.ict.integration.operation;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.integration.AbstractCollectIctChangesOperation;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Collects the changes of source objects of hypervisor types that have no collect operation of
 * their own, with the common checks: the live source of backups and replications (and its disks
 * and adapters), the backup that recoveries and flash boots restore from, and the replica that
 * failovers use. Objects of other kinds are left to run as they are.
 */
@Component("GenericCollectJobIctChangesOperation")
public class GenericCollectJobIctChangesOperation extends AbstractCollectIctChangesOperation {

    /**
     * Serves any inventory type.
     */
    @Override
    protected Class<? extends Enum> getValidTypeClass() {
        return null;
    }

    @Override
    public boolean isValidSourceVid(String sourceVid) {
        // Any non-null vid passes; only null is rejected.
        return sourceVid != null;
    }

    @Override
    protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request)
            throws IctServiceException {
        try {
            RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();
            SourceObject sourceObject = request.getSourceObject();
            Identifiable parent = request.getSourceObjectParent();
            EventConstants.ACTIVITY activity = request.getActivity();
            IctService.REASON reason = request.getReason();
            List<CheckResult> results = new ArrayList<>();

            // The job type comes from a Job parent or from a site recovery action's job, else it
            // is null. It only matters outside the action branch, where null means no check runs
            // and postprocessCheckResponse gets an empty list.
            Job.TYPE jobType = parent instanceof Job job ? job.getType()
                    : parent instanceof SiteRecoveryAction action && action.getJob() != null ? action.getJob().getType() : null;
            // Tested before the job type, so an action runs only the live-item check, whatever its
            // job's type.
            if (parent instanceof SiteRecoveryAction) {
                // start/stop/failover actions work on the live items: they must be there
                results.add(updateSourceItem(toCheckRequest(request), response));
            } else if (jobType != null) {
                switch (jobType) {
                    // Backups check the live source first, then add the backup verdict and the
                    // unsupported protection alarm verdict.
                    case BACKUP:
                        results.add(updateSourceItem(toCheckRequest(request), response));
                        results.add(checkBackup(reason, activity, response, sourceObject, parent));
                        results.add(checkUnsupportedProtectionAlarm(reason, activity, response, parent, sourceObject));
                        break;
                    case REPLICATION:
                    case REAL_TIME_REPLICATION:
                        results.add(updateSourceItem(toCheckRequest(request), response));
                        results.add(checkReplication(reason, activity, response, sourceObject, parent));
                        break;
                    case RECOVERY_VMS:
                    case RECOVERY_VMS_FROM_TAPE:
                    case FLASH_BOOT:
                    case FILE_LEVEL:
                    case RECOVERY_ORACLE_DATABASE:
                        // These jobs restore from a backup. The source backup object is checked
                        // using the object's vid, the parent and the activity, then checkRecovery
                        // adds its verdict.
                        results.add(updateSourceBo(parent, sourceObject.getSourceVid(), activity, response));
                        results.add(checkRecovery(reason, activity, response, sourceObject, parent));
                        break;
                    // Backup copies and tape restores of backups only check the source backup
                    // object.
                    case BACKUP_COPY:
                    case RECOVERY_BACKUPS_FROM_TAPE:
                        results.add(updateSourceBo(parent, sourceObject.getSourceVid(), activity, response));
                        break;
                    // Failover and failback check only the live item; unlike replication, no
                    // replication check follows.
                    case REPLICA_FAILOVER:
                    case REPLICA_FAILBACK:
                    case REAL_TIME_REPLICA_FAILOVER:
                        results.add(updateSourceItem(toCheckRequest(request), response));
                        break;
                    // Any other job type adds no result, so only postprocessCheckResponse shapes
                    // the response.
                    default:
                        break;
                }
            }
            // Runs once after the switch, so every verdict collected above is merged into the
            // response.
            postprocessCheckResponse(response, results);
            return response;
        } catch (Throwable t) {
            // Any failure, checked or not, is rethrown as IctServiceException with the original as
            // its cause.
            throw new IctServiceException(t);
        }
    }
}
