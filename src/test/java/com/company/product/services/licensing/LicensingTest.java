/*
 * These tests drive licensing in two ways. Remote JSON calls go to a shared program
 * (RunningProgram.shared) to check its unlicensed state and refusals. Beans are also called
 * in-process as the system user (ProgramInside.system), which goes past the console's licence
 * checks. That lets a test seed data, resolve inventory vids, save a job or monitoring and run the
 * relevant licence check, then read the console's text report over a remote call. Each report test
 * tags its names with System.nanoTime, so repeated runs in the same program do not collide.
 */
package com.company.product.services.licensing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringObjectDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.bootstrap.RunningProgram;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.office365.discovery.Office365DiscoveryBehindLicenceTest;
import com.company.product.hypervisors.office365.discovery.core.Office365DiscoveryService;
import com.company.product.hypervisors.office365.discovery.core.call.CreateOffice365DiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.CreateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMonitoringServiceIntegration;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.facade.JobFacade;
import com.company.product.services.job.run.jobRunner.VmwareBehindLicenceRunTest;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.monitoring.metric.core.MonitoringService;
import com.company.product.services.monitoring.metric.core.call.SaveMonitoringRequest;

import standins.office365.Office365StandInServer;

/**
 * Without a licence: the state is limited, a licence file that cannot be verified is refused, a new job stays
 * unlicensed by the compliance check and so cannot be enabled or run; a detected time change is accepted.
 */
class LicensingTest {

    @Test
    void limitedModeAndRefusals() throws Exception {
        // The shared program is expected to start without a licence: the snapshot must show both
        // not installed and limited mode, and the snapshot text is the failure message.
        RunningProgram p = RunningProgram.shared();
        String state = p.rpc("LicensingManagement", "getStateSnapshot");
        assertTrue(state.contains("\"installed\":false") && state.contains("\"limitedMode\":true"), state);

        // A literal null argument is refused as an empty value before any licence content is
        // looked at.
        assertTrue(p.rpc("LicensingManagement", "installLicense", "null").contains("Error empty value"));
        // A plain-text licence with no key material, written into the program's own directory so
        // it can be uploaded as a file part.
        Path made = Files.writeString(p.dir().resolve("made-up.lic"), "product licence\nowner=nobody\nvms=1000\n");
        // The file goes up with the JSON arguments "[null]"; the reply must be an exception result
        // carrying the expected message.
        String installed = p.upload("LicensingManagement", "installLicense", "[null]", made);
        assertTrue(installed.contains("\"type\":\"exception\"") && installed.contains("Licensing open no key"), installed);
        // The refused install leaves the state unchanged, still not installed.
        assertTrue(p.rpc("LicensingManagement", "getStateSnapshot").contains("\"installed\":false"));

        // Save answers with the new job's numeric id in "result"; the regex keeps only those
        // digits, so a reply containing "result":42 yields "42".
        String id = p.rpc("JobManagement", "save", "{\"name\":\"licensing-test-job\",\"type\":\"BACKUP\",\"hvType\":\"VMWARE\"}")
                .replaceAll(".*\"result\":(\\d+).*", "$1");
        // A freshly saved job is reported as not licensed.
        assertTrue(p.rpc("JobManagement", "get", id).contains("\"licensed\":false"));
        // enable and run take an array of ids, hence the brackets; enabling is refused with the
        // job message and running with an access-denied exception.
        assertTrue(p.rpc("JobManagement", "enable", "[" + id + "]").contains("Job cannot enable"));
        assertTrue(p.rpc("JobManagement", "run", "[" + id + "]").contains("AccessDeniedException"));
    }

