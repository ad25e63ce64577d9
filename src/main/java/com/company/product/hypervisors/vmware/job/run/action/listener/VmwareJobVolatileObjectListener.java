package com.company.product.hypervisors.vmware.job.run.action.listener;

import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.volatiles.VmwareVolatileObjectServiceIntegration;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants.ACTIVITY;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.AbstractJobVolatileObjectListener;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;

/**
 * Records what the VMware plugin leaves on a vSphere host during a job run (snapshots, temporary
 * VMs, mounted datastores), so it can be cleaned up if the run does not: each object carries the
 * proxy transporter of the discovery item it was created on.
 */
public class VmwareJobVolatileObjectListener extends AbstractJobVolatileObjectListener {

    private final GenericResolver gr;
    private final VmwareDiscoveryItem sourceDi;
    private final VmwareDiscoveryItem targetDi;
    private final VmwareDiscoveryItem sourceTransporterDi;
    private final VmwareDiscoveryItem targetTransporterDi;

    /**
     * @param sourceDi            the item the data is read from, or null
     * @param targetDi            the item the data is written to, or null
     * @param sourceTransporterDi the item the source transporter VM runs on, or null
     * @param targetTransporterDi the item the target transporter VM runs on, or null
     */
    public VmwareJobVolatileObjectListener(VolatileObjectService volatileObjectService, GenericResolver gr, RunAsService runAsService,
                                           AccountInfo accountInfo, Job job, VmwareDiscoveryItem sourceDi, VmwareDiscoveryItem targetDi,
                                           VmwareDiscoveryItem sourceTransporterDi, VmwareDiscoveryItem targetTransporterDi,
                                           ACTIVITY activity) {
        super(volatileObjectService, runAsService, accountInfo, job, activity);
        this.gr = gr;
        this.sourceDi = sourceDi;
        this.targetDi = targetDi;
        this.sourceTransporterDi = sourceTransporterDi;
        this.targetTransporterDi = targetTransporterDi;
    }

    /**
     * The object belongs to the discovery item whose id is its parent identifier; the first of
     * target, source, target transporter and source transporter items that matches gives the
     * proxy transporter (the target item when none matches).
     */
    @Override
    protected VolatileObjectInfo getObjectInfo(ReportCreationRequest request) {
        VmwareDiscoveryItem owner = targetDi;
        for (VmwareDiscoveryItem candidate : new VmwareDiscoveryItem[]{targetDi, sourceDi, targetTransporterDi, sourceTransporterDi}) {
            if (candidate != null && candidate.getId() != null && candidate.getId().toString().equals(request.getParentIdentifier())) {
                owner = candidate;
                break;
            }
        }
        String proxyVid = null;
        if (owner != null) {
            VmwareDiscoveryItem local = gr.reattach(owner);
            proxyVid = local == null ? owner.getProxyTransporterVid() : local.getProxyTransporterVid();
        }
        return new VmwareVolatileObjectInfo(proxyVid);
    }

    @Override
    protected HvType getHvType() {
        return HvType.VMWARE;
    }

    @Override
    protected String getIntegrationObjectType() {
        return VmwareVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString();
    }

    /**
     * What is stored with a VMware volatile object: the proxy transporter to reach its host.
     */
    public static class VmwareVolatileObjectInfo implements VolatileObjectInfo {

        private String transporterHostProxyInfoVid;

        public VmwareVolatileObjectInfo() {
        }

        public VmwareVolatileObjectInfo(String transporterHostProxyInfoVid) {
            this.transporterHostProxyInfoVid = transporterHostProxyInfoVid;
        }

        @Override
        public String getTransporterHostProxyInfoVid() {
            return transporterHostProxyInfoVid;
        }

        public void setTransporterHostProxyInfoVid(String transporterHostProxyInfoVid) {
            this.transporterHostProxyInfoVid = transporterHostProxyInfoVid;
        }
    }
}
