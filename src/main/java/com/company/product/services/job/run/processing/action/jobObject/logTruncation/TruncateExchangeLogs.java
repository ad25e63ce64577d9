/*
 * Supplies the Exchange settings and the guest work to AbstractTruncateLogs. The three small
 * overrides read the job's Exchange mode, the source object's Exchange flag and its credential
 * vid. truncate drives one ScriptExecution through init, folder creation, script upload and a
 * diskshadow run. Once inside its try, it deletes the folder and reports progress 100 whatever
 * happens.
 */
package com.company.product.services.job.run.processing.action.jobObject.logTruncation;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Truncates the Exchange logs of the backed-up VM: a full VSS backup of the guest's system volume through
 * diskshadow, after which the Exchange VSS writer commits its logs. The guest folder used for the script is
 * removed afterwards. A guest that is not Windows is left alone.
 */
@Component("TruncateExchangeLogs")
@Scope("prototype")
public class TruncateExchangeLogs extends AbstractTruncateLogs {

    /**
     * The trailing backslash lets SCRIPT be built by plain concatenation, and the whole folder is
     * removed after the run.
     */
    private static final String FOLDER = "c:\\sample_exchange\\";
    private static final String SCRIPT = FOLDER + "truncate.dsh";
    private static final String SCRIPT_CONTENT = "set context volatile\r\nset verbose on\r\nbegin backup\r\nadd volume c:\r\ncreate\r\nend backup\r\n";

    @Autowired
    @Qualifier("GeneralScriptExecution")
    private ScriptExecution scriptExecution;

    @Override
    protected JobOptions.LOG_TRUNCATION_MODE getMode(JobOptions options) {
        return options.getExchangeLogTruncationMode();
    }

    @Override
    protected boolean isEnabled(SourceObject sourceObject) {
        return sourceObject.getExchangeLogTruncationEnabled();
    }

    @Override
    protected String getCredentialVid(SourceObject sourceObject) {
        return sourceObject.getExchangeLogTruncationCredentialVid();
    }

    @Override
    protected boolean truncate(Identifiable vm, Identifiable credential, ProgressListener pl, JobObjectRunContext context) throws Exception {
        // A VirtualMachine that is not Windows returns false before the try, so nothing is
        // created, deleted or reported. An Identifiable that is not a VirtualMachine goes on to
        // the script run.
        if (vm instanceof VirtualMachine machine && !machine.isWindowsPlatform()) {
            return false;
        }
        try {
            // init must come first, because it picks the way into the guest that every later call
            // on scriptExecution uses.
            scriptExecution.init(vm, context);
            scriptExecution.createFolder(vm, credential, FOLDER);
            scriptExecution.uploadFile(vm, credential, SCRIPT_CONTENT, SCRIPT);
            Integer exitCode = scriptExecution.startProgramInGuest(vm, credential, "c:\\windows\\system32\\diskshadow.exe", "/s " + SCRIPT, pl);
            return exitCode != null && exitCode == 0;
        } catch (Exception e) {
            // false is returned only when processException returns normally. Through
            // GeneralScriptExecution it rethrows if init never chose a way into the guest.
            scriptExecution.processException(vm, e, getClass().getSimpleName());
            return false;
        } finally {
            try {
                // This runs even when createFolder failed. Any error here, including the one for a
                // missing init, is swallowed so it cannot replace the result or a rethrown
                // exception.
                scriptExecution.deleteFolder(vm, credential, FOLDER);
            } catch (Exception e) {
                // a failed cleanup does not change the result
            }
            pl.report(100);
        }
    }
}
