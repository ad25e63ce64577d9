/*
 * Stores the custom state bytes that a bare metal recovery job reports on the shared recovery info
 * and logs them as a hex dump, running both steps as the given account through the run-as service.
 * The constructor supplies the four objects that report needs.
 */
package com.company.product.hypervisors.physical.bmr.core.listeners;

import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.hypervisors.physical.bmr.core.model.RecoveryInfo;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.util.logging.Alerter;

import name.wramner.util.HexDumpEncoder;

/**
 * Bare metal recovery custom state listener.
 */
public class BmrCustomStateListener implements JobCustomStateListener {

    private Alerter alerter;
    private RunAsService runAsService;
    private RecoveryInfo recoveryInfo;
    private AccountInfo accountInfo;
    /**
     * One static encoder serves every listener instance and is used only to render the reported
     * bytes for the log entry.
     */
    private static final HexDumpEncoder HEX_DUMP_ENCODER = new HexDumpEncoder();

    /**
     * Constructor.
     *
     * @param alerter        alerter
     * @param runAsService   run as service
     * @param recoveryInfo   recovery info
     * @param accountInfo    account info
     */
    public BmrCustomStateListener(Alerter alerter, RunAsService runAsService, RecoveryInfo recoveryInfo, AccountInfo accountInfo) {
        this.alerter = alerter;
        this.runAsService = runAsService;
        this.recoveryInfo = recoveryInfo;
        this.accountInfo = accountInfo;
    }

    @Override
    public boolean report(final byte[] customState) {
        // A one-element array lets the lambda hand its outcome back. If the lambda never reaches
        // the assignment, the element stays null and report returns false.
        Boolean[] result = new Boolean[1];
        runAsService.runAsNoException(() -> {
            recoveryInfo.setCustomState(customState);
            alerter.l7info("physical.bmr.custom.state.received", recoveryInfo.getSessionUuid(),
                    customState != null ? HEX_DUMP_ENCODER.encode(customState) : null);
            result[0] = true;
        } , accountInfo);
        return result[0] == null ? false : result[0];
    }

}
