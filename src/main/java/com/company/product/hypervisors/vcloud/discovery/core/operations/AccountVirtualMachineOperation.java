/*
 * Adds or updates the stored record of one VM, given its vApp and vCenter MOR id, by combining
 * Cloud Director and vCenter data. A read transaction takes the vCenter login and discovery item
 * from the vApp. The Cloud Director VM records are then searched for this VM and the vCenter is
 * asked for its config. One write transaction saves the VM and hands its disks to
 * RefreshDiscoveryItemOperation.storeDisks. Every failure, including a MOR id missing from Cloud
 * Director, comes out as VcloudDiscoveryServiceException.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.hypervisors.vcloud.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenterHostInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.libs.vcloud.model.VmRecord;
import com.company.product.libs.vcloud.service.VcloudService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.mo.ServiceInstance;

import org.hibernate.Hibernate;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stores a VM that was just created in a vApp (e.g. by a recovery), read from the vApp's backing
 * vCenter by its MOR id, as the refresh stores it: by its Cloud Director uuid, with its disks.
 */
@Component("VcloudAccountVirtualMachineOperation")
public class AccountVirtualMachineOperation extends AbstractDiscoveryOperation {

    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    public AccountVirtualMachineResponse run(AccountVirtualMachineRequest request) throws VcloudDiscoveryServiceException {
        try {
            // One-element arrays carry values out of the lambdas, because locals captured by a
            // lambda must be effectively final.
            VirtualCenterHostInfo[] hostInfo = {null};
            VcloudDiscoveryItem[] di = {null};
            gr.read(() -> {
                hostInfo[0] = VcloudUtils.toHostInfo(gr.reattach(request.getVapp()).getVirtualCenter());
                // Unproxied so the cast sees the real entity class and the object stays usable
                // once the read transaction ends.
                di[0] = (VcloudDiscoveryItem) Hibernate.unproxy(gr.reattach(request.getVapp()).getDiscoveryItem());
            });
            VmRecord rec;
            try (VcloudService vcloud = VcloudUtils.createVcloudService(di[0])) {
                // Scans every VM record for one whose moref equals the MOR id; orElseThrow raises
                // NoSuchElementException when none does, which the outer catch wraps. The service
                // is closed before the vCenter is contacted.
                rec = vcloud.getVms().stream().filter(r -> request.getMorId().equals(r.getMoref())).findFirst().orElseThrow();
            }
            // E.g. a detail-link id of "vm-abc" gives uuid "abc" and vcloudId "urn:vcloud:vm:abc";
            // replace removes every occurrence of "vm-", not only a leading one.
            String uuid = VcloudUtils.getUuidFromDetailLink(rec.getLinkToDetails()).replace("vm-", "");
            try (ServiceInstance si = VcloudUtils.createServiceInstance(hostInfo[0])) {
                com.vmware.vim25.mo.VirtualMachine raw = VcloudUtils.createVm(request.getMorId(), si);
                VirtualMachineConfigInfo config = raw.getConfig();
                DateTime now = DatetimeUtils.getCurrentDatetime();
                VirtualMachine[] stored = {null};
                gr.write(() -> {
                    Vapp vapp = gr.reattach(request.getVapp());
                    // Finds an existing row by MOR id within this vApp, so a repeated call updates
                    // that row instead of adding a duplicate; only a new row gets the added time
                    // and isReplica false.
                    VirtualMachine vm = gr.getSingleByAttribute(VirtualMachine.class, null, VirtualMachine.COLUMN_MOR_ID, request.getMorId(),
                            VirtualMachine.COLUMN_VAPP, vapp);
                    if (vm == null) {
                        vm = new VirtualMachine().setMorId(request.getMorId()).setVapp(vapp).setAdded(now).setIsReplica(false);
                    }
                    // These fields are overwritten on every call; a null changeTrackingEnabled is
                    // stored as false.
                    vm.setName(StringUtils.unescapeVmwareUrlChars(raw.getName()))
                            .setUuid(uuid).setVcloudId("urn:vcloud:vm:" + uuid)
                            .setGuestOs(config.getGuestId())
                            .setPowerState(VcloudUtils.convertPowerState(raw.getRuntime().getPowerState()))
                            .setCbtEnabled(Boolean.TRUE.equals(config.changeTrackingEnabled))
                            .setUpdated(now);
                    vm.setCondition(Hierarchical.CONDITION.NORMAL);
                    stored[0] = gr.save(vm);
                    // Disks are stored with the vDC storage profile whose name matches the Cloud
                    // Director record's, or with null if none matches, inside the same write
                    // transaction as the save.
                    refreshDiscoveryItemOperation.storeDisks(stored[0], raw, vapp.getVirtualCenter(), vapp.getVdc().getVdcStorageProfiles().stream()
                            .filter(p -> p.getName().equals(rec.getStorageProfileName())).findFirst().orElse(null), now);
                });
                alerter.l7info("vcloud.services.discovery.found.vm", stored[0].getName(), request.getMorId());
                return new AccountVirtualMachineResponse(stored[0]);
            }
        } catch (Throwable t) {
            throw new VcloudDiscoveryServiceException(t);
        }
    }
}
