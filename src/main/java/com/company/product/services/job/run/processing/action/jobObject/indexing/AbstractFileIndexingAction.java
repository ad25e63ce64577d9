package com.company.product.services.job.run.processing.action.jobObject.indexing;

import com.company.product.constants.CommonConstants;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.ValidationUtils;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the file indexing steps of a backup: they run the indexing scripts in the guest of the
 * source VM, through the product's agent when the guest was prepared with it, else through VMware
 * Tools for a VMware VM.
 */
public abstract class AbstractFileIndexingAction extends AbstractJobObjectAction implements SupportsMainJoRun {

    @Autowired
    private BeanFactory beanFactory;

    /**
     * The guest script runner for the job object, or null when its guest cannot be reached.
     */
    protected ScriptExecution getScriptExecution(JobObjectRunContext context) {
        if (context.hasActionState(AgentHolder.class) && context.getActionState(AgentHolder.class).getHostInfo() != null) {
            return (ScriptExecution) beanFactory.getBean("AgentScriptExecution");
        }
        if (context.getJob().getHvType() == CommonConstants.HvType.VMWARE) {
            return (ScriptExecution) beanFactory.getBean("VmwareScriptExecution");
        }
        if (context.getJob().getHvType() == CommonConstants.HvType.PHYSICAL) {
            return (ScriptExecution) beanFactory.getBean("TransporterScriptExecution");
        }
        return null;
    }

    /**
     * The credential the indexing runs with in the guest: the job object's own indexing
     * credential, else its guest credential.
     */
    protected String getCredentialVid(SourceObject sourceObject) {
        return ValidationUtils.isValidVid(sourceObject.getFileIndexingCredentialVid()) ? sourceObject.getFileIndexingCredentialVid()
                : sourceObject.getCredentialVid();
    }
}
