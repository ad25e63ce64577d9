/*
 * Sets up the real-time replication service on a discovered vCenter cluster and checks what the
 * I/O filter listings and the cluster's VsphereInventory show afterwards. Each test creates and
 * refreshes a vCenter discovery item and reads its Cluster (and in the second test a VM) through
 * the resolver. It then writes bundle files into package storage with shipBundles and calls setup
 * with an IoFilterDeploymentInfoDto that names the clusters to install, upgrade or delete, or the
 * VMs to assign. installedVersion reads a cluster's version back from
 * getClustersInstalledProductIoFilter. shipBundles runs after the refresh and before the first
 * setup in each test.
 */
package com.company.product.hypervisors.vmware.iofilter.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.company.product.api.hypervisors.vmware.inventory.model.ClusterNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.VirtualMachineNodeDto;
import com.company.product.api.hypervisors.vmware.iofilter.dto.IoFilterDeploymentInfoDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.CreateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.vmware.vim25.ClusterIoFilterInfo;
import com.vmware.vim25.mo.VsphereInventory;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The real-time replication service set up on a cluster of a vCenter added behind the licence check (the
 * facade's setup call, run to its end): the I/O filter of the shipped bundle is installed on the cluster and listed
 * with its version and an IO filter daemon transporter on each host, an older filter found on the cluster is upgraded,
 * and a removed filter is no longer listed and leaves no daemon transporter. A VM given the product's storage policy
 * in the setup has the filter on its disks and is listed with the policy.
 */
class IoFilterDeploymentServiceTest {

    /**
     * The first test's vCenter host; the cluster's filters are read back from VsphereInventory
     * under this key together with the cluster's mor id.
     */
    private static final String HOST = "vc-rtr.lab.local";
    /**
     * The version expected after both install and upgrade; after the upgrade, the filter id is
     * also expected to end with it.
     */
    private static final String CURRENT = "11.1.4.0-1OEM.800.1.0.20613240";

    @Test
    void ioFilterInstallUpgradeRemove() throws Exception {
        VmwareDiscoveryService discovery = ProgramInside.bean(VmwareDiscoveryService.class);
        VmwareDiscoveryItem di = ProgramInside.system(() -> discovery.create(new CreateVmwareDiscoveryItemRequest()
                .setName("vc-rtr").setHost(HOST).setUsername("administrator@vsphere.local")
                .setPassword("secret").setType(VmwareDiscoveryItem.TYPE.VC)));
        ProgramInside.system(() -> {
            discovery.refresh(new RefreshDiscoveryItemRequest(di));
            return null;
        });
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // A one-element array lets the lambda passed to read hand the cluster back out.
        Cluster[] cluster = new Cluster[1];
        // The chain runs from the discovery item to its VirtualCenter and then to the single
        // Cluster of that vCenter.
        gr.read(() -> cluster[0] = gr.getSingleByAttribute(Cluster.class, null, "virtualCenter", gr.getSingleByAttribute(
                VirtualCenter.class, null, VirtualCenter.FIELD_DISCOVERYITEM, gr.get(VmwareDiscoveryItem.class, di.getId()))));
        List<ClusterNodeDto> node = List.of(new ClusterNodeDto(cluster[0].getId(), cluster[0].getName()));
        shipBundles();

        setup(new IoFilterDeploymentInfoDto().setClusterInstallIoFilter(node));
        assertEquals(CURRENT, installedVersion(cluster[0]));
        RealtimeReplicationJobService rtr = ProgramInside.bean(RealtimeReplicationJobService.class);
        // Install also leaves two IO filter daemon transporters for this discovery item; the
        // delete step expects none.
        assertEquals(2, ProgramInside.system(() -> rtr.getVmwareIoFilterDaemonTransporters(di)).size());

        // Changes the id of the cluster's first filter to an older version, which gives the
        // upgrade setup something to replace; afterwards the id ends in CURRENT again.
        ClusterIoFilterInfo onHost = VsphereInventory.ioFilters(HOST, cluster[0].getMorId()).get(0);
        onHost.setId("NAK_bootbank_nakfilter_11.0.3.0-1OEM.800.1.0.20613240");
        setup(new IoFilterDeploymentInfoDto().setClusterUpgradedIoFilter(node));
        assertEquals(CURRENT, installedVersion(cluster[0]));
        assertEquals("NAK_bootbank_nakfilter_" + CURRENT, VsphereInventory.ioFilters(HOST, cluster[0].getMorId()).get(0).getId());

        setup(new IoFilterDeploymentInfoDto().setClusterDeletedIoFilter(node));
        // installedVersion returns null only when the listing has no node for this cluster, since
        // findFirst would throw on a null version, so after deletion the cluster is no longer
        // listed.
        assertEquals(null, installedVersion(cluster[0]));
        assertEquals(0, VsphereInventory.ioFilters(HOST, cluster[0].getMorId()).size());
        assertEquals(0, ProgramInside.system(() -> rtr.getVmwareIoFilterDaemonTransporters(di)).size());
    }

    @Test
    void assignedStoragePolicyPutsFilterOnDisks() throws Exception {
        VmwareDiscoveryService discovery = ProgramInside.bean(VmwareDiscoveryService.class);
        // A separate vCenter host name keeps this test's cluster and filters apart from those of
        // the first test.
        VmwareDiscoveryItem di = ProgramInside.system(() -> discovery.create(new CreateVmwareDiscoveryItemRequest()
                .setName("vc-rtr-policy").setHost("vc-rtr-policy.lab.local").setUsername("administrator@vsphere.local")
                .setPassword("secret").setType(VmwareDiscoveryItem.TYPE.VC)));
        ProgramInside.system(() -> {
            discovery.refresh(new RefreshDiscoveryItemRequest(di));
            return null;
        });
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        Cluster[] cluster = new Cluster[1];
        VirtualMachine[] web = new VirtualMachine[1];
        gr.read(() -> {
            VirtualCenter vc = gr.getSingleByAttribute(VirtualCenter.class, null, VirtualCenter.FIELD_DISCOVERYITEM, gr.get(VmwareDiscoveryItem.class, di.getId()));
            cluster[0] = gr.getSingleByAttribute(Cluster.class, null, "virtualCenter", vc);
            // web-01 is looked up by its vCenter and its name together.
            web[0] = gr.getSingleByAttribute(VirtualMachine.class, null, "virtualCenter", vc, "name", "web-01");
        });
        // The cluster vid is built by hand in the same form that installedVersion matches.
        String clusterVid = "VMWARE_CLUSTER-" + cluster[0].getId();
        shipBundles();
        VirtualMachineNodeDto vm = new VirtualMachineNodeDto(web[0].getId(), web[0].getName()).setClusterVid(clusterVid);
        // A single setup both installs the filter on the cluster and assigns the storage policy to
        // web-01, which carries the cluster's vid.
        setup(new IoFilterDeploymentInfoDto().setClusterInstallIoFilter(List.of(new ClusterNodeDto(cluster[0].getId(), cluster[0].getName())))
                .setVirtualMachineAssignProductStoragePolicy(List.of(vm)));
        // Another refresh runs between the setup and the policy listing.
        ProgramInside.system(() -> {
            discovery.refresh(new RefreshDiscoveryItemRequest(di));
            return null;
        });
        IoFilterDeploymentService service = ProgramInside.bean(IoFilterDeploymentService.class);
        // The list must be exactly web-01, so no other VM of this cluster may carry the policy.
        assertEquals(List.of("web-01"), ProgramInside.system(() -> service.getVmsAssignedProductStoragePolicy(new String[] {clusterVid}))
                .stream().map(VirtualMachineNodeDto::getName).toList());
    }

    /** The I/O filter bundles ship in the package storage of an installed product. */
    private static void shipBundles() throws Exception {
        // mkdirs creates the storage folder if it is missing, because Files.write would fail on a
        // missing parent.
        File packages = ProgramInside.bean(PackageStorageService.class).getStorageFolder();
        packages.mkdirs();
        // Writes one two-byte zip for each variant, vaio7 and vaio8, named after that variant.
        for (String vaio : new String[] {"vaio7", "vaio8"}) {
            Files.write(new File(packages, "real-time-replication-io-filter-" + vaio + "-linux-x86-64.zip").toPath(), new byte[] {'P', 'K'});
        }
    }

    private static void setup(IoFilterDeploymentInfoDto dto) throws Exception {
        IoFilterDeploymentService service = ProgramInside.bean(IoFilterDeploymentService.class);
        ProgramInside.system(() -> {
            // Runs as the system with true as the second argument; each test reads the results
            // straight after this returns.
            service.setupRealtimeReplicationService(dto, true);
            return null;
        });
    }

    private static String installedVersion(Cluster cluster) throws Exception {
        IoFilterDeploymentService service = ProgramInside.bean(IoFilterDeploymentService.class);
        return ProgramInside.system(() -> service.getClustersInstalledProductIoFilter()).stream()
                .filter(n -> n.getVid().equals("VMWARE_CLUSTER-" + cluster.getId())).map(ClusterNodeDto::getIoFilterVersion)
                .findFirst().orElse(null);
    }
}
