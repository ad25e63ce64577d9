/*
 * Stores a session id reported by the plugin on the job's source object, running as the captured
 * account and inside a GenericResolver write block. The source object is reattached first, and the
 * reattached instance replaces the field, so later calls start from it.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.api.plugin.features.job.model.listeners.JobSessionListener;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.util.logging.Alerter;

public class JobSessionListenerImpl implements JobSessionListener
{
    private Alerter alerter;
    private RunAsService runAsService;

    private GenericResolver gr;
    private SourceObject sourceObject;

    private AccountInfo accountInfo;


    public JobSessionListenerImpl(Alerter alerter, RunAsService runAsService, GenericResolver gr, SourceObject sourceObject, AccountInfo accountInfo)
    {
        this.alerter = alerter;
        this.runAsService = runAsService;
        this.gr = gr;
        this.sourceObject = sourceObject;
        this.accountInfo = accountInfo;
    }

    public void reportSessionId(final String sessionId)
    {
        this.runAsService.runAsNoException(() -> {
            // A null session id is ignored: nothing is logged or written.
            if(sessionId != null)
            {
                alerter.info("Update sessionId to sourceObject" + sessionId);
                gr.write(()->{
                    // If reattach returns null, the field becomes null and nothing is saved, so
                    // later calls pass null to reattach.
                    sourceObject = gr.reattach(this.sourceObject);
                    if(sourceObject != null)
                    {
                        sourceObject.setRealtimeSessionId(sessionId);
                        gr.save(sourceObject);
                    }
                });
            }
        }, accountInfo);
    }

}
