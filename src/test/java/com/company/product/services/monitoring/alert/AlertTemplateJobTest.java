/*
 * One test drives alert templates only through remote calls on the shared program. It finds the
 * saved template's vid by polling the listing, then reads it back, disables it and deletes it, and
 * finally fetches the monitoring page. The other test calls AlertTemplateService in-process as
 * system, with vids built from fixed inventory ids, and checks that an object's parent container
 * is kept.
 */
package com.company.product.services.monitoring.alert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.services.monitoring.alert.dto.AlertContainerDto;
import com.company.product.api.services.monitoring.alert.dto.AlertObjectDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.bootstrap.RunningProgram;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplate;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.alert.core.AlertTemplateService;
import com.company.product.services.monitoring.alert.core.call.SaveAlertTemplateRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Monitoring (service side, no vCenter): a VM alert template with a rule is saved, listed, read back, disabled and
 * deleted; the monitoring page falls back to the overview while monitoring is not licensed.
 */
class AlertTemplateJobTest {

    /**
     * Name of the remote service every call in the first test goes to.
     */
    private static final String ALERTS = "AlertTemplateManagement";

    @Test
    void savesListsDisablesAndDeletesAlertTemplate() throws Exception {
        RunningProgram p = RunningProgram.shared();
        String name = "cpu-alert-" + System.nanoTime();
        // The save reply is not checked; the template's vid is found afterwards from the listing.
        p.rpc(ALERTS, "saveAlertTemplate", "{\"name\":\"" + name + "\",\"emailAddress\":\"ops@example.com\",\"sentMail\":true,"
                + "\"type\":\"VM\",\"severity\":\"CRITICAL\",\"hvType\":\"VMWARE\",\"rules\":[{\"counterType\":\"VM_AVERAGE_CPU_USAGE\","
                + "\"condition\":\"ABOVE\",\"conditionVal\":90,\"metricUnit\":\"PERCENT\",\"conditionTime\":5,\"conditionTimeUnit\":\"MINUTE\"}]}");
        String vid = null;
        // Captures the digits of the vid that comes right before this template's name in the
        // listing JSON, so it relies on vid being written just before name.
        Pattern item = Pattern.compile("\"vid\":\"(\\d+)\",\"name\":\"" + name + "\"");
        // Polls the listing every 300 ms for up to 30 seconds and stops as soon as the vid is
        // found.
        for (long end = System.currentTimeMillis() + 30_000; vid == null && System.currentTimeMillis() < end; Thread.sleep(300)) {
            Matcher m = item.matcher(p.rpc(ALERTS, "listAlertTemplates", "{\"hvType\":\"VMWARE\",\"loadTotalCount\":true}"));
            vid = m.find() ? m.group(1) : null;
        }
        assertTrue(vid != null, "template not listed");
        // Both the vid and the hypervisor type are passed as JSON strings.
        String template = p.rpc(ALERTS, "getAlertTemplate", "\"" + vid + "\"", "\"VMWARE\"");
        // The condition value sent as 90 is read back as 90.0.
        assertTrue(template.contains("\"state\":\"ENABLED\"") && template.contains("\"counterType\":\"VM_AVERAGE_CPU_USAGE\"")
                && template.contains("\"conditionVal\":90.0") && template.contains("\"severity\":\"CRITICAL\""), template);

        p.rpc(ALERTS, "updateAlertTemplateState", "{\"vid\":\"" + vid + "\",\"hvType\":\"VMWARE\",\"state\":\"DISABLED\"}");
        assertTrue(p.rpc(ALERTS, "getAlertTemplate", "\"" + vid + "\"", "\"VMWARE\"").contains("\"state\":\"DISABLED\""));
        // [1-9] accepts any count of disabled templates from 1 up, since other templates may exist
        // in the shared program.
        assertTrue(p.rpc(ALERTS, "getAlertTemplateSummary", "\"VMWARE\"").matches(".*\"disabled\":[1-9].*"));

        p.rpc(ALERTS, "deleteAlertTemplate", "[\"" + vid + "\"]", "\"VMWARE\"");
        // After deletion, the read answers with a null result.
        assertTrue(p.rpc(ALERTS, "getAlertTemplate", "\"" + vid + "\"", "\"VMWARE\"").contains("\"result\":null"));

        // While monitoring is unlicensed, the page body selects the overview view.
        assertTrue(p.get("monitoring").body().contains("view: \"overviewView\""));
    }

    @Test
    void keepsTheParentContainerOfWatchedObjects() throws Exception {
        AlertTemplateService service = ProgramInside.bean(AlertTemplateService.class);
        String name = "parent-alert-" + System.nanoTime();
        // Both vids share the number 949 and differ only by type constant.
        String host = InventoryTypeService.toVid(VmwareConstants.TYPE.VMWARE_ESX, 949L);
        String vm = InventoryTypeService.toVid(VmwareConstants.TYPE.VM, 949L);
        String vid = ProgramInside.system(() -> {
            service.saveAlertTemplate(new SaveAlertTemplateRequest().setName(name).setType(AlertTemplate.ALERT_TYPE.VM)
                    .setSeverity(AlertTemplate.SEVERITY_TYPE.CRITICAL).setHvType(CommonConstants.HvType.VMWARE)
                    .setContainers(new AlertContainerDto[] {new AlertContainerDto().setSourceVid(host).setPosition(0)})
                    .setObjects(new AlertObjectDto[] {new AlertObjectDto().setSourceVid(vm).setParentContainerSourceVid(host).setPosition(0)}));
            // The vid is the id of the template looked up by its unique name.
            return String.valueOf(ProgramInside.bean(GenericResolver.class).getSingleByAttribute(AlertTemplate.class, null, "name", name).getId());
        });
        // The object read back must still point to the host as its parent container.
        assertEquals(host, ProgramInside.system(() -> service.getAlertTemplate(vid, CommonConstants.HvType.VMWARE)).getObjects()[0].getParentContainerSourceVid());
    }
}
