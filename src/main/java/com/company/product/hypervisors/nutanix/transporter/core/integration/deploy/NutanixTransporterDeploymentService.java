/*
 * The public methods share one pattern: each reattaches the given TransporterHost through gr
 * before reading its NutanixDeploymentInfo, because the host may arrive detached. VM-level work
 * goes through getTransporterVm, which yields null when no VM is recorded. deploy chains its steps
 * in a fixed order and reports progress on one listener split into spans. prepareForDiscovery,
 * changePowerState and isTerminated act only when a VM is recorded, and destroy removes that VM
 * and then refreshes the cluster's discovery item. injectKey and getSshConnectionInfo build SSH
 * access from the same stored user name, password and port.
 */
package com.company.product.hypervisors.nutanix.transporter.core.integration.deploy;

import com.company.product.hypervisors.nutanix.discovery.core.NutanixDiscoveryService;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CreateImageRequest;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CreateImageResponse;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CreateVirtualMachineRequest;
import com.company.product.hypervisors.nutanix.transporter.core.model.NutanixDeploymentInfo;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.core.integration.deploy.AbstractTransporterDeploymentService;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import io.swagger.client.model.CreateDtoAcropolisVMNicSpecDTO;
import io.swagger.client.model.CreateDtoUhuraVMDiskDTO;

import java.io.File;
import java.util.List;

import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Deploys a transporter VM on a Nutanix cluster: the transporter disk image goes to the chosen storage container, a VM
 * with a clone of it and a NIC on the chosen network (with the configured address when it is static) is created and
 * powered on, and once it answers at its address the transporter is installed over SSH as the appliance's user (the
 * user name, password and SSH port of the deployment info).
 */
@Service
public class NutanixTransporterDeploymentService extends AbstractTransporterDeploymentService {

    /**
     * Fixed sizing for each transporter VM: 4096 MB of memory and 2 virtual CPUs with 1 core each,
     * so 2 cores in all.
     */
    static final long MEMORY_IN_MB = 4096L;
    static final int NUM_VIRTUAL_CPU = 2;
    static final int NUM_CORES_PER_VIRTUAL_CPU = 1;

