package com.company.product.services.multitenancy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProgram;

/**
 * A program installed in multi-tenant mode (job 66), set up by product registration (job 76): the registered admin
 * opens the MSP dashboard and the overview and configuration pages, which send the CRM and product usage bundles
 * when due (jobs 6, 77; without a licence nothing leaves); then a tenant with its users is made, its administrator
 * signs in on the tenant's own path (its licence usage, which the MSP collects, is read there), the transporters
 * and repositories sent with it go to their assignment, the tenant is disabled and removed; a tenant asking for
 * licensed units is not made without a licence (job 69).
 */
class MultitenancyTest {

    @Test
    void registersThenManagesTenants() throws Exception {
        Properties install = new Properties();
        install.setProperty("product.multitenant.mode", "true");
        RunningProgram p = RunningProgram.startAnother(install);

        // registration sets the first credentials, once
        String[] register = {"\"MSP Admin\"", "\"" + RunningProgram.USER + "\"", "\"admin@company-example.com\"",
                "\"" + RunningProgram.PASSWORD + "\"", "null"};
        assertTrue(p.rpc("RegistrationManagement", "register", register).contains("\"result\":null"));
        assertTrue(p.rpc("RegistrationManagement", "register", register).contains("already registered"));
        p.signIn();
        assertTrue(p.rpc("RegistrationManagement", "isReadyToSendCrmBundle", "false").contains("\"result\":true"));

        // the master tenant lands on the MSP dashboard; the job dashboard is not for it
        assertEquals(200, p.get("mt").statusCode());
        assertEquals(403, p.get("main").statusCode());
        assertEquals(200, p.get("overview").statusCode());
        assertEquals(200, p.get("configuration").statusCode());
        waitFor(() -> Files.readString(p.dir().resolve("data/logs/0/main.log")).contains("Product usage data is not collected"));
        // unlicensed: the CRM bundle was not sent, so it is still due until marked sent
        assertTrue(p.rpc("RegistrationManagement", "isReadyToSendCrmBundle", "false").contains("\"result\":true"));
        p.rpc("RegistrationManagement", "markSendCrmBundleCompleted", "false");
        assertTrue(p.rpc("RegistrationManagement", "isReadyToSendCrmBundle", "false").contains("\"result\":false"));

        // a tenant with an administrator (self-service administrator role) and a user without a role
        String created = p.rpc("TenantManagement", "createTenant", "{\"name\":\"mt-test-tenant\",\"email\":\"t@company-example.com\","
                + "\"users\":[{\"login\":\"mt-test-admin\",\"email\":\"ta@company-example.com\",\"password\":\"Tenant-Pass-123\",\"roleId\":6},"
                + "{\"login\":\"mt-test-norole\",\"email\":\"tn@company-example.com\",\"password\":\"Tenant-Pass-123\"}],"
                + "\"transporters\":[],\"repositories\":[]}");
        String id = find(created, "\"id\":(\\d+)");
        String uuid = find(created, "\"uuid\":\"([^\"]+)\"");
        waitFor(() -> p.rpc("TenantManagement", "getTenant", id).contains("\"enabled\":true"));
        assertTrue(p.rpc("TenantManagement", "getTenants", "null").contains(uuid));
        // the transporters and repositories of the editor reach their assignment
        waitFor(() -> Files.readString(p.dir().resolve("data/logs/0/main.log")).contains("Mt assigned transporter start: " + uuid)
                && Files.readString(p.dir().resolve("data/logs/0/main.log")).contains("Mt assigned repository start: " + uuid));

        p.rpc("AuthenticationManagement", "logout");
        assertTrue(p.rpc("AuthenticationManagement", "login", "\"mt-test-norole\"", "\"Tenant-Pass-123\"").contains("FAIL_NOT_CONFIGURED"));
        assertTrue(p.rpc("AuthenticationManagement", "login", "\"mt-test-admin\"", "\"Tenant-Pass-123\"")
                .contains("\"entryPoint\":\"/t/" + uuid + "/c/main\""));
        assertEquals(200, p.get("../t/" + uuid + "/c/main").statusCode());
        // the tenant's own log
        assertTrue(Files.size(p.dir().resolve("data/logs/" + uuid + "/main.log")) > 0);
        assertTrue(p.rpc("TenantManagement", "getTenants", "null").contains("\"type\":\"exception\""));
        // the licence usage the MSP collects of a tenant without allocated units (job 68)
        String licence = p.rpc("TenantLicenseManagement", "collectTenantLicenseData");
        assertTrue(licence.contains("\"allocatedWorkloads\":0"), licence);
        p.rpc("AuthenticationManagement", "logout");
        p.signIn();

        p.rpc("TenantManagement", "setTenantsEnabled", "false", "[" + id + "]");
        waitFor(() -> p.rpc("TenantManagement", "getTenant", id).contains("\"enabled\":false"));
        assertTrue(p.rpc("AuthenticationManagement", "login", "\"mt-test-admin\"", "\"Tenant-Pass-123\"").contains("FAIL_TENANT_DISABLED"));
        p.signIn();

        // without a licence there are no units to allocate: the tenant is not made until it asks for none
        String unitsId = find(p.rpc("TenantManagement", "createTenant", "{\"name\":\"mt-test-units\",\"allocated\":5}"), "\"id\":(\\d+)");
        waitFor(() -> p.rpc("TenantEventManagement", "collectTenantEventData", "0", "500").contains("Mt low license units: mt-test-units"));
        assertTrue(p.rpc("TenantManagement", "getTenant", unitsId).contains("\"enabled\":false"));
        p.rpc("TenantManagement", "updateTenant", "{\"id\":" + unitsId + ",\"name\":\"mt-test-units\",\"allocated\":0}");
        waitFor(() -> p.rpc("TenantManagement", "getTenant", unitsId).contains("\"enabled\":true"));

        p.rpc("TenantManagement", "removeTenants", "true", "[" + id + "]");
        waitFor(() -> !p.rpc("TenantManagement", "getTenants", "null").contains(uuid));
        assertFalse(Files.exists(p.dir().resolve("data/logs/" + uuid)));
        assertFalse(p.rpc("AuthenticationManagement", "login", "\"mt-test-admin\"", "\"Tenant-Pass-123\"").contains("\"success\":true"));
    }

    interface Check {
        boolean ok() throws Exception;
    }

    private static void waitFor(Check check) throws Exception {
        for (long end = System.currentTimeMillis() + 60_000; !check.ok(); Thread.sleep(500)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), text);
        return m.group(1);
    }
}