    /**
     * Behind the licence check that keeps a vCenter from being added: after the daily compliance check, the
     * licensing text report of the console lists the licensed units of a job over a vCenter's VMs under the job's name.
     */
    @Test
    void textReportListsTheJobsLicensedUnits() throws Exception {
        // Unique prefix for the vCenter name, its host and the job, so reruns inside the same
        // program do not meet earlier data.
        String tag = "ltr" + System.nanoTime();
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // The lambda runs as system inside the program and its return value is passed back; null
        // here, since only the side effects matter.
        ProgramInside.system(() -> {
            VmwareDiscoveryService vmware = ProgramInside.bean(VmwareDiscoveryService.class);
            VmwareDiscoveryItem di = vmware.create(new CreateVmwareDiscoveryItemRequest().setName(tag + "-vc").setType(VmwareDiscoveryItem.TYPE.VC)
                    .setHost(tag + "-vc.lab.local").setUsername("administrator@vsphere.local").setPassword("secret"));
            // Refreshing after the change loads the vCenter's inventory, so its VMs exist before
            // they are looked up below.
            vmware.refresh(new RefreshDiscoveryItemRequest(di).setAfterChange(true));
            // One-element holder, because the lambda passed to readInNew cannot assign to a local
            // variable directly.
            String[][] vids = new String[1][];
            // Only VMs of this discovery item named web-01 or db-01 are kept; they become the
            // job's source vids.
            gr.readInNew(() -> vids[0] = gr.getAll(VirtualMachine.class).stream().filter(vm -> di.getId().equals(vm.getDiscoveryItem().getId())
                    && List.of("web-01", "db-01").contains(vm.getName())).map(InventoryTypeService::toVid).toArray(String[]::new));
            ProgramInside.bean(JobFacade.class).save(new JobDto().setType("REPLICATION").setName(tag + "-job").setHvType("VMWARE").setSources(vids[0]));
            // Runs the compliance check directly instead of waiting for its daily run, so the
            // report already holds this job's units.
            ProgramInside.bean(LicensingService.class).checkAllJobsLicenseCompliance();
            return null;
        });
        String report = RunningProgram.inside().rpc("LicensingManagement", "getExpertLicensingReport");
        // (?s) lets .* cross the report's line breaks; each VM name must appear somewhere after
        // the job name.
        assertTrue(report.matches("(?s).*" + tag + "-job.*web-01.*") && report.matches("(?s).*" + tag + "-job.*db-01.*"), report);
    }

    /**
     * Behind the licence check that keeps monitoring from being saved: the master tenant's monitored VM, counted
     * as at the start, is listed by the licensing text report of the console (without a daily compliance check first).
     */
    @Test
    void textReportListsTheMonitoredVmsRightAfterTheStart() throws Exception {
        String tag = "lmon" + System.nanoTime();
        // Taken outside the lambda so the finally block can undo the monitoring with the same
        // bean.
        VmwareMonitoringServiceIntegration monitoring = ProgramInside.bean(VmwareMonitoringServiceIntegration.class);
        String vm = ProgramInside.system(() -> {
            VmwareDiscoveryService vmware = ProgramInside.bean(VmwareDiscoveryService.class);
            VmwareDiscoveryItem di = vmware.create(new CreateVmwareDiscoveryItemRequest().setName(tag + "-vc").setType(VmwareDiscoveryItem.TYPE.VC)
                    .setHost(tag + "-vc.lab.local").setUsername("administrator@vsphere.local").setPassword("secret"));
            vmware.refresh(new RefreshDiscoveryItemRequest(di).setAfterChange(true));
            GenericResolver gr = ProgramInside.bean(GenericResolver.class);
            String[] vid = new String[1];
            // orElseThrow fails the test at once if web-01 was not discovered under this vCenter.
            gr.readInNew(() -> vid[0] = InventoryTypeService.toVid(gr.getAll(VirtualMachine.class).stream()
                    .filter(v -> di.getId().equals(v.getDiscoveryItem().getId()) && "web-01".equals(v.getName())).findFirst().orElseThrow()));
            // as MonitoringFacade.saveMonitoring saves it and counts its use (as the start does)
            monitoring.save(new SaveMonitoringRequest().setHvType(CommonConstants.HvType.VMWARE)
                    .setObjects(new MonitoringObjectDto[] {new MonitoringObjectDto().setSourceVid(vid[0]).setPosition(0)}));
            // Counts the monitoring licence use here, so the report can be read without any
            // compliance check.
            ProgramInside.bean(MonitoringService.class).checkMonitoringLicense();
            return vid[0];
        });
        // The finally block runs even when the assertion fails, so the monitoring set above is
        // always undone.
        try {
            String report = RunningProgram.inside().rpc("LicensingManagement", "getExpertLicensingReport");
            assertTrue(report.contains(vm) && report.contains("Licensed units in use"), report);
        } finally {
            ProgramInside.system(() -> {
                // A save with hypervisor type VMWARE and no objects is the clean-up of the
                // monitored VM saved above.
                monitoring.save(new SaveMonitoringRequest().setHvType(CommonConstants.HvType.VMWARE));
                return null;
            });
        }
    }

