package com.company.product.libs.vcloud.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.libs.vcloud.model.VmRecord;
import com.company.product.libs.vcloud.service.exception.HttpException;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import standins.vcloud.VcloudStandInServer;

/**
 * The Cloud Director calls of a vApp recovery (VcloudRecoveryVapp, VcloudImportRecoveredVmsToVapp) through the
 * program's client against the Cloud Director stand-in: an empty vApp is composed in a VDC, a VM of the backing
 * vCenter is imported into it and then listed as a VM of that vApp; an unknown VDC or vim server is refused.
 */
class VcloudServiceVappRecoveryTest {

    private static final String VDC = "1f000000-0000-4000-8000-000000000001";
    private static final String VIM_SERVER = "7c1d2a40-0000-4000-8000-000000000001";

    @Test
    void composeThenImportRecoveredVm() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        VcloudStandInServer server = new VcloudStandInServer();
        server.start(port);
        try (VcloudService vcloud = new VcloudService("127.0.0.1", port, "administrator@System", "secret")) {
            String vapp = vcloud.composeVapp(VDC, "acme-web_restored", "recovered");
            assertEquals("8", vcloud.getVappStatus(vapp));

            vcloud.importVmIntoExistingVapp(VIM_SERVER, vapp, "vm-4711", "acme-web-1_restored");
            VmRecord imported = vcloud.getVms().stream().filter(vm -> "vm-4711".equals(vm.getMoref())).findFirst().orElse(null);
            assertNotNull(imported);
            assertEquals("acme-web-1_restored", imported.getName());
            assertTrue(imported.getContainerHref().endsWith("/vApp/vapp-" + vapp));

            HttpException noVdc = assertThrows(HttpException.class, () -> vcloud.composeVapp("no-such-vdc", "x", null));
            assertEquals(400, noVdc.getStatusCode());
            assertThrows(HttpException.class, () -> vcloud.importVmIntoExistingVapp("no-such-vc", vapp, "vm-4712", "y"));
        } finally {
            server.stop();
        }
    }
}
