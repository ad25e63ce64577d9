package com.company.product.hypervisors.vmware.transporter.core.integration.deploy;

import com.company.product.hypervisors.vmware.transporter.core.integration.deploy.call.UpgradeVmwareTransporterRequest;
import com.company.product.services.transporter.core.integration.GenericLinuxTransporterDeploymentService;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterRequest;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Deployment tasks of transporters that run in VMware VMs (the Linux transporter appliance).
 * The journal service of real-time replication ships with the transporter package, so installing
 * (or repairing) it deploys the package of the server's version on the transporter again,
 * through the transporter itself.
 */
@Service
public class VmwareTransporterDeploymentService {

    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    @Autowired
    private GenericLinuxTransporterDeploymentService genericLinuxTransporterDeploymentService;

    /**
     * Installs the journal service on the request's transporter; only VMware transporters have
     * one, any other type is skipped.
     */
    public UpgradeTransporterResponse installJournalService(UpgradeVmwareTransporterRequest request) throws VmwareTransporterDeploymentServiceException {
        TransporterHost th = request.getTransporterHost();
        if (th == null || th.getType() != TransporterHost.TYPE.VMWARE) {
            return new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SKIPPED);
        }
        try {
            alerter.l7info(Options.prefixedBy(th), "vmware.services.transporter.journal.service.install.start", th.getName());
            UpgradeTransporterRequest upgradeRequest = new UpgradeTransporterRequest()
                    .setTransporterHost(th)
                    .setProgressListener(request.getProgressListener())
                    .setProxyTransporterHost(request.getProxyTransporterHost())
                    .setEntranceCredentials(request.getEntranceCredentials());
            UpgradeTransporterResponse response = genericLinuxTransporterDeploymentService.upgrade(upgradeRequest);
            alerter.l7info(Options.prefixedBy(th), "vmware.services.transporter.journal.service.install.finished", th.getName());
            return response;
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(th), "vmware.services.transporter.journal.service.install.failed", Utils.getDescription(t));
            throw new VmwareTransporterDeploymentServiceException(t);
        }
    }
}
