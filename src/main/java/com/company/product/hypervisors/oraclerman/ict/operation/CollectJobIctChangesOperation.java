/*
 * Checks each Oracle RMAN source object of a job and records the outcome in the response. Backup
 * jobs use the base class's source item update plus the unsupported-protection alarm check.
 * Database-recovery jobs use a local check that verifies the database still exists and, when there
 * is a real activity, that its state is known. The check results are passed to
 * postprocessCheckResponse. Any failure, including non-job parents or other job types, is rethrown
 * as IctServiceException.
 */
package com.company.product.hypervisors.oraclerman.ict.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.events.SourceItemNotAvailableRunAlarm;
import com.company.product.services.ict.integration.AbstractCollectIctChangesOperation;
import com.company.product.services.ict.model.RemoveSourceItemModification;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Component;

@Component("OracleRmanCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractCollectIctChangesOperation {

    @Override
    protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request)
            throws IctServiceException {
        try {
            RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();
            SourceObject sourceObject = request.getSourceObject();
            Identifiable sourceObjectParent = request.getSourceObjectParent();
            EventConstants.ACTIVITY activity = request.getActivity();
            IctService.REASON reason = request.getReason();

            // Only a job can own the source object here; any other parent is unsupported.
            if (!(sourceObjectParent instanceof Job)) {
                throw new FeatureNotSupportedException();
            }

            Job job = (Job) sourceObjectParent;
            List<CheckResult> checkResultList;
            switch (job.getType()) {
                // Both checks run, and both results go on to postprocessing.
                case BACKUP: {
                    CheckResult checkResult = updateSourceItem(
                            toCheckRequest(request), response);
                    CheckResult alarmCheckResult = checkUnsupportedProtectionAlarm(
                            reason, activity, response, sourceObjectParent, sourceObject);
                    checkResultList = CollectionUtils.arl(checkResult, alarmCheckResult);
                    break;
                }

                case RECOVERY_ORACLE_DATABASE: {
                    String sourceVid = sourceObject.getSourceVid();
                    // Recovery passes the job as parent and only the source object's vid.
                    CheckResult checkResult = updateSourceItemForRecovery(
                            job, sourceVid, activity, response);
                    checkResultList = CollectionUtils.arl(checkResult);
                    break;
                }

                default: {
                    throw new FeatureNotSupportedException();
                }
            }

            // Called once with every result gathered above, for either job type.
            postprocessCheckResponse(response, checkResultList);

            return response;
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    @Override
    protected Class<? extends Enum> getValidTypeClass() {
        return OracleRmanConstants.TYPE.class;
    }

    /**
     * Starts from NEUTRAL run and retry and changes them only on failure. An existing database, or
     * any existing database when activity is NONE, yields a neutral result. The cast assumes the
     * vid resolves to an OracleRmanDatabase; anything else raises ClassCastException, which the
     * caller wraps.
     */
    private CheckResult updateSourceItemForRecovery(Identifiable sourceObjectParent, String sourceVid,
                                                    EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response) throws Exception {
        // With ACTIVITY.NONE only existence is checked, and the database state is not examined.
        boolean isRunCheck = !EventConstants.ACTIVITY.NONE.equals(activity);
        RunIctOnSourceObjectResponse.RUN run = RunIctOnSourceObjectResponse.RUN.NEUTRAL;
        RunIctOnSourceObjectResponse.RETRY retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;

        Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceObjectParent);
        Job job = ictOperationUtilityService.getJob(sourceObjectParent);

        CommonConstants.HvType hvType = ictOperationUtilityService.getHvType(sourceObjectParent);
        OracleRmanDatabase database = (OracleRmanDatabase) InventoryUtils.get(gr, sourceVid);
        // A database missing from inventory gets a removal modification for its vid, is skipped
        // with retry prohibited, and the response is flagged that the item does not exist.
        if (database == null) {
            alerter.l7error(logPrefixOptions, "services.job.ict.vm.inaccessible3", new Object[]{sourceVid});
            response.addToModification(new RemoveSourceItemModification(sourceVid,
                    sourceVid, RemoveSourceItemModification.CAUSE.MISSING_IN_DB));
            run = RunIctOnSourceObjectResponse.RUN.SKIP;
            retry = RunIctOnSourceObjectResponse.RETRY.PROHIBITED;
            response.addToFlags(RunIctOnSourceObjectResponse.FLAG.SOURCE_ITEM_DOES_NOT_EXIST);
        } else if (isRunCheck) {
            // Only the UNKNOWN state blocks restore. In that case the run fails with retry
            // prohibited, after a warning log and an error alarm naming the database's condition.
            final boolean canRestore = !OracleRmanDatabase.STATE.UNKNOWN.equals(database.getState());
            if (!canRestore) {
                alerter.l7warn(logPrefixOptions, "services.job.ict.vm.inaccessible2",
                        new Object[]{database.getCondition(), database.getName(),
                                database.getUuid()});
                alerter.alarmError(EventConstants.SOURCE.ICT,
                        new SourceItemNotAvailableRunAlarm(job, database, database.getCondition(),
                                eventRenderingService.describe(activity, hvType)));
                run = RunIctOnSourceObjectResponse.RUN.FAIL;
                retry = RunIctOnSourceObjectResponse.RETRY.PROHIBITED;
            }
        }

        return new CheckResult(run, retry);
    }
}