    /**
     * Creates, finds and deletes images and VMs on the cluster. The discovery service below
     * refreshes the stored inventory after VMs are added or removed, and the hypervisor service
     * handles power state and existence checks.
     */
    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private NutanixDiscoveryService nutanixDiscoveryService;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    /**
     * Progress runs on one listener: 0-20 for fetching the disk package, 20-40 for uploading the
     * image, a jump to 50 once the VM is powered on, and 50-100 for the SSH install whose response
     * is returned.
     */
    public DeployTransporterResponse deploy(TransporterHost transporterHost, ProgressListener pl, TransporterHost proxyTransporterHost) throws Exception {
        TransporterHost th = gr.reattach(transporterHost);
        NutanixDeploymentInfo info = th.getNutanixDeploymentInfo();
        // The single-element holder lets the lambda below assign the discovery item.
        // deploymentInfo is a second name for info because info is reassigned later, so a lambda
        // cannot capture it.
        NutanixDiscoveryItem[] di = new NutanixDiscoveryItem[1];
        NutanixDeploymentInfo deploymentInfo = info;
        // Hibernate.unproxy returns the real entity, so the cast to NutanixDiscoveryItem holds
        // even when the association is a lazy proxy, and the object stays usable after the read
        // ends.
        gr.read(() -> di[0] = (NutanixDiscoveryItem) Hibernate.unproxy(gr.reattach(deploymentInfo.getStorageContainer().getCluster()).getDiscoveryItem()));

        File disk = packageStorageService.getPackage(new GetPackageRequest()
                .setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER_DISK)
                .setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX)
                .setPackageForm(PackageStorageConstants.PACKAGE_FORM.DISK)
                .setProgressListener(pl.withSpan(0, 20))).getPackageFile();
        pl.assertNotStopped();

        // a retry uses the image of the earlier try and replaces its VM
        CreateImageResponse image = virtualMachineService.findImage(di[0], th.getName(), info.getStorageContainer().getUuid());
        // An image is uploaded only when none with the transporter's name exists in the chosen
        // storage container; the upload reports into the 20-40 span.
        if (image == null) {
            image = virtualMachineService.createImage(new CreateImageRequest()
                    .setImageName(th.getName())
                    .setDescription(th.getDescription())
                    .setStorageContainerUuid(info.getStorageContainer().getUuid())
                    .setDiscoveryItem(di[0])
                    .setImageFile(disk)
                    .setUploadFile(true)
                    .setProgressListener(pl.withSpan(20, 40)));
        }
        pl.assertNotStopped();

        // There are three cases. With no VM recorded, isTerminated is false, so destroy runs and
        // finds nothing to delete. A recorded VM that still exists is deleted before a new one is
        // made. A recorded VM that is already gone from the cluster is left alone.
        if (!isTerminated(th)) {
            destroy(th);
        }

        // The NIC asks for the configured address only when the IP configuration is manual;
        // otherwise no address is requested.
        CreateDtoAcropolisVMNicSpecDTO nic = new CreateDtoAcropolisVMNicSpecDTO().networkUuid(info.getNetwork().getUuid());
        if (info.isManualIpConfig()) {
            nic.requestedIpAddress(info.getIpAddress());
        }
        // The single disk is a clone of the image's VM disk in the image's storage container. Only
        // the new VM's UUID is kept, for the lookup below.
        String vmUuid = virtualMachineService.createVirtualMachine(new CreateVirtualMachineRequest()
                .setName(th.getName())
                .setDescription(th.getDescription())
                .setMemoryInMb(MEMORY_IN_MB)
                .setNumVirtualCpu(NUM_VIRTUAL_CPU)
                .setNumCoresPerVirtualCpu(NUM_CORES_PER_VIRTUAL_CPU)
                .setStorageContainerUuid(image.getStorageContainerUuid())
                .setNics(List.of(nic))
                .setDisks(List.of(new CreateDtoUhuraVMDiskDTO().cloneFromVmDiskUuid(image.getVmDiskId())
                        .storageContainerUuid(image.getStorageContainerUuid())))
                .setDiscoveryItem(di[0])).getVm().getUuid();

        // the new VM is recorded, then powered on
        nutanixDiscoveryService.refresh(new RefreshDiscoveryItemRequest().setDiscoveryItem(di[0]));
        // The refresh must come first: the VM entity is found among the cluster's stored VMs by
        // UUID, and orElseThrow fails the deployment when the refresh did not record it.
        com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine vm = virtualMachineService
                .getByCluster(info.getStorageContainer().getCluster()).stream()
                .filter(it -> vmUuid.equals(it.getUuid())).findFirst().orElseThrow();
        // The host is reattached again after the long cluster calls, and the instance that gr.save
        // returns is used from here on.
        th = gr.reattach(th);
        th.getNutanixDeploymentInfo().setVm(vm);
        th = gr.save(th);
        // Power-on comes after the save, so the stored record points at the VM even if powering on
        // fails, and a retry can find and replace it.
        hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest().setVirtualMachine(vm)
                .setPowerState(VmSummaryProvider.POWER_STATE.ON));
        pl.report(50);

        checkTransporterVm(th);
        // info is read again from the freshly reattached host, so the SSH step uses the stored
        // user name, password and port.
        th = gr.reattach(th);
        info = th.getNutanixDeploymentInfo();
        return deployTransporterSsh(pl.withSpan(50, 100), th.getHost(),
                new UsernamePasswordCredentials(info.getUsername(), info.getPassword()), th, info.getSshPort(), proxyTransporterHost);
    }

    /**
     * Powers the transporter's VM on when it is off; true when it was powered on.
     */
    public boolean prepareForDiscovery(TransporterHost th) throws Exception {
        VirtualMachine vm = getTransporterVm(gr.reattach(th));
        // The refresh fetches the current power state, and any state other than ON leads to a
        // power-on. With no VM recorded, nothing is called and false is returned.
        boolean powerOn = vm != null && hypervisorDiscoveryService.refresh(vm, null).getPowerState() != VmSummaryProvider.POWER_STATE.ON;
        if (powerOn) {
            changePowerState(th, VmSummaryProvider.POWER_STATE.ON);
        }
        return powerOn;
    }

    /**
     * Does nothing when no VM is recorded for the host.
     */
    public void changePowerState(TransporterHost th, VmSummaryProvider.POWER_STATE powerState) throws Exception {
        VirtualMachine vm = getTransporterVm(gr.reattach(th));
        if (vm != null) {
            hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest().setVirtualMachine(vm).setPowerState(powerState));
        }
    }

    public DetectOrInjectKeyResponse injectKey(TransporterHost transporterHost, TransporterHost proxyTransporterHost) throws Exception {
        TransporterHost th = gr.reattach(transporterHost);
        NutanixDeploymentInfo info = th.getNutanixDeploymentInfo();
        // Uses the same stored credentials and SSH port as deploy, with the host's address as the
        // target.
        return injectKey(th, th.getHost(), new UsernamePasswordCredentials(info.getUsername(), info.getPassword()), false,
                info.getSshPort(), proxyTransporterHost);
    }

    /**
     * True when the cluster no longer has the transporter's VM.
     */
    public boolean isTerminated(TransporterHost th) throws Exception {
        VirtualMachine vm = getTransporterVm(gr.reattach(th));
        // A host without a recorded VM counts as not terminated, which is why deploy still calls
        // destroy in that case.
        return vm != null && !hypervisorDiscoveryService.exists(vm);
    }

    /**
     * Deletes the transporter's VM from the cluster, when there is one.
     */
    public void destroy(TransporterHost transporterHost) throws Exception {
        // The arrays let the lambdas assign their results. Both the VM and its discovery item are
        // read inside gr.read, and the item is unproxied for the cast as in deploy.
        com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine[] vm = {null};
        gr.read(() -> vm[0] = gr.reattach(transporterHost).getNutanixDeploymentInfo().getVm());
        if (vm[0] != null) {
            NutanixDiscoveryItem[] di = new NutanixDiscoveryItem[1];
            gr.read(() -> di[0] = (NutanixDiscoveryItem) Hibernate.unproxy(gr.reattach(vm[0]).getDiscoveryItem()));
            // The VM is deleted by UUID, then the discovery item is refreshed so the stored
            // inventory drops it.
            virtualMachineService.deleteVirtualMachine(di[0], vm[0].getUuid());
            nutanixDiscoveryService.refresh(new RefreshDiscoveryItemRequest().setDiscoveryItem(di[0]));
        }
    }

    @Override
    protected VirtualMachine getTransporterVm(TransporterHost th) {
        NutanixDeploymentInfo info = th.getNutanixDeploymentInfo();
        // Returns null when the host has no Nutanix deployment info; the callers above treat null
        // as no VM.
        return info == null ? null : info.getVm();
    }

    @Override
    protected SshConnectionInfo getSshConnectionInfo(TransporterHost th) {
        NutanixDeploymentInfo info = th.getNutanixDeploymentInfo();
        // Unlike getTransporterVm, this expects the host to have deployment info, since the port
        // and credentials come from it.
        return getSshConnectionInfo(th.getHost(), info.getSshPort(), new UsernamePasswordCredentials(info.getUsername(), info.getPassword()));
    }
}
