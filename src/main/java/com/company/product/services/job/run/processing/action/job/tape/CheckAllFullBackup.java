/*
 * Decides whether every job object that will run in a backup-copy-to-tape job gets a full backup,
 * and records a positive answer with setAllFullBackup(true) on the
 * TapeCartridgeExecutionOrderState in the run context. The check runs only when the job's tape
 * appending option is START_FULL_BACKUP_WITH_NEW_TAPE. It walks the ExecutionStepState map from
 * job objects to steps and asks SelectBackupModeService about each object marked to run. It also
 * looks at that object's savepoints through BackupObjectService and the tape cartridge service. It
 * reads both states from the context, so it must run after the actions that add them,
 * CreateTapeCartridgeExecutionOrder among them.
 */
package com.company.product.services.job.run.processing.action.job.tape;

import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.SelectBackupModeService;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component (CheckAllFullBackup.BEAN_NAME)
@Scope (ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class CheckAllFullBackup extends AbstractJobTapeAction implements SupportsMainRun {

    public static final String BEAN_NAME = "CheckAllFullBackup";

    @Autowired
    private SelectBackupModeService selectBackupModeService;

    @Autowired
    private BackupObjectService backupObjectService;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {

        try {

            Job job = request.getContext().getJob();
            // Jobs that do not copy backups to tape are rejected with a JobRunnerException, which
            // the catch below turns into a failed response.
            if (!job.isBackupCopyToTape()) {
                throw new JobRunnerException(
                                             Lang.get("services.jobrunner.jo.action.job.not.supported"));
            }

            JobOptions jobOptions = gr.reattach(job.getJobOptions());

            // Any other appending mode needs no check, so the action succeeds at once and
            // allFullBackup keeps its initial false.
            if (JobOptions.TAPE_APPENDING.START_FULL_BACKUP_WITH_NEW_TAPE != jobOptions.getTapeAppending()) {
                return RunJobActionResponse.succeeded();
            }

            JobRunContext jobRunContext = request.getContext();
            ExecutionStepState executionSteps = jobRunContext.getActionState(ExecutionStepState.class);
            Map<String, ExecutionStepMetadata> jobObjectToStep = executionSteps.getJobObjectToStep();
            // The stop flag is checked before each object, so a stopped run returns a stopped
            // response between service calls instead of finishing the scan.
            for (String soVid : jobObjectToStep.keySet()) {

                if (request.getContext().isStopped()) {
                    return RunJobActionResponse.stopped();
                }

                ExecutionStepMetadata stepMetadata = jobObjectToStep.get(soVid);
                // Objects whose step is not of run type RUN are skipped and count neither for nor
                // against the result; if no object runs, the loop ends and allFullBackup becomes
                // true.
                if (ExecutionStepMetadata.RUN_TYPE.RUN == stepMetadata.getRunType()) {
                    JobObject jobObject = InventoryUtils.get(gr, soVid);
                    // Asks the backup mode service whether this object would get a full backup in
                    // this execution, passing the execution id and the time the run started, taken
                    // from the run statistics.
                    SelectBackupModeResponse response                                                              =
                                                                                                                   selectBackupModeService.doSelectFullBackupMode(
                                                                                                                                                                                  jobRunContext.getJobExecutionId(),
                                                                                                                                                                                  job,
                                                                                                                                                                                  jobObject,
                                                                                                                                                                                  jobRunContext.getJobRunStatistics().getJobStarted(),
                                                                                                                                                                                  false);
                    // The first object that is not a full backup ends the check and leaves
                    // allFullBackup unchanged. It still counts as success. A copy to tape keeps each
                    // savepoint's type, so an object with an incremental savepoint not on tape yet is none.
                    if (!response.isFullBackup() || backupObjectService.getSavepoints(InventoryUtils.get(gr, jobObject.getSourceVid())).stream()
                            .anyMatch(sp -> sp.getType() != Savepoint.TYPE.FULL && tapeCartridgeService.getFirstCartridgeBySavepoint(sp) == null)) {
                        // Logs the negative outcome before returning.
                        alerter.l7info("services.tape.job.check.all.full.backup.finished.false");
                        return RunJobActionResponse.succeeded();
                    }
                }

            }

            // Reached only when no running object failed either check; e.g. three RUN objects that
            // all report full, with only full or already-on-tape savepoints, set the flag to true.
            TapeCartridgeExecutionOrderState jobTapeState = jobRunContext.getActionState(TapeCartridgeExecutionOrderState.class);
            jobTapeState.setAllFullBackup(true);

            alerter.l7info("services.tape.job.check.all.full.backup.finished.true");
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(
                                               Lang.toKey("services.tape.job.check.all.full.backup.failed"));
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 2;
    }
}
