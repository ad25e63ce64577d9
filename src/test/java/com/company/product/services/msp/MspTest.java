package com.company.product.services.msp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProgram;

/**
 * Jobs 67 and 68 on an install without a licence: linking to an MSP console is refused on the standalone side (the
 * add-MSP licence) and on the MSP side (the remote-tenant licence, multi-tenant mode); the data the MSP collects of
 * a tenant (licence usage, statistics, agenda, events) is answered by the tenant's collectors.
 */
class MspTest {

    @Test
    void linkRefusedWithoutLicence() throws Exception {
        RunningProgram p = RunningProgram.shared();
        String connect = "{\"host\":\"127.0.0.1\",\"port\":1,\"username\":\"msp-user\",\"password\":\"Msp-Pass-123\"}";
        assertTrue(p.rpc("StandaloneManagement", "connect", connect).contains("\"where\":\"AccessDeniedException\""));
        assertTrue(p.rpc("StandaloneManagement", "getMspInfo").contains("\"where\":\"AccessDeniedException\""));
        String asked = p.rpc("MultitenancyManagement", "checkRemoteAuthorization",
                "{\"username\":\"msp-user\",\"password\":\"Msp-Pass-123\",\"stUuid\":\"st-1\"}");
        assertTrue(asked.contains("\"result\":\"OTHERS\"") && asked.contains("Remote tenant not allowed"), asked);
    }

    @Test
    void tenantDataCollected() throws Exception {
        RunningProgram p = RunningProgram.shared();
        String licence = p.rpc("TenantLicenseManagement", "collectTenantLicenseData");
        assertTrue(licence.contains("\"tenantLicenseInfo\":{") && licence.contains("\"usedWorkloads\":"), licence);
        assertTrue(p.rpc("TenantStatisticManagement", "collectTenantStatisticData").contains("\"jobCount\":"));
        assertTrue(p.rpc("TenantAgendaManagement", "collectTenantAgendaData", "{}").contains("\"limit\":500"));
        assertTrue(p.rpc("TenantEventManagement", "collectTenantEventData", "0", "500").contains("\"eventName\":\"user.login\""));
    }
}
