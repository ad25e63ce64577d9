package com.company.product.hypervisors.hyperv.job.run.action.dataCopy;

import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.util.logging.Alerter;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Tells whether a failed Hyper-V data copy failed because the restore point it read from (a
 * replica checkpoint or savepoint) is corrupt, in which case the caller builds the request again
 * and runs the copy once more. The plugin API has no reason code for it, so the plugin's failure
 * text is what is looked at.
 */
@Service
public class HypervSavepointCorruptionHandlingService {

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    /**
     * True when the failed response names a corrupt restore point of the object's source VM.
     */
    public boolean detectVm(SourceObject sourceObject, RunDataCopyResponse response) {
        if (response == null || !response.isFail() || response.getReason() == null) {
            return false;
        }
        String reason = response.getReason().toLowerCase(Locale.ROOT);
        boolean corrupt = reason.contains("corrupt")
                && (reason.contains("savepoint") || reason.contains("snapshot") || reason.contains("checkpoint"));
        if (corrupt) {
            alerter.l7info("hyperv.services.jobrunner.jo.action.savepoint.corrupt",
                    sourceObject == null ? null : sourceObject.getSourceVid(), response.getReason());
        }
        return corrupt;
    }
}
