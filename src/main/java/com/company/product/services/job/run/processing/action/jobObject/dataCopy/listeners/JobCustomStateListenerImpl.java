/*
 * Saves custom state bytes reported for one source object, running the work under the given
 * account. Inside a resolver write block, the report reloads the source object by its vid, sets
 * the state and saves it, then logs a hex dump of the bytes. The reloaded copy replaces the stored
 * field, so later reports start from it.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.util.logging.Alerter;

import name.wramner.util.HexDumpEncoder;

public class JobCustomStateListenerImpl implements JobCustomStateListener {

    private Alerter alerter;

    private RunAsService runAsService;

    private GenericResolver gr;

    private SourceObject sourceObject;

    private AccountInfo accountInfo;

    private static final HexDumpEncoder HEX_DUMP_ENCODER = new HexDumpEncoder();

    public JobCustomStateListenerImpl(final Alerter alerter, final RunAsService runAsService, final GenericResolver gr, final SourceObject sourceObject,
        final AccountInfo accountInfo) {
        this.alerter = alerter;
        this.runAsService = runAsService;
        this.gr = gr;
        this.sourceObject = sourceObject;
        this.accountInfo = accountInfo;
    }

    @Override
    public boolean report(final byte[] customState) {
        // A one-element array lets the lambda publish its outcome; the entry stays null unless the
        // lambda reaches its last step.
        final Boolean[] result = new Boolean[1];
        // Taken before the run-as call so the warning below can name the object; null when no
        // source object was given.
        final String sourceVid = null != this.sourceObject ? InventoryTypeService.toVid(this.sourceObject) : null;
        this.runAsService.runAsNoException(() -> {
            this.gr.write(() -> {
                // Reloading inside the write block means the state is set on the currently stored
                // copy rather than on the instance passed to the constructor.
                JobCustomStateListenerImpl.this.sourceObject = (SourceObject) InventoryUtils.get(JobCustomStateListenerImpl.this.gr,
                        InventoryTypeService.toVid(JobCustomStateListenerImpl.this.sourceObject));
                JobCustomStateListenerImpl.this.sourceObject.setCustomState(customState);
                JobCustomStateListenerImpl.this.gr.save(JobCustomStateListenerImpl.this.sourceObject);
            });
            // Runs only after the write block returns; logs null instead of a hex dump when no
            // bytes were given.
            JobCustomStateListenerImpl.this.alerter.l7info("services.jobrunner.jo.action.custom.state.received", new Object[]{customState != null
                    ? HEX_DUMP_ENCODER.encode(customState) : null});
            result[0] = true;
        }, this.accountInfo);

        if (null == result[0]) {
            // the run-as call failed, so the custom state was not saved
            this.alerter.l7warn("services.jobrunner.jo.action.custom.state.not.saved", new Object[]{sourceVid});
            return false;
        }

        // Always true here, since the lambda sets no other value.
        return result[0];
    }
}
