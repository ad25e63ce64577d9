/*
 * Picks the ScriptExecution bean that reaches a job object's guest and forwards every guest
 * operation to it. init must run first: it reads the run's AgentHolder and the job's hypervisor
 * type, fetches the bean by name, stores it in delegate and initialises it. Each forwarding method
 * goes through delegate(), which rejects calls made before init. processException reads the field
 * directly, so a failure before init is rethrown unchanged.
 */
package com.company.product.services.job.run.processing.action.jobObject.scriptExecution;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;

import java.io.InputStream;
import java.io.OutputStream;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Runs guest operations through the way the job object's guest can be reached, chosen by init:
 * the product's agent when the guest was prepared with it (the run holds an AgentHolder with host
 * info), else VMware Tools for a VMware VM, else the machine's transporter for a physical machine, else the agent, whose init then reports why the guest
 * cannot be reached.
 */
@Component("GeneralScriptExecution")
@Scope("prototype")
public class GeneralScriptExecution implements ScriptExecution {

    /**
     * Lets init fetch the chosen implementation by its bean name.
     */
    @Autowired
    private BeanFactory beanFactory;

    /**
     * Set by init; null until then.
     */
    private ScriptExecution delegate;

    @Override
    public void init(Identifiable vm, JobObjectRunContext jobObjectRunContext) throws Exception {
        // The holder is read only when the run has one, and a holder without host info counts as
        // no agent.
        boolean agent = jobObjectRunContext.hasActionState(AgentHolder.class)
                && jobObjectRunContext.getActionState(AgentHolder.class).getHostInfo() != null;
        // A null job makes both flags false, which leads to AgentScriptExecution.
        boolean vmware = jobObjectRunContext.getJob() != null && jobObjectRunContext.getJob().getHvType() == CommonConstants.HvType.VMWARE;
        boolean physical = jobObjectRunContext.getJob() != null && jobObjectRunContext.getJob().getHvType() == CommonConstants.HvType.PHYSICAL;
        // An agent with host info wins over the hypervisor type. A VMware job with no holder gets
        // VmwareScriptExecution. A physical job whose holder has host info gets
        // AgentScriptExecution. Any other type without an agent also gets AgentScriptExecution.
        delegate = (ScriptExecution) beanFactory.getBean(!agent && vmware ? "VmwareScriptExecution"
                : !agent && physical ? "TransporterScriptExecution" : "AgentScriptExecution");
        // delegate is assigned before its init runs, so if that init throws, processException
        // still reaches the chosen implementation. Calling init again replaces the delegate.
        delegate.init(vm, jobObjectRunContext);
    }

    @Override
    public String getTempPathInGuest(Identifiable vm, Identifiable credential, @N StopListener stopListener) throws Exception {
        return delegate().getTempPathInGuest(vm, credential, stopListener);
    }

    @Override
    public Integer startProgramInGuest(Identifiable vm, Identifiable credential, String programPath, String arguments, @N StopListener stopListener) throws Exception {
        return delegate().startProgramInGuest(vm, credential, programPath, arguments, stopListener);
    }

    @Override
    public String[] readEnvironmentVariableInGuest(Identifiable vm, Identifiable credential, String[] names, @N StopListener stopListener) throws Exception {
        return delegate().readEnvironmentVariableInGuest(vm, credential, names, stopListener);
    }

    @Override
    public void createFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        delegate().createFolder(vm, credential, pathInGuest);
    }

    @Override
    public void createEmptyFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        delegate().createEmptyFile(vm, credential, pathInGuest);
    }

    @Override
    public void deleteFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        // Like every forwarder, this throws IllegalStateException before init, and
        // TruncateExchangeLogs swallows that in its cleanup.
        delegate().deleteFolder(vm, credential, pathInGuest);
    }

    @Override
    public void uploadFile(Identifiable vm, Identifiable credential, String content, String pathInGuest) throws Exception {
        delegate().uploadFile(vm, credential, content, pathInGuest);
    }

    @Override
    public void uploadFile(Identifiable vm, Identifiable credential, InputStream stream, String pathInGuest) throws Exception {
        delegate().uploadFile(vm, credential, stream, pathInGuest);
    }

    @Override
    public String downloadFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        return delegate().downloadFile(vm, credential, pathInGuest);
    }

    @Override
    public int downloadFileToStream(Identifiable vm, Identifiable credential, String pathInGuest, OutputStream outputStream) throws Exception {
        return delegate().downloadFileToStream(vm, credential, pathInGuest, outputStream);
    }

    /**
     * Before init chose a way into the guest there is no alarm to match: the failure is rethrown.
     */
    @Override
    public void processException(Identifiable vm, Exception e, String actionName) throws Exception {
        // Before init there is no implementation to handle the failure, so the original exception
        // is rethrown instead of an IllegalStateException from delegate().
        if (delegate == null) {
            throw e;
        }
        delegate.processException(vm, e, actionName);
    }

    /**
     * This is the guard every forwarding method uses, and its message names the missing call.
     */
    private ScriptExecution delegate() {
        if (delegate == null) {
            throw new IllegalStateException("init was not called");
        }
        return delegate;
    }
}