    /**
     * A Microsoft 365 user whose mailbox and OneDrive one job protects is one licensed unit listing both, under
     * the report's headings as text.
     */
    @Test
    void textReportListsAMicrosoft365UserWithAllItsProtectedItems() throws Exception {
        String tag = "o365lic" + System.nanoTime();
        Office365StandInServer microsoft = Office365DiscoveryBehindLicenceTest.startStandIn();
        // Index 0 holds the mailbox vid and index 1 the OneDrive vid; both become the job's
        // sources.
        String[] vids = new String[2];
        try {
            // app[0] and app[1] are used below as client id and client secret.
            String[] app = microsoft.registerApplication(tag, "User.Read.All", "Mail.ReadWrite", "MailboxSettings.Read", "Files.ReadWrite.All");
            // The value returned after setting the password is used as the admin username of the
            // discovery item.
            String admin = microsoft.setPassword(microsoft.addUser(tag + " User"), "Admin-Pass-1");
            // Created as system; the helper's refresh discovers the mailbox and OneDrive for the
            // two services chosen.
            Office365DiscoveryItem di = Office365DiscoveryBehindLicenceTest.refresh(ProgramInside.system(() -> ProgramInside.bean(Office365DiscoveryService.class)
                    .create(new CreateOffice365DiscoveryItemRequest().setName(tag).setTenantId("tenant-o365-disc").setClientId(app[0]).setClientSecret(app[1])
                            .setAuthType(Office365DiscoveryItem.AUTH_TYPE.CLIENT_SECRET).setUsername(admin).setPassword("Admin-Pass-1").setDiscoveryServices(List.of(
                                    Office365DiscoveryItem.DISCOVERY_SERVICE.EXCHANGE_ONLINE, Office365DiscoveryItem.DISCOVERY_SERVICE.ONE_DRIVE)))));
            GenericResolver gr = ProgramInside.bean(GenericResolver.class);
            gr.read(() -> {
                // The item is loaded again inside this read, and the lookups below match on it.
                Office365DiscoveryItem item = gr.get(Office365DiscoveryItem.class, di.getId());
                // The mailbox is found through ExchangeMailbox.COLUMN_DI and the OneDrive through
                // the attribute "discoveryItem"; each lookup expects a single match for this item.
                vids[0] = InventoryTypeService.toVid(gr.getSingleByAttribute(ExchangeMailbox.class, null, ExchangeMailbox.COLUMN_DI, item));
                vids[1] = InventoryTypeService.toVid(gr.getSingleByAttribute(OneDrive.class, null, "discoveryItem", item));
            });
            ProgramInside.system(() -> {
                // A BACKUP job over both items, targeting a repository created for this tag by
                // VmwareBehindLicenceRunTest.repository.
                ProgramInside.bean(JobFacade.class).save(new JobDto().setType("BACKUP").setName(tag + "-job").setHvType("OFFICE365").setSources(vids)
                        .setTargetStorageVid(InventoryTypeService.toVid(VmwareBehindLicenceRunTest.repository(tag))));
                ProgramInside.bean(LicensingService.class).checkAllJobsLicenseCompliance();
                return null;
            });
        } finally {
            Office365DiscoveryBehindLicenceTest.stopStandIn(microsoft);
        }
        String report = RunningProgram.inside().rpc("LicensingManagement", "getExpertLicensingReport");
        // The reply is JSON, so the report's line breaks arrive as escaped backslash-r backslash-n
        // text. The regex matches two such pairs, splitting the report into one block per unit.
        // The block holding the mailbox vid is picked; with no such block the whole report is
        // used, so the failure shows all of it.
        String unit = Arrays.stream(report.split("\\\\r\\\\n\\\\r\\\\n")).filter(u -> u.contains(vids[0])).findFirst().orElse(report);
        // The OneDrive vid in the mailbox's block shows both items counted as one licensed unit.
        assertTrue(unit.contains(vids[1]), unit);
        // The report must contain the units heading but not the expert title.
        assertTrue(report.contains("Licensed units in use") && !report.contains("Licensing expert report"), report);
    }

    @Test
    void acceptsTimeChange() throws Exception {
        RunningProgram p = RunningProgram.shared();
        // One second back, so the event recorded by the call below falls inside the window even
        // with coarse clock steps.
        long before = System.currentTimeMillis() - 1000;
        assertTrue(p.rpc("TimeCounterManagement", "acceptTimeChange").contains("\"result\":null"));
        // Collects tenant events since that moment and looks for the accepted-time-change event.
        assertTrue(p.rpc("TenantEventManagement", "collectTenantEventData", String.valueOf(before), "500")
                .contains("\"eventName\":\"time.counter.system.time.change.accepted\""));
    }
}
