/*
 * Supplies the SQL Server settings to AbstractTruncateLogs: the job's SQL mode, the source
 * object's SQL flag and its credential vid. The guest work goes to SqlLogTruncationService with
 * the same arguments, and its boolean result is passed back unchanged.
 */
package com.company.product.services.job.run.processing.action.jobObject.logTruncation;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Truncates the SQL Server logs of the backed-up VM through its guest (SqlLogTruncationService).
 */
@Component("TruncateSqlLogs")
@Scope("prototype")
public class TruncateSqlLogs extends AbstractTruncateLogs {

    /**
     * The ObjectProvider resolves the service on each truncate call rather than once at injection,
     * so the service's own scope decides whether calls share an instance.
     */
    @Autowired
    private ObjectProvider<SqlLogTruncationService> sqlLogTruncationService;

    @Override
    protected JobOptions.LOG_TRUNCATION_MODE getMode(JobOptions options) {
        return options.getSqlLogTruncationMode();
    }

    @Override
    protected boolean isEnabled(SourceObject sourceObject) {
        return sourceObject.getSqlLogTruncationEnabled();
    }

    @Override
    protected String getCredentialVid(SourceObject sourceObject) {
        return sourceObject.getSqlLogTruncationCredentialVid();
    }

    @Override
    protected boolean truncate(Identifiable vm, Identifiable credential, ProgressListener pl, JobObjectRunContext context) throws Exception {
        // Exceptions from the service are not caught here and leave truncate.
        return sqlLogTruncationService.getObject().truncate(vm, credential, pl, context);
    }
}
