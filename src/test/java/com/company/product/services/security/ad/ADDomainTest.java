/*
 * Checks, through the shared program's console, which Active Directory calls the missing licence
 * refuses and which calls still answer.
 */
package com.company.product.services.security.ad;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProgram;

/**
 * Without a licence: Active Directory domains can be listed but not tested, added, read or removed (the
 * AD-integration licence), so no directory is ever asked.
 */
class ADDomainTest {

    @Test
    void adIntegrationNeedsLicence() throws Exception {
        RunningProgram p = RunningProgram.shared();
        assertTrue(p.rpc("ADDomainManagement", "getListADDomains", "null").contains("\"items\":[]"));
        String domain = "{\"domainName\":\"corp.example.test\",\"preferredDc\":\"127.0.0.1\",\"username\":\"administrator\","
                + "\"password\":\"Ad-Pass-123\",\"refreshInMinutes\":60}";
        // Each row is the method name followed by its JSON arguments.
        for (String[] call : new String[][] {{"connectAD", domain}, {"saveDomain", "null", domain}, {"getADConfiguration"},
                {"removeDomains", "[1]"}}) {
            // copyOfRange drops the method name, so getADConfiguration and its one-element row are
            // sent with no arguments at all.
            String[] args = java.util.Arrays.copyOfRange(call, 1, call.length);
            assertTrue(p.rpc("ADDomainManagement", call[0], args).contains("\"where\":\"AccessDeniedException\""), call[0]);
        }
        // These two checks are not refused and answer false, since the list above showed no
        // domain.
        assertTrue(p.rpc("ADDomainManagement", "isDomainNameExist", "\"corp.example.test\"").contains("\"result\":false"));
        assertTrue(p.rpc("ADDomainManagement", "isActiveDirectoryBeingSync").contains("\"result\":false"));
    }
}
