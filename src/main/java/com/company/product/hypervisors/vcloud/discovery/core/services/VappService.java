/*
 * Works on stored vApps through the generic resolver, and on Cloud Director through a
 * VcloudService opened per call for the vApp's discovery item. Methods that call Cloud Director
 * first reattach the vApp in a short read transaction. They then make the remote call outside any
 * transaction and write results back in a separate write transaction. Every method except the two
 * plain lookups wraps any Throwable into VappServiceException.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.vcloud.job.backup.VappMetadata;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VappNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VappServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.libs.vcloud.service.VcloudService;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.utils.DatetimeUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import java.util.ArrayList;
import java.util.List;

/**
 * Cloud Director vApps: as stored, their state read from Cloud Director, their removal there and
 * in the inventory, and the metadata a vApp backup records.
 */
@Service("VcloudVappService")
public class VappService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    public List<Vapp> getWithDiscoveryItem(VcloudDiscoveryItem di) {
        return gr.getMultipleByAttribute(Vapp.class, null, "discoveryItem", di);
    }

    public List<VappNetwork> getAllVappNetworkByVdcNetwork(VdcNetwork vdcNetwork) {
        // vApp networks are matched through their parentNetwork link to the given VDC network.
        return gr.getMultipleByAttribute(VappNetwork.class, null, "parentNetwork", vdcNetwork);
    }

    public boolean isRunning(Vapp vapp) throws VappServiceException {
        try {
            // The holder array lets the read lambda return the flag.
            final boolean[] result = {false};
            gr.read(() -> {
                Vapp local = gr.reattach(vapp);
                // A vApp that can no longer be reattached reads as not running instead of failing.
                result[0] = local != null && local.isPoweredOn();
            });
            return result[0];
        } catch (Throwable t) {
            throw new VappServiceException(t);
        }
    }

    /**
     * Reads the vApp's status from Cloud Director; a vApp Cloud Director no longer has becomes
     * NOT_FOUND.
     */
    public Vapp refresh(Vapp vapp) throws VappServiceException {
        try {
            final Vapp[] local = {null};
            // The vApp is reattached only to read its discovery item and UUID; the remote call
            // then runs outside the transaction.
            gr.read(() -> local[0] = gr.reattach(vapp));
            String status;
            try (VcloudService service = VcloudUtils.createVcloudService(local[0].getDiscoveryItem())) {
                // A null status is treated below as a vApp that Cloud Director no longer has.
                status = service.getVappStatus(local[0].getUuid());
            }
            final Vapp[] result = {null};
            gr.write(() -> {
                // The vApp is reattached again because the first transaction has already ended.
                Vapp stored = gr.reattach(local[0]);
                if (status == null) {
                    stored.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                } else {
                    // The power state is derived from the status string by
                    // VcloudUtils.convertPowerState.
                    stored.setStatus(status).setPowerState(VcloudUtils.convertPowerState(status));
                    stored.setCondition(Hierarchical.CONDITION.NORMAL);
                }
                // Set on both paths, so updated records the time of the last check.
                stored.setUpdated(DatetimeUtils.getCurrentDatetime());
                result[0] = gr.save(stored);
            });
            return result[0];
        } catch (Throwable t) {
            throw new VappServiceException(t);
        }
    }

    /** Deletes the vApp (with its VMs) in Cloud Director. */
    public void destroyVapp(Vapp vapp) throws VappServiceException {
        try {
            final Vapp[] local = {null};
            gr.read(() -> local[0] = gr.reattach(vapp));
            try (VcloudService service = VcloudUtils.createVcloudService(local[0].getDiscoveryItem())) {
                // Only Cloud Director is changed here; this method leaves the inventory record as
                // it is.
                service.deleteVapp(local[0].getUuid());
            }
            // Logged only after deleteVapp returns without an exception.
            alerter.l7info("vcloud.services.discovery.vapp.destroyed", local[0].getName());
        } catch (Throwable t) {
            throw new VappServiceException(t);
        }
    }

    /**
     * A vApp that can no longer be reattached is skipped without error.
     */
    public void setCondition(Vapp vapp, Hierarchical.CONDITION condition, Alert alert) throws VappServiceException {
        try {
            gr.write(() -> {
                Vapp local = gr.reattach(vapp);
                if (local != null) {
                    local.setCondition(condition);
                    gr.save(local);
                }
            });
        } catch (Throwable t) {
            throw new VappServiceException(t);
        }
    }

    /**
     * Removes the vApp with its VMs from the inventory.
     *
     * @param now whether to flush the removal at once
     */
    public void remove(Vapp vapp, boolean now) throws VappServiceException {
        try {
            gr.write(() -> {
                Vapp local = gr.reattach(vapp);
                if (local == null) {
                    return;
                }
                // The vApp's VMs, found through their vApp column, are removed before the vApp
                // they reference.
                for (VirtualMachine vm : gr.getMultipleByAttribute(VirtualMachine.class, null, VirtualMachine.COLUMN_VAPP, local)) {
                    gr.remove(vm);
                }
                if (now) {
                    gr.removeAndFlush(local);
                } else {
                    gr.remove(local);
                }
            });
        } catch (Throwable t) {
            throw new VappServiceException(t);
        }
    }

    /**
     * Builds the metadata for a vApp backup from the savepoint request and from the UUIDs of the
     * vApp's VMs as currently stored, all read in one read transaction.
     */
    public VappMetadata collectVappMetadata(CreateSavepointMetadataRequest request) throws VappServiceException {
        try {
            final VappMetadata[] result = {null};
            gr.read(() -> {
                // The request's source object must be a Vapp; any other type fails the cast and
                // ends in VappServiceException.
                Vapp vapp = gr.reattach((Vapp) request.getSourceObject());
                List<String> vmUuids = new ArrayList<>();
                for (VirtualMachine vm : gr.getMultipleByAttribute(VirtualMachine.class, null, VirtualMachine.COLUMN_VAPP, vapp)) {
                    vmUuids.add(vm.getUuid());
                }
                // The job fields are copied from the request unchanged, and the protected policy
                // is converted into the plugin's enum type through DtoHelperService.
                result[0] = new VappMetadata()
                        .setJobUuid(request.getJobUuid())
                        .setJobName(request.getJobName())
                        .setJobScheduleName(request.getJobScheduleName())
                        .setExpired(request.getExpired())
                        .setUseJobRetention(request.getUseJobRetention())
                        .setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class,
                                request.getProtectedPolicy()))
                        .setBackupEncryptionInfo(request.getBackupEncryptionInfo())
                        .setVmUuids(vmUuids);
            });
            return result[0];
        } catch (Throwable t) {
            throw new VappServiceException(t);
        }
    }
}
