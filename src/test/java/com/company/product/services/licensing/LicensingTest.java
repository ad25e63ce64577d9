package com.company.product.services.licensing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.bootstrap.RunningProgram;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.CreateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.facade.JobFacade;
import com.company.product.services.licensing.core.LicensingService;

/**
 * Job 69 without a licence: the state is limited, a licence file that cannot be verified is refused, a new job stays
 * unlicensed by the compliance check and so cannot be enabled or run; a detected time change is accepted.
 */
class LicensingTest {

    @Test
    void limitedModeAndRefusals() throws Exception {
        RunningProgram p = RunningProgram.shared();
        String state = p.rpc("LicensingManagement", "getStateSnapshot");
        assertTrue(state.contains("\"installed\":false") && state.contains("\"limitedMode\":true"), state);

        assertTrue(p.rpc("LicensingManagement", "installLicense", "null").contains("Error empty value"));
        Path made = Files.writeString(p.dir().resolve("made-up.lic"), "product licence\nowner=nobody\nvms=1000\n");
        String installed = p.upload("LicensingManagement", "installLicense", "[null]", made);
        assertTrue(installed.contains("\"type\":\"exception\"") && installed.contains("Licensing open no key"), installed);
        assertTrue(p.rpc("LicensingManagement", "getStateSnapshot").contains("\"installed\":false"));

        String id = p.rpc("JobManagement", "save", "{\"name\":\"licensing-test-job\",\"type\":\"BACKUP\",\"hvType\":\"VMWARE\"}")
                .replaceAll(".*\"result\":(\\d+).*", "$1");
        assertTrue(p.rpc("JobManagement", "get", id).contains("\"licensed\":false"));
        assertTrue(p.rpc("JobManagement", "enable", "[" + id + "]").contains("Job cannot enable"));
        assertTrue(p.rpc("JobManagement", "run", "[" + id + "]").contains("AccessDeniedException"));
    }

    /**
     * Job 69 behind the licence check that keeps a vCenter from being added: after the daily compliance check, the
     * licensing text report of the console lists the licensed units of a job over a vCenter's VMs under the job's name.
     */
    @Test
    void textReportListsTheJobsLicensedUnits() throws Exception {
        String tag = "ltr" + System.nanoTime();
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        ProgramInside.system(() -> {
            VmwareDiscoveryService vmware = ProgramInside.bean(VmwareDiscoveryService.class);
            VmwareDiscoveryItem di = vmware.create(new CreateVmwareDiscoveryItemRequest().setName(tag + "-vc").setType(VmwareDiscoveryItem.TYPE.VC)
                    .setHost(tag + "-vc.lab.local").setUsername("administrator@vsphere.local").setPassword("secret"));
            vmware.refresh(new RefreshDiscoveryItemRequest(di).setAfterChange(true));
            String[][] vids = new String[1][];
            gr.readInNew(() -> vids[0] = gr.getAll(VirtualMachine.class).stream().filter(vm -> di.getId().equals(vm.getDiscoveryItem().getId())
                    && List.of("web-01", "db-01").contains(vm.getName())).map(InventoryTypeService::toVid).toArray(String[]::new));
            ProgramInside.bean(JobFacade.class).save(new JobDto().setType("REPLICATION").setName(tag + "-job").setHvType("VMWARE").setSources(vids[0]));
            ProgramInside.bean(LicensingService.class).checkAllJobsLicenseCompliance();
            return null;
        });
        String report = RunningProgram.inside().rpc("LicensingManagement", "getExpertLicensingReport");
        assertTrue(report.matches("(?s).*" + tag + "-job.*web-01.*") && report.matches("(?s).*" + tag + "-job.*db-01.*"), report);
    }

    @Test
    void acceptsTimeChange() throws Exception {
        RunningProgram p = RunningProgram.shared();
        long before = System.currentTimeMillis() - 1000;
        assertTrue(p.rpc("TimeCounterManagement", "acceptTimeChange").contains("\"result\":null"));
        assertTrue(p.rpc("TenantEventManagement", "collectTenantEventData", String.valueOf(before), "500")
                .contains("\"eventName\":\"time.counter.system.time.change.accepted\""));
    }
}
