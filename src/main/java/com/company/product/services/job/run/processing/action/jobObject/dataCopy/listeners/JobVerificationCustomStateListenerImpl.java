/*
 * Persists a verification state blob from the plugin on the JobObject with the given id, then logs
 * it as a hex dump prefixed with the job and the job object. The work runs as the captured
 * account. The save and the building of the log options both happen inside one GenericResolver
 * write block, where the job can be reattached. report returns true only once both steps finish.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import name.wramner.util.HexDumpEncoder;

public class JobVerificationCustomStateListenerImpl implements JobCustomStateListener
{
    private Alerter alerter;
    private RunAsService runAsService;

    private GenericResolver gr;
    private Long jobObjectId;

    private AccountInfo accountInfo;
    
    /**
     * Static, so one encoder is shared by every instance.
     */
    private final static HexDumpEncoder HEX_DUMP_ENCODER = new HexDumpEncoder();
    
	public JobVerificationCustomStateListenerImpl(Alerter alerter,
			RunAsService runAsService, GenericResolver gr, Long jobObjectId,
			AccountInfo accountInfo)
	{
		this.alerter = alerter;
		this.runAsService = runAsService;
		this.gr = gr;
		this.jobObjectId = jobObjectId;
		this.accountInfo = accountInfo;
	}

	@Override
	public boolean report(final byte[] verificationCustomState)
	{
        final Boolean[] result = new Boolean[1]; 
		this.runAsService.runAsNoException(() -> {
			// Carries the log options out of the inner write lambda to the log call after it.
			final Options[] options = new Options[1];
			this.gr.write(() -> {
				JobObject jobObject = this.gr.get(JobObject.class, jobObjectId);
				// A null state is stored as null and logged as null.
				jobObject.setVerificationCustomState(verificationCustomState);
				this.gr.save(jobObject);
				
				options[0] = Options.prefixedBy(new Identifiable[]{this.gr.reattach(jobObject.getJob()), jobObject});
			});
			
			alerter.l7info(options[0],
					"services.jobrunner.jo.action.verification.custom.state.received",
					verificationCustomState != null ? HEX_DUMP_ENCODER.encode(verificationCustomState) : null);
			result[0] = true;
		}, accountInfo);
		// False whenever the lambda did not reach its last step and left the result unset.
		return result[0] == null ? false : result[0].booleanValue();
	}

}
