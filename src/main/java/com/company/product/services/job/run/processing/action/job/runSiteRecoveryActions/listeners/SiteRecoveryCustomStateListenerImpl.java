/*
 * Receives a job's custom state as raw bytes, stores it on a site recovery source object under the
 * given account, and logs it as a hex dump. Each report call reattaches the object inside a write
 * block, sets the bytes and saves it, then logs and marks success; the reattached instance
 * replaces the field, so later reports start from it.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners;

import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.util.logging.Alerter;

import name.wramner.util.HexDumpEncoder;

public class SiteRecoveryCustomStateListenerImpl implements JobCustomStateListener {
  private Alerter alerter;
  private RunAsService runAsService;
  private GenericResolver gr;
  private SourceObject actionObject;
  private AccountInfo accountInfo;
  private static final HexDumpEncoder HEX_DUMP_ENCODER = new HexDumpEncoder();


  public SiteRecoveryCustomStateListenerImpl(Alerter alerter, RunAsService runAsService, GenericResolver gr,
                                             SourceObject actionObject, AccountInfo accountInfo) {
    this.alerter = alerter;
    this.runAsService = runAsService;
    this.gr = gr;
    this.actionObject = actionObject;
    this.accountInfo = accountInfo;
  }

  @Override
  public boolean report(final byte[] customState) {
    // A one-element array lets the lambda set the outcome, because a captured local must be
    // effectively final; it stays null unless the lambda reaches its last statement.
    final Boolean[] result = new Boolean[1];
    runAsService.runAsNoException(() -> {
      gr.write(() -> {
        actionObject = gr.reattach(actionObject);
        actionObject.setCustomState(customState);
        gr.save(actionObject);
      });
      // A null state is logged as null instead of being passed to the encoder.
      alerter.l7info("services.jobrunner.jo.action.custom.state.received", new Object[]{customState != null ? HEX_DUMP_ENCODER.encode(customState) : null});
      result[0] = true;
    }, accountInfo);
    // A null result means the lambda stopped early, and it is reported as false; unboxing it
    // directly would throw.
    return result[0] == null ? false : result[0];
  }
}
