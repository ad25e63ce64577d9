/*
 * Tests the MSP link and tenant-data services of one shared running program, mostly by calling
 * named services through RunningProgram.rpc and checking substrings of the JSON replies. One test
 * calls MspUtils.checkRemoteAuthorization directly against the program's own port. Another drives
 * RemoteTenantConnectionInfoService.shutdownMSPServer with a reflective Alerter that records the
 * states it reports. Every rpc test uses RunningProgram.shared(), so jobs saved by one test stay
 * in the program for the others.
 */
package com.company.product.services.msp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.company.product.api.services.msp.dto.MspConnectRequest;
import com.company.product.bootstrap.RunningProgram;
import com.company.product.services.msp.standalone.core.MspUtils;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.util.logging.Alerter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * On an install without a licence: linking to an MSP console is refused on the standalone side (the
 * add-MSP licence) and on the MSP side (the remote-tenant licence, multi-tenant mode); the data the MSP collects of
 * a tenant (licence usage, statistics, agenda, events) is answered by the tenant's collectors. A standalone reaches
 * the console over the certificate the console made at its first start. Stopping the MSP server
 * where no MSP listener was ever started ends stopped.
 */
class MspTest {

    @Test
    void linkRefusedWithoutLicence() throws Exception {
        RunningProgram p = RunningProgram.shared();
        String connect = "{\"host\":\"127.0.0.1\",\"port\":1,\"username\":\"msp-user\",\"password\":\"Msp-Pass-123\"}";
        // Only the where field of the error reply is checked, so any reply naming a different
        // error fails the assertion.
        assertTrue(p.rpc("StandaloneManagement", "connect", connect).contains("\"where\":\"AccessDeniedException\""));
        assertTrue(p.rpc("StandaloneManagement", "getMspInfo").contains("\"where\":\"AccessDeniedException\""));
        String asked = p.rpc("MultitenancyManagement", "checkRemoteAuthorization",
                "{\"username\":\"msp-user\",\"password\":\"Msp-Pass-123\",\"stUuid\":\"st-1\"}");
        assertTrue(asked.contains("\"result\":\"OTHERS\"") && asked.contains("Remote tenant not allowed"), asked);
    }

    @Test
    void standaloneReachesTheConsoleOverItsFirstStartCertificate() throws Exception {
        RunningProgram p = RunningProgram.shared();
        String reason = MspUtils.checkRemoteAuthorization(new MspConnectRequest().setHost("127.0.0.1").setPort(p.port())
                .setUsername("msp-user").setPassword("Msp-Pass-123").setStUuid("st-1")).getReason();
        // String.valueOf turns a null reason into the text "null", so a missing reason fails the
        // assertion instead of throwing.
        assertTrue(String.valueOf(reason).contains("Remote tenant not allowed"), reason);
    }

    @Test
    void tenantDataCollected() throws Exception {
        RunningProgram p = RunningProgram.shared();
        String licence = p.rpc("TenantLicenseManagement", "collectTenantLicenseData");
        assertTrue(licence.contains("\"tenantLicenseInfo\":{") && licence.contains("\"usedWorkloads\":"), licence);
        assertTrue(p.rpc("TenantStatisticManagement", "collectTenantStatisticData").contains("\"jobCount\":"));
        // An empty request gets back "limit":500, the limit applied when none is given.
        assertTrue(p.rpc("TenantAgendaManagement", "collectTenantAgendaData", "{}").contains("\"limit\":500"));
        assertTrue(p.rpc("TenantEventManagement", "collectTenantEventData", "0", "500").contains("\"eventName\":\"user.login\""));
    }

    /** A tenant's agenda larger than the collection limit reaches the console over several collections. */
    @Test
    void theTenantAgendaIsCollectedOnFromTheStoredPoint() throws Exception {
        RunningProgram p = RunningProgram.shared();
        // Two jobs give the agenda more entries than the limit of 1 used below; names from
        // System.nanoTime keep repeated saves on the shared program distinct.
        for (int i = 0; i < 2; i++) {
            assertTrue(p.rpc("JobManagement", "save", "{\"name\":\"msp-agenda-" + System.nanoTime() + "\",\"type\":\"BACKUP\",\"hvType\":\"VMWARE\","
                    + "\"sources\":[],\"schedules\":[{\"name\":\"daily\",\"type\":\"DAILY\",\"startTime\":\"02:30:00 AM\",\"timezone\":\"UTC\","
                    + "\"dayOfWeek\":127,\"enabled\":true}]}").contains("\"result\":"));
        }
        // With limit 1 the first collection returns a single entry, whose lastUpdated and jobSchId
        // are kept for comparison.
        JsonObject first = JsonParser.parseString(p.rpc("TenantAgendaManagement", "collectTenantAgendaData", "{\"limit\":1}"))
                .getAsJsonObject().getAsJsonObject("result").getAsJsonArray("tenantAgendaCollectInfoDtoList").get(0).getAsJsonObject();
        JsonObject request = new JsonObject();
        request.addProperty("limit", 1);
        // lastUpdated is copied as the same JSON element, so the second request resumes from
        // exactly the stored point.
        request.add("lastUpdated", first.get("lastUpdated"));
        JsonArray next = JsonParser.parseString(p.rpc("TenantAgendaManagement", "collectTenantAgendaData", request.toString()))
                .getAsJsonObject().getAsJsonObject("result").getAsJsonArray("tenantAgendaCollectInfoDtoList");
        // The second page must be non-empty and start with a different jobSchId than the first,
        // showing the collection moved past it.
        assertTrue(next.size() > 0 && !next.get(0).getAsJsonObject().get("jobSchId").equals(first.get("jobSchId")), next + " after " + first);
    }

    @Test
    void shutdownWithoutListenerStops() {
        List<Object> states = new ArrayList<>();
        // For each l7info call the proxy takes args[1] as the varargs array and records its
        // element at index 1 as the reported state; every call returns null.
        Alerter<?> alerter = (Alerter<?>) Proxy.newProxyInstance(Alerter.class.getClassLoader(), new Class<?>[] {Alerter.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("l7info")) {
                        states.add(((Object[]) args[1])[1]);
                    }
                    return null;
                });
        RemoteTenantConnectionInfoService.shutdownMSPServer(alerter);
        // List equality means exactly one l7info call was made, and it reported STOPPED.
        assertEquals(List.of(RemoteTenantConnectionInfoService.MSP_SOCKET_STATE.STOPPED), states);
    }
}
